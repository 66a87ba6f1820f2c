package com.melviza.common;

import android.content.Context;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton that counts nested grabs over one partial wake lock. Each grab needs a
 * matching release.
 */
public class CpuWakeLock {
	
	private static void DBG(String str) {
		DBG.write("CPU", str);
	}
	
	private PowerManager.WakeLock cpuWakeLock;
    private Timer wlTimer;
    private long extendedReleaseTime;
    private static Object syncObj = new Object();
    
    /**
     * scheduled from extend(); releases the lock once the extended release time has passed
     */
    private class ReleaserTask extends TimerTask {
    	@Override
		public void run() {
    		synchronized ( syncObj ) {
    			long tnow = System.currentTimeMillis();
    			// Later extend calls push extendedReleaseTime forward. The task reschedules for
    			// the remaining time instead of releasing early.
    			long delta = extendedReleaseTime-tnow;
    			if ( delta > 0 ) {
    				wlTimer.schedule(new ReleaserTask(), delta);
    			} else {
    				wlTimer.cancel();
    				wlTimer = null;
    				// Drops the single grab taken when the timer was started in extend.
    				release();
    			}
    		}
    	}
    }
	
    /**
     * extend the CPU lock by keeping it alive
     * @param secs number of seconds to keep the CPU running
     */
	public void extend(int secs) {
		synchronized ( syncObj ) {
			long tnow = System.currentTimeMillis();
			long tend = tnow + (secs*1000);
			// A request ending before the current end is ignored. While a timer runs, later ends
			// are picked up by ReleaserTask, so only the first extend grabs.
			if ( tend > extendedReleaseTime ) {
				extendedReleaseTime = tend;
				if ( wlTimer == null ) {
					grab();
					wlTimer = new Timer();
					// Example: extend(5), then extend(10) two seconds later, releases at 12 s
					// instead of 5 s.
					wlTimer.schedule(new ReleaserTask(), secs*1000);
				}
			}
		}
	}
	
	/**
	 * extend the CPU lock by keeping it alive for one second
	 */
	public void extend() {
		extend(1);
	}
	
	/**
	 * Lock the CPU so it will not sleep
	 */
	public void grab() {
		synchronized(syncObj) {
			if ( grabDepth++ == 0 ) {
				DBG("Grabbing CPU Wakelock " + grabDepth);
				cpuWakeLock.acquire();
			} else {
				DBG("Grabbing CPU Wakelock (already grabbed) " + grabDepth);
			} 
		}
	}
	
	/**
	 * Release the CPU so it can sleep (if nobody else has it locked)
	 */
	public void release() {
		synchronized ( syncObj ) {
			if ( --grabDepth == 0 ) {
				DBG("Releasing CPU Wakelock");
				cpuWakeLock.release();
			} else {
				DBG("Releasing CPU Wakelock (not yet) " + grabDepth);
			}
		}
	}
	
	public void keepCpuAliveFor(int secs)
	{
		extend(secs);
	}
	
	private int grabDepth;
	
	private CpuWakeLock(Context context) {
		final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CommonCpuWakeLock");
		grabDepth = 0;
	}
	
	private static CpuWakeLock theInstance;
	
	/**
	 * Return the CpuWakeLock instance
	 */
	public static CpuWakeLock getInstance(Context context) {
		synchronized(syncObj) {
			if ( theInstance == null ) {
				theInstance = new CpuWakeLock(context);
			}
			return theInstance;
		}
	}
}
