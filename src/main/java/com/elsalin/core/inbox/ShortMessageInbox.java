/*
 * Keeps the message inbox as per-correspondent threads, fed one raw message at a time through
 * addMessage and ordered for display. Messages are indexed by key, correspondents by address and
 * threads by correspondent name, while threadAl and the threads array hold the same threads in
 * display order, the array being copied again after each change. In deferred mode, set by
 * sortOnFlush, threads are appended unsorted and flushUpdates later merges anonymous threads into
 * named ones, resorts and relinks them. Callers read the result through threads, the neighbour
 * links set by update and the inbox timestamp.
 */
package com.elsalin.core.inbox;

import android.graphics.Bitmap;

import com.elsalin.core.tablet.RawContact;
import com.elsalin.core.tablet.RawMsgDb;
import com.elsalin.core.tablet.RawShortMessage;
import com.elsalin.core.tablet.SmsSyncer;
import com.elsalin.core.tablet.TabletController;
import com.melviza.common.DBG;
import com.melviza.common.DataLogger;
import com.melviza.common.MSISDN;
import com.melviza.common.NumberDB;
import com.melviza.common.QuickSort;

import java.util.ArrayList;
import java.util.Hashtable;

public class ShortMessageInbox
{
	private NumberDB numberDB;
    private Hashtable<String, Correspondent> correspondentHash;
    private Hashtable<String, ShortMessage> msgHash;
	private Hashtable<String, ShortMessageThread> threadHash;
    private ArrayList<ShortMessageThread> threadAl;
    /**
     * Array copy of threadAl, replaced after each change to the list rather than edited in place.
     */
    public ShortMessageThread[] threads;
    private ShortMessageThread currentThread;
    /**
     * While true, additions skip ordering until flushUpdates clears the flag.
     */
    private boolean sortOnFlush;
    private int addCount;
    private RawMsgDb rawMsgDb;
    private TabletController tabletController;
    private AnonPhotoFactory anonPhotoFactory;
    /**
     * Timestamp of the first thread after the last flush that left at least one thread.
     */
    public long timestamp;

    private static void DBG(String txt)
    {
        DBG.write(txt);
    }
    
	public ShortMessageInbox(TabletController tabletController, AnonPhotoFactory anonPhotoFactory) 
	{
		this.numberDB = NumberDB.getPrivateInstance();
        this.correspondentHash = new Hashtable<String, Correspondent>();
        this.msgHash = new Hashtable<String, ShortMessage>();
		this.threadHash = new Hashtable<String, ShortMessageThread>();
        this.threadAl = new ArrayList<ShortMessageThread>();
		this.tabletController = tabletController;
		this.anonPhotoFactory = anonPhotoFactory;
        this.rawMsgDb = TabletController.getRawMsgDb();
			
		threads = threadAl.toArray(new ShortMessageThread[0]);
	}
	
	/**
	 * Reloads name, photo and phone flag from the raw message db when its record is newer, first
	 * asking the controller to refresh the contact if the phone db changed since the last load, or
	 * if the number was marked not on the phone within the last 24 hours (86,400,000 ms).
	 */
	public void maybeRefreshCorrespondent(Correspondent correspondent)
	{
        boolean attemptRefresh = false;
        
        if(correspondent.timestamp < tabletController.phoneDbTimestamp) 
            attemptRefresh = true;
        else if(correspondent.notOnPhone && (System.currentTimeMillis() - correspondent.timestamp) < (24 * 3600 * 1000))
            attemptRefresh = true;
        
        if(attemptRefresh)
            TabletController.maybeRefreshContact(correspondent.number);
        
        RawContact rawContact = rawMsgDb.getContactForNumber(correspondent.number);

        // Is the latest data in the raw msg db newer than what we've got?
        if(rawContact.timestamp > correspondent.timestamp) {
            correspondent.notOnPhone = rawContact.notOnPhone;
            correspondent.name = rawMsgDb.getNameForNumber(correspondent.number);
            Bitmap photo = rawMsgDb.getImageForNumber(correspondent.number);
            // A missing image keeps the current photo, which may be the generated one.
            if(photo != null)
                correspondent.photo = photo;
            correspondent.timestamp = rawContact.timestamp;
        }
	}
	
	public void sortOnFlush()
	{
		sortOnFlush = true;
	}
	
	public ShortMessageThread getCurrentThread()
	{
		return currentThread;
	}
	
