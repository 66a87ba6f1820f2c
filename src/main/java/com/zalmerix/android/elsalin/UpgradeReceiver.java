package com.zalmerix.android.elsalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Restarts the device-specific service after the package has been replaced
 */

public class UpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // Upgrade has happened - launch device-specific service immediately
        Log.i( "OMN" , "Package Replaced" );
        // The intent is not inspected, so every broadcast delivered here starts the service.
        LaunchActivity.startDeviceSpecificService( context );
	}

}
