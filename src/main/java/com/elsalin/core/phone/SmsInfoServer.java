/*
 * Serves the phone's SMS store, contacts and sending to remote clients over connections accepted
 * by a cloud TCP listener, a local Wi-Fi listener and a Bluetooth listener. Each accepted
 * connection gets an InfoServerConnHandler, which passes every request to handleReqPayload. That
 * method allows only a login until the connection is verified, then answers list, get, contact,
 * send, delete and restore commands by querying and updating the Android SMS and contacts content
 * providers. A content observer on the mms-sms provider pushes a "deltas" command to every
 * registered DeltaSink when the store changes; this is held back while a Restorer thread inserts
 * messages. The listeners exist only after enable, enableLocal or enableBluetooth is called, while
 * the constructor registers the observer and creates the sender.
 */
package com.elsalin.core.phone;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.PhoneLookup;

import com.elsalin.core.common.DinamoCoreActivity;
import com.melviza.common.Base64;
import com.melviza.common.DBG;
import com.melviza.common.DataLogger;
import com.melviza.common.TBX;
import com.melviza.common.appstate.PrefsManager;
import com.melviza.common.comms.BluetoothListener;
import com.melviza.common.comms.CloudAppChannel;
import com.melviza.common.comms.Connection;
import com.melviza.common.comms.ConnectionHandler;
import com.melviza.common.comms.IncomingConnectHandler;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.NopSender;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketManager;
import com.melviza.common.comms.TcpListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SmsInfoServer extends Thread {

	Connection conn;
	private PrefsManager prefsMgr;
	
	private int port;
	private PowerManager pMgr;
	private PhoneController ctrlr;
	private TcpListener lsnr, localLsnr;
	/**
	 * Message bodies keyed "RX:" or "TX:" plus timestamp, a colon and the Base64 address, exactly
	 * as the list keys are built. It is replaced on every getSmsList call, so getMessageText can
	 * usually answer without another provider query.
	 */
	Hashtable<String, String> textHash = new Hashtable<String, String>();
	/**
	 * One handler per accepted connection, added in TabletConnectHandler.incomingConnect and
	 * removed in InfoServerConnHandler.closed.
	 */
	private Vector<InfoServerConnHandler> connHandlers = new Vector<InfoServerConnHandler>();
	private Vector<DeltaSink> deltaSinks = new Vector<DeltaSink>();
	/**
	 * connected becomes true on any new connection and false only when a close leaves no handler
	 * with a connection; verified is set by verifiedByWeb and is only consulted when forWeb is
	 * set.
	 */
	private boolean connected, verified;
	/**
	 * Used as a set of connections that passed login; entries are dropped when their handler's
	 * connection closes.
	 */
	private Hashtable<Connection, Boolean> verifiedConns = new Hashtable<Connection, Boolean>();
	private String currentTransportName = "";
	private int webCount;
	/**
	 * Current restore thread; it is read and replaced only while holding restoringLock.
	 */
	private Restorer restorer;
	/**
	 * Set by the Restorer while it inserts rows, so the observer does not push a delta for every
	 * inserted message.
	 */
	private boolean deltasSupressed = false;
	private Object restoringLock = new Object();
	private BluetoothListener btLsnr;
	private TcpListener btTcpLsnr;
	ContentResolver contentResolver;
	private boolean forWeb;
	/**
	 * Most recently accepted handler, the source for getConnection, getNopSender and
	 * getCurrentConnAge; cleared when that handler closes.
	 */
	private InfoServerConnHandler latestIsch;
	
	/**
	 * The boolean becomes forLocalConn on each handler created, and the name becomes
	 * currentTransportName once that handler gets a connection.
	 */
	TabletConnectHandler tabCloudConnectHandler = 
			new TabletConnectHandler(false, "Internet");
	TabletConnectHandler tabLocalConnectHandler =
			new TabletConnectHandler(true, "Local WiFi");
	TabletConnectHandler tabBluetoothConnectHandler =
			new TabletConnectHandler(true, "Bluetooth");
	/**
	 * Replies to pushed "deltas" commands are only logged; nothing waits on them.
	 */
	ResponseHandler deltasResponseHandler = new ResponseHandler() {
		public void result(int rc, String rcStr, NTLPayload payload) {
			DBG("deltas returned: " + rc);
		}
	};
	/**
	 * Created on the constructing thread, so observer callbacks run on that thread's looper.
	 */
	Handler observerHandler = new Handler();
	private SmsSender smsSender;
	/**
	 * Last sendto request (destination, text, state, handler), used to fold repeated identical
	 * requests into one send; created on the first sendto.
	 */
	private SMSState smsState;

	public SmsInfoServer(PhoneController ctrlr, SocketManager socketManager, int port, String id) {
		DBG("Creating SmsInfoServer");
		this.ctrlr = ctrlr;
		this.port = port;
		pMgr = (PowerManager)ctrlr.getSystemService(Context.POWER_SERVICE);
		prefsMgr = new PrefsManager(ctrlr.context);
		contentResolver = ctrlr.context.getContentResolver();
		// notifyForDescendants is true, so a change under any mms-sms sub-URI reaches
		// Observer.onChange.
		contentResolver.registerContentObserver(Uri.parse("content://mms-sms"), 
					true, new Observer(observerHandler));
		smsSender = new SmsSender(ctrlr.context, this, id);
		DBG("SmsInfoServer setup complete");
	}
	
	protected void addDeltaSink(DeltaSink sink) {
		deltaSinks.add(sink);
	}
	
	protected void removeDeltaSink(DeltaSink sink) {
		deltaSinks.remove(sink);
	}
	
	private static void DBG(String message) {
		DBG.write("COMMS-SMSinfo", message);
	}
	
	public int getWebCount() {
		return webCount;
	}
	
	public String getCurrentTransportName() {
		return this.currentTransportName;
	}
	
	/**
	 * Age in whole seconds of the newest connection handler, or -1 when none is current.
	 */
	public int getCurrentConnAge() {
		return (latestIsch==null) ? -1 : (int)latestIsch.getAge();
	}
	
	public TcpListener getListener() {
		return lsnr;
	}
	
	public TcpListener getLocalListener() {
		return localLsnr;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public Connection getConnection() {
		return latestIsch!=null? latestIsch.getConn() : null;
	}
	
	public NopSender getNopSender() {
		return latestIsch!=null? latestIsch.getNopSender() : null;
	}
	
	/**
	 * Only asks each connection to shut down; the handlers remove themselves from connHandlers in
	 * closed().
	 */
	public void disconnectAll() {
		Enumeration<InfoServerConnHandler> e = connHandlers.elements();
		while ( e.hasMoreElements() ) {
			InfoServerConnHandler isch = e.nextElement();
			isch.shutdown();
		}
	}
	
	/**
	 * Reads the inbox and then the sent folder, and returns a flat vector of alternating key and
	 * status entries. The status is "0", then the read flag, then the delivered flag. For example,
	 * a sent message with read 1 and status column 0 at date 12345 gives key "TX:12345:<b64
	 * address>" and status "011". It also refills textHash with every body as a side effect.
	 */
	Vector<String> getSmsList() {
		DBG("Going to read SMS database");
		int count = 0, tagged_count = 0;;
		textHash = new Hashtable<String, String>();
		Vector<String> result = new Vector<String>();
		for ( int loop=0 ; loop<2 ; loop++ ) {
			// Pass 0 reads the inbox with prefix "RX:", and pass 1 reads the sent folder with
			// prefix "TX:".
			boolean isSentMsg = (loop==1);
			String folder = isSentMsg ? "sent":"inbox";
			String keyPrefix = isSentMsg ? "TX:" : "RX:";
			DBG("Look at '" + folder + "' folder");
			Uri uri = Uri.parse("content://sms/" + folder);
			Cursor c = contentResolver.query(uri, new String[] { "address", "date", "read", "status", "body" }, null, null, null);
			if ( c != null ) {
				if ( c.moveToFirst() ) {
					DBG("There are " + c.getCount() + " entrier in '" + folder + "'");
					do {
						long scts = c.getLong(1);
						boolean isRead = c.getInt(2) != 0;
						// Only sent messages can count as delivered, and only when the provider's
						// status column is 0.
						boolean isDelivered = isSentMsg && c.getInt(3) == 0;
						String addr = c.getString(0);
						// The address goes into the key Base64-encoded; getMessageText,
						// markMessageAsRead and deleteMessage decode this form back before
						// querying.
						addr = Base64.encode(addr);
						String status = "0" + (isRead ? "1":"0") + (isDelivered ? "1":"0");
						String key = keyPrefix + scts + ":" + addr;
						String entry = key;
						result.add(entry);
						result.add(status);
						count++;
						
						String txt = c.getString(4);
						// A null body is stored as an empty string, so a key present in textHash
						// never yields null text.
						if ( txt == null ) txt = "";
						textHash.put(keyPrefix + scts + ":" + addr, txt);
						
						// Inbox bodies that contain the fixed marker string are only counted for
						// the log line below.
						if (folder.matches("inbox")) {
							if (txt.contains("Sent from my Tablet using Elsalin")) {
								tagged_count++;
							}
						}
						
					} while ( c.moveToNext() );
				}
				c.close();
			}
		}
		DBG("Read " + count + " messages");
	    ctrlr.pcsm.log("SMS-COUNT " + count);
		DBG("Tagged messages in Inbox " + tagged_count);
	    ctrlr.pcsm.log("TAG-COUNT " + tagged_count);

		DBG("********************");
		DBG("Exploring MMS list..");
		// mmsExplore only logs MMS data; it adds nothing to the returned list.
		mmsExplore();
		DBG("********************");
		
		return result;
	}
	
	/**
	 * Answers from textHash when the key is cached. Otherwise it queries the folder picked by txrx
	 * ("TX" means sent, anything else inbox) for a matching decoded address and date, and returns
	 * null when there is no cursor or no row.
	 */
	String getMessageText(String txrx, String scts, String addr) {
		String key = txrx + ":" + scts + ":" + addr;
		if ( textHash.containsKey(key) ) {
			return textHash.get(key);
		} else {
			// The cache is keyed by the encoded address, but the provider stores the plain
			// address, so decoding happens only for the fallback query.
			addr = Base64.decodeToString(addr);
			String folder = txrx.compareTo("TX") == 0 ? "sent":"inbox";
			String res = null;
			Uri uri = Uri.parse("content://sms/" + folder);
			Cursor c = contentResolver.query(uri, new String[] { "body" },
					"address=? and date=?",
					new String[] { "" + addr, scts }, null);
			if ( c != null ) {
				if ( c.getCount() > 0 ) {
					c.moveToFirst();
					res = c.getString(0);
				}
				c.close();
			}
			return res;
		}
	}

	/**
	 * Updates across the whole sms table rather than one folder, and returns the number of rows
	 * changed; the markasread command treats 1 or more as success.
	 */
	public int markMessageAsRead(String scts, String addr64) {
		ContentValues values = new ContentValues();
		String addr = Base64.decodeToString(addr64);
		values.put("read", 1);
		Uri inboxUri = Uri.parse("content://sms");
		int rc = contentResolver.update(inboxUri, values,
				"address=? and date=?", new String[] { "" + addr, scts });
		return rc;
	}
	
	/**
	 * Expects an already decoded address, and returns the thread_id of the first row with that
	 * address and date, or null.
	 */
	String getThreadId(String scts, String addr) {
		Uri inboxUri = Uri.parse("content://sms/");
		String res = null;
		Cursor c = contentResolver.query(inboxUri, new String[] { "thread_id" },
					"address=? and date=?", new String[] { "" + addr, scts }, null);
		if ( c != null ) {
			if ( c.getCount() > 0 ) {
				c.moveToFirst();
				res = c.getString(0);
			} else {
				res = null;
			}
			c.close();
		}
		DBG.write("Thread ID for '" + scts + "' and '" + addr + "' is '" + res);
		return res;
	}

	/**
	 * Returns -1 when no thread is found, otherwise the provider's delete count for rows in that
	 * thread with the given date.
	 */
	public int deleteMessage(String scts, String addr64) {
		String addr = Base64.decodeToString(addr64);
		int rc;
		
		// The message is deleted by its thread and timestamp
		String thread_id = getThreadId(scts, addr);
		if ( thread_id == null ) {
			rc = -1;
		} else {
			Uri inboxUri = Uri.parse("content://sms");
			rc = contentResolver.delete(inboxUri, "thread_id=? and date=?", new String[] { thread_id, scts });
		}

		return rc;
	}

	private void insert(String sender, long scts, boolean sent, boolean read, String text) {
		ContentValues values = new ContentValues();
		values.put("address", sender);
		values.put("date", "" + scts);
		// A sent message is always stored as read, and status -1 leaves it undelivered until
		// markAsDelivered sets 0.
		values.put("read", sent || read ? 1 : 0);
		values.put("status", -1);
		// Type 2 puts the row in the sent folder and type 1 in the inbox, the folders getSmsList
		// reads.
		values.put("type", sent ? 2 : 1);
		values.put("body", text);
		Uri inboxUri = Uri.parse("content://sms");
		contentResolver.insert(inboxUri, values);
	}
	
	public void insertSentMsg(String dest, long scts, String text) {
		insert(dest, scts, true, true, text);
	}
	
	/**
	 * Status 0 is the value getSmsList reports as delivered for a sent message.
	 */
	public void markAsDelivered(String dest, long scts) {
		ContentValues values = new ContentValues();
		values.put("status", 0);
		Uri uri = Uri.parse("content://sms");
		contentResolver.update(uri, values, "address='" + dest + "' and date=" + scts, null);
	}
	
	/**
	 * Appends exactly two lines to payload: a name and alias line, then a photo line. The name
	 * line is "400 XXX" with no name and no aliases, 200 with a name only, 201 with a name plus
	 * aliases, and 202 with aliases but no name. For example, if two lookups match named A and B,
	 * the first name is A, B stays as an alias, and the line is "201 b64(A) b64(B)". The photo
	 * line is "200 <b64 bytes>" or "400 XXX".
	 */
	void retrieveContact(NTLPayload payload, String key, boolean withImage, boolean withEmail) {
		String addr = Base64.decodeToString(key);
		Hashtable<String,String> contactIds = new Hashtable<String,String>();
		boolean verbose = false;
		int emailCount = 0;
		byte[] imgData = null;

		// PhoneLookup's filter URI matches contacts by phone number, so one number can return
		// several contact rows.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(addr));
		String displayName = "";
		String photoId = "";
		Hashtable<String,String> aliasHash = new Hashtable<String,String>();
		Cursor c = null;
		try {
			// An IllegalArgumentException from the lookup leaves c null, so no name is found and
			// only the error lines can follow.
			c = contentResolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID, PhoneLookup._ID }, null, null, null);
		} catch ( IllegalArgumentException iex ) { }

		if ( c != null ) {
			try {
				int matchCount = c.getCount();
				
				// Without the email lookup only the first match is used
				if ( ! withEmail && matchCount > 1 ) matchCount = 1;
				
				for ( int i=0 ; i<matchCount ; i++ ) {
					c.moveToPosition(i);
					String value = c.getString(0);
					if ( value != null ) {
						if ( displayName.length() == 0 ) {
							displayName = value;
							if ( verbose) DBG.write("CONTACT: '" + displayName + "' match count: " + matchCount);
						}
						// aliasHash works as a set, so a name repeated across matches is listed
						// once.
						if ( ! aliasHash.containsKey(value) ) {
							aliasHash.put(value, value);
							if ( verbose) DBG.write("CONTACT: alias: '" + value + "'");
						}
					}
					value = c.getString(1);
					// The first non-null photo id among the matches is used.
					if ( value != null && (photoId==null || photoId.length()==0) ) {
						photoId = value;
					}
					value = c.getString(2);
					if ( value != null && ! contactIds.containsKey(value) ) {
						contactIds.put(value, value);
						if ( verbose ) DBG.write("CONTACT: C-ID " + value);
					}
				}
				// The chosen display name is taken out of the aliases so it is not sent twice.
				if ( displayName != null ) {
					aliasHash.remove(displayName);
				}
			} catch ( Exception _ex ) {
			} finally {
				c.close();
			}
		}

		// Email addresses of every matched contact id become extra aliases, deduplicated against
		// names and each other.
		if ( withEmail ) {
			Enumeration<String> e = contactIds.keys();
			while ( e.hasMoreElements() ) {
				String contactId = e.nextElement();
				Cursor emails = contentResolver.query(Email.CONTENT_URI, new String[] { Email.DATA }, Email.CONTACT_ID + " = " + contactId, null, null);
				while ( emails.moveToNext() ) {
					String emailAddr = emails.getString(0);
					if ( emailAddr.length() > 0 && ! aliasHash.containsKey(emailAddr) ) {
						aliasHash.put(emailAddr, emailAddr);
						emailCount++;
						if ( verbose) DBG.write("CONTACT: '" + displayName + "': '" + emailAddr + "'");
					}
				}
				emails.close();
			}
			if ( emailCount == 0 && verbose) DBG.write("CONTACT: '" + displayName + "' (" + addr + ") has no email address");
		}
		

		if (( photoId != null ) && ( withImage )) {
			// Reads the photo from the Data row whose _ID is the lookup's PHOTO_ID and whose MIME
			// type is the photo item type.
			Cursor cursor = contentResolver.query(
					ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.Data.MIMETYPE, Photo.PHOTO, ContactsContract.Data.PHOTO_ID, Photo._ID},
					Photo._ID + "= ? AND " + ContactsContract.Data.MIMETYPE +
					" == '" + Photo.CONTENT_ITEM_TYPE + "'",
					new String[] { "" + photoId },
					null);
			if ( cursor != null ) {
				if ( cursor.getCount() > 0 ) {
					cursor.moveToFirst();
					imgData = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
					if ( imgData != null ) {
						DBG("Got "+imgData.length+" bytes of image data");
					}
				}
				cursor.close();
			}
		}
		
		if (( displayName == null || displayName.length()==0 ) && aliasHash.size()==0) {
			payload.addLine("400 XXX");
		} else {
			StringBuffer sb = new StringBuffer();
			int rc;
			if ( displayName != null && displayName.length() > 0 ) {
				rc = 200;
				sb.append(Base64.encode(displayName));
			} else {
				rc = 202;
			}
			// A name together with at least one alias raises the code from 200 to 201; 202 stays
			// as it is.
			if ( aliasHash.size() > 0 && rc == 200 ) {
				rc = 201;
			}
			Enumeration<String> e = aliasHash.keys();
			while ( e.hasMoreElements() ) {
				sb.append(" " + Base64.encode(e.nextElement()));
			}
			payload.addLine(rc + " " + sb.toString());
		}
		if ( verbose) DBG.write("CONTACT: Returning " + aliasHash.size() + "/" + emailCount + "  aliases/email addresses");
		if ( verbose) DBG.write("CONTACT:---------------------------------------");

		if ((imgData == null) || (imgData.length==0)) {
			payload.addLine("400 XXX");
		} else {
			payload.addLine("200 " + Base64.encode(imgData));
		}
	}
	
	/**
	 * Splits the key on its first two colons into type, timestamp and address; the rest, colons
	 * included, is the address. For example "RX:123:QUJD" gives RX, 123 and QUJD. "RX123" has no
	 * colon, so i stays 0 and a Garbled line is added.
	 */
	void retrieveText(NTLPayload payload, String key) {
		String args[] = new String[3];
		String origArg = key;
		int i;
		for ( i=0 ; i<2 ; i++ ) {
			int idx = key.indexOf(':');
			if ( idx < 0 )  break;
			args[i] = key.substring(0, idx);
			key = key.substring(idx+1);
		}
		if ( i == 2 ) {
			args[2] = key;
			String type = args[0];
			String scts = args[1];
			String addr = args[2];
			String text = getMessageText(type, scts, addr);
			if ( text == null ) {
				payload.addLine("400 Unknown '" + origArg + "'");
			} else {
				payload.addLine("200 " + Base64.encode(text));
			}
		} else {
			payload.addLine("400 Garbled '" + origArg + "'");
		}		
	}
	
	/**
	 * Counts handlers whose connection is still set; closed() calls this after removing itself, so
	 * it sees only the other handlers.
	 */
	private boolean noConnectedTablets() {
		DBG("Check for connected tablets");
		int connCount = 0;
		Enumeration<InfoServerConnHandler> e = connHandlers.elements();
		while ( e.hasMoreElements() ) {
			InfoServerConnHandler isch = e.nextElement();
			if ( isch.conn != null ) {
				DBG("Connection " + isch.getAge() + " seconds old an is " + isch.transportName);
				connCount++;
			}
		}
		
		boolean noneConnected;
		if ( connCount > 0 ) {
			DBG("There are " + connCount + " connections");
			noneConnected = false;
		} else {
			noneConnected = true;
		}
		return noneConnected;
	}
	
	/**
	 * True when the matching folder already holds a row with this address and date; the restore
	 * uses this to skip duplicates.
	 */
	private static boolean messageExists(Context ctx, String number, long tstamp, boolean sent) {
		boolean res = false;
		ContentResolver resolver = ctx.getContentResolver();
		Uri uri = Uri.parse("content://sms/" + (sent?"sent":"inbox"));
		Cursor c = resolver.query(uri, new String[] { "date" }, "address=? and date=" + tstamp, new String[] { "" + number }, null);
		if ( c != null ) {
			if ( c.getCount() > 0 ) {
				res = true;
			}
			c.close();
		}
		return res;
	}
	
	/**
	 * Inserts only when messageExists finds no row with the same address and date. Status 0
	 * (delivered) is set only for a sent message flagged delivered, and -1 otherwise.
	 */
	private static void insertSMS(Context ctx, String sender, long scts, boolean sent, boolean read, boolean delivered, String text) {
		if ( ! messageExists(ctx, sender, scts, sent) ) {
			ContentValues values = new ContentValues();
			values.put("address", sender);
			values.put("date", "" + scts);
			values.put("read", sent || read ? 1 : 0);
			if ( sent && delivered ) {
				values.put("status", 0);
			} else {
				values.put("status", -1);
			}
			values.put("type", sent ? 2 : 1);
			values.put("body", text);
			Uri inboxUri = Uri.parse("content://sms");
			Uri inserted = ctx.getContentResolver().insert(inboxUri, values);
			DBG.write("Inserted: " + inserted);
		}
	}
	
	/**
	 * If a Restorer is still running, the new lines are appended to its queue. Otherwise a new
	 * Restorer is started, and its constructor waits on restoringLock, which is legal only because
	 * this block holds that monitor.
	 */
	private void restoreMessages(NTLPayload payload) {
		synchronized ( restoringLock ) {
			if ( restorer != null && restorer.progress.running ) {
				restorer.addPayload(payload);
			} else {
				restorer = new Restorer(payload);
				DinamoCoreActivity.restoreStarted();
			}
		}
	}
	
	/**
	 * Null until the first restore; afterwards it is the progress of the latest Restorer.
	 */
	protected RestoreProgress getRestoreProgress() {
		return restorer==null ? null : restorer.progress;
	}
	
	/**
	 * Only affects requests when forWeb is set, and it is reset to false by every new connection.
	 */
	protected void verifiedByWeb() {
		verified = true;
	}

	/**
	 * Latest send request. Each accessor synchronizes on the instance, and sendto and the timeout
	 * task also synchronize on it so that a state check and the action that follows happen
	 * together.
	 */
	static class SMSState {
		public enum State {
			SENT, INFLIGHT, FAILED
		};


		private String da;
		SenderResultHandler handler;
		private String msgText;

		State state;

		public synchronized SenderResultHandler getHandler() {
			return handler;
		}
		public synchronized void setHandler(SenderResultHandler handler) {
			this.handler = handler;
		}
		public synchronized State getState() {
			return state;
		}
		public synchronized void setState(State state) {
			DBG.write("New state is and have lock"+state);
			this.state = state;
		}
		public synchronized String getMsgText() {
			return msgText;
		}
		public synchronized void setMsgText(String msgText) {
			this.msgText = msgText;
		}
		public synchronized String getDa() {
			return da;
		}
		public synchronized void setDa(String da) {
			this.da = da;
		}

	};

	/**
	 * Reports one send outcome on its connection under the original tag and under every extra tag
	 * added by repeated identical requests. A timer started in the constructor reports 401 Timeout
	 * after the delay.
	 */
	private class SenderResultHandler implements SmsSenderListener {
		private HashSet<String> extraTags = new HashSet<String>();
		private Connection conn;
		private String tag;
		private Timer sendTimeoutTimer;

		SenderResultHandler(Connection _conn, String _tag, long delay) {
			this.conn = _conn;
			this.tag = _tag;
			sendTimeoutTimer = new Timer();
			TimerTask r = new TimerTask() {
				@Override
				public void run() {
					// FAILED is set only if this handler is still the current one, so an old timer
					// cannot overwrite the state of a newer send.
					synchronized ( smsState ) {
						if ( smsState.getHandler() == SenderResultHandler.this ) {
							smsState.setState(SMSState.State.FAILED);
						}
					}
					sendResult(401, "Timeout");
				}
				
			};
			sendTimeoutTimer.schedule(r, delay);
		}

		public void addExtraTag(String extraTag) {
			DBG.write("Adding extra tag" + extraTag);
			this.extraTags.add(extraTag);
		}

		/**
		 * Synchronized so the timer thread and the sender callback do not write responses at the
		 * same time. It writes only to an existing, non-busted connection, and cancels and clears
		 * the timer so it does not fire after this result.
		 */
		private void sendResult(int rc, String rcStr) {
			synchronized(this) {
				DBG.write("Conn is " + conn);
				if ( conn != null && ! conn.busted ) {
					DBG.write("Write response " + rc + " " + rcStr + " " + "tag" + tag);
					conn.writeResponse(tag, rc, rcStr);
					for (String extraTag: extraTags) {
						if (extraTag != null) {
							conn.writeResponse(extraTag, rc, rcStr);
							DBG.write("Write response " + rc + " " + rcStr + "extra" + "tag" + tag);
						}
					}
				}

				if ( sendTimeoutTimer != null ) {
					sendTimeoutTimer.cancel();
					sendTimeoutTimer = null;
				}
			}
		}
		@Override
		public void smsSendSuccess() {
			// State is updated before the reply, so a repeated identical sendto arriving after
			// this sees SENT and is answered without resending.
			smsState.setState(SMSState.State.SENT);
			sendResult(200, "Ok");
		}
		@Override
		public void smsSendFailure() {
			smsState.setState(SMSState.State.FAILED);
			sendResult(400, "Failed");
		}
	};

	/**
	 * Blocks the calling thread for millis on a private monitor; an interrupt ends the wait early
	 * without error.
	 */
	private void sleepFor(long millis) {
		Object obj = new Object();
		try {
			synchronized ( obj ) {
				obj.wait(millis);
			}
		} catch ( InterruptedException iex ) {}
	}

	/**
	 * Handles one request and returns the message table to keep for this connection; the list
	 * command may replace it, and gotReqPayload stores the result. Verification comes from the
	 * shared verified flag in web mode, or from verifiedConns for this connection.
	 */
	protected SmsHashtable handleReqPayload(Connection conn, SmsHashtable msgs, String tag, String cmd, NTLPayload payload) {
		DBG("SmsInfoServer Tag: '" + tag + "' Command: '" + cmd + "'  Payload: " + payload.getNumLines() + " lines");
		if ( tag.length() != 0 ) tag += " ";
		boolean verified = (forWeb && this.verified) || (conn != null && verifiedConns.containsKey(conn));
		
		if ( ! verified ) {
			// Before verification only login is accepted; any other command waits 5 seconds,
			// replies 499 and shuts the connection.
			if ( cmd.compareTo("login") == 0 ) {
				String storedPass = DinamoCoreActivity.getStoredPlainPassword(ctrlr.context);
				DBG("Login requested");
				String plainPass = null;
				StringTokenizer stk = new StringTokenizer(payload.toString());
				boolean wasPlain = false;
				// The login payload must be exactly one whitespace-separated token, otherwise the
				// login fails.
				if ( stk.countTokens() == 1 ) {
					String pass = stk.nextToken();
					DBG("Password received");
					// A "PLAIN:" token matches only a non-empty stored password that is equal to
					// the rest of the token.
					if ( pass.startsWith("PLAIN:") ) {
						wasPlain = true;
						pass = pass.substring(6);
						if ( storedPass.length() > 0 && pass.compareTo(storedPass) == 0 ) {
							verified = true;
						}
					} else if ( pass.startsWith("GPLUS:") ) {
						String token = pass.substring(6);
						DBG.write("Asked to verify a Google plus token");
						
						try {
							URL url = new URL("https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + token);
							HttpURLConnection con = (HttpURLConnection)url.openConnection();
							int serverCode = con.getResponseCode();
							DBG.write("Google said: '" + serverCode + "'");
							if ( serverCode == 200 ) {
								BufferedReader in = new BufferedReader(
								        new InputStreamReader(con.getInputStream()));
								String line;
								while ((line = in.readLine()) != null) {
									DBG.write("Google: '" + line + "'");
									// Takes the text after "id": and keeps what lies between its
									// first and last quote. For example, from the line "id":
									// "12345", the remainder is space, quote, 12345, quote, comma,
									// giving quote positions 1 and 7 and the value 12345.
									int idx1 = line.indexOf("\"id\":");
									if ( idx1 >= 0 ) {
										String val = line.substring(idx1+5);
										int idx2;
										idx1 = val.indexOf('"');
										idx2 = val.lastIndexOf('"');
										if ( idx1 > 0 && idx2 > 0 ) {
											val = val.substring(idx1+1, idx2);
											DBG.write("Google Value: '" + val + "'");
											if (ctrlr.isSignedInToGPlus() && val.compareTo(ctrlr.getGPlusClient().getCurrentPerson().getId()) == 0) {
												DBG.write("Google Verified");
												verified = true;
											}
										}
									}
								}
								in.close();
							}
						} catch ( IOException ex ) {
							DBG.write("google exploded");
						}
						
						// After a successful token login a new 32-character password is stored and
						// returned with code 300, so the client can log in with PLAIN next time.
						if ( verified ) {
							plainPass = TBX.genRandomString(32);
							DinamoCoreActivity.setStoredPlainPassword(ctrlr.context, plainPass);
							DBG("Generating new plain password");
						}
					}
				}
				// A verified connection is remembered in verifiedConns, so later commands on it
				// skip login.
				if ( verified ) {
					verifiedConns.put(conn, Boolean.TRUE);
					if ( plainPass == null ) {
						conn.writeResponse(tag, 200, "Ok");
					} else {
						conn.writeResponse(tag, 300, "Ok", plainPass + "\n");
					}
				} else {
					// A failed login waits 5 seconds, replies PLAIN_PASSWORD_FAILURE for a PLAIN
					// attempt or 410 otherwise, then shuts the connection.
					sleepFor(5000);
					if ( wasPlain ) {
						conn.writeResponse(tag, PLAIN_PASSWORD_FAILURE, "Never");
					} else {
						conn.writeResponse(tag, 410, "No");
					}
					DataLogger.logUserAction("Google+LoginProb");
					conn.shutdown("Login Probs(3)");
				}
			} else {
				sleepFor(5000);
				conn.writeResponse(tag, 499, "Huh?");
				conn.shutdown("Login Probs(3)");
			}
		} else {
			if ( cmd.compareTo("webcount") == 0 ) {
				String line = payload.nextLine();
				DBG("webcount: '" + line + "'");
				try {
					// A missing or non-numeric count is stored as 0.
					webCount = Integer.parseInt(line);
				} catch ( NumberFormatException nfex ) {
					webCount = 0;
				}
				conn.writeResponse(tag, 200, "Ok");
				DataLogger.log("PHONE-WEBCOUNT", "" + webCount);
			} else if ( cmd.compareTo("pair") == 0 ) {
				conn.writeResponse(tag, 401, "Already paired");
			} else if ( cmd.compareTo("getlocallsnr") == 0 ) {
				// Replies "ip port" only when a local listener exists, a Wi-Fi address is known
				// and the listener reports a port above 0.
				String wifiIp = TBX.getWifiIp(ctrlr.context);
				if ( localLsnr == null || wifiIp == null || wifiIp.length()==0 ) {
					conn.writeResponse(tag, 400, "NoLocalListener");
				} else {
					int port = localLsnr.getPort();
					if ( port > 0 ) {
						conn.writeResponse(tag, 300, "Ok", wifiIp + " " + port + "\n");
					} else {
						conn.writeResponse(tag, 400, "NoLocalListener");
					}
				}
			} else if ( cmd.compareTo("restore") == 0 ) {
				DBG("restore called with " + payload.getNumLines() + " lines");
				// Restoring runs on the Restorer thread, so 200 is sent before any message is
				// inserted.
				restoreMessages(payload);
				conn.writeResponse(tag, 200, "Ok");
			} else if ( cmd.compareTo("deletepairing") == 0 ) {
				// The reply is written before the pairing is discarded.
				conn.writeResponse(tag, 200, "Ok");
				
				DinamoCoreActivity.deletePairing(ctrlr.context);
				ctrlr.pairingDiscardedFromComms();
				DataLogger.logUserAction("DELETE_PAIRING");
				if ( ctrlr.guiInFg ) {
				}
			}
			else if ( cmd.compareTo("list") == 0 ) {
				// Sync protocol: the client sends the MD5 of its last list. If it differs from the
				// one stored in msgs, the table is reset and every entry is sent (300). Otherwise
				// only changed entries and deletions are sent (301), or a bare 200 when the hashes
				// match.
				StringTokenizer stk = new StringTokenizer(payload.toString());
				String md5Dstnt;
				if ( stk.countTokens() >= 1 ) {
					md5Dstnt = stk.nextToken();
				} else {
					md5Dstnt = msgs.getMd5Sum()+"XXXX";  // Will definately cause a mismatch
				}
				
				if ( md5Dstnt.compareTo(msgs.getMd5Sum()) != 0 ) {
					msgs = new SmsHashtable();
				}
				
				// True when the table is empty, whether new or just reset, so every local entry
				// counts as a change and the reply code is 300.
				boolean fullDisclosure = msgs.size() == 0;
				SmsHashtable oldHash = msgs;
				Vector<String> msgList = getSmsList();
				ArrayList<String> lineAl = new ArrayList<String>();
				StringBuffer sb = new StringBuffer();
				DBG("There are " + msgList.size() + " entries");
				for ( int i=0 ; i<msgList.size() ; i+=2 ) {
					String key = msgList.get(i);
					String status = msgList.get(i+1);
					lineAl.add(status + key + "\n");
				}
				// Sorting makes the hash independent of the provider's row order.
				Collections.sort(lineAl, new Comparator<String>() {

					@Override
					public int compare(String arg0, String arg1) {
						return arg0.compareToIgnoreCase(arg1);
					}

				});
				// Collapses identical adjacent lines; i-- re-checks the same position. For
				// example, [a, a, a]: at i=0 one copy goes, i drops to -1 and returns to 0, the
				// next copy goes, leaving [a].
				for ( int i=0 ; i<lineAl.size()-1 ; i++ ) {
					String l1 = lineAl.get(i);
					String l2 = lineAl.get(i+1);
					if ( l1.compareTo(l2) == 0 ) {
						lineAl.remove(i+1);
						i--;
					}
				}
				String lines[] = lineAl.toArray(new String[0]);
				sb.setLength(0);
				for ( int i=0 ; i<lines.length ; i++ ) {
					sb.append(lines[i]);
				}
				// If MD5 is unavailable md5Local stays empty, and that empty value is compared and
				// stored as it is.
				String md5Local = "";
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(sb.toString().getBytes());
					md5Local = Base64.encode(md.digest());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				DBG("MD5 Local: '" + md5Local + "'");
				DBG("MD5 Dstnt: '" + md5Dstnt + "'");
				
				int count = 0;
				sb.setLength(0);
				if ( md5Local.compareTo(md5Dstnt) == 0 ) {
					DBG("MD5 Sums imply that Phone and Tablet are in sync");
					conn.writeResponse(tag, 200, "Ok");
				} else {
					// oldHash.remove takes out every key still on the phone, so the keys left in
					// oldHash after this loop are messages that are gone.
					msgs = new SmsHashtable();
					while ( msgList.size() >= 2 ) {
						String key,status;
						key = msgList.remove(0);
						status = msgList.remove(0);
						boolean skip = false;
						
						String oStatus = oldHash.remove(key);
						// Skipped when the client already holds this key with the same status.
						if ( oStatus != null && oStatus.compareTo(status) == 0 ) {
							skip = true;
						}
	
						String oStatus1 = msgs.put(key, status);
						// Skipped when the same key with the same status already appeared earlier
						// in this list.
						if ( oStatus1 != null && oStatus1.compareTo(status) == 0 ) {
							skip = true;
						}
	
						if ( ! skip ) {
							sb.append(status + key + "\n");
							count++;
						}
					}
					DBG("MD5 Non-deletes: " + count);
					Enumeration<String> e = oldHash.keys();
					while ( e.hasMoreElements() ) {
						String key = e.nextElement();
						sb.append("111" + key + "\n");	// 111 indicates that an existing entry was deleted on Phone
						count++;
					}
					DBG("MD5 Including deletes: " + count);
					// Small diffs, under 20 entries, are logged token by token.
					if ( count < 20 ) {
						StringTokenizer stk1 = new StringTokenizer(sb.toString());
						while ( stk1.hasMoreTokens() ) {
							DBG.write("MD5: '" + stk1.nextToken() + "'");
						}
					}
					// The new table and its hash become this connection's state for the next list
					// request.
					msgs.setMd5Sum(md5Local);
					conn.writeResponse(tag, fullDisclosure?300:301, "Ok", sb.toString());

					// Bodies over 5000 characters ask the connection to keep the CPU awake for 5
					// more units.
					if ( sb.length() > 5000 ) {
						conn.keepCpuAliveFor(5);
					}
				}
			} else if ( cmd.compareTo("megaget") == 0 ) {
				// Each token's first character picks the lookup and the rest is the key: C is a
				// contact with photo, c a contact without photo, K a contact with emails, and M a
				// message text. All results go into one 300 reply.
				NTLPayload result = new NTLPayload();
				StringTokenizer stk = new StringTokenizer(payload.toString());
				while ( stk.hasMoreTokens() ) {
					String token = stk.nextToken();
					String key = token.substring(1);
					if ( token.charAt(0) == 'C' ) {
						retrieveContact(result, key, true, false);
					}
					if ( token.charAt(0) == 'c' ) {
						retrieveContact(result, key, false, false);
					}
					if ( token.charAt(0) == 'K' ) {
						retrieveContact(result, key, false, true);
					} else if ( token.charAt(0) == 'M' ) {
						retrieveText(result, key);
					} else {
						DBG("Unknown type character in token: '" + token + "'");
					}
				}
				conn.writeResponse(tag, 300, "Ok", result.toString());
				conn.keepCpuAliveFor(10);
			} else if ( cmd.compareTo("getcontacts") == 0 ) {
				// Per Base64 address, adds a name line and a photo line using only the first
				// lookup match; no aliases or emails are returned.
				NTLPayload result = new NTLPayload();
				StringTokenizer stk = new StringTokenizer(payload.toString());
				while ( stk.hasMoreTokens() ) {
					String addr = Base64.decodeToString(stk.nextToken());
					byte[] imgData = null;
					Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(addr));
					Cursor c = contentResolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID }, null, null, null);
					String displayName = "";
					String photoId = "";
					if ( c != null ) {
						try {
							// With no match, getString on an empty cursor throws and is swallowed,
							// leaving displayName as it was before the failing call.
							c.moveToFirst();
							displayName = c.getString(0);
							photoId = c.getString(1);
						} catch ( Exception _ex ) {
						} finally {
							c.close();
						}
					}
					
					if ( photoId != null ) {
						Cursor cursor = contentResolver.query(
								ContactsContract.Data.CONTENT_URI,
								new String[]{ContactsContract.Data.MIMETYPE, Photo.PHOTO, ContactsContract.Data.PHOTO_ID, Photo._ID},
								Photo._ID + "= ? AND " + ContactsContract.Data.MIMETYPE +
								" == '" + Photo.CONTENT_ITEM_TYPE + "'",
								new String[] { "" + photoId },
								null);
						if ( cursor != null ) {
							if ( cursor.getCount() > 0 ) {
								cursor.moveToFirst();
								imgData = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
								if ( imgData != null ) {
									DBG("Got "+imgData.length+" bytes of image data");
								}
							}
							cursor.close();
						}
					}
					
					if ( displayName == null || displayName.length() == 0 ) {
						result.addLine("400 XXX");
					} else {
						result.addLine("200 " + Base64.encode(displayName));
					}
					
					if ((imgData == null) || (imgData.length==0)) {
						result.addLine("400 XXX");
					} else {
						result.addLine("200 " + Base64.encode(imgData));
					}
				}
				conn.writeResponse(tag, 300, "Ok", result.toString());
			}
			else if ( cmd.compareTo("get") == 0 ) {
				// Same key parsing as retrieveText, one result line per whitespace-separated key.
				NTLPayload result = new NTLPayload();
				StringTokenizer stk = new StringTokenizer(payload.toString());
				while ( stk.hasMoreTokens() ) {
					String key = stk.nextToken();
					String args[] = new String[3];
					String origArg = key;
					int i;
					for ( i=0 ; i<2 ; i++ ) {
						int idx = key.indexOf(':');
						if ( idx < 0 )  break;
						args[i] = key.substring(0, idx);
						key = key.substring(idx+1);
					}
					if ( i == 2 ) {
						args[2] = key;
						String type = args[0];
						String scts = args[1];
						String addr = args[2];
						String text = getMessageText(type, scts, addr);
						if ( text == null ) {
							result.addLine("400 Unknown '" + origArg + "'");
						} else {
							result.addLine("200 " + Base64.encode(text));
						}
					} else {
						result.addLine("400 Garbled '" + origArg + "'");
					}
				}
				conn.writeResponse(tag, 300, "Ok", result.toString());
			} else if ( cmd.compareTo("getallcontacts") == 0 ) {
				DBG.write("Arg to getallcontacts: '" + payload.toString().trim() + "'");
				String dbStr = ctrlr.phoneDb.serialise();
				String md5 = TBX.MD5Sum(dbStr);
				DBG.write("getallcontacts local DB Sum: '" + md5 + "'");
				// The whole serialised contact database is sent only when the client's MD5 is
				// missing or different; a match gets a bare 200.
				if ( md5 == null || md5.compareTo(payload.toString().trim()) != 0 ) {
					DBG.write("getallcontacts returning entire DB");
					conn.writeResponse(tag, 300, "Ok", dbStr);
				}
				else {
					DBG.write("getallcontacts returning quick reply");
					conn.writeResponse(tag, 200, "Ok");
				}
			} else if ( cmd.compareTo("display_ads") == 0 ) {
				DBG.write("Arg to check if Ads should be displayed: '" + payload.toString().trim() + "'");
				// Body "0" when any of these preferences is set, otherwise "1".
				if (prefsMgr.getPrefBoolean("dontshowadvpopup") ||
					prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED") ||
					prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED_1_99") ||
					prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED_2_99") ||
					prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED_3_99") ||
					prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED_4_99") ||
					prefsMgr.getPrefBoolean("ADV_FREE_SUB_V1_PURCHASED") ||
					prefsMgr.getPrefBoolean("ADV_FREE_SUB_V2_PURCHASED") ) {
					conn.writeResponse(tag, 200, "Ok", "0");
				} else {
					conn.writeResponse(tag, 200, "Ok", "1");
				}
				DBG.write("Arg to check if Ads should be displayed: '" + payload.toString().trim() + "'");
			} else if ( cmd.compareTo("purchasedadfree299") == 0 ) {
				DBG.write("Set SharedPreference: ADV_FREE_PURCHASED_2_99");
				// Each purchase command sets the popup-suppression preference along with its own
				// purchase flag, which display_ads then reads.
				prefsMgr.setPrefBoolean("dontshowadvpopup", true);
				prefsMgr.setPrefBoolean("ADV_FREE_PURCHASED_2_99", true);
				conn.writeResponse(tag, 200, "ADV_FREE_PURCHASED_2_99");
			} else if ( cmd.compareTo("purchasedadfree399") == 0 ) {
				DBG.write("Set SharedPreference: ADV_FREE_PURCHASED_3_99");
				prefsMgr.setPrefBoolean("dontshowadvpopup", true);
				prefsMgr.setPrefBoolean("ADV_FREE_PURCHASED_3_99", true);
				conn.writeResponse(tag, 200, "ADV_FREE_PURCHASED_3_99");
			} else if ( cmd.compareTo("purchasedadfree499") == 0 ) {
				DBG.write("Set SharedPreference: ADV_FREE_PURCHASED_4_99");
				prefsMgr.setPrefBoolean("dontshowadvpopup", true);
				prefsMgr.setPrefBoolean("ADV_FREE_PURCHASED_4_99", true);
				conn.writeResponse(tag, 200, "ADV_FREE_PURCHASED_4_99");
			} else if ( cmd.compareTo("markasread") == 0 ) {
				DBG("Asked to markasread: '" + payload.toString() + "'");
				if ( forWeb ) {
					DataLogger.logUserAction("PHONE-MARKASREAD-FROM-WEB");
				} else {
					DataLogger.logUserAction("PHONE-MARKASREAD-FROM-TAB");
				}
				// Payload "TYPE:SCTS:B64ADDR" split on colons; the type is skipped because the
				// update covers the whole sms table.
				StringTokenizer stk = new StringTokenizer(payload.toString(), ":");
				DBG("There are " + stk.countTokens() + " tokens");
				if ( stk.countTokens() == 3 ) {
					stk.nextToken();
					String scts = stk.nextToken();
					String addr = stk.nextToken();
					
					DBG("SCTS: '" + scts + "'");
					DBG("ADDR: '" + addr + "'");
					
					int rc = markMessageAsRead(scts, addr);
					DBG("Result of mark as read: " + rc);
					if ( rc >= 1 ) {
						conn.writeResponse(tag, 200, "Ok");
					} else {
						conn.writeResponse(tag, 402, "Unexpected Result " + rc);
					}
				} else {
					conn.writeResponse(tag, 401, "Garbled");
				}
				
			} else if ( cmd.compareTo("delete") == 0 ) {
				if ( forWeb ) {
					DataLogger.logUserAction("PHONE-DELETE-FROM-WEB");
				} else {
					DataLogger.logUserAction("PHONE-DELETE-FROM-TAB");
				}
				DBG("Asked to delete: '" + payload.toString() + "'");
				// Same three-part payload as markasread; the address stays Base64 until
				// deleteMessage decodes it.
				StringTokenizer stk = new StringTokenizer(payload.toString(), ":");
				DBG("There are " + stk.countTokens() + " tokens");
				if ( stk.countTokens() == 3 ) {
					stk.nextToken();
					String scts = stk.nextToken();
					String addr = stk.nextToken();
					
					DBG("SCTS: '" + scts + "'");
					DBG("ADDR: '" + addr + "'");
					
					int rc = deleteMessage(scts, addr);
					DBG("Result of delete: " + rc);
					if ( rc >= 1 ) {
						conn.writeResponse(tag, 200, "Ok");
					} else {
						conn.writeResponse(tag, 402, "Unexpected Result " + rc);
					}
				} else {
					conn.writeResponse(tag, 401, "Garbled");
				}
			} else if ( cmd.compareTo("sendto") == 0 ) {
				// Expects four whitespace-separated tokens: Base64 destination, Base64 text, a
				// flag whose leading '1' sets rdp, and a minimum timestamp, where a non-numeric
				// value becomes 0.
				StringTokenizer stk = new StringTokenizer(payload.toString());
				DBG("There are " + stk.countTokens() + " tokens");
				if ( stk.countTokens() != 4 ) {
					conn.writeResponse(tag, 401, "Wrong number of args");
				} else {
					if ( forWeb ) {
						DataLogger.log("PHONE-SENDTO", "FROM-WEB");
						DataLogger.logUserAction("PHONE-SENDTO-FROM-WEB");
					} else {
						DataLogger.log("PHONE-SENDTO", "FROM-TAB");
						DataLogger.logUserAction("PHONE-SENDTO-FROM-TAB");
					}
					String da = Base64.decodeToString(stk.nextToken());
					String text = Base64.decodeToString(stk.nextToken());
					String rdpStr = stk.nextToken();
					long minTs = 0;
					String s = stk.nextToken();

					try {
						minTs = Long.valueOf(s);
					} catch (NumberFormatException e) {

					}
					boolean rdp = rdpStr.startsWith("1");
					boolean send = true;
					// Folds repeated requests. A new destination or text starts a fresh INFLIGHT
					// send. The same destination and text while INFLIGHT adds this tag to the
					// pending handler, after SENT it gets an immediate 200 without sending, and
					// after FAILED it is sent again.
					if (smsState == null) {
						this.smsState = new SMSState();
						smsState.setDa(da);
						smsState.setMsgText(text);
						smsState.setState(SMSState.State.INFLIGHT);
					} else {
						DBG.write("Da is "+ da  + "text is " + text);
						DBG.write("Stored SMS da is "+ smsState.da  + "text is " + smsState.msgText);
						DBG.write("Stored SMS state "+ smsState.state);
						if (!smsState.getDa().equals(da) || !smsState.getMsgText().equals(text)) {
							this.smsState.setDa(da);
							this.smsState.setMsgText(text);
							smsState.setState(SMSState.State.INFLIGHT);
						} else {
							synchronized(smsState){
								if (smsState.getState().equals(SMSState.State.INFLIGHT)) {
									DBG.write("About to add extra tag to handler");
									send = false;
									smsState.getHandler().addExtraTag(tag);
									// A pending handler without a connection takes this request's
									// connection so its result can still be written.
									if (smsState.getHandler().conn == null) {
										DBG.write("Conn is null");
										smsState.getHandler().conn = conn;
									}
								} else if (smsState.getState().equals(SMSState.State.SENT)) {
									DBG.write("Sending send success");
									// The handler's timer starts but smsSendSuccess cancels it at
									// once, so only the 200 is written.
									new SenderResultHandler(conn, tag, resultHandlerTimeout(text)).smsSendSuccess();
									send = false;

								} else if (smsState.getState().equals(SMSState.State.FAILED)){
									smsState.setState(SMSState.State.INFLIGHT);	
									send = true;
								}
							}
						}
					}

					if (send) {
						// The handler is stored before sending so the timeout and the duplicate
						// check can tell it is the current one.
						SenderResultHandler handler = new SenderResultHandler(conn, tag, resultHandlerTimeout(text));
						smsState.setHandler(handler);
						smsSender.send(handler, da, text, rdp, minTs);
					}
				}
			} else {
				conn.writeResponse(tag, 499, "Huh?");
			}
		}
		
		DBG("Command handling complete");
		return msgs;
	}

	/**
	 * Waits 15 seconds plus 15 more for each further block of 160 characters, up to 75 seconds.
	 * For example, 400 characters: 400>160 gives 30000 with 240 left, 240>160 gives 45000 with 80
	 * left, so 45 seconds.
	 */
	private long resultHandlerTimeout(String text) {
		long wait = 15000;

		int increments = 160;
		int textLength = text.length();

		while (textLength > increments && wait < 75000) {
			wait += 15000;
			textLength -= increments;
		}
		return wait;
	}
	
	/**
	 * Each sink is a connection handler, which sends a "deltas" command if its connection is open.
	 */
	private void notifyDeltas() {
		DBG("Send deltas to " + deltaSinks.size());
		Enumeration<DeltaSink> e = deltaSinks.elements();
		while ( e.hasMoreElements() ) {
			DeltaSink sink = e.nextElement();
			sink.notifyDeltas();
		}
	}
	
	public void enable() {
		DBG("Enable SmsInfoServer");
		String key = DinamoCoreActivity.getGPlusId(ctrlr.context);
		// The cloud listener uses the device-to-device channel, keyed by the stored Google+ id;
		// connections it accepts report the transport "Internet".
		this.lsnr = new TcpListener(ctrlr.socketManager, CloudAppChannel.getDevice2DeviceChannel(), tabCloudConnectHandler, key);
		int rc = lsnr.enable();
		DBG("Enabling the SmsInfoServer: " + rc);
	}
	
	public void disable() {
		DBG("Disable SmsInfoServer");
		if ( this.lsnr != null ) { 
			this.lsnr.disable();
		}
	}

	public void enableLocal() {
		DBG("Enable SmsInfoServer with Local Listener");
		// Created with port 0; clients learn the port actually used through getPort in the
		// getlocallsnr command.
		this.localLsnr = new TcpListener(ctrlr.socketManager, 0, tabLocalConnectHandler);
		int rc = localLsnr.enable();
		DBG("Enabling the SmsInfoServer (locally): " + rc);
	}
	
	/**
	 * Starts a TCP listener and hands it to a new Bluetooth listener. When the adapter is missing
	 * or switched off it tears down any earlier pair and returns false.
	 */
	public boolean enableBluetooth() {
		boolean enabled = false;
		DBG("Enable SmsInfoServer with Bluetooth Listener");
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if ( btAdapter != null && btAdapter.isEnabled() ) {
			this.btTcpLsnr = new TcpListener(ctrlr.socketManager, 0, tabBluetoothConnectHandler);
			btTcpLsnr.enable();
			this.btLsnr = BluetoothListener.create(ctrlr.btIdProvider.getRfCommName(), ctrlr.btIdProvider.getServiceUUID());
			btLsnr.enable(btTcpLsnr);
			DBG("Enabling the SmsInfoServer (Bluetooth)");
			enabled = true;
		} else {
			DBG("Not enabling Bluetooth Listener because Bluetooth is disabled");
			this.disableBluetooth();
		}
		return enabled;
	}
	
	public void disableBluetooth() {
		DBG("Disable Bluetooth Listener");
		if ( this.btLsnr != null ) { 
			this.btLsnr.disable();
			this.btLsnr = null;
		}
		if ( this.btTcpLsnr != null ) {
			this.btTcpLsnr.disable();
			this.btTcpLsnr = null;
		}
	}

	public void disableLocal() {
		DBG("Disable SmsInfoServer");
		if ( this.localLsnr != null ) { 
			this.localLsnr.disable();
			this.localLsnr = null;
		}
	}
	
	/**
	 * Anything that should hear about store changes; notifyDeltas on the server calls each
	 * registered sink.
	 */
	protected interface DeltaSink {
		public void notifyDeltas();
	}
	
	class TabletConnectHandler implements IncomingConnectHandler {
		private boolean forLocalConn;
		private String transportName;

		@Override
		public ConnectionHandler incomingConnect() {
			InfoServerConnHandler isch = new InfoServerConnHandler(forLocalConn, transportName);
			connHandlers.add(isch);
			addDeltaSink(isch);
			latestIsch = isch;
			DBG("connHandlers now has " + connHandlers.size() + " isch instances");
			return isch;
		}
		
		TabletConnectHandler(boolean forLocalConn, String transportName) {
			this.forLocalConn = forLocalConn;
			this.transportName = transportName;
		}
	}

	/**
	 * Per-connection state: the connection, the keep-alive sender, and msgs, the message table as
	 * last sent to this client, so list replies can be incremental.
	 */
	protected class InfoServerConnHandler implements ConnectionHandler, DeltaSink {
		Connection conn;
		private boolean forLocalConn;
		private String transportName;
		/**
		 * Starts empty, so the first list request on a connection is always a full listing (code
		 * 300).
		 */
		SmsHashtable msgs = new SmsHashtable();
		long connTime;
		NopSender nopSender;
		
		InfoServerConnHandler(boolean forLocalConn, String transportName) {
			this.forLocalConn = forLocalConn;
			this.transportName = transportName;
			connTime = System.currentTimeMillis();
		}
		
		Connection getConn() {
			return conn;
		}
		
		NopSender getNopSender() {
			return nopSender;
		}
		
		public void shutdown() {
			if ( this.conn != null ) {
				conn.shutdown("Force Shutdown");
			}
		}
		
		@Override
		public void failedToConnect() {
		}

		@Override
		public void newConnection(Connection conn) {
			// Sends the version banner first, then marks the server connected and resets the
			// shared web verification flag, then replaces any earlier keep-alive sender.
			DBG("OPEN-CLOSE New connection for SmsInfoServer from " + conn.getDistantHost() + "/" + conn.getDistantPort());
			this.conn = conn;
			currentTransportName = this.transportName;
			conn.writeResponse(200, "SW-VER:" + TBX.getApplicationVersion(ctrlr));
			connected = true;
			verified = false;
			ctrlr.pcsm.tabletConnect();
			if ( nopSender != null ) {
				nopSender.stop();
			}
			nopSender = new NopSender("COMMS", ctrlr.svcHandler, conn);
		}

		@Override
		public void closed() {
			// Undoes everything newConnection and incomingConnect registered. Only when no other
			// handler still has a connection is the server marked disconnected and the transport
			// name cleared.
			DBG("OPEN-CLOSE SmsInfoServer closed connection + '" + this.transportName + "' (" + conn.getDistantHost() + "/" + conn.getDistantPort() + ")");
			verifiedConns.remove(conn);
			conn = null;
			if ( nopSender != null ) {
				nopSender.stop();
				nopSender = null;
			}
			connHandlers.remove(this);
			removeDeltaSink(this);
			if ( latestIsch == this ) latestIsch = null;
			if ( noConnectedTablets() ) {
				currentTransportName = "";
				connected = false;
				ctrlr.pcsm.tabletDisconnect();
			}
		}

		@Override
		public void gotReqPayload(String tag, String cmd, NTLPayload payload) {
			// handleReqPayload may return a new table from the list command; it is kept for the
			// next request.
			msgs = handleReqPayload(conn, msgs, tag, cmd, payload);
		}

		@Override
		public void gotBanner(int rc, String bannerStr) {
		}


		@Override
		public void notifyDeltas() {
			if ( conn != null ) {
				conn.sendCommand("deltas", deltasResponseHandler);
			}
		}
		
		long getAge() {
			return (System.currentTimeMillis()-connTime)/1000;
		}

		@Override
		public void log(String message) {
			ctrlr.pcsm.log(message);
		}

		@Override
		public Context getContext() {
			return ctrlr.context;
		}
	}
	
	/**
	 * Pushes deltas to all sinks on any provider change unless a restore is in progress.
	 */
	private class Observer extends ContentObserver {

		@Override
		public void onChange(boolean selfChange) {
			if ( ! deltasSupressed ) {
				DBG("Change: Notify any Tab/Web connections");
				notifyDeltas();
			}
		}

		Observer(Handler h) {
			super(h);
		}
	}
	
	/**
	 * Filled by the Restorer: running is true from thread start until the queue empties, count is
	 * the lines taken so far, and total is the lines queued.
	 */
	public class RestoreProgress {
		public boolean running;
		public int count;
		public int total;
	}

	/**
	 * Inserts queued restore lines one at a time on its own thread; addPayload can keep extending
	 * the queue under restoringLock while it runs.
	 */
	private class Restorer extends Thread {
		RestoreProgress progress = new RestoreProgress();
		Vector<String> lines = new Vector<String>();
		
		/**
		 * Starts the thread, then waits until run sets running, so once restoreMessages returns
		 * later payloads are appended instead of starting a second Restorer.
		 */
		Restorer(NTLPayload payload) {
			this.progress.total = 0;
			this.progress.count = 0;
			addPayload(payload);
			DBG("Creating a restorer thread");
			start();
			while ( ! progress.running ) {
				try {
					restoringLock.wait();
				} catch (InterruptedException iex) {
					DBG("Restoring thread was interrupted with ex:"+iex);
				}
			}
		}
		
		@Override
		public void run() {
			boolean complete = false;
			deltasSupressed = true;
			// running is set under the lock and waiters are woken, which releases the
			// constructor's wait loop.
			synchronized ( restoringLock ) {
				progress.running = true;
				restoringLock.notifyAll();
			}
			DBG("Remaining messages: " + lines.size());
			while ( ! complete ) {
				String line = null;
				synchronized ( restoringLock ) {
					// Marking not running under the lock means a concurrent restoreMessages either
					// queued its lines before this check or starts a new Restorer.
					if ( lines.size() == 0 ) {
						progress.running = false;
						break;
					}
					line = lines.remove(0);
					int tmp = lines.size();
					if ( tmp % 100 == 0 ) DBG("Remaining messages: " + tmp);
					progress.count++;
				}
				
				if ( line != null ) {
					deltasSupressed = true;
					StringTokenizer stk = new StringTokenizer(line);
					// Line format: type, Base64 address, timestamp, then optional Base64 text;
					// lines with fewer than three tokens are skipped.
					if ( stk.countTokens() >= 3 ) {
						String type = stk.nextToken();
						String oa = stk.nextToken();
						oa = Base64.decodeToString(oa);
						String tstamp = stk.nextToken();
						String txt = "";
						if ( stk.hasMoreTokens() ) {
							txt = Base64.decodeToString(stk.nextToken());
						}
						long scts = 0;
						
						try {
							scts = Long.valueOf(tstamp);
						} catch ( NumberFormatException nfex ) {
						}
						
						// The last two characters of the type carry flags. For "RX10", the
						// second-to-last '1' marks the message read; for "TX01", the last '1'
						// marks it delivered.
						char s0 = type.charAt(type.length()-2);
						char s1 = type.charAt(type.length()-1);
						boolean sent,read,delivered;
		
						if ( type.startsWith("TX") ) {
							sent = true;
							read = false;
							delivered = (s1 == '1');
						} else {
							sent = false;
							read = (s0 == '1');
							delivered = false;
						}
		
						// Duplicates by address and date are skipped, so the same backup can be
						// restored twice.
						insertSMS(ctrlr, oa, scts, sent, read, delivered, txt);
					}
				}
			}
			DBG.write("Delete all conversations, (causes regen)");
			ctrlr.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
			DBG.write("Delete complete");
			
			// One delta notification covers the whole restore, once suppression is lifted.
			deltasSupressed = false;
			notifyDeltas();
		}
		
		/**
		 * Drains every remaining line of the payload into the queue and adds each to total;
		 * callers hold restoringLock.
		 */
		void addPayload(NTLPayload payload) {
			while ( true ) {
				String line = payload.nextLine();
				if ( line == null ) break;
				lines.add(line);
				progress.total++;
			}
		}
	}

	/**
	 * Reply code for a failed PLAIN login, so the client can tell it apart from the 410 used for
	 * other failures.
	 */
	public static final int PLAIN_PASSWORD_FAILURE = 420;
	
	// MMS exploratory code

		private void dumpCols() {
			// Logs the column names of the sms inbox, sms sent and pdu tables, noting any table
			// whose query returns no cursor.
			for ( int i=0 ; i<3 ; i++ ) {
				String folder;
				if ( i == 0 ) folder = "sms/inbox";
				else if ( i == 1 ) folder = "sms/sent";
				else folder = "pdu";
				Cursor c = contentResolver.query(Uri.parse("content://" + folder),null,null,null,null);
				DBG.write("**************************************************");
				if ( c == null ) {
					DBG.write("No table '" + folder + "'");
				} else {
					for ( int j=0 ; j<c.getColumnCount() ; j++ ) {
						DBG.write("SMS[" + folder + "] " + j + " " + c.getColumnName(j));
					}
					c.close();
				}
				DBG.write("**************************************************");
			}
		}

	/**
	 * Web mode switches verification to the shared verified flag and selects the WEB rather than
	 * TAB labels in the action logs.
	 */
	public void setForWeb(boolean forWeb) {
		this.forWeb = forWeb;
	}
	
	/**
	 * Logs the MMS inbox count (also sent to pcsm), every column of every message and its address
	 * rows, then every row of the parts table with the byte count read from each part that has
	 * data.
	 */
	private void mmsExplore() {
		boolean debug = true;
		Cursor c = contentResolver.query(Uri.parse("content://mms/inbox"), null, null,null, null);
		DBG("Number of MMS messages: " + c.getCount());
	    ctrlr.pcsm.log("MMS-COUNT " + c.getCount());
		if (debug) {
			DBG("####################");
			for ( int i=0 ; i<c.getColumnCount(); i++ ) {
				DBG(i + " " + c.getColumnName(i));
			}
			DBG("####################");
		}
		for ( int i=0 ; i<c.getCount(); i++ ) {
			c.moveToPosition(i);
			if (debug) {
				DBG("MMS[" + i + "]");
			}
			if (debug) {
				DBG("PART[" + i + "]");
				for ( int j=0 ; j<c.getColumnCount(); j++ ) {
					DBG("           [" + j + "]: '" + c.getString(j) + "'");
				}
				DBG("           _ID: '" + c.getString(c.getColumnIndex("_id")) + "'");
				DBG("       Subject: '" + c.getString(c.getColumnIndex("sub")) + "'");
				DBG("   Message-Box: '" + c.getString(c.getColumnIndex("msg_box")) + "'");
				DBG("    Message-ID: '" + c.getString(c.getColumnIndex("m_id")) + "'");
				DBG("  Content-Type: '" + c.getString(c.getColumnIndex("ct_t")) + "'");
				DBG("          Date: '" + c.getString(c.getColumnIndex("date")) + "'");
			}
			// Address rows for one message come from the addr sub-URI under that message's _id.
			Cursor c1 = contentResolver.query(Uri.parse("content://mms/" + c.getString(c.getColumnIndex("_id"))+"/addr"),null,null,null,null);
			// Log the message's address rows
			for ( int j=0 ; j<c1.getCount(); j++ ) {
				c1.moveToPosition(j);
				if (debug) {
					for ( int k=0 ; k<c1.getColumnCount(); k++ ) {
						DBG("         " + c1.getColumnName(k) + "[" + j + "]: '" + c1.getString(k) + "'");
					}
				}
			}
			c1.close();
		}
		c.close();
		// Query the MMS parts table
		c = contentResolver.query(Uri.parse("content://mms/part"),null, null,null, null);
		DBG("Number of MMS parts: " + c.getCount());
		if (debug) {
			DBG("####################");
			for ( int i=0 ; i<c.getColumnCount(); i++ ) {
				DBG(i + " " + c.getColumnName(i));
			}
			DBG("####################");
		}
		for ( int i=0 ; i<c.getCount(); i++ ) {
			c.moveToPosition(i);
			byte[] _data = c.getBlob(c.getColumnIndex("_data"));
			if (debug) {
				DBG("PART[" + i + "]");
				for ( int j=0 ; j<c.getColumnCount(); j++ ) {
					DBG("    [" + j + "]: '" + c.getString(j) + "'");
				}
				DBG("    Message-ID: '" + c.getString(c.getColumnIndex("mid")) + "'");
				DBG("  Content-Type: '" + c.getString(c.getColumnIndex("ct")) + "'");
				DBG("  Content-Data: '" + c.getString(c.getColumnIndex("fn")) + "'");
				DBG("          Data: " + ((_data == null)?-1:_data.length) + " bytes");
				DBG("         _data: " + c.getString(c.getColumnIndex("_data")));
			}
			if ( _data != null ) {
				// Count the part's bytes by reading its stream
				Uri partURI = Uri.parse("content://mms/part/" + c.getString(c.getColumnIndex("_id")));
				InputStream is = null ;
				int total = 0;
				try {
					is = contentResolver.openInputStream(partURI) ;
					byte[] buffer = new byte[256] ;
					int len = is.read(buffer) ;
					total = -1;
					while (len >= 0){
						total += len;
						len = is.read(buffer) ;
					}

				} catch (IOException e) {
				} finally {
					if ( is != null ) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
				if (debug) {
					DBG("          DATA: " + total + " bytes");
				}
			}
		}
		c.close();
	};
}
