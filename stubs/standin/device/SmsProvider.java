/*
 * Stands in for the phone's message store, Android's Telephony provider (its SmsProvider and
 * MmsProvider, authorities "sms" and "mms"), which Robolectric does not have. The app queries,
 * updates, inserts into and deletes from this store (SmsInfoServer, SmsSender). Messages are
 * kept in SQLite and handled as Android's SmsProvider handles them. Only the URIs and columns
 * that the app uses are served:
 *   content://sms, content://sms/inbox (type 1), content://sms/sent (type 2), content://sms/<id>,
 *   content://sms/conversations/<thread id> (delete);
 *   content://mms, content://mms/inbox, content://mms/part, content://mms/<id>/addr, which always
 *   answer with no rows (there are no MMS here).
 * Every change is reported to observers of the changed URI and of content://mms-sms/, as
 * Android does. SmsInfoServer pushes deltas to the tablet when it hears about a change.
 */
package standin.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class SmsProvider extends ContentProvider {
	private static final int SMS_ALL = 1, SMS_INBOX = 2, SMS_SENT = 3, SMS_ID = 4,
			SMS_CONVERSATION = 5, MMS = 6, MMS_PART = 7, MMS_ADDR = 8;
	private static final int TYPE_INBOX = 1, TYPE_SENT = 2;
	private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");

	/** The columns of each MMS table that the app's code names, for queries with no projection. */
	private static final String[] PDU_COLUMNS = { "_id", "sub", "msg_box", "m_id", "ct_t", "date" };
	private static final String[] PART_COLUMNS = { "_id", "mid", "ct", "fn", "_data" };
	private static final String[] ADDR_COLUMNS = { "_id", "msg_id", "address", "type" };

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		matcher.addURI("sms", null, SMS_ALL);
		matcher.addURI("sms", "inbox", SMS_INBOX);
		matcher.addURI("sms", "sent", SMS_SENT);
		matcher.addURI("sms", "#", SMS_ID);
		matcher.addURI("sms", "conversations/*", SMS_CONVERSATION);
		matcher.addURI("mms", null, MMS);
		matcher.addURI("mms", "inbox", MMS);
		matcher.addURI("mms", "part", MMS_PART);
		matcher.addURI("mms", "#/addr", MMS_ADDR);
		helper = new SQLiteOpenHelper(getContext(), "mmssms.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
						+ " address TEXT, date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
						+ " type INTEGER, body TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = selection;
		String[] args = selectionArgs;
		switch (match(uri)) {
		case MMS:
			return new MatrixCursor(projection != null ? projection : PDU_COLUMNS);
		case MMS_PART:
			return new MatrixCursor(projection != null ? projection : PART_COLUMNS);
		case MMS_ADDR:
			return new MatrixCursor(projection != null ? projection : ADDR_COLUMNS);
		case SMS_ALL:
			break;
		case SMS_INBOX:
		case SMS_SENT:
			where = DatabaseUtils.concatenateWhere("type=?", selection);
			args = ContactsProvider.args(
					new String[] { String.valueOf(match(uri) == SMS_INBOX ? TYPE_INBOX : TYPE_SENT) }, selectionArgs);
			break;
		case SMS_ID:
			where = DatabaseUtils.concatenateWhere("_id=?", selection);
			args = ContactsProvider.args(new String[] { uri.getLastPathSegment() }, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return helper.getReadableDatabase().query("sms", projection, where, args, null, null,
				TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder);
	}

	/**
	 * As on Android: a message put into content://sms takes its box from its type (inbox if none),
	 * gets the current time if it has no date, and the thread of its address. Messages outside
	 * the inbox are marked read.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = match(uri);
		ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
		int type;
		if (match == SMS_INBOX)
			type = TYPE_INBOX;
		else if (match == SMS_SENT)
			type = TYPE_SENT;
		else if (match == SMS_ALL)
			type = values.getAsInteger("type") != null ? values.getAsInteger("type") : TYPE_INBOX;
		else
			throw new IllegalArgumentException("Cannot insert into " + uri);
		if (!values.containsKey("date"))
			values.put("date", System.currentTimeMillis());
		if (!values.containsKey("type"))
			values.put("type", type);
		if (type != TYPE_INBOX)
			values.put("read", 1);
		SQLiteDatabase db = helper.getWritableDatabase();
		Long threadId = values.getAsLong("thread_id");
		String address = values.getAsString("address");
		if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address))
			values.put("thread_id", threadFor(db, address));
		long id = db.insertOrThrow("sms", "body", values);
		Uri inserted = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
		notifyChange(inserted);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String where = selection;
		String[] args = selectionArgs;
		switch (match(uri)) {
		case SMS_ALL:
			break;
		case SMS_ID:
			where = DatabaseUtils.concatenateWhere("_id=?", selection);
			args = ContactsProvider.args(new String[] { uri.getLastPathSegment() }, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		int count = helper.getWritableDatabase().update("sms", values, where, args);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	/**
	 * As on Android, threads left with no messages go after a delete. Deleting conversation -1,
	 * which has no messages, is how the app asks for the threads to be brought up to date.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where = selection;
		String[] args = selectionArgs;
		switch (match(uri)) {
		case SMS_ALL:
			break;
		case SMS_ID:
			where = DatabaseUtils.concatenateWhere("_id=?", selection);
			args = ContactsProvider.args(new String[] { uri.getLastPathSegment() }, selectionArgs);
			break;
		case SMS_CONVERSATION:
			long threadId;
			try {
				threadId = Long.parseLong(uri.getLastPathSegment());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Bad conversation thread id: " + uri.getLastPathSegment());
			}
			where = DatabaseUtils.concatenateWhere("thread_id=?", selection);
			args = ContactsProvider.args(new String[] { String.valueOf(threadId) }, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete("sms", where, args);
		db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)", null);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private int match(Uri uri) {
		return matcher.match(uri);
	}

	/** The thread for messages to and from this address, made if there is none yet. */
	private synchronized long threadFor(SQLiteDatabase db, String address) {
		try (Cursor c = db.query("threads", new String[] { "_id", "address" }, null, null, null, null, "_id")) {
			while (c.moveToNext())
				if (ContactsProvider.sameAddress(c.getString(1), address))
					return c.getLong(0);
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insertOrThrow("threads", null, values);
	}

	private void notifyChange(Uri uri) {
		ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(uri, null);
		resolver.notifyChange(MMS_SMS_URI, null);
	}
}
