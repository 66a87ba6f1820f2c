/*
 * Keeps a process-wide debug log: write() sends each message to the installed DBGSink, or to
 * Logcat on development devices, and always records it in a 1000-slot ring buffer while logging is
 * enabled. getEntries reads that buffer back oldest first. enableInternetDebug installs a
 * DataLogger sink for 15 minutes and replays the buffer into it if the previous one had expired.
 * All buffer access goes through syncObj.
 */
package com.melviza.common;

import android.content.Context;
import android.util.Log;

import com.melviza.common.logging.LogEntry;

import java.util.ArrayList;

public class DBG {
    private static boolean loggingEnabled = true;
    private static DataLogger dlSink = null;
    private static DBGSink sink = null;
    private static Object syncObj = new Object();

    /**
     * Ring buffer of the most recent entries; historyWr is the next slot to overwrite, so once the
     * buffer has wrapped it also points at the oldest entry.
     */
    private static LogEntry[] debugHistory = new LogEntry[1000];
    private static int historyWr = 0;

    private static DBG theInstance = null;

    public static DBG getInstance() {
        synchronized (syncObj) {
            if (theInstance == null)
                theInstance = new DBG();

            return theInstance;
        }
    }

    public static void setSink(DBGSink value) { sink = value; }
    public static boolean sinkIsSet() { return sink != null; }
    public static boolean sinkIsBusted() { return sink != null && sink.busted(); }

    public static boolean isEnabled() {
        return loggingEnabled;
    }

    public static void enable() {
        loggingEnabled = true;
    }

    public static LogEntry[] getEntries(long index) {
        return getEntries(0, index);
    }
    /**
     * A number of 0, or 1000 and above, reads the whole buffer instead of the last entries.
     */
    public static LogEntry[] getLastEntries(int number) {
        return getEntries(number, 0);
    }
    public static LogEntry[] getEntries() {
        return getEntries(0, 0);
    }

    /**
     * Returns entries oldest first whose getIndex() is greater than index. With number from 1 to
     * 999, reading starts number slots behind historyWr: historyWr 3 and number 5 read slots 998,
     * 999, 0, 1, 2. Otherwise reading starts at historyWr.
     */
    private static LogEntry[] getEntries(int number, long index) {
        ArrayList<LogEntry> al = new ArrayList<LogEntry>();
        int rd;
        LogEntry le;

        synchronized(syncObj) {
            // Push all the entries we can find onto an arraylist
            // walking forward through the debugHistory array.
            // Start number entries back from historyWr, or else at historyWr.
            if (number > 0 && number < debugHistory.length) {
                rd = historyWr - number;
                if (rd < 0)
                    rd += debugHistory.length;
            }
            else {
                rd = historyWr;
                if (rd == debugHistory.length)
                    rd = 0;
            }

            // A do-while is needed because rd often starts equal to historyWr; a plain while loop
            // would then read nothing. Slots never written are still null and are skipped.
            do {
                le = debugHistory[rd++];
                if (le != null && le.getIndex() > index)
                    al.add(le);

                if (rd == debugHistory.length)
                    rd = 0;
            } while (rd != historyWr);
        }

        return al.toArray(new LogEntry[0]);
    }

    public static void enableInternetDebug(Context context, String uidPrefix) {
        // The DataLogger is created once and reused by later calls.
        if (dlSink == null)
            dlSink = new DataLogger(context, uidPrefix, ".DBG");

        // Read before getDBGSink is called, so it shows the state from before this call.
        boolean wasExpired = dlSink.isExpired();

        // Extend the deadline to 15 minutes from now.
        sink = dlSink.getDBGSink(System.currentTimeMillis() + 15 * 60 * 1000);

        // If the logger had expired, write out the current debug history.

        if (wasExpired) {
            synchronized (syncObj) {

                // Starting at historyWr and visiting all 1000 slots replays the history oldest
                // first. The lock keeps write() from moving historyWr during the replay.
                int rd = historyWr;
                LogEntry le;

                for (int i = 0; i < debugHistory.length; ++i) {
                    le = debugHistory[rd++];
                    if (le != null)
                        sink.write("HISTORY", le.getTimestampAsString() + " " + le.getText());

                    if (rd == debugHistory.length) rd = 0;
                }
            }
        }
    }

    private static final String[] devices = new String[] {
            "3085a94b7fcb",
            "10683ffa755a",
            "08d42b157500",
            "1887968af82e",
            "188796851f5b",
            "00237694ce5f",
            "e899c4925677",
            "3085a9528555",
            "38aa3cc4ac41",

            "847a887a048d",
            "847a887a09fb",

            "78d6f0341d7e",
            "bcf5acf7307e",

            "40f308134fbf",

            "78d6f0341e79",
            "78d6f0341d7e",

            "f8e079a833bc",

            "88308a4e2875",

            "38aa3ce74003"
    };

    /**
     * Only isDevelopmentDevice sets this flag, and nothing here clears it.
     */
    private static boolean devDebugEnabled = false;

    public static boolean devDebugEnabled() { return devDebugEnabled; }

    /**
     * Compares the string from TBX.getMacAddr case-insensitively with each entry in devices. A
     * match, or an application version of exactly 9.99.99, also turns on the Logcat fallback in
     * write().
     */
    public static boolean isDevelopmentDevice(Context context) {
        String mac = TBX.getMacAddr(context);

        for (int i = 0; i < devices.length; ++i) {
            if (mac.compareToIgnoreCase(devices[i]) == 0) {
                devDebugEnabled = true;
                return true;
            }
        }

        // Version 9.99.99 always counts as a development build.
        if (TBX.getApplicationVersion(context).compareTo("9.99.99") == 0) {
            devDebugEnabled = true;
            return true;
        }

        return false;
    }

    public static void write(String where, String what) {
        if (loggingEnabled) {

            // A busted sink is bypassed. Its output then falls back to Logcat, and only on
            // development devices.
            if (sink != null && !sink.busted())
                sink.write(where, what);
            else if (devDebugEnabled)
				Log.i(where, what);

            // Add the entries to the debug history ring buffer.

            LogEntry[] entries = LogEntry.create(where, what);

            synchronized (syncObj) {
                for (int i = 0; i < entries.length; ++i) {
                    debugHistory[historyWr++] = entries[i];

                    if (historyWr == debugHistory.length)
                        historyWr = 0;
                }
            }
        }
    }

    public static void write1(String where, String what) { write(where, what); }

    /**
     * Uses the default tag OMN.
     */
    public static void write(String what) {
        write("OMN", what);
    }
}
