/*
 * Decides whether the user is placed in a messaging cohort and which of two display styles they
 * get, keeping every value in appState.prefsMgr. turnOnCohort sets or clears the boolean
 * "COHORT_NUM" flag and picks the cohort type from the last character of the stored Google+ id.
 * The other methods read that flag before they report or count anything. Sent texts accumulate in
 * "NUM_MSGS_SENT_FROM_TAB" through updateMsgsSent and are compared with NUM_TEXTS_ALLOWED. When no
 * id is stored yet, a shared static listener reruns turnOnCohort once the id preference changes,
 * and removePrefListener detaches it.
 */
package com.zalmerix.android.elsalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.melviza.common.DBG;
import com.melviza.common.DataLogger;
import com.melviza.common.TBX;

public class CohortUtil {

	private static String COHORT_UPFRONT = "UPFRONT";
	private static String COHORT_SNEAKY = "SNEAKY";
	/**
	 * Used as the preference key under which the cohort type is stored, not as a type value
	 * itself.
	 */
	private static String COHORT_TYPE = COHORT_SNEAKY;
	
	public static int getNumMsgsLeft(Context context) {
		return -1;
	}
	
	/**
	 * Example: with the flag on, no purchase and NUM_TEXTS_ALLOWED at 20, a count of 20 gives true
	 * and 19 gives false; a paid user always gets false.
	 */
	public static boolean displayNotice(AppState appState) {
		boolean retval = false;
		if (appState.prefsMgr.getPrefBoolean("COHORT_NUM") && !CohortUtil.hasPaid(appState)) {
			int num = appState.prefsMgr.getPrefInt("NUM_MSGS_SENT_FROM_TAB", 0);
			if (num >= NUM_TEXTS_ALLOWED) {
				retval = true;
			}
		}
		
		return retval;
	}
	
