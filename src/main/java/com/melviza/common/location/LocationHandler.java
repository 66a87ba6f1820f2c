/*
 * Keeps the device's latest position as a bracketed "[lat,lon]" string in one process-wide
 * instance that is also the LocationListener. registerUpdatesLocation must first be called with a
 * Context to create the LocationManager and seed the string from the last coarse fix. After that
 * it subscribes to whichever enabled provider best matches the given Criteria. getLocationInfo and
 * stripLocation read that prefix back off message text, so the format written in onLocationChanged
 * and the pattern read there must stay in step.
 */
package com.melviza.common.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.melviza.common.DBG;

import java.util.Locale;

public class LocationHandler implements LocationListener {

	/**
	 * Each constant owns one Criteria set to its accuracy, shared by every caller of getCriteria.
	 */
	public enum Accuracy {
		
		coarse(Criteria.ACCURACY_COARSE),
		fine(Criteria.ACCURACY_FINE);

		Criteria criteria = new Criteria();
		
		private Accuracy(int criteria) {
			this.criteria.setAccuracy(criteria);
		}
		
		public Criteria getCriteria() {
			return criteria;
		}
	}
	
	private static LocationHandler instance = new LocationHandler();
	/**
	 * Minimum time between updates, paired with a 1000 m minimum distance in
	 * requestLocationUpdates.
	 */
	private static final int PERIOD = 2 * 60 * 1000; // milliseconds
	
	private LocationManager locationManager;
	private Criteria criteria;
	private String provider;
	/**
	 * Latest position formatted with six decimals, null until a fix arrives.
	 */
	private String location = null;

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			DBG.write("onLocationChanged" + location.getLatitude());
			// Fixed locale so the decimal separator matches the pattern in getLocationInfo
			instance.location = "[" + String.format(Locale.US, "%.6f", location.getLatitude()) + "," + String.format(Locale.US, "%.6f", location.getLongitude()) + "]";
		} else {
			DBG.write("onLocationChanged was passed NULL location");
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		DBG.write("onProviderDisabled");
		// Passes a null context, relying on the manager created by an earlier call, and re-picks
		// the best enabled provider for the last criteria.
		registerUpdatesLocation(null, criteria);
	}

	@Override
	public void onProviderEnabled(String provider) {
		DBG.write("onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		DBG.write("onStatusChanged");
	}

	public static String getLocation() {
		return instance.location;
	}
	
	/**
	 * Drops everything through the first "]": "[51.500000,-0.120000]Hi" gives "Hi"; with no "]",
	 * indexOf returns -1 and the whole text comes back.
	 */
	public static String stripLocation(String textWithLocation) {
		int startIndex = textWithLocation.indexOf("]");
		return textWithLocation.substring(startIndex+1);
	}

	public static String getLocationInfo(String smsText) {
		String location = null;
		String latLonPattern = "-?\\d+\\.\\d+,-?\\d+\\.\\d+";
		// Accepts only a leading bracket pair holding two signed decimals joined by a comma:
		// "[51.5,-0.12]Hi" yields "51.5,-0.12", while "[51,-0.12]" yields null because each number
		// needs a decimal point.
		if (smsText.startsWith("[") && smsText.indexOf("]") != -1) {
			String possibleLocation = smsText.substring(1, smsText.indexOf("]"));
			if (possibleLocation.matches(latLonPattern)) {
				location = possibleLocation;
			}			
		}
		return location;
	}
	
	public static void registerUpdatesLocation(Context context, Criteria criteria) {
		if (instance.locationManager == null) {
			instance.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// get last known coarse location
			String provider = instance.locationManager.getBestProvider(Accuracy.coarse.getCriteria(), true);
			if (provider != null) {
				instance.onLocationChanged(instance.locationManager.getLastKnownLocation(provider));
			}
		}
		
		// get best location
		String provider = instance.locationManager.getBestProvider(criteria, true);

		// if the best provider has changed, request updates
		if (provider != null && !provider.equals(instance.provider)) {
			instance.provider = provider;
			instance.criteria = criteria;
			deregisterUpdatesLocation();
			instance.locationManager.requestLocationUpdates(provider, PERIOD, 1000, instance, Looper.getMainLooper());
		}
		
	}
	
	public static void deregisterUpdatesLocation() {
		if (instance.locationManager != null) {
			instance.locationManager.removeUpdates(instance);
		}
	}
}
