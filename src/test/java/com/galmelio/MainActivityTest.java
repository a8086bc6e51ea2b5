package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void setUpPhone()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(60000, 0));
	}

	@Test
	public void firstLaunch() throws Exception
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		GridView grid = (GridView) activity.findViewById(R.id.gridOfRingtones);
		assertEquals(30, grid.getCount());
		int locked = 0;
		for (int i = 0; i < 30; i++)
		{
			String title = ((TextView) grid.getAdapter().getView(i, null, grid)
					.findViewById(R.id.txtRingtoneTitle)).getText().toString();
			if (i < 18)
				assertEquals(UIApplication.arrayOfMelodyNames[i].replace(".mp3", ""), title);
			else
				assertEquals("LOCKED", title);
		}
		try (AssetFileDescriptor fourth = activity.getAssets().openFd(UIApplication.arrayOfMelodyResources[3]))
		{
			assertEquals(fourth.getStartOffset(), activity.descriptor.getStartOffset());
		}
		assertTrue(activity.mp.isPlaying());
		for (String name : UIApplication.arrayOfMelodyNames)
			assertTrue(new File(activity.getExternalFilesDir(null), name).isFile());
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}
}
