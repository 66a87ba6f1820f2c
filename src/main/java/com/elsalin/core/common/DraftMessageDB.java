/*
 * Stores draft messages per contact in an SQLite file named after the given number plus
 * "-drafts.db". The constructor loads every stored contact name into an in-memory table.
 * hasDraftMessage answers from that table, and getDraftMessage reads only when the table lists the
 * contact, so the table and the database must change together. Rows are matched through a key
 * column holding the contact name with apostrophes replaced. Each method opens and closes its own
 * database handle.
 */
package com.elsalin.core.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melviza.common.DBG;

import java.util.Hashtable;

public class DraftMessageDB extends SQLiteOpenHelper
{
	//-------------------------------------------------------
	//#@#@#@#@#@ NEVER EVER AGAIN - MUST BE "-drafts.db" #@#@#@#@#@#@#@#@#@#
	//-------------------------------------------------------
	private static final String DATABASE_NAME_SUFFIX = "drafts.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME    = "drafts";
	private static final String KEY           = "key";
	private static final String CONTACT_NAME  = "contact_name";
	private static final String MSG_TEXT      = "msg_text";
	
	//this stops excessive DB access
	private Hashtable<String, Object> hash = new Hashtable();
	
	/**
	 * The hash values are this object, used only as presence markers; only the keys matter.
	 */
	public DraftMessageDB(Context context, String msisdn)
	{
		super(context, msisdn + "-" + DATABASE_NAME_SUFFIX, null, DATABASE_VERSION);
		//Now populate the hash table so we don't have to go to the DB all the time.
		SQLiteDatabase db = getReadableDatabase();
		// Loads all contact names so hasDraftMessage needs no query. The first getReadableDatabase
		// call creates the table through onCreate.
		Cursor c = db.query(TABLE_NAME, new String[] { CONTACT_NAME }, null, null, null, null, null);
		DBG("There are " + c.getCount() + " messages in the draft table");
		if(c.getCount()>0)
		{
			for(int i = 0; i<c.getCount(); ++i)
			{
				c.moveToPosition(i);
				hash.put(c.getString(0), this);
				DBG("Adding '" + c.getString(0) + "'");
			}
		}
		c.close();//Close cursor before closing db
		db.close();
		DBG("Done");
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {}
	
	private static void DBG(String str){ DBG.write(str); }
	
	/**
	 * Replaces every apostrophe with an underscore, e.g. O'Neil becomes O_Neil, so the name can
	 * sit inside the quoted where clause.
	 */
	private String cleanupContact(String contactName)
	{
		for(;;)
		{
			int idx = contactName.indexOf('\'');
			if(idx < 0)
				break;
			contactName = contactName.substring(0, idx) + "_" + contactName.substring(idx + 1);
		}
		return contactName;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		DBG("onCreate() called in DraftMessageSchema");
		// Drops the table before creating it, so the same worker also serves nuke.
		nukeWorker(db);
		DBG("Back from nuke");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL( "DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	private void nukeWorker(SQLiteDatabase db)
	{
		db.execSQL( "DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
		           KEY + " TEXT, " +
		           CONTACT_NAME + " TEXT, " +
		           MSG_TEXT + " TEXT );");
	}
	
	private String wClauseForContact(String contactName)
	{
		String key = cleanupContact(contactName);
		return "key='" + key + "'";
	}

	public void nuke()
	{
		SQLiteDatabase db = getWritableDatabase();
		nukeWorker(db);
		db.close();
	}

	public boolean hasDraftMessage(String contactName)
			{ return hash.containsKey(contactName);	}
	
	/**
	 * Queries only when hash lists the contact, so a row without a hash entry is never returned.
	 * With andDelete, the hash entry is removed even when no row was found.
	 */
	public String getDraftMessage(String contactName, boolean andDelete)
	{
		String wClause;
		String result = null;
		SQLiteDatabase db = this.getWritableDatabase();
		if(hash.containsKey(contactName))
		{
			wClause = wClauseForContact(contactName);
			Cursor c = db.query(TABLE_NAME, new String[] { MSG_TEXT }, wClause, null, null, null, null);
			if(c.getCount() > 0)
			{
				c.moveToPosition(0);
				result = c.getString(0);
			}
			c.close();
			if(andDelete)
			{
				if(result != null)
					db.delete(TABLE_NAME, wClause, null);
				hash.remove(contactName);
			}
		}
		db.close();
		return result;
	}
	
	/**
	 * The one-argument form consumes the draft.
	 */
	public String getDraftMessage(String contactName)
		{ return getDraftMessage(contactName, true); }

	public void saveDraftMessage(String contactName, String msgText)
	{
		ContentValues values = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		
		DBG("Saving draft '" + msgText + "' for '" + contactName + "'");
		//Now check if this contact already exists - replace if so.
		if(hash.containsKey(contactName))
		{
			// An existing draft is deleted first, so each contact keeps only the latest text.
			String wClause = wClauseForContact(contactName);
			hash.remove(contactName);
			db.delete(TABLE_NAME, wClause, null);
		}
		
		hash.put(contactName, this);

		values.put(KEY, cleanupContact(contactName));
		values.put(CONTACT_NAME, contactName);
		values.put(MSG_TEXT, msgText);
		long res = db.insert(TABLE_NAME, null, values);
		DBG("Result: " + res);
		
		db.close();
	}
}
