/*
 * Settings screen that loads the phone preference entries from an XML resource when created and
 * logs when it is destroyed.
 */
package com.zalmerix.android.elsalin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melviza.common.DBG;

public class PhoneSettings extends PreferenceActivity
{

    protected void onDestroy()
    {
        super.onDestroy();
        DBG.write("Destroy Preference Activity");
    }

    private static void DBG(String msg) {
        DBG.write(msg);
    }

    public PhoneSettings() {

    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.phone_settings);
    }

}
