/*
 * Keeps a persistent log: write splits a message into entries through LogEntry.create, stores each
 * one in LogEntryDB, and then passes each entry to every registered watcher. Reads go straight to
 * the database. The watcher list, the write counter and the lock are static, so all instances
 * share them, while each instance owns its own database helper.
 */
package com.melviza.common.logging;

import android.content.Context;

import com.melviza.common.DBG;

import java.util.ArrayList;

public class LOG {
    private LogEntryDB db;
    
    private static Object syncObj = new Object();
    private static ArrayList<LogWatcher> watcherAl = new ArrayList<LogWatcher>();
    /**
     * Only the low four bits are tested, so the count stays correct for pruning even after the int
     * wraps.
     */
    private static int writeCount = 0;
    
    public LogEntry[] getEntries(long sinceIndex) {
        return db.getEntries(sinceIndex);
    }
    
    public LogEntry[] getLastNentries(int n) {
        return db.getLastNentries(n);
    }
    
    public LogEntry[] getAllEntries() {
        // Indexes are seeded from the wall-clock time in milliseconds, so a bound of -1 selects
        // every stored entry.
        return getEntries(-1);
    }
    
    public void addWatcher(LogWatcher w) {
        synchronized(syncObj) {
            watcherAl.add(w);
        }
    }
    
    public void removeWatcher(LogWatcher w) {
        synchronized(syncObj) {
            watcherAl.remove(w);
        }
    }
    
    public void write(String message) {
        LogEntry[] entries;
        int i;
        LogWatcher[] watchers;
        synchronized(syncObj) {
            // Prune the DB periodically (once every 16 writes)
            if ((writeCount++ & 0xf) == 0) {
                long now = System.currentTimeMillis();
                // 24*2*60*60*1000 = 172,800,000 ms, which is 48 hours and fits in an int; older
                // entries are deleted. The first write of the process prunes, because the counter
                // starts at 0.
                long horizon = now - (24 * 2 * 60 * 60 * 1000);
                int count = db.pruneEntriesBefore(horizon);
                DBG.write("Pruned " + count + " entries from the log");
            }
            
            entries = LogEntry.create(message);
            for(i=0;i<entries.length;i++) {
                LogEntry le = entries[i];
                db.addLogEntry(le);
            }
            
            // Taking a snapshot lets watchers be added or removed while notification runs. A
            // watcher added after this point does not see these entries.
            watchers = watcherAl.toArray(new LogWatcher[0]);
        }
        // Watchers are notified outside the lock
        for(i=0;i<watchers.length;i++) {
            // Each watcher receives all of this message's entries, in order, before the next
            // watcher gets any.
            for(int j=0;j<entries.length;j++)
                watchers[i].logEntryAdded(entries[j]);
        }
    }

    private LOG(Context context) {
        // Each new instance reseeds the shared counter with the current time.
        LogEntry.initIndex();
        db = new LogEntryDB(context);
    }
    
    public static LOG create(Context context) {
        return new LOG(context);
    }

}
