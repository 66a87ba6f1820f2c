/*
 * Reads, writes and removes single values in the app's default SharedPreferences, adding a type
 * suffix to each name so one name can hold a value of each type. For example, setPrefInt("level",
 * 3) stores key "level_int" and setPrefLong("level", 3) stores "level_long" without overwriting
 * it. Every write and removal commits synchronously on the calling thread.
 */
package com.melviza.common.appstate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsManager {

    private Context context;

    /**
     * The store is looked up on each call rather than cached, and it is separate from the named
     * files that AppStateManager opens.
     */
    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Callers pass the suffix that matches the type they wrote with; a different suffix removes a
     * different key and leaves the value in place.
     */
    private void delPref(String name, String postfix) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(name + postfix);
        ed.commit();
    }

    public void delPrefString(String name) {
        delPref(name, "_string");
    }

    /**
     * Returns def when name + "_string" is absent, for example after delPrefString.
     */
    public String getPrefString(String name, String def) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(name + "_string", def);
    }

    public void setPrefString(String name, String val) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(name + "_string", val);
        ed.commit();
    }

    public void delPrefInt(String name) {
        delPref(name, "_int");
    }

    public int getPrefInt(String name, int def) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(name + "_int", def);
    }

    public void setPrefInt(String name, int val) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name + "_int", val);
        ed.commit();
    }

    public void delPrefBoolean(String name) {
        delPref(name, "_bool");
    }

    public boolean getPrefBoolean(String name, boolean def) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(name + "_bool", def);
    }

    /**
     * Returns false when the key is missing.
     */
    public boolean getPrefBoolean(String name) {
        return getPrefBoolean(name, false);
    }

    public void setPrefBoolean(String name, boolean val) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(name + "_bool", val);
        ed.commit();
    }

    public void delPrefLong(String name) {
        delPref(name, "_long");
    }

    public long getPrefLong(String name, long def) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong(name + "_long", def);
    }

    public void setPrefLong(String name, long val) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(name + "_long", val);
        ed.commit();
    }

    public void delPrefFloat(String name) {
        delPref(name, "_float");
    }

    public float getPrefFloat(String name, float def) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getFloat(name + "_float", def);
    }

    /**
     * Returns 0.0f when the key is missing.
     */
    public float getPrefFloat(String name) {
        return getPrefFloat(name, 0.0f);
    }

    public void setPrefFloat(String name, float val) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat(name + "_float", val);
        ed.commit();
    }

    /**
     * Only the context is kept, and every access finds the store again from it.
     */
    public PrefsManager(Context ctxt) {
        context = ctxt;
    }

}
