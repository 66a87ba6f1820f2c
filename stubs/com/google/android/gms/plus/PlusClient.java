/*
 * Stand-in for Google Play Services' PlusClient (Google+ sign-in), which is not rebuilt here.
 * It signs in with the Google account on the device (AccountManager, type "com.google"). As with
 * the real service, the first connect() of an app fails with SIGN_IN_REQUIRED, whose resolution
 * is the device's account chooser; when the app connects again after that, the device's account
 * signs in, and stays signed in for the app until clearDefaultAccount(). With no Google account
 * on the device every connect() fails, with nothing to resolve.
 * Callbacks arrive on the main thread, as the real client delivers them.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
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
	private boolean askedBefore;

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

	private SharedPreferences signIns() {
		return context.getSharedPreferences("play_services_standin", Context.MODE_PRIVATE);
	}

	public void connect() {
		handler.post(new Runnable() {
			public void run() {
				Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
				String signedIn = signIns().getString("account", null);
				Account found = null;
				for (Account a : accounts)
					if (a.name.equals(signedIn))
						found = a;
				if (found == null && askedBefore && accounts.length > 0) {
					found = accounts[0];
					signIns().edit().putString("account", found.name).commit();
				}
				synchronized (PlusClient.this) {
					account = found;
					askedBefore = found == null;
				}
				if (found == null)
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, accounts.length == 0 ? null
							: AccountManager.newChooseAccountIntent(null, null, new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }, null, null, null, null)));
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

	/** Signs the app's account out: the next connect() fails until the app asks again. */
	public synchronized void clearDefaultAccount() {
		signIns().edit().remove("account").commit();
		askedBefore = false;
	}

	public void revokeAccessAndDisconnect(final OnAccessRevokedListener listener) {
		disconnect();
		handler.post(new Runnable() {
			public void run() {
				listener.onAccessRevoked(new ConnectionResult(0, null));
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
