/*
 * Robolectric tests of the daily alarm cycle: launching MainActivity schedules an alarm, firing it
 * runs the receiver, and each test checks the notification, the ringtone states in UIApplication
 * and shared preferences, and the next alarm. Every test first calls MainActivityTest.setUpPhone,
 * and a launch must come before any delivery so that an alarm exists. After each send the main
 * looper is idled, so the receiver's work is done before anything is asserted.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.GridView;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUpPhone()
	{
		MainActivityTest.setUpPhone();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private void deliverScheduledAlarm() throws Exception
	{
		// Peek leaves the alarm in the shadow's list, and send() runs its PendingIntent at once,
		// without moving the clock. It returns null when nothing is scheduled, which would throw
		// here, so a caller must first launch.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs()
	{
		return app.getSharedPreferences(MainActivity.SHARED_PREF_NAME, 0);
	}

	private int unlocked()
	{
		int count = 0;
		// Only state 1 counts as open; locked cells are stored as -1.
		for (Integer state : UIApplication.arrayOfRingtoneState)
			if (state == 1)
				count++;
		return count;
	}

	@Test
	public void firstAlarmNotifiesUnlocksThreeAndSchedulesNext() throws Exception
	{
		MainActivityTest.launch();
		deliverScheduledAlarm();

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1250);
		assertEquals("You've got new ringtones", shadowOf(notification).getContentTitle());
		assertEquals("Tap here to try them!", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// 18 cells start open and one alarm opens three more: 18 + 3 = 21, so the first locked
		// index becomes 21.
		assertEquals(21, unlocked());
		assertEquals(0, prefs().getInt("Brojac", -1));
		assertEquals(21, prefs().getInt("startIndexOfLocked", -1));
		String stored = prefs().getString("arrayOfRingtoneState", "");
		// States are stored as "index+state" joined by "|", so cells 18 to 20 now read +1 and 21
		// still reads -1.
		assertTrue(stored.contains("|18+1|19+1|20+1|21+-1|"));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The next launch, after a restart that reset the in-memory states, shows them open.
		((UIApplication) app).getAllFilesInAssetByExtension(app, "ringtones", ".mp3");
		MainActivity activity = MainActivityTest.launch().get();
		GridView grid = (GridView) activity.findViewById(R.id.gridOfRingtones);
		// Cells 18 to 20 show their names without ".mp3" instead of "LOCKED".
		for (int i = 18; i < 21; i++)
			assertEquals(UIApplication.arrayOfMelodyNames[i].replace(".mp3", ""), MainActivityTest.title(grid, i));
	}

	@Test
	public void fourthAlarmUnlocksAllAndSchedulesNoneEvenAfterBoot() throws Exception
	{
		MainActivityTest.launch();
		for (int i = 0; i < 4; i++)
			deliverScheduledAlarm();

		// Four alarms open 4 × 3 = 12 cells: 18 + 12 = 30, the whole grid, and the counter reads 3
		// after starting at 0.
		assertEquals(30, unlocked());
		assertEquals(3, prefs().getInt("Brojac", -1));
		assertEquals(false, prefs().getString("arrayOfRingtoneState", "").contains("-1"));
		assertNull(alarms.peekNextScheduledAlarm());

		// With every tone open, a boot must not start the cycle again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void bootSchedulesTheAlarmAgain()
	{
		MainActivityTest.launch();
		long launchTrigger = alarms.peekNextScheduledAlarm().triggerAtTime;
		// An hour passes on the elapsed clock, so a rescheduled trigger must lie at least that
		// much later than the launch's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals("Funny_Ringtone_Notification", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(alarm.triggerAtTime >= launchTrigger + Duration.ofHours(1).toMillis());
		// Still one alarm: the boot's alarm replaces the launch's instead of adding a second.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void startAlarmDelayFollowsTheHour()
	{
		// Calendar reads the machine's clock, so the hour is set through the time zone.
		TimeZone machineZone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Each pair is a local hour and the delay, in hours, that startAlarm must set at that
		// hour.
		int[][] hourAndDelay = { { 8, 34 }, { 12, 24 }, { 21, 14 } };
		try
		{
			for (int[] rule : hourAndDelay)
			{
				// Offset that makes the local hour rule[0]: (d + 36) % 24 - 12 equals d modulo 24,
				// kept in -12..11. With a UTC hour of 3, hour 8 gives (5 + 36) % 24 - 12 = 5, and
				// hour 21 gives 54 % 24 - 12 = -6, so 3 - 6 is 21 of the day before.
				int offset = (rule[0] - utcHour + 36) % 24 - 12;
				TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "hour" + rule[0]));

				new AlarmService(app).startAlarm();

				// getNextScheduledAlarm takes the alarm out of the list, so each round reads the
				// one just set. The clock does not move, so the difference is exactly the delay.
				assertEquals(Duration.ofHours(rule[1]).toMillis(),
						alarms.getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime());
			}
		}
		finally
		{
			// In finally, so a failed round still leaves the default zone restored for the tests
			// that follow.
			TimeZone.setDefault(machineZone);
		}
	}
}
