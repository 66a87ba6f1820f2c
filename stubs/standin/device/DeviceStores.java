/*
 * Stands in for the contacts and messages already on a phone: puts them into the stand-in
 * stores (SmsProvider, ContactsProvider) through the ContentResolver, as another app on the
 * phone would. The host registers the providers first, under Robolectric:
 *   Robolectric.setupContentProvider(SmsProvider.class, "sms;mms");
 *   Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
 *
 * The file has one record a line, fields split by '|'; blank lines and lines starting with #
 * are skipped:
 *   contact|NAME|NUMBER[|LABEL]  a number of the contact NAME (made on its first line); LABEL is
 *                                mobile (the default), home, work, other, or any other word,
 *                                kept as a custom label
 *   email|NAME|ADDRESS           an e-mail address of the contact NAME
 *   photo|NAME|FILE              the contact's photo, an image file beside this one
 *   sms|DIR|NUMBER|YYYY-MM-DD HH:MM|TEXT   a message, DIR is in (received and read), in-unread,
 *                                out (sent) or out-delivered (sent, with its delivery report);
 *                                the time is local time; TEXT is the rest of the line
 */
package standin.device;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceStores {
	private DeviceStores() {
	}

	public static void seed(Context context, File file) {
		ContentResolver resolver = context.getContentResolver();
		for (String authority : new String[] { "sms", ContactsContract.AUTHORITY }) {
			ContentProviderClient client = resolver.acquireContentProviderClient(authority);
			if (client == null)
				throw new IllegalStateException("No provider for '" + authority + "': register SmsProvider and ContactsProvider first");
			client.close();
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		time.setLenient(false);
		Map<String, Long> contacts = new HashMap<String, Long>();
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", line.startsWith("sms|") ? 5 : -1);
			String where = file.getName() + " line " + (n + 1) + ": ";
			ContentValues v = new ContentValues();
			if (f[0].equals("contact") && (f.length == 3 || f.length == 4)) {
				String label = f.length == 4 ? f[3] : "mobile";
				int type = label.equals("mobile") ? Phone.TYPE_MOBILE : label.equals("home") ? Phone.TYPE_HOME
						: label.equals("work") ? Phone.TYPE_WORK : label.equals("other") ? Phone.TYPE_OTHER : Phone.TYPE_CUSTOM;
				v.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				v.put(Phone.NUMBER, f[2]);
				v.put(Phone.TYPE, type);
				if (type == Phone.TYPE_CUSTOM)
					v.put(Phone.LABEL, label);
			} else if (f[0].equals("email") && f.length == 3) {
				v.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				v.put(Email.ADDRESS, f[2]);
			} else if (f[0].equals("photo") && f.length == 3) {
				v.put(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				try {
					v.put(Photo.PHOTO, Files.readAllBytes(new File(file.getAbsoluteFile().getParentFile(), f[2]).toPath()));
				} catch (IOException e) {
					throw new IllegalArgumentException(where + "cannot read " + f[2], e);
				}
			} else if (f[0].equals("sms") && f.length == 5 && f[1].matches("in|in-unread|out|out-delivered")) {
				boolean sent = f[1].startsWith("out");
				v.put("address", f[2]);
				try {
					v.put("date", time.parse(f[3]).getTime());
				} catch (ParseException e) {
					throw new IllegalArgumentException(where + "time '" + f[3] + "' is not YYYY-MM-DD HH:MM");
				}
				v.put("type", sent ? 2 : 1);
				v.put("read", f[1].equals("in-unread") ? 0 : 1);
				v.put("status", f[1].equals("out-delivered") ? 0 : -1);
				v.put("body", f[4]);
				resolver.insert(Uri.parse("content://sms"), v);
				continue;
			} else {
				throw new IllegalArgumentException(where + "not a record: " + line);
			}
			v.put(ContactsContract.Data.RAW_CONTACT_ID, contact(resolver, contacts, f[1]));
			resolver.insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}

	/** The raw contact called name, made with its name the first time. */
	private static long contact(ContentResolver resolver, Map<String, Long> contacts, String name) {
		Long id = contacts.get(name);
		if (id == null) {
			id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
			ContentValues v = new ContentValues();
			v.put(StructuredName.RAW_CONTACT_ID, id);
			v.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			v.put(StructuredName.DISPLAY_NAME, name);
			resolver.insert(ContactsContract.Data.CONTENT_URI, v);
			contacts.put(name, id);
		}
		return id;
	}
}
