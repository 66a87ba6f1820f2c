package com.zalmerix.android.elsalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The target of the reminder alarm: each alarm starts NotificationService, which shows the
 * reminder or cancels the alarm.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, NotificationService.class));
	}
}
