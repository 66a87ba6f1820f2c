/*
 * On every broadcast it receives, logs a boot message and starts LaunchActivity's device-specific
 * service with the receiver's context.
 */
package com.zalmerix.android.elsalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Log.i("OMN", "Device Boot Complete");
    	LaunchActivity.startDeviceSpecificService(context);
    }
}
