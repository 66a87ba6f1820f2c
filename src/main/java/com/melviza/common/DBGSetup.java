/*
 * Points DBG output at an IpDebugSink for a host and port, taken either from the arguments or from
 * the default shared preferences keys debugHost and debugPort. Setup runs only while TBX reports a
 * non-empty Wi-Fi SSID. An existing connection is reused when host (case-insensitively) and port
 * match; otherwise it is disconnected and replaced. syncObj serializes setup calls.
 */
package com.melviza.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DBGSetup {
    private static Object syncObj = new Object();
    private static IpDebugSink ids = null;

    private static void log(String what) { DBG.write("OMN", what); }

    private static void setupWorker(String host, int port) {
        // An empty host or port 0 keeps whatever sink was already set up.
        if (host.length() > 0 && port != 0) {
            if (ids == null || ids.getPort() != port || host.compareToIgnoreCase(ids.getHost()) != 0) {
                if (ids != null) {
                    ids.disconnect();
                }
                IpDebugSink s = new IpDebugSink(host, port);
                s.connect();
                DBG.setSink(s);
                ids = s;
            }
        }

        // Reinstalls the existing sink even when unchanged, so it takes back over if DBG.setSink
        // was called elsewhere.
        if (ids != null) {
            DBG.setSink(ids);
        }
    }

    private static boolean _niwRecurse = false;

    private static synchronized boolean notInWifi(Context context) {
        boolean res = false;

        // The method is synchronized, so other threads wait, but a re-entrant call on the same
        // thread during the SSID lookup returns false and counts as being on Wi-Fi.
        if (!_niwRecurse) {
            _niwRecurse = true;

            String ssid = TBX.getCurrentSSID(context);

            _niwRecurse = false;

            if (ssid == null || ssid.length() == 0)
                res = true;
        }

        return res;
    }

    public static void setup(Context context, String host, int port) {
        if (!notInWifi(context)) {
            synchronized (syncObj) {
                setupWorker(host, port);
            }
        }
    }

    public static void setup(Context context) {
        if (!notInWifi(context)) {
            synchronized (syncObj) {
                // Use default preferences.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                String host = sharedPrefs.getString("debugHost", "");
                int port = 0;
                String str = sharedPrefs.getString("debugPort", "0");
                try {
                    // A non-numeric value leaves port at 0, which setupWorker treats as no new
                    // target.
                    port = Integer.parseInt(str);
                } catch (NumberFormatException nfe) {
                }

                setupWorker(host, port);
            }
        }
    }
}
