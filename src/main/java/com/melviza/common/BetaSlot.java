/*
 * Gives the device a stable slot from 0 to 996. The slot is derived from a hardware id kept in the
 * default SharedPreferences under a fixed key. The id is generated and saved the first time none
 * is stored. The id and the slot are each cached in statics after the first call.
 */
package com.melviza.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BetaSlot 
{
	public static final int NUM_BETA_SLOTS = 997;
    	
	/* PRIVATE */
	private static String HARDWARE_ID = "__HWID_BETASLOT__";
	private static String hwId;
	private static Object syncObj = new Object();
	private static int betaSlot = -1;
	
	
    private static void saveHwId(Context context, String id) 
    {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString(HARDWARE_ID, id);
		editor.commit();
    }
	
	/**
	 * An empty stored value counts as missing and triggers generation and saving, so the id stays
	 * the same across restarts.
	 */
	private static String getHwId(Context context)
	{
		if ( hwId == null )
		{
			synchronized ( syncObj )
			{
				if ( hwId == null )
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					hwId = settings.getString(HARDWARE_ID, "");
					if ( hwId.length() == 0 )
					{
						// set hwid
						hwId = TBX.generateHardwareId(context);
						saveHwId( context, hwId);
					}
				}
			}
		}
		return hwId;
	}
	
	/**
	 * Each character is added after shifting the running sum left by one, and the remainder by 997
	 * is the slot. For "AB": 65, then 130 + 66 = 196, so the slot is 196.
	 */
	public static int getBetaSlot(Context context)
	{
		if ( betaSlot < 0 )
		{
			String hardwareId = getHwId(context);
			int tmp = 0;
			
			for ( int i = 0; i < hardwareId.length(); i++ )
			{
				tmp <<= 1;
				tmp  += hardwareId.charAt(i);
			}
			
			betaSlot = tmp % NUM_BETA_SLOTS;
		}
		return betaSlot;
	}
}
