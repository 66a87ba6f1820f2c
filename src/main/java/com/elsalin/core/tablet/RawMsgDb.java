package com.elsalin.core.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.preference.PreferenceManager;

import com.elsalin.core.common.DinamoCoreActivity;
import com.melviza.common.Base64;
import com.melviza.common.DBG;
import com.melviza.common.MSISDN;
import com.melviza.common.QuickSort;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * In-memory store of messages keyed by key and contacts keyed by number. It notifies registered
 * users of changes. syncObj guards messages, users and the contact list. numHash is guarded by its
 * own monitor, taken after syncObj.
 */
public class RawMsgDb{
	
	private TabletController ctrlr;
	private UnreadMsgDb unreadMsgDb;
	private boolean beeping;
	private TimerTask contactRebuildTT;
	private Ringtone lastRingtone;
	
	/**
	 * Used with deleteAllMarked. addMessage clears the mark on every message seen again, so after
	 * a resync only messages that have vanished are still marked.
	 */
	public void markAll()
	{
		int count = 0;
		synchronized(syncObj)
		{
			Enumeration<RawShortMessage> e = msgHash.elements();
			while (e.hasMoreElements())
			{
				e.nextElement().marked = true;
				++count;
			}
		}
		DBG.write("markAll() marked: "+count);
	}
	
	/**
	 * Deletes by passing a copy with deleted set through addMessage. That path only updates
	 * existing entries, so the enumeration is not disturbed.
	 */
	public void deleteAllMarked()
	{
		int count = 0;
		synchronized(syncObj)
		{
			Enumeration<RawShortMessage> e = msgHash.elements();
			while (e.hasMoreElements())
			{
				RawShortMessage msg = e.nextElement();
				if (msg.marked)
				{
					RawShortMessage delMsg = msg.dupe();
					delMsg.deleted = true;
					addMessage(delMsg);
					++count;
				}
			}
		}
		DBG.write("deleteAllMarked() deleted: "+count);
	}

	public RawMsgDb(TabletController ctrlr, Context context)
	{
		this.ctrlr = ctrlr;
		this.context = context;
		nuke();
		timer = new Timer();
		unreadMsgDb = new UnreadMsgDb(context);
	}
	
	/**
	 * Ignored once the initial sync is complete.
	 */
	protected void setReadiness(int readiness)
	{
		if (!initialSyncComplete)
			this.readiness = readiness;
	}
	
	/**
	 * Clears all data and the sync flag. readiness, timer and unreadMsgDb are left as they are.
	 */
	protected void nuke()
	{
		initialSyncComplete = false;
		userId = "";
		
		contactAl = new ArrayList<RawContact>();
		contactArray = new RawContact[0];
		numHash = new Hashtable<String,RawContact>();
		msgHash = new Hashtable<String,RawShortMessage>();
		usersAl = new ArrayList<RawMsgDbUser>();
		users = new RawMsgDbUser[0];
	}
	
	public int getReadiness()
	{
		return readiness;
	}
	
	public boolean ready()
	{
		return initialSyncComplete;
	}
	
	/**
	 * Takes effect only once, so serviceHasStarted is called once per completed sync.
	 */
	protected void setInitialSyncComplete()
	{
		if (!initialSyncComplete)
		{
			readiness = 100;
			initialSyncComplete = true;
			DinamoCoreActivity.serviceHasStarted();
		}
	}
	
	private int readiness;
	private boolean initialSyncComplete;
	private Object syncObj=new Object();
	private ArrayList<RawContact>contactAl;
	private RawContact contactArray[];
	private Hashtable<String,RawContact>numHash;
	private Hashtable<String,RawShortMessage>msgHash;
	private ArrayList<RawMsgDbUser>usersAl;
	private RawMsgDbUser users[];
	private Context context;
	private Timer timer;
	
	private String userId;
	
