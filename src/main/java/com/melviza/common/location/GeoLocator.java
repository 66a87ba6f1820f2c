/*
 * Obtains a one-off device position from several sources and reports it through a ResultHandler,
 * improving the answer as more accurate sources respond. The constructor keeps the newest
 * last-known fix under five minutes old as a fallback. It then asks the passive, network and
 * optionally GPS providers for updates under two timers; if there is no fallback, it asks the
 * Google Play Services location client instead. Every answer goes through gotResult, which ranks
 * sources by level, calls success only when a higher level arrives, and calls failure once all
 * expected answers are in with no location. The two timers run on Timer threads and pass their
 * work to timerHandler, so it runs on the constructing thread.
 */
package com.melviza.common.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.melviza.common.DBG;

import java.util.Timer;
import java.util.TimerTask;

public class GeoLocator implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Monitor held by gotResult, the timer tasks and the handler methods while they read or change
	 * the fields below.
	 */
	private Object syncObj = new Object();

	/**
	 * Compass sectors of 45 degrees starting at North, indexed by getBearingAsString.
	 */
	private static String[] bearingWords = { "North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest", "North" };

	private Timer cacheTimer;
	private Timer backstopTimer;
	private LocationClient locationClient;
	private ResultHandler resultHandler;

	private StratifiedLocationListener passiveListener;
	private StratifiedLocationListener coarseListener;
	private StratifiedLocationListener fineListener;
	/**
	 * Live answers still expected: one per requested provider, or one for Play Services; reaching
	 * zero ends the request.
	 */
	private int locsRemaining;
	/**
	 * Highest level reported so far: -1 none, 0 cached fix, 1 passive, 2 network, 3 GPS, 4 Play
	 * Services; higher is preferred.
	 */
	private int bestLocSoFar = -1;
	private LocationManager locMgr;
	private Location locTmp;
	/**
	 * Fallback fix chosen here and reported by the cache timer only if nothing live was reported
	 * within 5 seconds.
	 */
	private Location cachedLoc;
	private Location loc;

	public static interface ResultHandler {
		public void success(double latitude, double longitude, double accuracy);
		public void failure(String message);
	}

	public GeoLocator(Context context, ResultHandler theResultHandler, boolean includeFine) {
		resultHandler = theResultHandler;
		locationClient = new LocationClient(context, this, this);
		boolean skipStandardLocationServices = false;
		DBG.write("GeoLocator created, includeFine: " + includeFine);
		synchronized (syncObj) {
			locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// One answer per provider listener: passive and network, plus GPS when fine location
			// is allowed.
			locsRemaining = includeFine ? 3 : 2;
			bestLocSoFar = -1;
			// In priority order with most accurate first
			String[] pList = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
			long locTs = 0;
			loc = null;
			// Keeps the newest last-known fix under 300 seconds old; e.g. a network fix 30 s old
			// beats a passive one 90 s old, and a GPS fix 400 s old is ignored.
			for (int i = 0; i < pList.length; i++) {
				if ( !includeFine && pList[i].compareTo(LocationManager.GPS_PROVIDER) == 0)
					continue; // gps provider not allowed
				locTmp = locMgr.getLastKnownLocation(pList[i]);
				if (locTmp != null) {
					long age = (System.currentTimeMillis() - locTmp.getTime()) / 1000;
					DBG.write("Location: cached '" + pList[i] + "' is: " + locTmp.getLatitude() + "/" + locTmp.getLongitude() + " " + age + " seconds ago");
					long ltmp = locTmp.getTime();
					if (ltmp > locTs && age < 5 * 60) {
						locTs = ltmp;
						loc = locTmp;
					}
				}
			}
			cachedLoc = loc;
			if (cachedLoc != null) {
				long age = (System.currentTimeMillis() - loc.getTime()) / 1000;
				DBG.write("Location: cached loc: " + loc.getLatitude() + "/" + loc.getLongitude() + " " + age);
			}
			else if (loc == null) {
				DBG.write("Location: Try google location services if nothing else works");
				skipStandardLocationServices = true;
				locsRemaining = 1;
				locationClient.connect();
			} else {
				DBG.write("Location: No cached location");
			}
			// Timers are armed only on the standard-provider path; the Play Services path finishes
			// through its own callback.
			if (!skipStandardLocationServices) {
				setupTimer();
				passiveListener = new StratifiedLocationListener(LocationManager.PASSIVE_PROVIDER, 1);
				coarseListener = new StratifiedLocationListener(LocationManager.NETWORK_PROVIDER, 2);
				DBG.write("Location: Requesting Passive Location");
				requestAnUpdate(locMgr, passiveListener);
				DBG.write("Location: Requesting Coarse Location");
				requestAnUpdate(locMgr, coarseListener);
				if (includeFine) {
					fineListener = new StratifiedLocationListener(LocationManager.GPS_PROVIDER, 3);
					DBG.write("Location: Requesting Fine Location");
					requestAnUpdate(locMgr, fineListener);
				}
			}
		}
	}

	/**
	 * Listener for one provider tagged with its level; a fix or a disabled provider is passed to
	 * gotResult, which then unregisters it.
	 */
	private class StratifiedLocationListener implements LocationListener {
		private String providerName;
		private int level;

		StratifiedLocationListener(String providerName, int theLevel) {
			this.providerName = providerName;
			this.level = theLevel;
		}

		public void onLocationChanged(Location location) {
			DBG.write("Location: onLocationChanged()");
			// Only logs this provider's own last-known fix for comparison; the value reported is
			// the location passed in.
			Location locTmp = locMgr.getLastKnownLocation(providerName);
			if (locTmp != null) {
				long age = (System.currentTimeMillis() - locTmp.getTime()) / 1000;
				DBG.write("Location: cached loc for provider " + providerName + " is: " + locTmp.getLatitude() + "/" + locTmp.getLongitude() + " " + age);
			}
			gotResult(location, level, this);
		}

		public void onProviderDisabled(String provider) {
			DBG.write("Location: onProviderDisabled()");
			// A disabled provider counts as a failed answer so the remaining count still reaches
			// zero.
			gotResult(null, level, this);
		}

		public void onProviderEnabled(String provider) {
			DBG.write("Location: onProviderEnabled()");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			DBG.write("Location: onStatusChanged() " + status);
		}
	}

	/**
	 * Called when we have received a location (may be null)
	 */
	private void gotResult(Location loc, int level, LocationListener lsnr) {
		synchronized (syncObj) {
			// Every live answer uses up one remaining count, whether or not it carries a location;
			// the cached fix (level 0) does not.
			if (level > 0)
				locsRemaining--;
			if (loc == null) {
				DBG.write("Location: Failed at level " + level);
			}
			else {
				long age = (System.currentTimeMillis() - loc.getTime()) / 1000;
				DBG.write("Location(" + level + "): " + loc.getLatitude() + "/" + loc.getLongitude() + " [" + loc.getAccuracy() + "] age: " + age);
				// Only a strictly higher level reports: network (2) after passive (1) calls
				// success a second time, but passive after network does not.
				if (bestLocSoFar < level) {
					// this is the best we have so far
					bestLocSoFar = level;
					synchronized (syncObj) {
						if (resultHandler != null) {
							resultHandler.success(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
						}
					}
				}
			}
			// With every expected answer in, fail once if none carried a location, then stop both
			// timers since nothing more is awaited.
			if (locsRemaining == 0) {
				if (bestLocSoFar < 0) {
					if (resultHandler != null) {
						resultHandler.failure("Failed");
					}
					// Cleared so a backstop message already queued cannot report failure a second
					// time.
					resultHandler = null;
				}
				synchronized (syncObj) {
					if (cacheTimer != null) {
						cacheTimer.cancel();
						cacheTimer = null;
					}
					if (backstopTimer != null) {
						backstopTimer.cancel();
						backstopTimer = null;
					}
				}
			}
			if (lsnr != null) {
				// Unregister the listener whenever a new location is obtained
				if (passiveListener == lsnr)
					passiveListener = null;
				if (coarseListener == lsnr)
					coarseListener = null;
				if (fineListener == lsnr)
					fineListener = null;
				// Also ends the continuous updates requested on older platforms, so each provider
				// answers at most once.
				locMgr.removeUpdates(lsnr);
			}
		}
	}

	/**
	 * This class will be used to process every message sent from a worker thread.
	 */
	private Handler timerHandler = new Handler() {
		// The handler uses the constructing thread's Looper, so timer pops are handled there;
		// message 0 is the backstop, any other value the cache timer.
		public void handleMessage(Message msg) {
			boolean isBackstop = (msg.what == 0 ? true : false);
			if (isBackstop) {
				handleBackstopTimer();
			} else {
				handleCacheTimer();
			}
		}
	};

	/**
	 * After 60 seconds: fail if nothing was ever reported, then drop every listener still waiting
	 * so no late answer arrives.
	 */
	private void handleBackstopTimer() {
		synchronized (syncObj) {
			DBG.write("Location backstop timer pops bestLocSoFar: " + bestLocSoFar);
			if (bestLocSoFar < 0 && resultHandler != null) {
				resultHandler.failure("Failed(2)");
				resultHandler = null;
			}
			if (passiveListener != null) {
				DBG.write("Remove passiveListener");
				locMgr.removeUpdates(passiveListener);
				passiveListener = null;
			}
			if (coarseListener != null) {
				DBG.write("Remove coarseListener");
				locMgr.removeUpdates(coarseListener);
				coarseListener = null;
			}
			if (fineListener != null) {
				DBG.write("Remove fineListener");
				locMgr.removeUpdates(fineListener);
				fineListener = null;
			}
			if (backstopTimer != null) {
				backstopTimer.cancel();
				backstopTimer = null;
			}
		}
	}

	/**
	 * After 5 seconds: substitute the cached fallback unless a live answer has already been
	 * reported.
	 */
	private void handleCacheTimer() {
		synchronized (syncObj) {
			DBG.write("Location cache timer pops bestLocSoFar: " + bestLocSoFar);
			if (bestLocSoFar >= 0) {
				// we have something so don't use cache
				DBG.write("Don't use cache as we have something fresher");
			}
			else if (cachedLoc == null) {
				DBG.write("We have no cached location");
			}
			else {
				// Level 0 leaves the remaining count untouched, and any later live answer still
				// outranks it; a null listener means nothing is unregistered.
				gotResult(cachedLoc, 0, null);
			}
			if (cacheTimer != null) {
				cacheTimer.cancel();
				cacheTimer = null;
			}
		}
	}

	private void setupTimer() {
		synchronized(syncObj) {

			cacheTimer = new Timer();
	
			// Each task checks its field under the lock, so a timer already cancelled and cleared
			// by gotResult sends nothing.
			cacheTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (syncObj) {
						if(cacheTimer != null) {
						    // Send the result back to the main thread
							timerHandler.sendEmptyMessage(1);
							cacheTimer.cancel();
							cacheTimer = null;
						}
					}
				}
			}, 5000);
	
			backstopTimer = new Timer();
	
			backstopTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (syncObj) {
						if(backstopTimer != null) {
							timerHandler.sendEmptyMessage(0);
							backstopTimer.cancel();
							backstopTimer = null;
						}
					}
				}
			}, 60000);
		}
	}

	@SuppressLint("NewApi")
	private void requestAnUpdate(LocationManager locMgr, StratifiedLocationListener lsnr) {
		// API 9 and later ask for one update delivered on the calling thread's looper; older
		// versions get continuous updates with no time or distance limit, removed by gotResult
		// after the first.
		if (Build.VERSION.SDK_INT >= 9) {						
			locMgr.requestSingleUpdate(lsnr.providerName, lsnr, null);
		} else {
			locMgr.requestLocationUpdates(lsnr.providerName, 0, 0f, lsnr);
		}
	}

	/**
	 * Initial great-circle bearing from point 1 to point 2 in degrees, from -180 to 180 with 0
	 * North and 90 East, via atan2 of the forward-azimuth terms.
	 */
	public static double getBearing(double lat1, double lng1, double lat2, double lng2) {

		double dLon = Math.toRadians(lng2 - lng1);

		// convert coordinates to radians
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		lng1 = Math.toRadians(lng1);
		lng2 = Math.toRadians(lng2);

		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) -
			Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double brng = Math.toDegrees((Math.atan2(y, x)));

		return brng;
	}

	/**
	 * E.g. a bearing of -100 becomes -77.5, wraps to 282.5, and 282 / 45 = 6 gives West.
	 */
	public static String getBearingAsString(double lat1, double lng1, double lat2, double lng2) {
		double b = getBearing(lat1, lng1, lat2, lng2);
		b += 22.5; // rotate by half a sector so each 45 degree window is centred on its direction
		double b1 = b;
		while (b1<0) {
			b1 += 360;
		}
		while (b1 >= 360) {
			b1 -= 360;
		}
		int i = ((int)b1) / 45;
		DBG.write("Bearing " + lat1 + ":" + lng1 + " --> " + lat2 + ":" + lng2 + " [" + b + "] is " + bearingWords[i]);
		return bearingWords[i];
	}

	/**
	 * Haversine distance in km on a 6371 km sphere, truncated to one decimal: 12.37 km becomes
	 * floor(123.7) / 10 = 12.3.
	 */
	public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
		int R = 6371; // km
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c;
		return Math.floor(10 * d) / 10.0;
	}

	/*
	 * 
	 * Google Location services methods & callbacks
	 * 
	 * 
	 */

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		DBG.write("Location: Google Play Services Connection Failed with result: " );
		// Counted as a failed level-4 answer, which ends the request since only one was expected.
		gotResult(null, 4, null);
	}

	@Override
	public void onConnected(Bundle arg0) {
		DBG.write("Location: Google Play Services Connected");
		// The last location may be null, which gotResult treats as failure; disconnecting
		// afterwards ends the one-shot use.
		loc = locationClient.getLastLocation();
		gotResult(loc, 4, null);
		locationClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		DBG.write("Location: Google Play Services Disconnected. Please re-connect.");
	}
}
