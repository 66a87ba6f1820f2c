package com.elsalin.core.tablet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melviza.common.DBG;

import java.util.Hashtable;

/**
 * Keys of unread messages, kept both in SQLite and in an in-memory table. Lookups use only the
 * in-memory copy.
 */
public class UnreadMsgDb extends SQLiteOpenHelper {
    private static final int    DATABASE_VERSION            = 1;
    private static final String DATABASE_NAME               = "dinamo-unread-msgs.db";

    private static final String TABLE_NAME                  = "unreadmsgs";
    private static final String KEY                         = "key";

    private static void DBG(String mesg) {
        DBG.write(mesg);
    }

    private Hashtable<String, Object>   hash                = new Hashtable<String, Object>();

    /**
     * Loads every stored key when constructed. If the file is absent, getReadableDatabase()
     * triggers onCreate() first, leaving an empty set.
     */
    public UnreadMsgDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, new String[] { KEY }, null, 
                null, null, null, null);
        DBG("There are " + c.getCount() + " messages in the unread message table");
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); ++i) {
                c.moveToPosition(i);

                // Only the key matters. The value just has to be non-null, which Hashtable
                // requires.
                hash.put(c.getString(0), this);
                DBG("Adding '" + c.getString(0) + "'");
            }
        }
        c.close();
        db.close();
        DBG("Done");
    }

    /**
     * The column has no uniqueness constraint. Duplicates are kept out only by the in-memory check
     * in recordUnreadMsg().
     */
    private void nukeWorker(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // @formatter:off
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY + " TEXT );");
        // @formatter:on
    }

    public void nuke() {
        SQLiteDatabase db = getWritableDatabase();
        nukeWorker(db);
        db.close();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DBG("onCreate() called in UnreadMsgDb");
        nukeWorker(db);
        DBG("Back from nuke");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean containsUnreadMessage(RawShortMessage msg) {
        return hash.containsKey(msg.key);
    }

    // The key itself is bound as a selection argument
    private String wClauseForMsg(RawShortMessage msg) {
        return KEY + "=?";
    }

    /**
     * Deletes only keys known in memory. Every row with that key is removed.
     */
    public void removeUnreadMessage(RawShortMessage msg) {
        SQLiteDatabase db = getWritableDatabase();
        
        if (hash.containsKey(msg.key)) {
            String wClause = wClauseForMsg(msg);
            db.delete(TABLE_NAME, wClause, new String[] { msg.key });
            hash.remove(msg.key);
        }
        db.close();
    }

    public void recordUnreadMsg(RawShortMessage msg) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();

        DBG("Recording '" + msg.key + "' as unread message");
        // An already-recorded key inserts nothing.
        if (!hash.containsKey(msg.key)) {
            hash.put(msg.key, msg.key);

            // Copy the message content into the values object
            values.put(KEY, msg.key);

            // insert() returns the new row ID, or -1 on failure.
            long res = db.insert(TABLE_NAME, null, values);
            DBG("Result: " + res);
            db.close();
        }
    }
}
