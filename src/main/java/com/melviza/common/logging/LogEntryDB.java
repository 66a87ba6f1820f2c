/*
 * Stores log entries in one SQLite table, one row per entry with its index, timestamp and text.
 * Each public operation takes dbLock and opens the writable database. Every one of them closes it
 * again, except pruneEntriesBefore. Creating or upgrading the schema drops and recreates the
 * table, which discards stored rows.
 */
package com.melviza.common.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melviza.common.DBG;

import java.util.ArrayList;

public class LogEntryDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "portico-logs.db";
    /**
     * Raising this makes onUpgrade drop every stored entry.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "logentries";
    private static final String KEY = "key";
    /**
     * The column is named by this exact string. Renaming it without raising DATABASE_VERSION
     * leaves existing database files with the old column, because only onCreate and onUpgrade
     * rebuild the table.
     */
    private static final String TIMESTAMP = "timstamp";
    private static final String TEXT = "text";
    
    /**
     * The lock belongs to the instance, and each LOG creates its own LogEntryDB.
     */
    private Object dbLock = new Object();
    
    private static void DBG(String message) {
        DBG.write(message);
    }
    
    /**
     * The key column has no uniqueness constraint, so a repeated index is stored as another row.
     */
    private void nukeWorker(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        
        // The TIMESTAMP and TEXT columns in here needs to change if the
        // corresponding items are changed in the LOG entry data structure
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                KEY + " LONG, " +
                TIMESTAMP + " LONG, " +
                TEXT + " TEXT " +
                ");");
        
    }
    
    public void nuke() {
        synchronized(dbLock) {
            SQLiteDatabase db = getWritableDatabase();
            nukeWorker(db);
            db.close();
        }
    }

    public LogEntryDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // getWritableDatabase can call onCreate from inside methods already holding dbLock on the
        // same thread; Java monitors are reentrant, so this does not deadlock.
        synchronized(dbLock) {
            DBG("onCreate() called in DraftMessageSchema");
            nukeWorker(db);
            DBG("Back from nuke");
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
    
    public LogEntry[] getEntries(long sinceIdx) {
        synchronized(dbLock) {
            ArrayList<LogEntry> al = new ArrayList<LogEntry>();
            SQLiteDatabase db = getWritableDatabase();
            
            // sinceIdx is a long, so concatenating it yields only a number. Rows come back
            // ascending, so sinceIdx 1000 returns 1001, 1002 and so on.
            Cursor c = db.query(TABLE_NAME,
                    new String[] { KEY, TIMESTAMP, TEXT },
                    KEY + " > " + sinceIdx, // Entries after the given index
                    null, // no args
                    null, // Grouping
                    null, // Filtering
                    KEY + " ASC" // Sort order
            );
            
            if (c.getCount() > 0) {
                for(int i=0;i<c.getCount();i++) {
                    c.moveToPosition(i);
                    al.add(new LogEntry(c.getLong(0), c.getLong(1), c.getString(2)));
                }
            }
            
            c.close();
            db.close();
            
            return (al.toArray(new LogEntry[0]));
            
        }
    }
    
    public int pruneEntriesBefore(long timestamp) {
        synchronized(dbLock) {
            SQLiteDatabase db = getWritableDatabase();
            // Only rows with a timestamp strictly below the bound are deleted; the return value is
            // the number of rows removed.
            int count = db.delete(TABLE_NAME, TIMESTAMP + " < " + timestamp, null);
            
            return count;
        }
    }
    
    public LogEntry[] getLastNentries(long n) {
        synchronized(dbLock) {
            ArrayList<LogEntry> al = new ArrayList<LogEntry>();
            SQLiteDatabase db = getWritableDatabase();
            
            // Taking the n largest keys in descending order and then walking the cursor backwards
            // returns the newest n entries oldest-first. For keys 1..5 with n=2, the cursor holds
            // 5,4 and the result is 4,5.
            Cursor c = db.query(TABLE_NAME,
                    new String[] { KEY, TIMESTAMP, TEXT },
                    null, // All
                    null, // no args
                    null, // Grouping
                    null, // Filtering
                    KEY + " DESC", // Sort order
                    n+""
            );
            
            if (c.getCount() > 0) {
                for(int i=c.getCount()-1;i>=0;i--) {
                    c.moveToPosition(i);
                    al.add(new LogEntry(c.getLong(0), c.getLong(1), c.getString(2)));
                }
            }
            
            c.close();
            db.close();
            
            return (al.toArray(new LogEntry[0]));
            
        }
    }

    void addLogEntry(LogEntry le) {
        synchronized(dbLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY, le.getIndex());
            values.put(TIMESTAMP, le.getTimestamp());
            values.put(TEXT, le.getText());
            
            // insert returns -1 on failure; that value is only logged here, so a failed write is
            // not reported to LOG.
            long res = db.insert(TABLE_NAME, null, values);
            DBG("addLogEntry()ult: "+res);
            db.close();
        }
    }
}