	public String getUserId()
	{
		return userId;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	/**
	 * Contacts marked notOnPhone are reset here, so they get looked up again.
	 */
	public boolean alreadyLookedUp(String number)
	{
		synchronized (numHash)
		{
			RawContact c = null;
			if (numHash.containsKey(number))
			{
				c = numHash.get(number);
				if (c.notOnPhone)
					c.lookedUp = false;
			}
			return (c!=null && c.lookedUp);
		}
	}

	
	public String getNameForNumber(String number)
	{
		String res;
		synchronized(numHash)
		{
			RawContact contact = numHash.get(number);
			res = (contact == null)
			?	MSISDN.cleanupNumber(number)
			:	contact.name;
		}
		return res;
	}
	
	/**
	 * Unknown numbers count as not on the phone.
	 */
	public boolean getNotOnPhoneForNumber(String number)
	{
		synchronized(numHash)
		{
			RawContact contact = numHash.get(number);
			
			return (contact == null)
				?	true
				:	contact.notOnPhone;
		}
	}
	
	 public Bitmap getImageForNumber(String number)
	 {
		 synchronized(numHash)
		 {
			 RawContact contact = numHash.get(number);
			 return (contact == null)
			 	?	null
			 	:	contact.image;
		 }
	 }
	 
	 public RawShortMessage getMessageForKey(String key)
	 {
		 synchronized(syncObj)
		 {
			 return msgHash.get(key);
		 }
	 }

	/**
	 * Stores a copy of a new message. For a known key, it notifies users only when read, delivered
	 * or deleted differs.
	 */
	public void addMessage(RawShortMessage msgP){
		boolean verbose = false;

		synchronized(syncObj)
		{
			if (verbose)
				DBG.write("Adding a message '"+msgP.key+"'");

			RawShortMessage msg = msgHash.get(msgP.key);
			if (msg == null)
			{
				if (verbose)
					DBG.write("Not in the hash");
				msg = msgP.dupe();
				msgHash.put(msg.key,msg);
				
				for (int loop = 0;loop < users.length;loop++)
					users[loop].messageAdded(msg);

				// A received message that is already read no longer counts as unread
				if (!msgP.sent
				&&	msgP.read
				&&	 unreadMsgDb.containsUnreadMessage(msgP))
				{
					unreadMsgDb.removeUnreadMessage(msgP);
				}
				
			}
			else
			{
				// Seen again, so it is no longer a candidate for deleteAllMarked.
				msg.marked = false;
				
				if (msg.read == msgP.read
				&&	msg.delivered == msgP.delivered
				&&	msg.deleted == msgP.deleted)
				{
					if (verbose)
						DBG.write("No change in message");
				}
				else
				{
					if (verbose)
						DBG.write("Message has changed");

					if (msgP.read == true && msg.read == false)
					{
						DBG.write("REM msg read on phone \n"
							+ msgP.text);
						TabletController.clearNotification();
						unreadMsgDb.removeUnreadMessage(msgP);
					}
					
					// Each condition copies the incoming flag into the stored message and tests
					// it. Only the first true branch runs, and the later flags are then left
					// unchanged.
					if (msg.deleted = msgP.deleted)
					{
						for (int loop = 0;loop < users.length;loop++)
							users[loop].messageDeleted(msg);
					}
					else if (!msg.sent && (msg.read = msgP.read))
					{
						for (int loop = 0;loop < users.length;loop++)
							users[loop].messageRead(msg);

					} 
					else if (msg.delivered = msgP.delivered)
					{
						for (int loop = 0;loop < users.length;loop++)
							users[loop].messageDelivered(msg);
					}
				}
			}
		}
		
		// Runs outside the lock for every received unread message, whether new or known. The popup
		// appears only the first time it is recorded.
		if (!msgP.sent && !msgP.read)
		{
			boolean showDialog = false;
			if (!unreadMsgDb.containsUnreadMessage(msgP)) 
			{
				unreadMsgDb.recordUnreadMsg(msgP);
				showDialog = true;
			}
			SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(context);
			boolean passwordLock = prefs.getBoolean("passwordLock",
					false);
			if (passwordLock) {
				// Changes only the caller's object. The stored copy keeps the real text.
				msgP.text = "new message arrived";
			}
			TabletController.showNotification(msgP, showDialog);
			if (showDialog) {
				TabletController.showPopup(msgP);
			}
		}
	}
	
	/**
	 * Returns a copy, so callers cannot alter the sorted array.
	 */
	public RawContact[] getAllContacts()
	{
		synchronized(syncObj)
		{
			RawContact res[] = new RawContact[contactArray.length];
			System.arraycopy(contactArray, 0, res, 0, contactArray.length);
			return res;
		}
	}
	
	public RawContact getContactForNumber(String number)
	{
		synchronized(numHash)
		{
			return numHash.get(number);
		}
	}
	public void addContact(RawContact cP)
	{
		synchronized(syncObj)
		{
			synchronized(numHash)
			{
				RawContact contact = numHash.get(cP.number);
				if (contact == null)
				{	
					contact = cP.dupe();
					numHash.put(contact.number, contact);
					contactAl.add(contact);
					
					// Each new contact cancels the pending rebuild and schedules another 500 ms
					// later, so a burst of additions is sorted once.
					if (contactRebuildTT != null)
						contactRebuildTT.cancel();
					
					// Rebuild the sorted contact array once additions settle
					contactRebuildTT = new TimerTask()
					{
						@Override
						public void run()
						{
							synchronized(syncObj)
							{
								// A cancelled task may already be running. The identity check
								// makes a superseded task do nothing.
								if (contactRebuildTT == this)
								{
									contactRebuildTT = null;
									RawContact[] ca = contactAl.toArray(new RawContact[0]);
									QuickSort.reverseSort(ca);
									contactArray = ca;		
								}
							}
						}
					};
					timer.schedule(contactRebuildTT,500);
				}
				else
					RawContact.copy(contact, cP);
			}
		}
	}
		
	/**
	 * Checksum over non-deleted messages, each line being "0", read, delivered and the key. A
	 * read, undelivered "k1" gives "010k1\n". Sorting makes the result independent of hash order.
	 * "YYYYYY" is returned if MD5 is unavailable.
	 */
	public String getMD5Sum()
	{
		ArrayList<String>al = new ArrayList<String>();
		
		Enumeration<RawShortMessage> e = msgHash.elements();
		while (e.hasMoreElements())
		{
			RawShortMessage msg = e.nextElement();
			if (!msg.deleted)
			{
				// Status flags prefixed to each key
				al.add(("0"+(msg.read ? "1" : "0")+(msg.delivered ? "1" : "0")+msg.key) + "\n");
			}
		}
		Collections.sort(al,new Comparator<String>(){
			public int compare(String s1, String s2)
			{
				return s1.compareToIgnoreCase(s2);
			}
        });
		String lines[] = al.toArray(new String[0]);
		StringBuffer sb = new StringBuffer();
		for (int loop = 0; loop < lines.length;loop++)
		{
			sb.append(lines[loop]);
		}
		String res;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(sb.toString().getBytes());
			byte byteData[] = messageDigest.digest();
			res = Base64.encode(byteData);
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			res = "YYYYYY";
		}
		return res;
	}	
	
