/*
 * Extends the core tablet controller with this app's hooks and keeps a static reference to the
 * most recently created instance. onCreate passes the hooks, the Bluetooth credentials provider
 * and the name "elsalin" to the superclass. Then, under a static lock, it cancels the previous
 * instance's housekeeping alarm and sets a fresh one of its own. onDestroy cancels the alarm and
 * clears the static reference only if it still points to this instance. The hooks decide whether
 * an incoming message opens the pop-over activity and build the intent for a notification tap.
 */
package com.zalmerix.android.elsalin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elsalin.core.tablet.DinamoTabletUser;
import com.elsalin.core.tablet.RawShortMessage;
import com.melviza.common.appstate.PrefsManager;

public class TabletController extends com.elsalin.core.tablet.TabletController {

	/**
	 * Null before the first onCreate and after the current instance's onDestroy.
	 */
	private static TabletController theInstance;
	private static Object			syncObj = new Object();
	private CommsHousekeeperForTablet chk;
	
	public static TabletController getInstance() {
		return theInstance;
	}
		
	private DinamoTabletUser dtu = new DinamoTabletUser() {

		@Override
		public boolean populatePopOverIntent(Intent popOverIntent, RawShortMessage msg) {
			boolean result = false;
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(TabletController.this);
			boolean popOverEnabled = sharedPrefs.getBoolean("popOverEnabled", true);
			boolean password = sharedPrefs.getBoolean("passwordLock", false);
			if (popOverEnabled && !password && !LaunchActivity.currentThemeIsXMas(TabletController.this)) {
				popOverIntent.putExtra("RAW_MSG_KEY", msg.key);
				popOverIntent.setClassName("com.zalmerix.android.elsalin", "com.zalmerix.android.elsalin.PopOverActivity");
				popOverIntent.setAction("WakeyWakey");
				result = true;
			}
			return result;
		}

		@Override
		public int getNotificationIconId() {
			return R.drawable.paper_plane_icon_notify_1;
		}

		@Override
		public Intent createNotificationIntent(Context ctx, RawShortMessage msg) {
			PrefsManager prefsMgr = new PrefsManager(ctx);
			Intent intent = new Intent(ctx, LaunchActivity.class);
			intent.putExtra("com.zalmerix.android.elsalin.INTENT_COMES_FROM_NFN", true);
			prefsMgr.setPrefString("com.zalmerix.android.elsalin.RAW_MSG_KEY_TO_OPEN_FOR", msg.key);
			return intent;
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate(dtu, ElsaLinBluetoothCreds.getProvider(), "elsalin");
	
		synchronized(syncObj) {
			// Stops a previous instance's alarm so only one housekeeper stays scheduled.
			if ((theInstance != null) && (theInstance.chk != null)) {
				theInstance.chk.cancelAlarm(theInstance);
				theInstance.chk = null;
			}
			theInstance = this;
			chk = new CommsHousekeeperForTablet();
			// Cancelling before setting clears any alarm already scheduled for this context before
			// the new one is set.
			chk.cancelAlarm(this);
			chk.setAlarm(this);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized(syncObj) {
			if (chk != null) {
				chk.cancelAlarm(theInstance);
				chk = null;
			}
			// A newer instance may already have replaced the reference, and that one must stay.
			if (theInstance == this) {
				theInstance = null;
			}
		}
	}
}
