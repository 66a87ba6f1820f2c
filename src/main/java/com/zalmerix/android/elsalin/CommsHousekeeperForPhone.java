/*
 * Phone-side receiver that schedules and cancels its own housekeeping alarm.
 */
package com.zalmerix.android.elsalin;

import android.content.Context;

public class CommsHousekeeperForPhone extends CommsHousekeeper
{
	public void setAlarm(Context context)
	{
		setAlarm(context, CommsHousekeeperForPhone.class);
	}
	
	public void cancelAlarm(Context context)
	{
		cancelAlarm(context, CommsHousekeeperForPhone.class);
	}
	
	/**
	 * The no-argument constructor fixes forPhone to true.
	 */
	public CommsHousekeeperForPhone()
	{
		super(true);
	}
}
