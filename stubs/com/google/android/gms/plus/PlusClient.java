/*
 * Stand-in for Google Play Services' PlusClient (Google+ sign-in), which is not rebuilt here.
 * It signs in with the Google account on the device (AccountManager, type "com.google"): connect()
 * reports connected when there is one and fails with SIGN_IN_REQUIRED when there is none.
 * Callbacks arrive on the main thread, as the real client delivers them.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {
	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Account account;
	private boolean defaultAccountCleared;

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	public static class Person {
		private final String id;

		Person(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static class Builder {
		private final Context context;
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(context, callbacks, failedListener);
		}
	}

	private PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		handler.post(new Runnable() {
			public void run() {
				Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
				synchronized (PlusClient.this) {
					account = accounts.length == 0 || defaultAccountCleared ? null : accounts[0];
					defaultAccountCleared = false;
				}
				if (account == null)
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				else
					callbacks.onConnected(null);
			}
		});
	}

	public synchronized void disconnect() {
		if (account != null) {
			account = null;
			handler.post(new Runnable() {
				public void run() {
					callbacks.onDisconnected();
				}
			});
		}
	}

	public synchronized boolean isConnected() {
		return account != null;
	}

	/** The next connect() asks for an account again instead of taking the one it had. */
	public synchronized void clearDefaultAccount() {
		defaultAccountCleared = true;
	}

	public void revokeAccessAndDisconnect(final OnAccessRevokedListener listener) {
		disconnect();
		handler.post(new Runnable() {
			public void run() {
				listener.onAccessRevoked(new ConnectionResult(0));
			}
		});
	}

	public synchronized Person getCurrentPerson() {
		return account == null ? null : new Person(GoogleAuthUtil.personIdFor(account.name));
	}

	public synchronized String getAccountName() {
		return account == null ? null : account.name;
	}
}
