/*
 * Robolectric tests of setting a tone, from a cell's long-press menu, as the phone's ringtone,
 * notification sound or alarm sound, or as a contact's ringtone. The media and contacts
 * authorities are served by PhoneStores, so the app's writes stay in memory where the tests read
 * them back. choose opens the menu for a cell and clicks an item; in these tests items 0 to 2 are
 * the three system sounds and item 3 opens the contact picker, which pickContact answers. Cell 0
 * is titled "Note A3" and cell 1 "Note A4".
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	@Before
	public void setUpPhone()
	{
		MainActivityTest.setUpPhone();
		Robolectric.setupContentProvider(PhoneStores.Media.class, "media");
		Robolectric.setupContentProvider(PhoneStores.Contacts.class, "com.android.contacts");
	}

	private static void choose(MainActivity activity, int position, int item)
	{
		GridView grid = (GridView) activity.findViewById(R.id.gridOfRingtones);
		// Called directly with a null view and the position as the id, as the listener receives it
		// from the grid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		// The latest dialog is the menu the long press just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	private static String setting(MainActivity activity, String name)
	{
		return Settings.System.getString(activity.getContentResolver(), name);
	}

	/** The URIs of the media rows titled title, in the given volume. */
	private static List<String> mediaRows(MainActivity activity, Uri volume, String title)
	{
		List<String> uris = new ArrayList<>();
		try (Cursor rows = activity.getContentResolver().query(volume, null, "title=?", new String[] { title }, null))
		{
			while (rows.moveToNext())
				uris.add(volume + "/" + rows.getLong(rows.getColumnIndex("_id")));
		}
		return uris;
	}

	private static String contactRingtone(MainActivity activity, Uri contact)
	{
		String[] ringtone = { ContactsContract.Contacts.CUSTOM_RINGTONE };
		try (Cursor rows = activity.getContentResolver().query(contact, ringtone, null, null, null))
		{
			// Reads the contact's single row; the value is null until a ringtone is assigned.
			rows.moveToFirst();
			return rows.getString(0);
		}
	}

	private static Uri addContact(MainActivity activity, String name)
	{
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// insert returns the contact's URI with its id, which the picker result hands back.
		return activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
	}

	private static void pickContact(MainActivity activity, int resultCode, Uri contact)
	{
		// The picker must be a pick request for the contacts type; reading it takes it from the
		// started list.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picker.getType());
		// Delivers the result to the activity as the picker would.
		shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(contact));
	}

	@Test
	public void setsRingtoneNotificationAndAlarm()
	{
		MainActivity activity = MainActivityTest.launch().get();
		String[][] choices = { { Settings.System.RINGTONE, "ringtone" },
				{ Settings.System.NOTIFICATION_SOUND, "notification sound" },
				{ Settings.System.ALARM_ALERT, "alarm sound" } };
		for (int item = 0; item < 3; item++)
		{
			choose(activity, 0, item);

			// The first choice enters the file, the others find it by its title.
			List<String> rows = mediaRows(activity, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Note A3");
			// One row after all three choices shows the later ones reused the first.
			assertEquals(1, rows.size());
			assertEquals(rows.get(0), setting(activity, choices[item][0]));
			assertEquals("'Note A3' is successfully set as " + choices[item][1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void setsAContactsRingtone()
	{
		MainActivity activity = MainActivityTest.launch().get();
		Uri ana = addContact(activity, "Ana");

		// Cell 1 with item 3 opens the contact picker.
		choose(activity, 1, 3);
		pickContact(activity, Activity.RESULT_OK, ana);

		List<String> rows = mediaRows(activity, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Note A4");
		assertEquals(1, rows.size());
		assertEquals(rows.get(0), contactRingtone(activity, ana));
		assertEquals("Ringtone 'Note A4' successfully assigned to: Ana", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTitleAlreadyOnTheSdCardIsReused()
	{
		MainActivity activity = MainActivityTest.launch().get();
		ContentValues song = new ContentValues();
		song.put(MediaStore.MediaColumns.TITLE, "Note A3");
		song.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// A row with the same title on the external volume, which both choices must use.
		String onSdCard = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song)
				.toString();
		Uri ana = addContact(activity, "Ana");

		choose(activity, 0, 0);
		assertEquals(onSdCard, setting(activity, Settings.System.RINGTONE));
		choose(activity, 0, 3);
		pickContact(activity, Activity.RESULT_OK, ana);
		assertEquals(onSdCard, contactRingtone(activity, ana));

		// The existing row was reused, so nothing was added to the internal volume.
		assertEquals(0, mediaRows(activity, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Note A3").size());
	}

	@Test
	public void lockedCancelledAndNoSdCardSetNothing()
	{
		MainActivity activity = MainActivityTest.launch().get();
		Uri ana = addContact(activity, "Ana");

		choose(activity, 0, 3);
		// A cancelled pick sets nothing and shows no toast.
		pickContact(activity, Activity.RESULT_CANCELED, ana);
		assertNull(contactRingtone(activity, ana));
		assertNull(ShadowToast.getLatestToast());

		int dialogs = ShadowDialog.getShownDialogs().size();
		GridView grid = (GridView) activity.findViewById(R.id.gridOfRingtones);
		// Cell 18 is locked on a first launch: the long press shows a toast and opens no menu.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 18, 18);
		assertEquals("Ringtone is locked, check it tomorrow", ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// With the card removed, a new launch's ringtone choice must only show the error: the
		// setting stays null and no media row is added.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity = MainActivityTest.launch().get();
		choose(activity, 0, 0);
		assertEquals("Error while trying to set ringtone - SD card isn't mounted", ShadowToast.getTextOfLatestToast());
		assertNull(setting(activity, Settings.System.RINGTONE));
		assertEquals(0, mediaRows(activity, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Note A3").size());
	}
}
