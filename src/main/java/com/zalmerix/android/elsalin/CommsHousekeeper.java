/*
 * Runs a periodic housekeeping pass for either the phone or the tablet side, driven by a repeating
 * alarm broadcast. setAlarm schedules a wake-up broadcast to a given receiver class every 45
 * seconds, and cancelAlarm removes it. On each broadcast, onReceive takes a partial wake lock,
 * hands it to an Unlocker that releases it one second later, and calls the phone or tablet
 * controller according to forPhone.
 */
package com.zalmerix.android.elsalin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.melviza.common.DBG;

public class CommsHousekeeper extends BroadcastReceiver
{
	private boolean forPhone;
	
	private Unlocker theUnlocker;
	
	@Override
    public void onReceive(Context context, Intent intent) 
    {
    	new Object();

		// The partial wake lock keeps the CPU running for the housekeeping call; it is released by
		// the Unlocker, not here.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				"");

		wl.acquire();

		theUnlocker = new Unlocker(wl);
		
		if (forPhone)
			PhoneController.commsHousekeep();
		else
			TabletController.commsHousekeep();
    }
	
	/**
	 * An explicit intent with request code 0 and flags 0 makes setAlarm and cancelAlarm build
	 * matching PendingIntents for the same class, which is what lets cancel find the scheduled
	 * alarm.
	 */
	private PendingIntent createPendingIntent(Context context, Class receiver) 
	{
		Intent i = new Intent(context, receiver);
		return PendingIntent.getBroadcast(context, 0, i, 0);
	}
	
	public void cancelAlarm(Context context, Class receiver) 
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pi = createPendingIntent(context, receiver);
		am.cancel(pi);
	}
	
	public void setAlarm(Context context, Class receiver) 
	{
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		PendingIntent pi = createPendingIntent(context, receiver);
		// RTC_WAKEUP fires first at the current time, then every 1000 * 45 = 45000 ms, waking the
		// device if it is asleep.
		am.setRepeating(AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis(), 
				1000 * 45, 
				pi);
	}
	
	public CommsHousekeeper(boolean forPhone)
	{
		this.forPhone = forPhone;
	}
	
	// Releases the wake lock shortly after it was taken
	class Unlocker
	{
		private PowerManager.WakeLock wakeLock;
		
		/**
		 * Bound to the looper of the thread that builds the Unlocker, so the release runs on that
		 * thread.
		 */
		private Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				DBG.write("COMMS", "Releasing WakeLock");
				wakeLock.release();
			}        	
		};
		
		Unlocker(PowerManager.WakeLock wakeLock)
		{
			this.wakeLock = wakeLock;
			
			// Releases after 1000 ms whether or not housekeeping has finished.
			handler.sendEmptyMessageDelayed(0, 1000);
		}
	}
}
