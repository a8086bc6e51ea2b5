/*
 * Handles two broadcasts. After boot it re-arms the reminder alarm. When that alarm fires, it
 * posts a notification, unlocks the next batch of ringtone slots and schedules the next alarm
 * until a cap is reached. Slot states live in the static UIApplication.arrayOfRingtoneState and
 * are saved in shared preferences as one delimited string, together with the notification counter
 * and the next locked index.
 */
package com.galmelio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{		
	SharedPreferences settings;	
	SharedPreferences.Editor editor;	
	final String NO_ARRAY = "EMPTY";
	/**
	 * Index of the first still-locked slot; saveRingtoneStateToXML unlocks three slots from here
	 * and then moves it forward.
	 */
	int startIndexOfLocked = UIApplication.START_INDEX;
	
	int brojacNotifikacija = UIApplication.NOTIFICATION_COUNTER;
	@Override
	public void onReceive(Context context, Intent intent) 
	{	
		settings = context.getSharedPreferences(MainActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE);		
		editor = settings.edit();
		// Both values are reloaded on every broadcast, because the receiver keeps nothing between
		// deliveries; the UIApplication constants only serve as first-run defaults.
		brojacNotifikacija = settings.getInt("Brojac", UIApplication.NOTIFICATION_COUNTER);
		startIndexOfLocked = settings.getInt("startIndexOfLocked", UIApplication.START_INDEX);
		
		Log.d(MainActivity.TAG, "Procitao " + brojacNotifikacija + " notifikacija");
		
		settings = context.getSharedPreferences(MainActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		readFromXML();										
	
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
		{
			// Re-arms only while fewer than MAXIMALNI_BROJ_NOTIFIKACIJA - 1 notifications have
			// been posted.
			if(brojacNotifikacija < UIApplication.MAXIMALNI_BROJ_NOTIFIKACIJA - 1)
			{
				AlarmService alarm = new AlarmService(context);
				// Cancelling first drops any pending alarm for the same PendingIntent before a new
				// one is set.
				alarm.stopAlarm();
				alarm.startAlarm();
			}
		}
		else if(intent.getAction().equalsIgnoreCase("Funny_Ringtone_Notification"))
		{
			Intent resultIntent = new Intent(context, MainActivity.class);										
		
			long[] v = new long[18];
		    v[1] = 500;
		    v[2] = 110;
		    v[3] = 500;
		    v[4] = 110;
		   
		    v[5] = 450;
		    v[6] = 110;
		    v[7] = 200;
		    v[8] = 110;
		    v[9] = 170;
		    v[10] = 40;
		    
		    v[11] = 450;
		    v[12] = 110;
		    v[13] = 200;
		    v[14] = 110;
		    v[15] = 170;
		    v[16] = 40;	   
		    
		    v[17] = 500;		    		    
		    
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										
		
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationManager mNM	= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			        	.setSmallIcon(R.drawable.ic_launcher)
			        	.setContentTitle("You've got new ringtones")
			        	.setContentText("Tap here to try them!")
			        	.setDefaults(Notification.DEFAULT_ALL);
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setAutoCancel(true);			
			// A fixed id makes each new notification replace the previous one instead of stacking.
			int id = 1250;					
			mNM.notify(id, mBuilder.build());
			
			AlarmService alarm = new AlarmService(context);
			
			brojacNotifikacija++;					
			// startIndexOfLocked is advanced inside this call, so it has to run before the index
			// is put into the editor.
			saveRingtoneStateToXML();
			editor.putInt("Brojac", brojacNotifikacija);
			editor.putInt("startIndexOfLocked", startIndexOfLocked);
			editor.commit();
									
			if(brojacNotifikacija >= (UIApplication.MAXIMALNI_BROJ_NOTIFIKACIJA - 1))
			{
				alarm.stopAlarm();
				
				// On the last notification every slot is set to 1 (unlocked); the save below
				// writes the array only while startIndexOfLocked is below the array's last index.
				readFromXML();
				for(int i = 0; i < UIApplication.arrayOfRingtoneState.length; i++)		
					UIApplication.arrayOfRingtoneState[i] = 1;
				
				saveRingtoneStateToXML();
				editor.commit();
			}
			else
			{
				
				alarm.stopAlarm();
				alarm.startAlarm();
			}
		}		
	}
			
	/**
	 * Parses the string written by saveRingtoneStateToXML: "0+1|1+-1|" splits into "0+1" and
	 * "1+-1", so slot 0 becomes 1 and slot 1 becomes -1. Entries are applied by their order, and
	 * the part before "+" is ignored. When the key is absent, the static array is left unchanged.
	 */
	void readFromXML()
	{
		String arrayOfRingtoneStateData = settings.getString("arrayOfRingtoneState", NO_ARRAY);
		
		if(!arrayOfRingtoneStateData.equalsIgnoreCase(NO_ARRAY))
		{			
			String[] ringtoneStateEntries = arrayOfRingtoneStateData.split("\\|");
						
			for(int i = 0; i < ringtoneStateEntries.length; i++)
			{
				String[] itemPartsArray = ringtoneStateEntries[i].split("\\+");
				UIApplication.arrayOfRingtoneState[i] = Integer.parseInt(itemPartsArray[1]);								
			}
		}
	}

	/**
	 * Unlocks slots startIndexOfLocked to startIndexOfLocked + 2, advances the index by
	 * ARRAY_STEP_OFFSET, and rewrites the whole array as "index+state|" entries. When the index is
	 * not below the last slot, nothing changes or is saved.
	 */
	void saveRingtoneStateToXML()					
	{		
		//CHECKING IF THERE IS ENOUGH ITEMS TO GET
		if(startIndexOfLocked < UIApplication.arrayOfRingtoneState.length - 1)
		{				
			UIApplication.arrayOfRingtoneState[startIndexOfLocked] 		= 1;
			UIApplication.arrayOfRingtoneState[startIndexOfLocked + 1] 	= 1;
			UIApplication.arrayOfRingtoneState[startIndexOfLocked + 2] 	= 1;
			startIndexOfLocked += UIApplication.ARRAY_STEP_OFFSET;
			
			StringBuilder tempStringBuilder = new StringBuilder();
										
			for(int i = 0; i < UIApplication.arrayOfRingtoneState.length; i++)
				tempStringBuilder.append(i + "+" + UIApplication.arrayOfRingtoneState[i] + "|");		
			
			editor.putString("arrayOfRingtoneState", tempStringBuilder.toString());
			editor.commit();
		}
	}
}
