/*
 * Schedules and cancels the single wake-up alarm that delivers the Funny_Ringtone_Notification
 * broadcast to AlarmReceiver. Both operations rebuild the same PendingIntent through alarmSender,
 * so stopAlarm cancels whatever startAlarm set, even when called from a different instance.
 */
package com.galmelio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmService
{
	public Context context;
	public AlarmService(Context context)
	{
		this.context = context;
	}
	
	public PendingIntent mAlarmSender;
	public AlarmManager am;
	
	public void startAlarm() 
	{					
		  Calendar cal = Calendar.getInstance();     		  
		  cal.add(Calendar.SECOND, 10);		 		
		  
		  mAlarmSender = alarmSender();
		  am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		  
		  int hrsToAdd = 0;
		  // The delay depends on the current hour: before 10 it adds 34 hours, before 20 it adds
		  // 24, and otherwise 14. For example, at 08:30 the alarm fires near 18:30 the next day,
		  // and at 21:00 near 11:00 the next day.
		  if(cal.get(Calendar.HOUR_OF_DAY) < 10)
			  hrsToAdd = 34;
		  else if(cal.get(Calendar.HOUR_OF_DAY) < 20)
			  hrsToAdd = 24;		  
		  else
			  hrsToAdd = 14;
			  		  
		  am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (hrsToAdd * 60 * 60 * 1000), mAlarmSender);
	}
	
	public void stopAlarm()
	{
		mAlarmSender = alarmSender();
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mAlarmSender);
		mAlarmSender = null;
		am = null;
	}

	// The same broadcast PendingIntent for starting and cancelling the alarm.
	private PendingIntent alarmSender()
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("Funny_Ringtone_Notification");
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
