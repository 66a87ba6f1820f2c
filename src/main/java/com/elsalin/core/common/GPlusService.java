/*
 * Abstract Android service that owns one Google Play services PlusClient, connects it in
 * onCreateForGPlus and passes sign-in state on to registered GPlusStatusWatcher objects. The
 * client reports back through onConnected and onConnectionFailed. A failure is stored for a single
 * read by getGPlusConnectionResult and also sent to an optional ConnectFailWatcher. Sign-out and
 * revoke clear the default account, tell watchers of the sign-out and connect again. The watcher
 * list is shared between callers and callbacks and is guarded by syncObj. onCreateForGPlus must
 * run before any method that uses the client without a null check.
 */
package com.elsalin.core.common;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.melviza.common.DBG;

import java.util.ArrayList;

public abstract class GPlusService extends Service
		implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Null until onCreateForGPlus builds it, and null again after onDestroy.
	 */
	private PlusClient mPlusClient;
	public static final int GPLUS_RESOLVE_ERR_ACTIVITY = 8000;
	/**
	 * Ordered list that watchers are notified in; index 0 goes first, which is why high-priority
	 * watchers are inserted at the front.
	 */
	private ArrayList<GPlusStatusWatcher> gPlusWatchers =
			new ArrayList<GPlusStatusWatcher>();
	/**
	 * Last failure from connect(), kept until getGPlusConnectionResult reads and clears it or
	 * gPlusReconnect resets it.
	 */
	private ConnectionResult mPlusConnectionResult;
	private long gPlusSignInTime = 0L;
	private Context ownerContext;
	private boolean hasServerSidePermission = false;
	/**
	 * True from the revoke request until its callback runs; while it is set, isSignedInToGPlus
	 * reports false even if the client still says it is connected.
	 */
	private boolean revoking;
	public static final int GPLUS_GRANT_SSIDE_ACCESS_ACTIVITY = 8001;
	private Object syncObj = new Object();
	
	private static void DBG(String s) {
		DBG.write("SVC", s);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mPlusConnectionResult = result;
		DBG("mPlusClient connect() failed: " + result.toString());
		if (cfw != null) {
			cfw.onConnectionFailed(result);
		}
	}

	public static interface ConnectFailWatcher {
		public void onConnectionFailed(ConnectionResult cr);
	}

	private ConnectFailWatcher cfw;
	public void setConnectFailWatcher(ConnectFailWatcher cfw) {
		this.cfw = cfw;
	}
	
	private void notifyGPlusWatchers(boolean signedIn) {
		if (signedIn) {
			android.widget.Toast.makeText(
					this, "Elsalin Signed-In to Google+",
					android.widget.Toast.LENGTH_SHORT).show();
		}
		else {
			android.widget.Toast.makeText(
					this, "Elsalin Signed-Out of Google+",
					android.widget.Toast.LENGTH_SHORT).show();
		}
		// The list is copied under the lock and the watchers are called outside it, so a watcher
		// can add others during its callback without changing the array being walked.
		GPlusStatusWatcher[] wArr;
		synchronized (syncObj) {
			wArr = gPlusWatchers.toArray(new GPlusStatusWatcher[0]);
		}
		for (int i = 0; i < wArr.length; i++) {
			if (signedIn) {
				wArr[i].gPlusSignedIn(mPlusClient);
			}
			else {
				wArr[i].gPlusSignedOut();
			}
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		DBG("mPlusClient connected");
		// Sign-in is reported only when a current person is available; a connection without one
		// tells watchers nothing.
		if (mPlusClient != null && mPlusClient.getCurrentPerson() != null) {
			notifyGPlusWatchers(true);
		}
	}

	@Override
	public void onDisconnected() {
		DBG("mPlusClient disconnected");
	}

	public PlusClient getGPlusClient() {
		return mPlusClient;
	}
	
	public ConnectionResult getGPlusConnectionResult() {
		// Read-once: the stored result is cleared, so a second call returns null until another
		// failure arrives.
		ConnectionResult connectionResult = mPlusConnectionResult;
		mPlusConnectionResult = null;
		return connectionResult;
	}

	public void setGPlusSignInTime() {
		gPlusSignInTime = System.currentTimeMillis();
	}

	public void clearGPlusSignInTime() {
		gPlusSignInTime = 0L;
	}

	public long getGPlusSignInTime() {
		return gPlusSignInTime;
	}

	public boolean isSignedInToGPlus() {
		return mPlusClient.isConnected() && !revoking;
	}
	
	public void setServerSidePermission() {
		hasServerSidePermission = true;
	}
	
	public void clearServerSidePermission() {
		hasServerSidePermission = false;
	}
	
	public void gPlusReconnect() {
		if (mPlusClient.isConnected()) {
			mPlusClient.disconnect();
		}
		mPlusConnectionResult = null;
		mPlusClient.connect();
	}
	
	public void gPlusSignOut() {
		if (mPlusClient.isConnected()) {
			// The default account is cleared before disconnecting, so the connect() below does not
			// reuse the same account by default.
			mPlusClient.clearDefaultAccount();
			mPlusClient.disconnect();
			notifyGPlusWatchers(false);
			mPlusClient.connect();
		}
	}

	public void gPlusRevoke() {
		if (mPlusClient != null && mPlusClient.isConnected()) {
			mPlusClient.clearDefaultAccount();
			revoking = true;
			// Watchers hear of the sign-out straight away, but the client reconnects only after
			// the revoke callback clears revoking.
			mPlusClient.revokeAccessAndDisconnect(
					new PlusClient.OnAccessRevokedListener() {
				@Override
				public void onAccessRevoked(ConnectionResult status) {
					revoking = false;
					mPlusClient.connect();
				}
			});
			notifyGPlusWatchers(false);
		}
	}

	public void addGPlusWatcher(GPlusStatusWatcher watcher) {
		synchronized (syncObj) {
			// A watcher added while the client is connected gets gPlusSignedIn at once and later
			// events along with the rest.
			if (mPlusClient != null && mPlusClient.isConnected()) {
				watcher.gPlusSignedIn(mPlusClient);
			}
			gPlusWatchers.add(watcher);
		}
	}
	
	public void addHighPriorityGPlusWatcher(GPlusStatusWatcher watcher) {
		synchronized (syncObj) {
			if (mPlusClient != null && mPlusClient.isConnected()) {
				watcher.gPlusSignedIn(mPlusClient);
			}
			gPlusWatchers.add(0, watcher);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPlusClient != null) {
			mPlusClient.disconnect();
			mPlusClient = null;
		}
	}
	
	public Context getOwnerContext() {
		return ownerContext;
	}
	
	public void onCreateForGPlus(Context ownerContext) {
		this.ownerContext = ownerContext;
		mPlusClient = new PlusClient.Builder(
				ownerContext, GPlusService.this, GPlusService.this)
			.setScopes("https://www.googleapis.com/auth/plus.login").build();
		mPlusClient.connect();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
