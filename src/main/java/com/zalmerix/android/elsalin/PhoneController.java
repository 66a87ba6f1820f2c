/*
 * Phone-side controller service that starts the core controller with this app's Bluetooth
 * credentials and name, and keeps one live instance with one housekeeping alarm. onCreate retires
 * any previous instance's alarm before registering itself. onDestroy cancels its own alarm and
 * clears the static instance only if it still points here.
 */
package com.zalmerix.android.elsalin;

import com.elsalin.core.common.BluetoothIdProvider;
import com.melviza.common.DBG;

public class PhoneController extends com.elsalin.core.phone.PhoneController {

    private static void DBG(String msg) {
        DBG.write("SVC", msg);
    }

    private CommsHousekeeperForPhone chk;

    private static PhoneController theInstance;

    /**
     * Guards theInstance and each instance's chk across create and destroy.
     */
    private static Object syncObj = new Object();

    public static PhoneController getInstance() {
        return theInstance;
    }

    @Override
    public void onCreate() {

        BluetoothIdProvider bluetoothCreds = ElsaLinBluetoothCreds.getProvider();
        String appName = "elsalin";
        super.onCreate(bluetoothCreds, appName);

        synchronized (syncObj) {
            if (theInstance != null && theInstance.chk != null) {
                theInstance.chk.cancelAlarm(theInstance);
                theInstance.chk = null;
            }
            theInstance = this;
            chk = new CommsHousekeeperForPhone();
            // Ensure that any existing alarm is cancelled before adding another.
            chk.cancelAlarm(this);
            chk.setAlarm(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (syncObj) {
            if (chk != null) {
                chk.cancelAlarm(theInstance);
                chk = null;
            }
            // A newer instance may already have replaced this one; it is left registered.
            if (theInstance == this) {
                theInstance = null;
            }
        }
    }
}
