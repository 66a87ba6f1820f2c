/*
 * Keeps a single-table SQLite store of messages through Android's SQLiteOpenHelper, with a text
 * KEY as primary key, an integer TEXT_PRESENT column and a TEXT column. create() hands out one
 * shared helper. Creating the database, upgrading it and calling nuke() all pass through
 * nukeWorker, which drops and rebuilds the table, so each of these discards every stored row.
 */
package com.elsalin.core.tablet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melviza.common.DBG;

public class StoredMsgDb extends SQLiteOpenHelper
    {
    private static final int	DATABASE_VERSION		= 1;
    private static final String	DATABASE_NAME			= "messages.db";

    private static final String	TABLE_NAME				= "messages";
    private static final String	KEY						= "KEY";
    private static final String	TEXT_PRESENT			= "TEXT_PRESENT";
    private static final String	TEXT					= "TEXT";

    private static void DBG(String mesg)
        {
        DBG.write("DB", mesg);
        }

    /**
     * The shared helper built by create(); it stays alive for the whole process once made.
     */
    private static StoredMsgDb			theInstance			= null;
    private static Object				syncObject			= new Object();

    /**
     * The lock lets concurrent first callers build only one helper; later calls ignore their
     * context and return the existing helper.
     */
    public static StoredMsgDb create(Context context)
        {
        synchronized (syncObject)
            {
            if (null == theInstance)
                {
                theInstance = new StoredMsgDb(context);
                }
            }
        return theInstance;
        }

    private StoredMsgDb(Context context)
        {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

    /**
     * Dropping first with IF EXISTS lets this run on a fresh database or an existing one without
     * the CREATE failing.
     */
    private void nukeWorker(SQLiteDatabase db)
        {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // @formatter:off
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                                        KEY + " TEXT PRIMARY KEY, " +
                                        TEXT_PRESENT + " INT, " +
                                        TEXT + " TEXT " +
                                        " );");
        // @formatter:on
        }

    /**
     * Opens the writable database, wipes the table and closes the connection again.
     */
    public void nuke()
        {
        SQLiteDatabase db = getWritableDatabase();
        nukeWorker(db);
        db.close();
        }

    @Override
    public void onOpen(SQLiteDatabase db)
        {
        }

    @Override
    public void onCreate(SQLiteDatabase db)
        {
        DBG("onCreate() called in DraftMessageSchema");
        nukeWorker(db);
        DBG("Back from nuke");
        }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        // onCreate drops the table a second time, which IF EXISTS makes harmless.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
        }
    }
