/*
 * Holds the app's view and draft state as public fields and maps each one to a key in the
 * SharedPreferences file that AppStateManager opens. restoreState reads every persisted field
 * back, using a default equal to the field's starting value. saveState writes the same keys into
 * an editor that its caller commits. Both methods must list the same keys with the same types, or
 * a value renamed or retyped on one side falls back to its default on the next restore.
 */
package com.melviza.common.appstate;

import android.content.Context;
import android.content.SharedPreferences;

import com.melviza.common.DBG;
import com.melviza.common.contacts.OnlineState;

public class AppStateHolder extends AppStateManager {

    public boolean showingInboxView 		= false;
    public boolean showingThreadView 		= false;
    public boolean showingNewComposeView 	= false;

    public boolean showingDialer 			= false;
    public boolean showingCallLog 			= false;
    public boolean showingThread 			= false;
    public boolean showingAllContacts 		= true;
    public boolean showingPorticoContacts 	= false;

    public boolean  composingMessage 		= false;

    public String   recipientList 			= "";
    public String 	newComposeDraft 		= "";
    public String 	threadComposeDraft		= "";
    public String   composeTarget			= "";
    public String   visibleThread 			= "";
    public String   contactSearchTerm		= "";
    public int		callLogType				= 0;

    public OnlineState	onlineState			= OnlineState.ONLINE;
    /**
     * Neither saveState writes it nor restoreState reads it, so it keeps its in-memory value
     * across a restore or nuke().
     */
    public int			capabilities		= 7;

    public int			echoOffset			= 0;

    /**
     * Ignores who and returns the shared static instance held in appStateHolder.
     */
    public static AppStateHolder get(String who) {
        return appStateHolder;
    }

    protected static AppStateHolder appStateHolder = null;

    /**
     * The who name selects the private SharedPreferences file that the base constructor opens.
     */
    protected AppStateHolder(Context ctxt, String who) {
        super(ctxt, who);
    }

    private static void DBG(String who) {
        DBG.write("ASM", who);
    }

    /**
     * Called by init() before the saver thread starts, and by nuke() after the store is cleared;
     * with an empty store every field gets the same value as its initializer.
     */
    @Override
    public void restoreState(SharedPreferences pref) {
        showingInboxView 			= pref.getBoolean("showingInboxView", false);
        showingThreadView 			= pref.getBoolean("showingThreadView", false);
        showingNewComposeView		= pref.getBoolean("showingNewComposeView", false);
        showingDialer				= pref.getBoolean("showingDialer", false);
        showingCallLog 				= pref.getBoolean("showingCallLog", false);
        showingThread 				= pref.getBoolean("showingThread", false);
        // A missing key restores as true, so after a fresh store or nuke() this matches the
        // field's starting value.
        showingAllContacts			= pref.getBoolean("showingAllContacts", true);
        showingPorticoContacts		= pref.getBoolean("showingPorticoContacts", false);
        visibleThread				= pref.getString("visibleThread", "");
        composeTarget				= pref.getString("composeTarget", "");

        threadComposeDraft			= pref.getString("threadComposeDraft", "");
        recipientList				= pref.getString("recipientList", "");
        newComposeDraft				= pref.getString("newComposeDraft", "");

        composingMessage			= pref.getBoolean("composingMessage", false);

        contactSearchTerm			= pref.getString("contactSearchTerm", "");
        callLogType					= pref.getInt("callLogType", 0);

        // The state is stored as an int and mapped back through getFromValue; a missing key maps
        // back from ONLINE's own value.
        onlineState					= OnlineState.getFromValue(pref.getInt("onlineState", OnlineState.ONLINE.getValue()));

        echoOffset					= pref.getInt("echoOffset", 0);

        DBG("Restored 'showingThread' as: '" + (showingThread ? "YES" : "NO") + "'" + this);
    }

    /**
     * Runs on the saver thread inside doSave, which creates the editor and commits it after this
     * returns, so this method only stages values.
     */
    @Override
    public void saveState(SharedPreferences.Editor ed) {

        DBG("Saving 'showingThread' as: '" + (showingThread ? "YES" : "NO") + "'");

        ed.putBoolean("showingInboxView", showingInboxView);
        ed.putBoolean("showingThreadView", showingThreadView);
        ed.putBoolean("showingNewComposeView", showingNewComposeView);
        ed.putBoolean("showingDialer", showingDialer);
        ed.putBoolean("showingCallLog", showingCallLog);
        ed.putBoolean("showingThread", showingThread);
        ed.putBoolean("showingAllContacts", showingAllContacts);
        ed.putBoolean("showingPorticoContacts", showingPorticoContacts);
        ed.putString("visibleThread", visibleThread);
        ed.putBoolean("composingMessage", composingMessage);
        ed.putString("composeTarget", composeTarget);

        ed.putString("threadComposeDraft", threadComposeDraft);
        ed.putString("recipientList", recipientList);
        ed.putString("newComposeDraft", newComposeDraft);

        ed.putString("contactSearchTerm", contactSearchTerm);
        ed.putInt("callLogType", callLogType);

        // Stored as the enum's int value so that restoreState can rebuild it with getFromValue.
        ed.putInt("onlineState", onlineState.getValue());

        ed.putInt("echoOffset", echoOffset);
    }

}
