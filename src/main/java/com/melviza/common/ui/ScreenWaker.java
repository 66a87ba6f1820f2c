package com.melviza.common.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * ScreenWaker wakes the screen and keeps it on with a full wake lock
 * until cleanup() is called.
 * 
 * <br/><br/>
 * 
 * <b>If all you want is that the screen does not time out while using
 * an Activity,</b> Android supports that directly and you do not have
 * to instantiate this class to get that behavior. Simply use:
 * 
 * <pre>
 *    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 * </pre>
 * 
 * Also note that you need this ( http://developer.android.com/reference/android/Manifest.permission.html#WAKE_LOCK )
 */
public class ScreenWaker {
  /**
   * Static, so all instances share one lock. Cleanup on any instance releases a lock another
   * instance acquired, and the first creator's appName becomes the tag.
   */
  private static PowerManager.WakeLock pmWakeLock;
  private static KeyguardManager.KeyguardLock pmKeyguardLock;
  private boolean keyguardDisabled = false;
  private Context context;
  private String appName;
  
  /**
   * Constructor
   * 
   * @param context The context to use. This is used to access the PowerManager.
   * 
   * @param appName Used as the wake lock tag. May be anything.
   */
  public ScreenWaker(Context context, String appName) {
    this.context = context;
    this.appName = appName;
  }
  
  /**
   * Wakes the screen and acquires the wake lock if it is not already held.
   */
  public void grabTheScreen() {
    // Created lazily. After cleanup clears it, the next call builds a fresh lock tagged with this
    // instance's appName.
    if (pmWakeLock == null) {
      PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      pmWakeLock = pm.newWakeLock(
          PowerManager.FULL_WAKE_LOCK |
          PowerManager.ACQUIRE_CAUSES_WAKEUP,
          appName
      );
    }
    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. The isHeld check avoids stacking
    // reference-counted acquires that one release would not undo.
    if (!pmWakeLock.isHeld()) {
      pmWakeLock.acquire();
    }
  }
  
  /**
   * Releases the wake lock if it is held. This is an idempotent method and
   * can be called repeatedly.
   */
  public void cleanup() {
    if (pmWakeLock != null && pmWakeLock.isHeld()) {
      pmWakeLock.release();
      // Cleared only when it was held, so repeated calls do nothing.
      pmWakeLock = null;
    }
  }
}
