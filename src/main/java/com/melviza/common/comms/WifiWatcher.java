/*
 * Logs Android connectivity, Wi-Fi state and supplicant connection broadcasts. It also keeps a
 * flag recording whether the supplicant last reported a connection. Each onReceive() logs the
 * action, then details for that kind of action, then the current SSID.
 */
package com.melviza.common.comms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.melviza.common.DBG;
import com.melviza.common.TBX;

public class WifiWatcher extends BroadcastReceiver
{
    private boolean connected = false;

    public boolean wifiIsConnected() {
        return connected;
    }

    private static void DBG(String string) {
        DBG.write("WIFI", string);
    }

    private static void DBG(String tag, String string) {
        DBG.write1(tag, string);
    }

    public void onReceive(Context context, Intent intent) {

        WifiManager wifi =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String action = intent.getAction();
        String status = "UNKNOWN";
        String ssid = TBX.getCurrentSSID(context);
        // The flag is cleared on every broadcast and set again only by a supplicant event that
        // reports a connection. Any other action therefore leaves wifiIsConnected() false until
        // the next such event.
        connected = false;

        DBG("WifiWatcher() fired: "+action);
        // A compareTo result of 0 means the strings are equal. An action that matches none of the
        // three branches only logs the action and the SSID.
        if (action.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
            NetworkInfo ni = cmgr.getActiveNetworkInfo();
            if (ni == null)
                DBG("Current connection: 'NONE'");
            else {
                DBG("Current connection: '" + ni.getTypeName() + "' " + ni.getType()+" '" + ni.getSubtypeName() + "' " + ni.getSubtype()+ " '"+ni.getExtraInfo()+"'");
            }


        } else if (action.compareTo(WifiManager.WIFI_STATE_CHANGED_ACTION) == 0) {
            // Any state outside the four listed keeps the status text UNKNOWN.
            switch (wifi.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLING:
                    status = "DISABLING";
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    status = "DISABLED";
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    status = "ENABLING";
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    status = "ENABLED";
                    break;
            }
            DBG("WIFI: '" + status + "'");
        } else if (action.compareTo(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) == 0) {
            // This local shadows the field, so the field is set through this.connected.
            boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            if (connected)
            {
                status = "CONNECTED";
                this.connected = true;
            } else
                status = "DISCONNECTED";
            DBG("WIFI: Supplicant Conection Change: '" + status + "'");
        }
        DBG("SSID: '" + ssid + "'");
    }
}
