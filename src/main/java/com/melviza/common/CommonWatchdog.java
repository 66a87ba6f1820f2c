/*
 * Receives repeating alarm broadcasts and passes each one to a registered User callback. While the
 * callback runs, a partial wake lock keeps the CPU awake; it is released about a second later.
 * setAlarm and cancelAlarm build matching PendingIntents for a target class and action. They also
 * record whether an alarm is armed and when it was set, which getAge measures from. setUser must
 * be called before any broadcast arrives, because onReceive calls the user without a check.
 */
package com.melviza.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

public class CommonWatchdog extends BroadcastReceiver 
{
	/**
	 * Callback run for each received alarm, given the broadcast's action.
	 */
	public interface User
	{
		public void woof(Context context, String action);
	}
	
	private long armTime;
	private boolean armed;
	private User user;
	
	public boolean isArmed()
	{
		return armed;
	}
	
	public long getArmTime()
	{
		return armTime;
	}
	
	/**
	 * Milliseconds since setAlarm; after cancelAlarm, armTime is 0, so this returns the current
	 * epoch time.
	 */
	public long getAge()
	{
		long now = System.currentTimeMillis();
		return now - armTime;
	}
	
	/**
	 * Holds a wake lock and releases it from a Handler message sent one second after construction.
	 */
	class Unlocker
	{
		private PowerManager.WakeLock wakeLock;
		
		Unlocker(PowerManager.WakeLock wakeLock)
		{
			this.wakeLock = wakeLock; 
			handler.sendEmptyMessageDelayed(0, 1000);
		}
		
        /**
         * Bound to the looper of the thread that builds the Unlocker, so the release runs on that
         * thread.
         */
        private Handler handler = new Handler() 
        {
    		@Override
    		public void handleMessage(Message msg) 
            {
    			DBG.write("COMMS", "Releasing Watchdog WakeLock");
    			wakeLock.release();
    		}
		};
	}
	
	private Unlocker theUnlocker;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		String readerProcess = null;

		synchronized ( new Object() )
		{
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			wakeLock.acquire();
			readerProcess = intent.getStringExtra("IDENT");
			// createPendingIntent always adds IDENT, so a broadcast without it did not come from
			// setAlarm; the matching alarm is cancelled.
			if ( readerProcess == null )
			{
				readerProcess = "NO-IDENT";
				DBG.write("COMMS", "Cancelling this alarm");
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				alarmManager.cancel(pendingIntent);
			}
			
			Log.i("COMMS", "WatchDog is grabbing the lock: " + readerProcess + " ("+intent.getAction()+ ")");
			DBG.write("COMMS", "WatchDog is grabbing the lock: " + readerProcess + " ("+intent.getAction()+ ")");
			// Keeping the Unlocker in a field holds a reference until the next broadcast replaces
			// it.
			theUnlocker = new Unlocker(wakeLock);
			user.woof(context, intent.getAction());
		}
	
			
	}
	
	private PendingIntent createPendingIntent(Context context, Class<?> cls, String action, String readerProcess)
	{
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// Falls back to "EMPTY" so the receiver always finds an IDENT extra.
		if ( readerProcess == null ) readerProcess = "EMPTY";
		intent.putExtra("IDENT", readerProcess);
		// Request code 0 and the same class and action give an equal PendingIntent, since extras
		// do not count, so cancelAlarm matches an alarm whatever its IDENT.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	private PendingIntent createPendingIntent(Context context, Class<?> cls, String action )
	{
		return createPendingIntent(context, cls, action, null);
	}
	
	public void cancelAlarm(Context context, Class<?> target, String action )
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createPendingIntent(context, target, action);
		alarmManager.cancel(pendingIntent);
		DBG.write("COMMS", "Cancelled existing alarm (" + action + ")");
		armed = false;
		armTime = 0;
	}
	
	public void setAlarm(Context context, Class<?> target, String action, String readerProcess, int seconds)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createPendingIntent(context, target, action, readerProcess);
		// The first alarm fires after the given number of seconds and then repeats at that
		// interval; RTC_WAKEUP wakes the device for each one.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, seconds * 1000, pendingIntent);
		DBG.write("COMMS", "Set alarm (" + action + ") ident: '" + readerProcess + "' for " + seconds + " seconds" );
		armed = true;
		armTime = System.currentTimeMillis();
	}

	public void setUser(User user)
	{
		this.user = user;
	}
}
