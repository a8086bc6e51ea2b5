/*
 * Shows a grid of bundled sounds, plays a preview on tap, and on long press lets the user make an
 * unlocked sound the phone's ringtone, notification or alarm sound, or a chosen contact's
 * ringtone. startUp runs before the views are wired. It opens SharedPreferences, restores the
 * image order and the lock state into static arrays on UIApplication, copies the "ringtones" asset
 * folder to external app storage on the first run, and starts the ads. Four fade animations then
 * run in a chain, splash in, splash out, grid in, buttons in, and the last one clears
 * lockedForAnimation, which gates the grid and the info and more-apps buttons. Setting a sound
 * first writes or updates a MediaStore row found by title, then passes its URI to RingtoneManager
 * or to the contact's custom ringtone column; the contact path finishes in onActivityResult. Lock
 * state is written back to preferences in onPause.
 */
package com.galmelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import junit.framework.Assert;

public class MainActivity extends Activity {

	LinearLayout llMain;
	ImageView btnStop, btnMoreApps, btnInfo, splash;

	SharedPreferences settings;

	/**
	 * Default passed to getString so an absent key can be told apart; it is compared
	 * case-insensitively by readFromXML and setRingtoneImages.
	 */
	public final String NO_ARRAY = "EMPTY";
	public static final String SHARED_PREF_NAME = "funny_ringtones";
	/**
	 * Request code sent with the contact picker; onActivityResult acts only on results that carry
	 * it.
	 */
	public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;

	Context mContext = this;

	/**
	 * Every sixth counted action shows the action interstitial. A tap is counted only while that
	 * ad is loaded, so taps made while it loads do not move the count.
	 */
	final int FIRE_COUNTER = 6;

	/**
	 * One player is shared by every preview. It is created in startUp, reset before each new
	 * source in prepareMelody, and released either in onStop when finishing or in onDestroy.
	 */
	MediaPlayer mp;
	/**
	 * Holds the asset descriptor only between openFd and close inside prepareMelody.
	 */
	AssetFileDescriptor descriptor;

	public static StateListDrawable states;

	/**
	 * The order is relied on: the dialog's index 0, 1 and 2 map to ringtone, notification and
	 * alarm in setRingtoneFromExternalStorage, and index 3 opens the contact picker.
	 */
	String[] setRingtoneAsValues = { "Ringtone", "Notification", "Alarm",
			"Contact" };

	/**
	 * Kept in a field rather than passed along, because the dialog callback and onActivityResult
	 * run later and read it from here.
	 */
	public int currRingtoneIndex = 0;

	AdView adView;

	InterstitialAd interstitialOnAction, interstitialOnExit;

	/**
	 * Holds the stored count plus one after readFromXML, so 0 means no value was stored yet, which
	 * is the first run. After a copy 3 is stored, so later launches read 4 and skip the copy.
	 */
	int assetsCopied = -1;
	SharedPreferences.Editor editor;
	int numOfDisplayedTutorial = -1;

	/**
	 * Set by startUp from hasStorage(true); while it is false the long-press dialog refuses to set
	 * any sound.
	 */
	boolean hasStorage = false;
	/**
	 * Counter shared by the info button, the stop button and grid taps; the long-press dialog
	 * shows its ad without counting.
	 */
	int fireStarter = 0;

	/**
	 * True from onCreate until the button fade-in ends, so taps on the half-drawn screen are
	 * ignored.
	 */
	boolean lockedForAnimation = false;
	/**
	 * When true, the end of the splash fade-in starts a preview.
	 */
	boolean playOnStart = true;

	public boolean csmLoaded = false;

