/*
 * Robolectric tests of MainActivity's screen: a grid of 30 cells with 18 open on a first launch,
 * the preview player, the copy of the tones to external storage, the info dialog, the store link,
 * the saved image order and states, and the ads. The static helpers setUpPhone, launch and title
 * are also used by the alarm and ringtone tests. launch runs five seconds of main-looper time,
 * because cell taps are ignored until the opening animation ends.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** The phone's part: a mounted SD card and a media decoder. */
	static void setUpPhone()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports 60000 ms of length and no preparation delay, so the player can
		// prepare and play any tone.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(60000, 0));
	}

	@Before
	public void setUp()
	{
		setUpPhone();
	}

	/** Launches MainActivity and lets its opening animation run. */
	static ActivityController<MainActivity> launch()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Five seconds of looper time let the opening animation and its delayed posts finish;
		// tappingACellPlaysItOrTellsItIsLocked shows taps do nothing before that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return controller;
	}

	static String title(GridView grid, int position)
	{
		// A null convertView makes the adapter inflate a fresh cell on each call.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.txtRingtoneTitle))
				.getText().toString();
	}

	private static void assertPlaying(MainActivity activity, int melody) throws Exception
	{
		// The playing tone is identified by matching its descriptor's start offset against that
		// melody's asset; the expected descriptor is closed by try-with-resources.
		try (AssetFileDescriptor expected = activity.getAssets().openFd(UIApplication.arrayOfMelodyResources[melody]))
		{
			assertEquals(expected.getStartOffset(), activity.descriptor.getStartOffset());
		}
		assertTrue(activity.mp.isPlaying());
	}

	private static void tap(MainActivity activity, int viewId)
	{
		activity.findViewById(viewId).performClick();
	}

	private static void tapCell(MainActivity activity, int position)
	{
		// Goes through the grid's item click listener, the same path as a real tap on a cell.
		shadowOf((GridView) activity.findViewById(R.id.gridOfRingtones)).performItemClick(position);
	}

	@Test
	public void firstLaunch() throws Exception
	{
		MainActivity activity = launch().get();

		GridView grid = (GridView) activity.findViewById(R.id.gridOfRingtones);
		assertEquals(30, grid.getCount());
		for (int i = 0; i < 30; i++)
			assertEquals(i < 18 ? UIApplication.arrayOfMelodyNames[i].replace(".mp3", "") : "LOCKED", title(grid, i));
		// A launch starts previewing melody 3 by itself.
		assertPlaying(activity, 3);
		for (String name : UIApplication.arrayOfMelodyNames)
			assertTrue(new File(activity.getExternalFilesDir(null), name).isFile());
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The launch sets exactly one alarm.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void aToneThatCannotBeWrittenLeavesTheCopyUndoneForTheNextLaunch() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		File tone = new File(app.getExternalFilesDir(null), app.getAssets().list("ringtones")[0]);
		// A folder in the tone's place makes its copy fail.
		assertTrue(tone.mkdirs()); // a folder in the tone's place
		launch().pause().stop().destroy();
		// After the failed copy the counter is never written, so the next launch copies again.
		assertEquals(-1, app.getSharedPreferences(MainActivity.SHARED_PREF_NAME, 0).getInt("numOfAssetsCopied", -1));

		assertTrue(tone.delete());
		launch();
		assertTrue(tone.isFile());
	}

	/**
	 * Native graphics make measureText return real glyph widths, which the shrinking loop relies
	 * on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongTitleShrinksToFitItsCellOnOneLine()
	{
		MainActivity activity = launch().get();
		GridView grid = (GridView) activity.findViewById(R.id.gridOfRingtones);
		TextView title = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txtRingtoneTitle);
		float layoutSize = title.getTextSize();

		title.setText("A title far too long for one narrow cell");
		// While the width is 0, the text-change fit returns early, so only this layout's size
		// change shrinks the text.
		layOut(title, 120);
		assertTrue(title.getTextSize() < layoutSize);
		// The fit keeps the text within the width less padding, so it is also within 120.
		assertTrue(title.getPaint().measureText(title.getText().toString()) <= 120);

		title.setText("Short");
		// The width is already 120, so the fit ran on the text change and starts again from the
		// layout size; this layout does not change the size.
		layOut(title, 120);
		// A delta of 0: a short title must get back exactly to the layout size.
		assertEquals(layoutSize, title.getTextSize(), 0);
	}

	private static void layOut(View view, int width)
	{
		// An exact width with an unbounded height, so layout sets the frame and calls
		// onSizeChanged.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, width, view.getMeasuredHeight());
	}

	@Test
	public void tappingACellPlaysItOrTellsItIsLocked() throws Exception
	{
		// Only created, so the opening animation has not run when the cell is tapped.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		tapCell(activity, 0);
		assertNull("taps wait for the opening animation", activity.descriptor);

		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		tapCell(activity, 0);
		assertPlaying(activity, 0);

		// Cell 18 is locked on a first launch; the tap shows a toast and leaves melody 0 playing.
		tapCell(activity, 18);
		assertEquals("Ringtone is locked, check for it tomorrow", ShadowToast.getTextOfLatestToast());
		assertPlaying(activity, 0);
	}

	@Test
	public void stopStopsThePreview() throws Exception
	{
		MainActivity activity = launch().get();
		assertPlaying(activity, 3);

		tap(activity, R.id.btnStop);

		assertFalse(activity.mp.isPlaying());
	}

	@Test
	public void infoDialogOpensOnTapAndByItselfOnTheFirstTwoLaunches()
	{
		// All three launches share preferences, so the launch count carries over and only runs 1
		// and 2 open the dialog by themselves.
		for (int run = 1; run <= 3; run++)
		{
			// Shown dialogs pile up across launches, so each run counts from this baseline.
			int shown = ShadowDialog.getShownDialogs().size();
			MainActivity activity = launch().get();
			assertEquals("launch " + run, run <= 2 ? shown + 1 : shown, ShadowDialog.getShownDialogs().size());

			tap(activity, R.id.btnInfo);
			assertEquals(run <= 2 ? shown + 2 : shown + 1, ShadowDialog.getShownDialogs().size());
		}
	}

	@Test
	public void moreAppsOpensTheStoreOrTellsThereIsNoNetwork()
	{
		MainActivity activity = launch().get();

		tap(activity, R.id.btnMore);
		// getNextStartedActivity takes the intent it returns, which is why the check after the
		// second tap sees only what that tap started.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.moreAppsLink)), store.getData());

		// With no active network the tap must show the error toast and start nothing.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		tap(activity, R.id.btnMore);
		assertEquals("Internet connection error, please try again later", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void imageOrderAndStatesSurviveARestart()
	{
		ActivityController<MainActivity> first = launch();
		// Copied before pause, which saves the shuffled order.
		Integer[] shuffled = UIApplication.ringtoneImagesIDs.clone();
		first.pause();
		String stored = first.get().getSharedPreferences(MainActivity.SHARED_PREF_NAME, 0)
				.getString("arrayOfRingtoneState", "");
		// Cells 0 to 17 are saved as open and 18 to 29 as locked.
		assertTrue(stored.startsWith("0+1|") && stored.contains("|17+1|18+-1|") && stored.endsWith("|29+-1|"));
		first.stop().destroy();

		// After a restart the in-memory images and states are no longer the stored ones.
		UIApplication.ringtoneImagesIDs = new Integer[] { R.drawable.emotikoni0 };
		// The in-memory order and states are overwritten, so only the saved copy can put them
		// back.
		UIApplication.arrayOfRingtoneState[0] = -1;
		launch();

		assertTrue(Arrays.equals(shuffled, UIApplication.ringtoneImagesIDs));
		assertEquals(1, (int) UIApplication.arrayOfRingtoneState[0]);
	}

	@Test
	public void adsShowOnTheBannerEverySixthTapAndOnExit()
	{
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlAdMobHolder).getVisibility());
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());

		// Five button taps; the cell tap below is the sixth and shows the action ad, which show()
		// leaves not loaded.
		int[] fiveTaps = { R.id.btnInfo, R.id.btnStop, R.id.btnInfo, R.id.btnStop, R.id.btnInfo };
		for (int button : fiveTaps)
			tap(activity, button);
		assertTrue(activity.interstitialOnAction.isLoaded());
		tapCell(activity, 0);
		assertFalse("the sixth tap shows it", activity.interstitialOnAction.isLoaded());
		// Pausing and resuming loads the action ad again.
		controller.pause().resume();
		assertTrue(activity.interstitialOnAction.isLoaded());

		// Back shows the exit ad and finishes the activity at once.
		pressBack(activity);
		assertFalse(activity.interstitialOnExit.isLoaded());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWaitsUpToASecondForAnExitAdThatIsNotLoaded()
	{
		MainActivity activity = launch().get();
		// Showing the exit ad here leaves it not loaded before back is pressed.
		activity.interstitialOnExit.show();

		pressBack(activity);
		assertFalse(activity.isFinishing());
		// Back finishes only after a second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(MainActivity activity)
	{
		// A full press, down then up, because back is acted on when the key is released.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
