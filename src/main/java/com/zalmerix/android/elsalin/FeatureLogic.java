/*
 * Computes per-user feature flags from two inputs: a hash of the G+ id stored in preferences,
 * recomputed on each call, and a beta slot fetched once and cached in a static field. The
 * sent-from tag also weighs the message-limit cohort, the app version string and ad-free status.
 */
package com.zalmerix.android.elsalin;

import android.content.Context;

import com.melviza.common.BetaSlot;
import com.melviza.common.DBG;
import com.melviza.common.TBX;
import com.melviza.common.appstate.PrefsManager;

public class FeatureLogic
{
	public static final String GPLUSID = "GPLUSID";
	private static int betaSlot = -1;
	
	/**
	 * Hash: shift left one bit and add each char code, so "ab" gives 97, then 194+98=292, and 292
	 * % 3 = 1. An empty id gives 0; long ids overflow int, and a negative sum gives a result from
	 * -2 to 2.
	 */
	public static int gPlusIdCohort(Context context)
	{
		PrefsManager prefsMan = new PrefsManager(context);
        String plusId = prefsMan.getPrefString(GPLUSID, "");

        int tmp = 0;
        for(int i=0;i<plusId.length();i++)
        {
        	tmp <<= 1;
        	tmp += plusId.charAt(i);
        }
        return tmp % 3;
	}

	public static boolean isBuyAdFreeCheap(Context context)
	{
		if(context != null)
		{
			// Uses the same hash mod 2, so any odd sum, giving 1 or -1, counts as cheap; a null
			// context is false.
			if(getGPlusIdSlot(context) != 0)
			{
				return true;
			}
		}
		return false;
	}
	
	public static boolean getsSignInSplash(Context context)
	{
		if(context != null)
		{
			FeatureLogic.loadBetaSlot(context);
			// loadBetaSlot fills the cached field first. Slots whose last decimal digit is 0-4 get
			// the splash.
			if((betaSlot % 10) < 5)
	    	{
	    		return true;
	    	}
		}
		return false;
	}
	
	public static boolean hasSentFromTag(Context context)
	{
		// Users who are part of the message-limit cohort never get the tag
		if(context instanceof LaunchActivity)
		{
			if(CohortUtil.isPartOfCohort(((LaunchActivity) context).appState))
			{
				return false;
			}
		}
		else
		{
			if(LaunchActivity.getInstance() != null) {
				if (CohortUtil.isPartOfCohort(LaunchActivity.getInstance().appState)) {
					return false;
				}
			}
		}
		
		if(context != null)
		{
			String version = TBX.getV0(context);
			loadBetaSlot(context);
			// String comparison, not numeric: "2.1" sorts above "2.05.03-official", and any prefix
			// of that string sorts below it.
			if(version.compareTo("2.05.03-official")<=0)
			{
				return false;
			}
			DBG.write("generated betaslot=" + betaSlot);
	    	// Odd slot gets no tag; an even slot gets it only if a LaunchActivity instance exists
	    	// and is not ad-free.
	    	if((betaSlot & 1) != 0)
	    	{
	    		DBG.write("lucky betaslot - out of cohort..");
	    		return false;
	    	}
	    	else if(LaunchActivity.getInstance() != null)
	    	{
	    		if(LaunchActivity.getInstance().isAdvFree())
	    		{
	    			DBG.write("paid users dont get tags..");
	        		return false;
	    		}
	    		else
	    		{
		    		DBG.write("unlucky betaslot - into cohort..");
		    		return true;
	    		}
	    	}
			return false;
		}				
		return false;
	}
		
	private static void loadBetaSlot(Context context) {
		if(betaSlot < 0)
		{
			betaSlot = BetaSlot.getBetaSlot(context);
		}
	}

	private static int getGPlusIdSlot(Context context)
	{
		PrefsManager prefsMan = new PrefsManager(context);
        String plusId = prefsMan.getPrefString(GPLUSID, "");

        int tmp = 0;
        for(int i=0;i<plusId.length();i++)
        {
        	tmp <<= 1;
        	tmp += plusId.charAt(i);
        }
        return tmp % 2;
	}
		
}