	public ShortMessageThread getLatestThread()
	{
		// Returns the thread at the front of the display order, or null when the inbox is empty.
		if(threads.length > 0) 
        {
			DBG("Latest thread is '" + threads[0].correspondent.name);
			return threads[0];
		}
		return null;
	}
	
	public int threadCount()
	{
		return threads.length;
	}
	
	/**
	 * Relinks each thread to its neighbours in array order and stores its index, so it must run
	 * after threads is replaced; the first thread gets a null left because lastThread starts null,
	 * and the last a null right.
	 */
	public void update()
	{
		ShortMessageThread thread = null, lastThread = null;
		for(int i=0; i < threads.length; i++) 
        {
			thread = threads[i];
			thread.inboxIndex = i;
			if(lastThread != null) {
				lastThread.right = thread;
			}
			thread.left = lastThread;
			lastThread = thread;
		}
		if(thread != null) {
			thread.right = null;
		}
	}
	
	public ShortMessageThread getThread(String name)
	{
		return threadHash.get(name);
	}
	
	public void addThread(ShortMessageThread thread)
	{
		// Threads are keyed by correspondent name, so two threads with one name share one hash
		// entry, held by the first added.
		String threadName = thread.correspondent.name;
		
		if(sortOnFlush) 
        {
			// Just add thread, resort later
			if(!threadHash.containsKey(threadName) || !threadAl.contains(thread)) 
            {
				if(!threadHash.containsKey(threadName)) {
					threadHash.put(threadName, thread);
				}
				threadAl.add(thread);
				threads = threadAl.toArray(new ShortMessageThread[0]);
			}
		}
        else 
        {
			if(!threadHash.containsKey(threadName) || !threadAl.contains(thread)) 
            {
				// Find where in the list this thread should go
				int i;
				// Inserts before the first thread not newer than this one, keeping newest first:
				// with timestamps 300, 200, 100 and a new 250 the loop stops at i = 1, giving 300,
				// 250, 200, 100; an equal timestamp puts the new thread ahead.
				for(i=0; i < threads.length; i++) 
				{
					if(threads[i].timestamp <= thread.timestamp) 
						break;
				}
				if(!threadHash.containsKey(threadName)) {
					threadHash.put(threadName, thread);
				}
				threadAl.add(i, thread);

				threads = threadAl.toArray(new ShortMessageThread[0]);
			}
			update();
		}
	}
	
	public void removeThread(ShortMessageThread thread)
	{
		String threadName = thread.correspondent.name;
		// Nothing happens for a thread whose name was never hashed.
		if(threadHash.containsKey(threadName)) {
			threadAl.remove(thread);
			threads = threadAl.toArray(new ShortMessageThread[0]);
			update();
		}
	}
	