	private boolean isNetworkAvailable() {
		// A null active network, as in airplane mode, also yields false.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	// adverts
	void initialiseInterstitial() {
		// Two separate ads are kept, one for in-app actions and one for leaving. Both start
		// loading at once, and onResume requests a new load for any that is not loaded, such as
		// one already shown.
		interstitialOnAction = new InterstitialAd(this);
		interstitialOnAction.setAdUnitId(getString(R.string.interstitialOnActionID));
		interstitialOnExit = new InterstitialAd(this);
		interstitialOnExit.setAdUnitId(getString(R.string.interstitialOnExitID));
		
		interstitialOnAction.loadAd(new AdRequest.Builder().build());
		interstitialOnExit.loadAd(new AdRequest.Builder().build());
	}

	Animation fadeInSplash, fadeOutSplash, fadeInButtons, fadeInGrid;

	CustomGridAdapter mAdapter;

	int ringtoneImagesAreShuffled = -1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView adds content, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		// Points the hardware volume keys at the music stream, which the preview player uses by
		// default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Locked before the views exist so that no listener can act before the startup animations
		// finish.
		lockedForAnimation = true;

		// Must run before the adapter is built, because setRingtoneImages may replace
		// UIApplication.ringtoneImagesIDs with a new array. It also needs the layout set, since it
		// looks up the ad view.
		startUp();

		llMain = (LinearLayout) findViewById(R.id.llMain);
		btnStop = (ImageView) findViewById(R.id.btnStop);
		btnMoreApps = (ImageView) findViewById(R.id.btnMore);
		btnInfo = (ImageView) findViewById(R.id.btnInfo);
		splash = (ImageView) findViewById(R.id.splash);

		btnInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!lockedForAnimation) {
					displayInfoDialog();
					if (interstitialOnAction != null
							&& interstitialOnAction.isLoaded()) {
						// For example, a count of 5 becomes 6, 6 % 6 is 0, so the count resets and
						// the ad shows; the next five taps show nothing.
						fireStarter++;
						if (fireStarter % FIRE_COUNTER == 0) {
							fireStarter = 0;
							interstitialOnAction.show();
						}
					}
				}
			}
		});

		btnMoreApps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The else branch checks the network again, so a tap during the lock with a
				// network does nothing, while a tap while offline shows the toast even during the
				// lock.
				if (!lockedForAnimation && isNetworkAvailable()) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(getString(R.string.moreAppsLink)));
					startActivity(i);
				} else if (!isNetworkAvailable()) {
					Toast.makeText(
							mContext,
							"Internet connection error, please try again later",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button is not gated by lockedForAnimation, so it can stop the preview
				// started at the end of the splash.
				if (interstitialOnAction != null
						&& interstitialOnAction.isLoaded()) {
					fireStarter++;
					if (fireStarter % FIRE_COUNTER == 0) {
						fireStarter = 0;
						interstitialOnAction.show();
					}
				}

				// stopping ringtone preview
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.stop();
					}
					// Reset returns the player to its idle state so that prepareMelody can set a
					// new data source.
					mp.reset();
				}
			}
		});

		GridView gridView = (GridView) findViewById(R.id.gridOfRingtones);

		// The adapter gets the static arrays. readFromXML writes into the elements of the same
		// lock-state array in place, and onResume then calls notifyDataSetChanged to redraw the
		// grid.
		mAdapter = new CustomGridAdapter(this,
				UIApplication.ringtoneImagesIDs,
				UIApplication.arrayOfMelodyNames,
				UIApplication.arrayOfRingtoneState);
		gridView.setAdapter(mAdapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			// new gridview click listener
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				if (!lockedForAnimation) {
					if (interstitialOnAction != null
							&& interstitialOnAction.isLoaded()) {
						fireStarter++;
						if (fireStarter % FIRE_COUNTER == 0) {
							fireStarter = 0;
							interstitialOnAction.show();
						}

					}
					currRingtoneIndex = i;

					// Only a state of 1 plays; a locked index shows a toast and leaves the player
					// as it was.
					if (isRingtoneUnLocked(currRingtoneIndex)) {
						prepareMelody(i);
						mp.start();
					} else {
						Toast.makeText(mContext,
								"Ringtone is locked, check for it tomorrow",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			// new gridview on long click listener
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int i, long arg3) {
				// The index is stored even when the ringtone is locked. The index is stored even
				// for a locked sound, and returning true consumes the long press, so no item click
				// follows it.
				currRingtoneIndex = i;

				if (isRingtoneUnLocked(currRingtoneIndex)
						&& !lockedForAnimation) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle("Set ringtone as:").setItems(
							setRingtoneAsValues,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (interstitialOnAction != null
											&& interstitialOnAction.isLoaded()) {
										// Unlike the other actions, every choice shows the loaded
										// ad, with no counter.
										interstitialOnAction.show();
									}

									// External storage is needed because the sound file is read
									// from the app's folder on the SD card.
									if (hasStorage) {// if external storage is
														// writable
										if (which == 3)// if Contact option was
														// selected
										{
											setContactRingtone(currRingtoneIndex);
										} else// if ringtone type was chosen
										{
											setRingtoneFromExternalStorage(
													currRingtoneIndex, which);
										}
									} else {// user has no storage mounted
										Toast.makeText(
												mContext,
												"Error while trying to set ringtone - SD card isn't mounted",
												Toast.LENGTH_SHORT).show();
									}
								}
							}).show();
				} else if (!isRingtoneUnLocked(currRingtoneIndex)) {
					Toast.makeText(mContext,
							"Ringtone is locked, check it tomorrow",
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		// animation
		fadeInSplash = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		// Chain order: splash fade-in end starts the splash fade-out, its end fades in the
		// content, that end fades in the top bar and the ad holder, and the last end unlocks taps.
		fadeOutSplash = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeInButtons = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeInGrid = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		final RelativeLayout rlAdMobHolder = (RelativeLayout) findViewById(R.id.rlAdMobHolder);
		final RelativeLayout rlTop = (RelativeLayout) findViewById(R.id.rlTop);
		final RelativeLayout rlContent = (RelativeLayout) findViewById(R.id.rlContent);

		fadeInButtons.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				rlTop.setVisibility(RelativeLayout.VISIBLE);
				rlAdMobHolder.setVisibility(RelativeLayout.VISIBLE);
				// The tutorial check waits until the whole screen is visible, so the dialog opens
				// over the finished layout.
				checkForTutorial();
				// Clearing the lock here makes the grid and the buttons respond only once the last
				// animation has ended.
				lockedForAnimation = false;
			}
		});

		fadeInGrid.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				rlContent.setVisibility(RelativeLayout.VISIBLE);
				rlTop.startAnimation(fadeInButtons);
				rlAdMobHolder.startAnimation(fadeInButtons);
			}
		});

		fadeOutSplash.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				splash.setVisibility(ImageView.INVISIBLE);
				// The splash becomes invisible before the content fades in, so the two never
				// overlap on screen.
				rlContent.startAnimation(fadeInGrid);
			}
		});

		fadeInSplash.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				splash.setVisibility(ImageView.VISIBLE);
				splash.startAnimation(fadeOutSplash);
				if (playOnStart){
					// Plays the fourth entry of UIApplication.arrayOfMelodyResources, so that
					// array must hold at least four entries.
					prepareMelody(3);
					mp.start();
				}
			}
		});

		splash.startAnimation(fadeInSplash);
	}

	/**
	 * The stored count defaults to -1 and is read plus one, so it is 0 on the first run and 1 on
	 * the second; both show the dialog and store the new count. On the third run it reads 1,
	 * becomes 2 and shows nothing, and since nothing is stored then, each later launch repeats
	 * that check. The value 5 only changes the field.
	 */
	private void checkForTutorial() {
		// if tutorials was already displayed couple of times - don't display
		// it again
		numOfDisplayedTutorial = settings.getInt("numOfDisplayedTutorial", -1);
		numOfDisplayedTutorial++;
		if (numOfDisplayedTutorial < 2)// display tutorial on first two runs
		{
			displayInfoDialog();
			editor.putInt("numOfDisplayedTutorial", numOfDisplayedTutorial);
			editor.commit();
		} else
			numOfDisplayedTutorial = 5;// don't display tutorial anymore
	}

	private void displayInfoDialog() {
		AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
		// Html.fromHtml turns the bold tags and line breaks into styled text for the dialog
		// message.
		infoDialog.setMessage(
				Html.fromHtml("<b> - Press icon to play ringtone</b><br/>"
						+ "<b> - Press and hold icon to set sound as:</b><br/>"
						+ "\t*Ringtone<br/>" + "\t*Notification<br/>"
						+ "\t*Alarm<br/>"
						+ "\t*Contact<br/>")

		).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Only the value 1 counts as unlocked; 0 or any other value is locked. The index must lie
	 * within the array.
	 */
	private boolean isRingtoneUnLocked(int index) {
		// zero - locked ringtone
		// 1 - open ringtone
		return UIApplication.arrayOfRingtoneState[index] == 1 ? true : false;
	}

	public void doCopyAssets() throws IOException {
		// getExternalFilesDir returns null when external storage is not available; that case shows
		// a toast and returns without throwing.
		File f = mContext.getExternalFilesDir(null);
		if (f != null)
			doCopy("ringtones", f.getPath());
		else
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
	}

	private void doCopy(String dirName, String outPath) throws IOException {
		AssetManager assetManager = this.getAssets();

		String[] files = assetManager.list(dirName);

		// An asset directory cannot be opened as a stream. An IOException from open is taken to
		// mean "directory", so the folder is created and its contents copied recursively. For
		// example, "ringtones/tone.mp3" is copied to outPath/tone.mp3. Once the asset has opened,
		// a failure to write it is thrown, so the copy isn't marked done.
		for (String file : files) {
			String outFileName = outPath + File.separator + file;

			String inFileName = dirName + File.separator + file;

			if (dirName.equals("")) // for the first time
				inFileName = file;

			InputStream in = null;
			try {
				in = assetManager.open(inFileName);
				copyAndClose(in, new FileOutputStream(outFileName));
			} catch (IOException e) {
				if (in != null) {
					closeQuietly(in);
					throw e;
				}
				// not a file - treat it as a directory
				new File(outFileName).mkdir();
				doCopy(inFileName, outFileName);// recurse
			}
		}
	}

	/**
	 * Null-tolerant and swallows close errors, so a failure to close cannot hide the exception
	 * thrown by the copy itself.
	 */
	public static void closeQuietly(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException ioe) {
			}
		}
	}

	public static void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * The finally block closes both streams whether copy returns or throws, input first, then
	 * output.
	 */
	public static void copyAndClose(InputStream input, OutputStream output)
			throws IOException {
		try {
			copy(input, output);
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 at the end of the stream. Only readCount
	 * bytes are written each time, so a 2500-byte file is written as 1024, 1024 and 452 bytes.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		while (true) {
			int readCount = in.read(buffer);
			if (readCount == -1) {
				break;
			}
			out.write(buffer, 0, readCount);
		}
	}

	void oldWay() {
		try {
			Intent i = null;
			Uri contactData = i.getData();
			String contactId = contactData.getLastPathSegment();
			String[] PROJECTION = { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER };

			Cursor c = managedQuery(contactData, PROJECTION, null, null, null);
			c.moveToFirst();
			String contactID = c
					.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			String contactDisplayName = c
					.getString(c
							.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			Uri localUri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_URI, contactID);
			c.close();

			ContentValues localContentValues = new ContentValues();
			localContentValues
					.put("raw_contact_id", contactId);
			File k = new File("/sdcard//Android/data/com.galmelio/files",
					UIApplication.arrayOfMelodyNames[currRingtoneIndex]);
			localContentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE,
					MediaStore.Audio.Media.getContentUriForPath(
							k.getAbsolutePath()).getPath());
			int numOfUpdatedRows = getContentResolver()
					.update(localUri, localContentValues, null, null);
			if (numOfUpdatedRows > 0) {
				String ringtoneTitle = UIApplication.arrayOfMelodyNames[currRingtoneIndex].substring(0,
						UIApplication.arrayOfMelodyNames[currRingtoneIndex].length() - 4);
				Toast.makeText(this, "Ringtone assigned to: "
						+ contactDisplayName, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
			}

			ContentResolver cr = getContentResolver();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			ops.add(ContentProviderOperation
					.newUpdate(ContactsContract.Contacts.CONTENT_URI)
					.withSelection("contact_id = 307", new String[] { contactID })
					.withValue(ContactsContract.Contacts.CUSTOM_RINGTONE,
							k.getAbsolutePath()).build());

			cr.applyBatch(ContactsContract.AUTHORITY, ops);

		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Handles the contact picker's reply. The sound is registered in MediaStore under its title,
	 * then the picked contact's custom ringtone column is set to that media URI. Any other request
	 * code, or a result other than RESULT_OK, does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CONTACT_CHOOSER_ACTIVITY_CODE:

			if (resultCode == RESULT_OK) {
				Cursor cursor = null;
				try {
					// The title is the file name without its last four characters, for example
					// "tone.mp3" becomes "tone", so every name must be at least four characters
					// long.
					Uri dataUri = data.getData();
					// getting ringtone title (ringtone file title without
					// extension)

					String ringtoneTitle = UIApplication.arrayOfMelodyNames[currRingtoneIndex]
							.substring(
									0,
									UIApplication.arrayOfMelodyNames[currRingtoneIndex]
											.length() - 4);
					// getting all information for the selected contact
					String contactId = dataUri.getLastPathSegment();

					String[] PROJECTION = { ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.HAS_PHONE_NUMBER };
					String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME
							+ " COLLATE LOCALIZED ASC";

					cursor = getContentResolver().query(dataUri,
							PROJECTION, null, null, SORT_ORDER);
					// The contact's _ID and display name are read from this first row later, once
					// the media URI is known.
					cursor.moveToFirst();
					// getting file of ringtone assigned to contact
					File k = new File("/sdcard//Android/data/com.galmelio/files",
							UIApplication.arrayOfMelodyNames[currRingtoneIndex]);

					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
					values.put(MediaStore.MediaColumns.SIZE, k.length());
					values.put(MediaStore.Audio.Media.ARTIST,
							getString(R.string.app_name));
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
					Uri uri = MediaStore.Audio.Media
							.getContentUriForPath(k.getAbsolutePath());
					ContentResolver mCr = mContext.getContentResolver();

					// The update works as an existence check. It returns how many rows already
					// carry this title, and it also points those rows at the file and sets the
					// ringtone, notification and alarm flags on them.
					int numberOfExternalRingtonesUpdated = mCr
							.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									values, "TITLE=?",
									new String[] { ringtoneTitle });
					int numberOfInternalRingtonesUpdated = mCr
							.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
									values, "TITLE=?",
									new String[] { ringtoneTitle });

					// No row matched in either table, so a new row is inserted and the URI it
					// returns is the one given to the contact.
					if ((numberOfExternalRingtonesUpdated <= 0)
							&& (numberOfInternalRingtonesUpdated <= 0)) {
						Uri newUri = mCr.insert(uri, values);
						String id = cursor.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
						String contactDisplayName = cursor
								.getString(cursor
										.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
						Uri localUri = Uri.withAppendedPath(
								ContactsContract.Contacts.CONTENT_URI, id);

						ContentValues localContentValues = new ContentValues();
						localContentValues.put(
								"raw_contact_id",
								contactId);
						localContentValues.put(
								ContactsContract.Contacts.CUSTOM_RINGTONE,
								newUri.toString());
						int numOfUpdatedRows = getContentResolver().update(
								localUri, localContentValues, null, null);
						if (numOfUpdatedRows > 0) {
							Toast.makeText(
									this,
									"Ringtone '" + ringtoneTitle
											+ "' successfully assigned to: "
											+ contactDisplayName,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Uri newUriPartial = null; // partial uri for final media
													// uri
						Uri newUri = null; // newRingtoneUri

						RingtoneManager manager = new RingtoneManager(
								getApplicationContext());
						Cursor managerCursor = null;

						// Only an exact count of one picks a table. For any other count
						// managerCursor stays null, moveToFirst throws, and the catch below shows
						// the contact error toast.
						if (numberOfExternalRingtonesUpdated == 1) {
							managerCursor = getContentResolver().query(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									null, null, null, null);
							newUriPartial = Uri
									.parse("content://media/external/audio/media");
						} else if (numberOfInternalRingtonesUpdated == 1) {
							managerCursor = getContentResolver().query(
									MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
									null, null, null, null);
							newUriPartial = Uri
									.parse("content://media/internal/audio/media");
						}

						managerCursor.moveToFirst();
						// Scans the whole media table; the first title that matches ignoring case
						// wins, and newUri stays null when no title matches.
						while (!managerCursor.isAfterLast()) {

							String title2 = managerCursor
									.getString(managerCursor
											.getColumnIndex("TITLE"));
							if (ringtoneTitle.compareToIgnoreCase(title2) == 0) {
								int ringtoneID = managerCursor.getInt(managerCursor
										.getColumnIndex(MediaStore.MediaColumns._ID));
								newUri = Uri.withAppendedPath(newUriPartial,
										ringtoneID + "");
								break;
							}
							managerCursor.moveToNext();
						}
						managerCursor.close();

						if (newUri != null) {
							String id = cursor.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
							String contactDisplayName = cursor
									.getString(cursor
											.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
							Uri localUri = Uri.withAppendedPath(
									ContactsContract.Contacts.CONTENT_URI, id);

							ContentValues localContentValues = new ContentValues();
							localContentValues.put(
									"raw_contact_id",
									contactId);
							localContentValues.put(
									ContactsContract.Contacts.CUSTOM_RINGTONE,
									newUri.toString());
							int numOfUpdatedRows = getContentResolver().update(
									localUri, localContentValues, null, null);
							if (numOfUpdatedRows > 0) {
								Toast.makeText(
										this,
										"Ringtone '" + ringtoneTitle
												+ "' successfully assigned to: "
												+ contactDisplayName,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mContext,
									"Error while setting ringtone",
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (Exception e) {
					// Any failure in the steps above is logged and turned into a toast; the
					// finally block closes the contact cursor on every path.
					Log.d("on onActivityResult: ", e.toString());
					Toast.makeText(mContext,
							"Error while setting ringtone to contact",
							Toast.LENGTH_SHORT).show();
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
			break;
		}
	}

	/**
	 * Sets a system default sound. A ringtoneType of 0, 1 or 2 chooses ringtone, notification or
	 * alarm, and any other value does nothing. The MediaStore row is found or created as in
	 * onActivityResult, and its URI is passed to RingtoneManager.
	 */
	void setRingtoneFromExternalStorage(int ringtoneIndex, int ringtoneType) {
		// The default only matters if no branch below assigns a type; the guard on the next line
		// leaves only 0, 1 or 2.
		int actualRingtoneType = RingtoneManager.TYPE_RINGTONE;
		String msgToShow = "";
		String ringtoneTitle = UIApplication.arrayOfMelodyNames[ringtoneIndex].substring(0,
				UIApplication.arrayOfMelodyNames[ringtoneIndex].length() - 4);
		if (ringtoneType >= 0 && ringtoneType <= 2) {
			File k = new File("/sdcard//Android/data/com.galmelio/files",
					UIApplication.arrayOfMelodyNames[ringtoneIndex]);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.MediaColumns.SIZE, k.length());
			values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

			if (ringtoneType == 0) {
				msgToShow = "'" + ringtoneTitle
						+ "' is successfully set as ringtone";
				actualRingtoneType = RingtoneManager.TYPE_RINGTONE;
			} else if (ringtoneType == 1) {
				msgToShow = "'" + ringtoneTitle
						+ "' is successfully set as notification sound";
				actualRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
			} else if (ringtoneType == 2) {
				msgToShow = "'" + ringtoneTitle
						+ "' is successfully set as alarm sound";
				actualRingtoneType = RingtoneManager.TYPE_ALARM;
			}

			// All three flags are set whatever type was chosen; the type only selects which system
			// default is changed and which message is shown.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);

			Uri newUriPartial = null; // partial uri for final media uri
			Uri newUri = null; // newRingtoneUri
			
			Uri uri = MediaStore.Audio.Media
					.getContentUriForPath(k.getAbsolutePath());
			ContentResolver mCr = mContext.getContentResolver();

			// check if ringtone with given name already exists
			int numberOfExternalRingtonesUpdated = mCr
					.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							values, "TITLE=?", new String[] { ringtoneTitle });
			int numberOfInternalRingtonesUpdated = mCr
					.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							values, "TITLE=?", new String[] { ringtoneTitle });

			if ((numberOfExternalRingtonesUpdated <= 0)
					&& (numberOfInternalRingtonesUpdated <= 0)) {
				// The row goes into the table that getContentUriForPath picks for the file's path.
				// A null result means the insert failed, and an error toast is shown.
				newUri = mCr.insert(uri, values);
				if (newUri != null) {
					try {
						// Writing a system default can throw, for example a SecurityException when
						// the app may not change system settings, so the catch turns any Throwable
						// into an error toast.
						RingtoneManager.setActualDefaultRingtoneUri(
								MainActivity.this, actualRingtoneType, newUri);
						Toast.makeText(mContext, msgToShow, Toast.LENGTH_SHORT)
								.show();
					} catch (Throwable t) {
						Log.d("RINGTONES", "catch exception");
						Toast.makeText(mContext, "Error while setting ringtone",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							mContext,
							"Error while setting ringtone, please try again",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				try {

					RingtoneManager manager = new RingtoneManager(
							getApplicationContext());
					Cursor managerCursor = null;
					// As in onActivityResult, only a count of exactly one picks a table. Any other
					// count leaves the cursor null, and the resulting exception is caught below as
					// an error toast.
					if (numberOfExternalRingtonesUpdated == 1) {
						managerCursor = getContentResolver().query(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								null, null, null, null);
						newUriPartial = Uri
								.parse("content://media/external/audio/media");
					} else if (numberOfInternalRingtonesUpdated == 1) {
						managerCursor = getContentResolver().query(
								MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
								null, null, null, null);
						newUriPartial = Uri
								.parse("content://media/internal/audio/media");
					}
					managerCursor.moveToFirst();
					while (!managerCursor.isAfterLast()) {

						String title2 = managerCursor.getString(managerCursor
								.getColumnIndex("TITLE"));
						if (ringtoneTitle.compareToIgnoreCase(title2) == 0) {
							int ringtoneID = managerCursor.getInt(managerCursor
									.getColumnIndex(MediaStore.MediaColumns._ID));
							// The row's _ID is appended to the base URI of the table that matched,
							// giving the URI passed to setActualDefaultRingtoneUri.
							newUri = Uri.withAppendedPath(newUriPartial,
									ringtoneID + "");
							break;
						}
						managerCursor.moveToNext();
					}
					managerCursor.close();

					if (newUri != null) {
						// Set Ringtone
						RingtoneManager.setActualDefaultRingtoneUri(
								MainActivity.this, actualRingtoneType, newUri);
						// Show message
						Toast.makeText(mContext, msgToShow, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mContext,
								"Error while setting ringtone",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable t) {
					Log.d("RINGTONES", "catch exception");
					Toast.makeText(mContext, "Error while setting ringtone",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * The chosen index is not placed on the Intent; onActivityResult reads it from the
	 * currRingtoneIndex field once the picker returns.
	 */
	void setContactRingtone(int currRingtoneIndex) {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(i, CONTACT_CHOOSER_ACTIVITY_CODE);
	}

	/**
	 * A writable mount passes only if checkFsWritable also succeeds. A read-only mount counts only
	 * when write access is not required, and every other storage state returns false.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		Log.v(TAG, "storage state is " + state);

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				boolean writable = checkFsWritable();
				Log.v(TAG, "storage writable is " + writable);
				return writable;
			} else {
				return true;
			}
		} else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Log tag for the storage checks above.
	 */
	static final String TAG = "Funny_Ringtones";

	private static boolean checkFsWritable() {
		// The DCIM directory on external storage must exist (or be creatable)
		// and be writable.
		String directoryName = Environment.getExternalStorageDirectory()
				.toString() + "/DCIM";
		File directory = new File(directoryName);
		// Creates DCIM as a side effect when it is missing; if mkdirs fails the storage is
		// reported as not writable.
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}
		return directory.canWrite();

	}

	void readFromXML() {

		// Preferences are opened again here because onResume and onPause call this method on their
		// own, outside startUp.
		settings = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		// The field ends up as the stored value plus one, never the stored value itself; startUp
		// tests it for 0.
		assetsCopied = settings.getInt("numOfAssetsCopied", -1);
		assetsCopied++;

		String arrayOfRingtoneStateData = settings.getString(
				"arrayOfRingtoneState", NO_ARRAY);

		if (!arrayOfRingtoneStateData.equalsIgnoreCase(NO_ARRAY)) {
			// entries are stored as "index+state|"
			String[] ringtoneStateEntries = arrayOfRingtoneStateData
					.split("\\|");

			for (int i = 0; i < ringtoneStateEntries.length; i++) {
				String[] itemPartsArray = ringtoneStateEntries[i].split("\\+");
				UIApplication.arrayOfRingtoneState[i] = Integer
						.parseInt(itemPartsArray[1]);
			}
		}
	}

	/**
	 * Writes every entry as "index+state|", the format readFromXML parses; commit writes it
	 * synchronously before returning.
	 */
	void saveRingtoneStateToXML() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < UIApplication.arrayOfRingtoneState.length; i++) {
			sb.append(i).append("+")
					.append(UIApplication.arrayOfRingtoneState[i]).append("|");
		}

		editor.putString("arrayOfRingtoneState", sb.toString());
		editor.commit();
	}

	
	/**
	 * Fisher–Yates shuffle in place: each step swaps position i with a random position from 0 to
	 * i, so every order is equally likely. Arrays of length 0 or 1 are left unchanged.
	 */
	private void ShuffleArray(Integer[] ar)
	{

	    Random rnd = new Random();
	    for (int i = ar.length - 1; i > 0; i--)
	    {
	    	int index = rnd.nextInt(i + 1);
	      // Simple swap

	      int a = ar[index];
	      ar[index] = ar[i];
	      ar[i] = a;
	    }
	}

	/**
	 * On the first run the image IDs are shuffled and stored as a comma-joined list together with
	 * their count; on later runs that list is parsed back, so the grid keeps the same order across
	 * launches.
	 */
	void setRingtoneImages() {
		String ringtoneImagesData = settings.getString("ringtoneImagesIDs",NO_ARRAY);
		if (ringtoneImagesData.equalsIgnoreCase(NO_ARRAY)) {
			ShuffleArray(UIApplication.ringtoneImagesIDs);
			StringBuilder str = new StringBuilder();
			for (int i = 0; i< UIApplication.ringtoneImagesIDs.length; i++) {
				str.append(UIApplication.ringtoneImagesIDs[i]).append(",");
			}
			editor.putString("ringtoneImagesIDs", str.toString());
			editor.putInt("ringtoneImagesIDsLength", UIApplication.ringtoneImagesIDs.length);
			editor.commit();
		} else {
			int ringtoneImagesIDsLength = settings.getInt("ringtoneImagesIDsLength", UIApplication.ringtoneImagesIDs.length);
			
			String ringtoneImagesIDs2 = settings.getString("ringtoneImagesIDs",NO_ARRAY);
			if (!ringtoneImagesIDs2.equalsIgnoreCase(NO_ARRAY)) {
				// For example, "7,3,5," yields the tokens 7, 3 and 5, because StringTokenizer
				// skips the empty piece after the last comma. The stored count sets the new
				// array's size, so the list must hold at least that many tokens.
				StringTokenizer st = new StringTokenizer(ringtoneImagesIDs2,",");
				UIApplication.ringtoneImagesIDs = null;
				UIApplication.ringtoneImagesIDs = new Integer[ringtoneImagesIDsLength];
				for (int i = 0; i< UIApplication.ringtoneImagesIDs.length; i++) {
					UIApplication.ringtoneImagesIDs[i] = Integer.parseInt(st.nextToken());
				}
			}
		}
	}

	void startUp() {
		// Preferences and the editor come first, because setRingtoneImages and readFromXML both
		// use them.
		settings = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		editor = settings.edit();
		
		if (mp != null)
			mp = null;
		// A new player is created on each start-up; the old reference, if any, is only dropped,
		// not released.
		mp = new MediaPlayer();

		setRingtoneImages();
		
		readFromXML();

		if (hasStorage(true)) {
			hasStorage = true;
			// Copies only on the first run and only when storage is writable. If doCopy throws,
			// nothing is stored, so the next launch reads 0 again and retries the copy.
			if (assetsCopied == 0) {

				try {
					doCopyAssets();
					assetsCopied = 3;
					settings = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
					editor = settings.edit();
					editor.putInt("numOfAssetsCopied", assetsCopied);
					editor.commit();

					// The alarm service is started only after a copy that completed without an
					// exception.
					AlarmService alarmService = new AlarmService(mContext);
					alarmService.startAlarm();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			hasStorage = false;
		}

		adView = (AdView) findViewById(R.id.adView);
		adView.setVisibility(AdView.VISIBLE);
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());

		// Without Play services the interstitials stay null, and every null check makes the
		// buttons skip ads and makes back finish at once.
		if (status == ConnectionResult.SUCCESS) {
			initialiseInterstitial();
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	/**
	 * Loads asset i into the shared player. openFd gives an offset and length inside the packaged
	 * file, which is why both are passed to setDataSource. prepare blocks until the player is
	 * ready; on an IOException the trace is printed and the player is left reset.
	 */
	public void prepareMelody(int i) {

		if (mp != null) {
			mp.reset();
			try {
				descriptor = getAssets().openFd(
						UIApplication.arrayOfMelodyResources[i]);

				mp.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());

				mp.prepare();
				mp.setLooping(false);
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void getAllFilesInAssetByExtension(final Context context,
			final String dirName, final String ext) {
		// Throws an assertion error at once when context is null.
		Assert.assertNotNull(context);
		try {
			// Every name listed under dirName is taken; ext is not consulted.
			final String[] files = context.getAssets().list(dirName);

			UIApplication.arrayOfMelodyNames = new String[files.length];
			UIApplication.arrayOfMelodyResources = new String[files.length];

			for (int i = 0; i < files.length; i++) {
				String tmp = files[i];
				// For example, dirName "ringtones" and name "tone.mp3" give the resource path
				// "ringtones/tone.mp3" and the name "tone.mp3"; the two arrays stay index-aligned.
				UIApplication.arrayOfMelodyResources[i] = dirName + "/" + tmp;
				UIApplication.arrayOfMelodyNames[i] = tmp;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

		if (interstitialOnAction != null && !interstitialOnAction.isLoaded()) {
			interstitialOnAction.loadAd(new AdRequest.Builder().build());
		}
		
		if (interstitialOnExit != null && !interstitialOnExit.isLoaded()) {
			interstitialOnExit.loadAd(new AdRequest.Builder().build());
		}

		// Re-reads lock state, which may have changed while the activity was away, and redraws the
		// grid to match.
		readFromXML();
		
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Reads the stored state into the array and writes the whole array back in "index+state|"
		// form before the activity can be killed.
		readFromXML();
		saveRingtoneStateToXML();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onStop() {
		// The player is kept when the activity is only stopped and released when it finishes; an
		// activity destroyed without finishing, e.g. on rotation, releases it in onDestroy.
		if (isFinishing()) {
			if (null != mp) {
				if (mp.isPlaying())
					mp.stop();
				mp.release();
				mp = null;
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		// Releases the player if onStop has not already done so, for example when the activity is
		// destroyed without finishing.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Three cases: a loaded exit ad is shown and the activity finishes; an ad still loading
		// gets one second before finishing, shown if it has loaded by then; and with no ad object
		// back finishes at once.
		if (interstitialOnExit != null){
			if (interstitialOnExit.isLoaded()){
				interstitialOnExit.show();
				finish();
			}
			else{
				// Runs for 1000 ms with a tick every 500 ms; the ticks do nothing, and only
				// onFinish acts.
				new CountDownTimer(1000, 500) {
				     public void onTick(long millisUntilFinished) {
				     }
				     public void onFinish() {
				    	 if (interstitialOnExit != null && interstitialOnExit.isLoaded())
				    		 interstitialOnExit.show();
				    	 finish();
				     }
				  }.start();
			}
		}
		else
			finish();
	}
}
