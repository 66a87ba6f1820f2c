/*
 * Tablet-side receiver that schedules and cancels its own housekeeping alarm.
 */
package com.zalmerix.android.elsalin;

import android.content.Context;

public class CommsHousekeeperForTablet extends CommsHousekeeper
{
	public void setAlarm(Context context)
	{
		setAlarm(context, CommsHousekeeperForTablet.class);
	}
	
	public void cancelAlarm(Context context)
	{
		cancelAlarm(context, CommsHousekeeperForTablet.class);
	}
	
	/**
	 * The no-argument constructor fixes forPhone to false.
	 */
	public CommsHousekeeperForTablet()
	{
		super(false);
	}
}