	public void addMessage(RawShortMessage msg)
	{
        addCount++;
        // Logs progress on every 250th call, such as the 250th and 500th.
        if((addCount % 250) == 0) {
            DBG.write("AddCount: " + addCount);
        }
		// Is this already in inbox?
		ShortMessage shortMsg = msgHash.get(msg.key);
		if(shortMsg != null) {
			// Yes
			if(msg.deleted) 
            {
				// This has been deleted
				shortMsg.thread.removeMessage(shortMsg);
				msgHash.remove(shortMsg.key);
				if(shortMsg.thread.isEmpty()) 
                {
					DBG.write("Thread is now empty");
					removeThread(shortMsg.thread);
				}
                else 
                {
					DBG.write("Thread is not empty");
				}
			}
            else if(msg.delivered && !shortMsg.delivered) 
            {
				// Mark as delivered
				shortMsg.thread.markAsDelivered(shortMsg);
			}
            else if(msg.read && !shortMsg.read) 
            {
				// Logs a read that came from the phone rather than one made locally, and only
				// while the sync connection is mature.
				if(!shortMsg.readLocally) 
				{
                    SmsSyncer ss = TabletController.getSmsSyncer();
					if((ss != null) && ss.connectionIsMature()) 
					{
						DataLogger.log("TAB-READMSG", "0");
					}
				}
				// Mark as read
				shortMsg.thread.markAsRead(shortMsg);
			}
		}
        else if(!msg.deleted) 
        {
			// Unknown keys reach here only when not deleted, so a deletion for a message never
			// seen is ignored; correspondents are cached by address and filled once from the raw
			// message db.
			Correspondent correspondent = correspondentHash.get(msg.addr);
			if(correspondent == null) 
            {
                RawContact rawContact = rawMsgDb.getContactForNumber(msg.addr);
				correspondent = new Correspondent(anonPhotoFactory, msg.addr, 
                    rawMsgDb.getNameForNumber(msg.addr), rawMsgDb.getImageForNumber(msg.addr));
                correspondent.notOnPhone = rawContact.notOnPhone;
                correspondent.timestamp = rawContact.timestamp;
                DBG.write("NOT-ON-PHONE(A): '" + msg.addr + "' " + correspondent.notOnPhone);
				correspondentHash.put(correspondent.number, correspondent);
			}
			// A thread is found by name first, then by the name numberDB maps the number to, under
			// the same lock flushUpdates holds, and only then created.
			ShortMessageThread thread = threadHash.get(correspondent.name);
			if(thread == null) 
            {
				// Check if there's a better way to map this number onto a thread
				String newName;
				synchronized(numberDB) {
					newName = numberDB.numberToName(correspondent.number);
				}
				if((newName == null) || ((thread = threadHash.get(newName)) == null))
					thread = new ShortMessageThread(this, correspondent);
			}
			
			// This is a new message
			ShortMessage newShortMsg = new ShortMessage(thread, msg.key, msg.addr, msg.text, msg.sent, msg.delivered, msg.read, msg.timestamp);
			
			// Received messages are logged with their text length while the sync connection is
			// mature.
			if(!msg.sent) 
			{
                SmsSyncer ss = TabletController.getSmsSyncer();
				if((ss != null) && ss.connectionIsMature()) 
				{
					DBG("PHONE-SEND 1 " + msg.text.length());
					DataLogger.log("PHONE-SND", "1 " + msg.text.length());
				}
			}
			// The message is registered by key before joining its thread, and addThread then lists
			// the thread if it is not yet there.
			msgHash.put(msg.key, newShortMsg);
			thread.addMessage(newShortMsg, sortOnFlush);
			addThread(thread);
		}	
	}
	
	/**
	 * Closes a deferred batch if one is open, then sorts threads with QuickSort and rebuilds
	 * threadAl, the array and the links from that order.
	 */
	public void flushUpdates()
	{
		if(sortOnFlush) 
        {
			sortOnFlush = false;
			ArrayList<ShortMessageThread> anonThreadAl = new ArrayList<ShortMessageThread>();
			synchronized(numberDB) 
			{
				// Process numbers into namedb
				for(int i=0; i < threads.length; i++) 
                {
					Correspondent correspondent = threads[i].correspondent;
					// A thread whose name differs from its number teaches numberDB that mapping;
					// one whose name matches its number has no contact name and is collected for
					// merging.
					if(MSISDN.compare(correspondent.number, correspondent.name) != 0) {
						numberDB.addNumber(correspondent.number, correspondent.name);
					}
                    else {
						anonThreadAl.add(threads[i]);
					}
				}
				
				ShortMessageThread[] anonThreads = anonThreadAl.toArray(new ShortMessageThread[0]);
				for(int i=0; i < anonThreads.length; i++) 
                {
					Correspondent correspondent = anonThreads[i].correspondent;
					String newName = numberDB.numberToName(correspondent.number);
					// An anonymous thread is merged into the named thread its number now maps to,
					// if that thread exists; otherwise it stays as is.
					if((newName != null) && (newName.compareTo(correspondent.number) != 0)) 
                    {
						ShortMessageThread thread = threadHash.get(newName);
						if(thread != null) {
							// Merge
							thread.merge(anonThreads[i]);
							// The merged thread leaves the list and its threadHash entry.
							threadAl.remove(anonThreads[i]);
							// The hash entry is removed only if it points at this thread, since a
							// name can be shared.
							if(threadHash.get(correspondent.name) == anonThreads[i]) {
								threadHash.remove(correspondent.name);
							}
						}
					}
				}
			}
			// Rebuilt here because merges changed threadAl after the array was taken.
			threads = threadAl.toArray(new ShortMessageThread[0]);
			for(int i=0; i < threads.length; i++) {
				threads[i].resort();
			}
			update();
		}
		
		QuickSort.sort(threads);
		
		// Cause threadAl to match threads[], which has been resorted
		threadAl = new ArrayList<ShortMessageThread>();
		for(int i=0; i < threads.length; i++) {
			threadAl.add(threads[i]);
		}
		threads = threadAl.toArray(new ShortMessageThread[0]);
		update();
		if(threads.length != 0) {
			// An empty inbox leaves the previous timestamp unchanged.
			timestamp = threads[0].timestamp;
		}
	}
}