	/**
	 * The inverse of isPartOfCohort, so the button shows only while "COHORT_NUM" is off or unset.
	 */
	public static boolean showAdFreeButton(AppState appState) {
		boolean retval = true;
		if (isPartOfCohort(appState)) {
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Requires the cohort flag as well as the stored type, so a type left from an earlier run is
	 * ignored once the flag is cleared.
	 */
	public static boolean isSneaky(AppState appState) {
		boolean retval = false;
		if (appState.prefsMgr.getPrefBoolean("COHORT_NUM")) {
			String cohort_type = appState.prefsMgr.getPrefString(COHORT_TYPE, "");
			if (cohort_type.equals(COHORT_SNEAKY)) {
				retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * Same check as isSneaky, but a null appState yields false instead of being dereferenced.
	 */
	public static boolean isUpFront(AppState appState) {
		boolean retval = false;
		if (appState != null) {
			if (appState.prefsMgr.getPrefBoolean("COHORT_NUM")) {
				String cohort_type = appState.prefsMgr.getPrefString(COHORT_TYPE, "");
				if (cohort_type.equals(COHORT_UPFRONT)) {
					retval = true;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Upfront users see the remaining allowance and sneaky users the running total; for example, 3
	 * left gives "3 Texts \nRemaining" and 1 sent gives "1 Text Sent \nUsing Elsalin". Returns
	 * null when the flag is off or neither type is stored, so callers must handle null.
	 */
	public static String getTextToDisplay(AppState appState) {
		String toDisplay = null;
		if (appState.prefsMgr.getPrefBoolean("COHORT_NUM")) {
			if (isUpFront(appState)) {
				int numMsgs = getNumMsgsLeftToSend(appState);
				String word = "Text";
				if (numMsgs > 1) {
					word = "Texts";
				}
				toDisplay = Integer.toString(numMsgs) + " " + word + " \nRemaining";
			} else if (isSneaky(appState)) {
				int numMsgs = getNumMsgsSent(appState);				
				String word = "Text";
				if (numMsgs > 1) {
					word = "Texts";
				}
				toDisplay = Integer.toString(numMsgs) + " " + word + " Sent \nUsing Elsalin";
			}
		}
		return toDisplay;
	}

	/**
	 * One listener is shared by all calls; the static reference keeps it reachable while
	 * registered, since SharedPreferences does not hold its listeners strongly.
	 */
	private static GPlusPrefListener gPlusPrefListener;
	/**
	 * An ad-free purchase, or a TBX.getV0 string at or below "2.12.31", clears the flag; otherwise
	 * the flag is set and a cohort type is chosen. Can be re-entered from GPlusPrefListener when
	 * the id preference arrives.
	 */
	public static void turnOnCohort(AppState appState) {
		Log.e("REM", TBX.getV0(appState.activity));
		if (appState.launchActivity.isAdvFree()) {
            appState.prefsMgr.setPrefBoolean("COHORT_NUM", false);
            DBG.write("Unlimited Cohort check" + appState.prefsMgr.getPrefBoolean("COHORT_NUM"));
		} else {
			// String.compareTo compares the two strings character by character, not as numbers.
			if(TBX.getV0(appState.activity).compareTo("2.12.31") <= 0){
				appState.prefsMgr.setPrefBoolean("COHORT_NUM", false);
	            DBG.write("Unlimited Cohort check" + appState.prefsMgr.getPrefBoolean("COHORT_NUM"));
			}else{
				appState.prefsMgr.setPrefBoolean("COHORT_NUM", true);
	            DBG.write("Unlimited  Cohort check" + appState.prefsMgr.getPrefBoolean("COHORT_NUM"));
	            //so we need to know which cohort we're in
	            String gid = appState.prefsMgr.getPrefString("GPLUSID", "");
	            int cohortNum = -1;
	            int lastDigit = -1;
	            if (gid.length() > 0) {
	            	int len = gid.length();
	            	// charAt yields the character code, so parity follows the code: a trailing '7'
	            	// is 55, and 55 % 2 = 1 selects UPFRONT; a trailing '4' is 52, giving 0 and
	            	// SNEAKY.
	            	lastDigit = gid.charAt(len-1);
	            	DataLogger.log("REM", "GOOGLE ID IS:" + gid);
	            	Log.e("REM", "GOOGLE ID IS:" + gid);
	            	cohortNum = lastDigit %2;
	            	Log.e("REM", "COHORT IS:" + cohortNum);
	            } else {
		            if (gPlusPrefListener == null) {
		            	gPlusPrefListener = new GPlusPrefListener(appState);
		            }
	                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appState.activity);
	                sharedPref.registerOnSharedPreferenceChangeListener(gPlusPrefListener);
	            }


	            String prop13 = "";
	            if (cohortNum == 1) {
	        		appState.prefsMgr.setPrefString(COHORT_TYPE, COHORT_UPFRONT);
	    			DataLogger.log("REM", "COHORT UPFRONT");
	    			prop13 = "Upfront";
	            } else if (cohortNum == 0) {
	        		appState.prefsMgr.setPrefString(COHORT_TYPE, COHORT_SNEAKY);
	    			DataLogger.log("REM", "COHORT SNEAKY");
	    			prop13 = "Sneaky";
	            }

                // Reports the cohort name as custom dimension 3 on an app-view hit; the hit is
                // still sent, with an empty value, when no cohort was chosen.
                EasyTracker.getInstance(appState.launchActivity).send(
                		MapBuilder.createAppView()
                		.set(Fields.customDimension(3), prop13)
    					.build()
    					);

	            appState.prefsMgr.setPrefBoolean("COHORT_NUM", true);
			}
		}		

		
	}
	
	/**
	 * Defaults to false, so a fresh install counts as outside any cohort until turnOnCohort runs.
	 */
	public static boolean isPartOfCohort(AppState appState) {
		
		boolean retval = appState.prefsMgr.getPrefBoolean("COHORT_NUM", false);
		return retval;
	}
	
	public static boolean hasPaid(AppState appState) {
		return appState.unlimitedPurchased299;
	}
	
	/**
	 * Shared limit for displayNotice and getNumMsgsLeftToSend; it is not final, so a change at
	 * runtime affects both.
	 */
	public static int NUM_TEXTS_ALLOWED=20;
	/**
	 * No floor at zero: 25 sent gives 20 - 25 = -5. Returns -1 when the cohort flag is off.
	 */
	public static int getNumMsgsLeftToSend(AppState appState) {
		int retval = -1;
		if (appState.prefsMgr.getPrefBoolean("COHORT_NUM")) {
			int cur = appState.prefsMgr.getPrefInt("NUM_MSGS_SENT_FROM_TAB", 0);
			retval = NUM_TEXTS_ALLOWED - cur;
		}
		return retval;
	}
	
	public static int getNumMsgsSent(AppState appState) {
		int retval = -1;
		if (appState.prefsMgr.getPrefBoolean("COHORT_NUM")) {
			retval = appState.prefsMgr.getPrefInt("NUM_MSGS_SENT_FROM_TAB", 0);
		}
		return retval;
	}
	
	/**
	 * Counts only while the flag is on, so texts sent before turnOnCohort sets it, or after it is
	 * cleared, are not added.
	 */
	public static void updateMsgsSent(AppState appState, int num) {
		if (appState.prefsMgr.getPrefBoolean("COHORT_NUM")) {
		int cur = appState.prefsMgr.getPrefInt("NUM_MSGS_SENT_FROM_TAB", 0);
		cur += num;
		appState.prefsMgr.setPrefInt("NUM_MSGS_SENT_FROM_TAB", cur);
		}
	}

	// remove gplus pref listener
	public static void removePrefListener(AppState appState) {
		if (gPlusPrefListener != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appState.activity);
            sharedPref.unregisterOnSharedPreferenceChangeListener(gPlusPrefListener);
            // Nulled so that a later turnOnCohort with no id creates and registers a fresh
            // listener.
            gPlusPrefListener = null;
		}
	}
	
	/**
	 * Called for every change in the default preferences but acts only on "GPLUSID_string",
	 * rerunning turnOnCohort with the AppState captured at creation.
	 */
	private static class GPlusPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		AppState appState;
		public GPlusPrefListener(AppState appState) {
			this.appState = appState;
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (key.equals("GPLUSID_string")) {
				CohortUtil.turnOnCohort(appState);
			}
		}		
	}
}
