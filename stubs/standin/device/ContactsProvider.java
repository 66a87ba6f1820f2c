/*
 * Stands in for the phone's contact store, Android's contacts provider (ContactsProvider2,
 * authority "com.android.contacts"), which Robolectric does not have. The app reads contacts,
 * their numbers, e-mail addresses and photos (PhoneDb, SmsInfoServer). The contacts are kept in
 * SQLite, with one contact for each raw contact. Only the URIs and columns that the app and
 * DeviceStores.seed use are served:
 *   ContactsContract.Contacts.CONTENT_URI and CONTENT_FILTER_URI/<name>,
 *   Contacts/<id>/photo (what ContactsContract.Contacts.openContactPhotoInputStream reads; a
 *   contact has only the small photo, no display_photo file),
 *   PhoneLookup.CONTENT_FILTER_URI/<number>,
 *   Data.CONTENT_URI, CommonDataKinds.Phone.CONTENT_URI and Email.CONTENT_URI,
 *   and inserts into RawContacts.CONTENT_URI and Data.CONTENT_URI.
 * Columns: contacts _id, display_name, photo_id, has_phone_number; data _id, raw_contact_id,
 * contact_id, mimetype, data1, data2, data3, data15, display_name, photo_id; phone lookup _id,
 * display_name, photo_id, has_phone_number, number, type, label.
 */
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	private static final String AUTHORITY = ContactsContract.AUTHORITY;
	private static final int CONTACTS = 1, CONTACTS_FILTER = 2, CONTACT_PHOTO = 3, PHONE_LOOKUP = 4,
			DATA = 5, PHONES = 6, EMAILS = 7, RAW_CONTACTS = 8;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		matcher.addURI(AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
		matcher.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		matcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		matcher.addURI(AUTHORITY, "data", DATA);
		matcher.addURI(AUTHORITY, "data/phones", PHONES);
		matcher.addURI(AUTHORITY, "data/emails", EMAILS);
		matcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL,"
						+ " data1, data2, data3, data15)");
				db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id,"
						+ " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
						+ StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY _id LIMIT 1) AS display_name,"
						+ " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '"
						+ Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL ORDER BY _id LIMIT 1) AS photo_id,"
						+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
						+ Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
						+ " FROM raw_contacts r");
				db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
						+ " d.raw_contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1,"
						+ " d.data2 AS data2, d.data3 AS data3, d.data15 AS data15,"
						+ " c.display_name AS display_name, c.photo_id AS photo_id"
						+ " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id");
				db.execSQL("CREATE VIEW view_phone_lookup AS SELECT d._id AS data_id, c._id AS _id,"
						+ " c.display_name AS display_name, c.photo_id AS photo_id,"
						+ " c.has_phone_number AS has_phone_number, d.data1 AS number, d.data2 AS type,"
						+ " d.data3 AS label FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id"
						+ " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		String where;
		String[] args;
		switch (matcher.match(uri)) {
		case CONTACTS:
			table = "view_contacts";
			where = null;
			args = null;
			break;
		case CONTACTS_FILTER:
			// Names with a word that starts with the filter.
			table = "view_contacts";
			where = "display_name LIKE ? OR display_name LIKE ?";
			args = new String[] { uri.getLastPathSegment() + "%", "% " + uri.getLastPathSegment() + "%" };
			break;
		case CONTACT_PHOTO:
			table = "view_data";
			where = "_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)";
			args = new String[] { uri.getPathSegments().get(1) };
			break;
		case PHONE_LOOKUP:
			table = "view_phone_lookup";
			List<String> ids = new ArrayList<String>();
			try (Cursor c = helper.getReadableDatabase().query(table, new String[] { "data_id", "number" },
					null, null, null, null, null)) {
				while (c.moveToNext())
					if (sameAddress(c.getString(1), uri.getLastPathSegment()))
						ids.add(c.getString(0));
			}
			where = "data_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
			args = ids.toArray(new String[0]);
			break;
		case DATA:
			table = "view_data";
			where = null;
			args = null;
			break;
		case PHONES:
		case EMAILS:
			table = "view_data";
			where = "mimetype = ?";
			args = new String[] { matcher.match(uri) == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return helper.getReadableDatabase().query(table, projection,
				DatabaseUtils.concatenateWhere(where, selection),
				args(args, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
					db.insertOrThrow("raw_contacts", "_id", new ContentValues()));
		case DATA:
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
					db.insertOrThrow("data", null, values));
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not change contacts: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not delete contacts: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Whether two addresses are the same correspondent: phone numbers compared as Android
	 * compares them (PhoneNumberUtils.compare, which lets "+15551230001" match "5551230001"),
	 * anything else (a sender's name, an e-mail address) only when equal.
	 */
	static boolean sameAddress(String a, String b) {
		if (a == null || b == null)
			return false;
		if (Patterns.PHONE.matcher(a).matches() && Patterns.PHONE.matcher(b).matches())
			return PhoneNumberUtils.compare(a, b);
		return a.equals(b);
	}

	/** Selection arguments: first, then those that came with the caller's selection (if any). */
	static String[] args(String[] first, String[] then) {
		return first == null ? then : then == null ? first : DatabaseUtils.appendSelectionArgs(first, then);
	}
}