	/**
	 * Replays every non-deleted message to newUser, even when it was already registered, and then
	 * flushes.
	 */
	public void addUser(RawMsgDbUser newUser)
	{
		synchronized(syncObj)
		{
			if (usersAl.contains(newUser))
			{
				DBG.write("Adding dbUser a NOP as it is already added");
			}
			else
			{
				usersAl.add(newUser);
				DBG.write("Adding dbUser now there are: "+usersAl.size());
			}
			// Notification loops iterate this array snapshot rather than the list.
			users = usersAl.toArray(new RawMsgDbUser[0]);
			
			Enumeration<RawShortMessage> e = msgHash.elements();
			
			while (e.hasMoreElements())
			{
				RawShortMessage msg = e.nextElement();
				
				if (!msg.deleted)
					newUser.messageAdded(msg);
			}
			newUser.flushUpdates();
		}
	}
	public void removeUser(RawMsgDbUser newUser)
	{
		synchronized(syncObj)
		{
			DBG.write("Remove dbUser before: "+usersAl.size());
			usersAl.remove(newUser);
			DBG.write("Remove dbUser after: "+usersAl.size());
			users = usersAl.toArray(new RawMsgDbUser[0]);
		}
	}
	
	public void flushUpdates()
	{
		synchronized(syncObj)
		{
			for (int loop = 0;loop < users.length;loop++)
				users[loop].flushUpdates();
		}
	}
}
