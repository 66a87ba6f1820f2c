/*
 * Wifi broadcast receiver that lets the base watcher handle the intent first, then gives the
 * current SSID from TBX to the tablet and phone controller singletons.
 */
package com.elsalin.core.common;

import android.content.Context;
import android.content.Intent;

import com.elsalin.core.phone.PhoneController;
import com.elsalin.core.tablet.TabletController;
import com.melviza.common.TBX;
import com.melviza.common.comms.WifiWatcher;

public class AppWifiWatcher extends WifiWatcher {

    @Override
	public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        TabletController tc = TabletController.getInstance();
        // Either controller instance may be null, so each is checked and updated on its own.
        if (tc != null) {
            tc.setSSID(TBX.getCurrentSSID(ctx));
        }
        PhoneController pc = PhoneController.getInstance();
        if (pc != null) {
            pc.setSSID(TBX.getCurrentSSID(ctx));
        }
    }
}
