package com.elsalin.core.inbox;

import com.melviza.common.DBG;
import com.melviza.common.QuickSort;
import com.melviza.common.QuickSortObject;

import java.util.ArrayList;

/**
 * Messages for one correspondent, kept in timestamp order with the newest last. messages[] is
 * rebuilt after each change, and timestamp is that of the last entry. Changes lock syncObj.
 */
public class ShortMessageThread implements QuickSortObject
{
	public Correspondent correspondent;
	public boolean hasUnreadMessages;
	public boolean readLocally;
	private boolean modified;
	public int inboxIndex;
	public ShortMessageThread right;
	public ShortMessageThread left;
	private int unreadCount;
    public long timestamp;
	private ShortMessageInbox inbox;
	private Object syncObj = new Object();
	private ArrayList<ShortMessage> messageAl = new ArrayList<ShortMessage>();
	public ShortMessage[] messages = new ShortMessage[0];
	
    private static void DBG(String txt)
    {
        DBG.write(txt);
    }
    
	public boolean isEmpty()
	{
		return messages.length == 0;
	}

	
	public ShortMessageThread(ShortMessageInbox inbox, Correspondent correspondent) 
	{
		this.inbox = inbox;
		this.correspondent = correspondent;
		messages = messageAl.toArray(new ShortMessage[0]);
		hasUnreadMessages = false;
	}
	
	@Override
	public long getValueForSorting() {
		return timestamp;
	}
    
	public void setModified(boolean modified) 
    {
		this.modified = modified;
	}
	
	public boolean getModified() 
    {
		return modified;
	}
	
	public void removeMessage(ShortMessage msg)
	{
		synchronized(syncObj) {
			messageAl.remove(msg);
			messages = messageAl.toArray(new ShortMessage[0]);
			if(messages.length > 0) {
				timestamp = messages[messages.length - 1].timestamp;
			}
            else {
		        // An empty thread gets timestamp 0.
		        timestamp = 0;
            }
			modified = true;
			// Only messages neither sent nor read count toward unreadCount.
			if(!msg.sent && !msg.read) {
				if(--unreadCount == 0) {
					hasUnreadMessages = false;
				}
			}
		}
	}
	
	public void markAsDelivered(ShortMessage msg)
	{
		synchronized(syncObj) {
			if(!msg.delivered) {
				msg.delivered = true;
				modified = true;
			}
		}
	}
	
	public void markAsRead(ShortMessage msg)
	{
		synchronized(syncObj) {
			if(!msg.read) {
				msg.read = true;
				modified = true;
				if(--unreadCount == 0) {
					hasUnreadMessages = false;
				}
			}
		}
	}
	
	public void addMessage(ShortMessage msg)
	{
		addMessage(msg, false);
	}
	
	public void addMessage(ShortMessage msg, boolean forceAdd)
	{
		synchronized(syncObj) {
			if(!forceAdd) 
            {
				// Find the right place for the new msg
				int i;
				// Scan from the newest end so equal timestamps land after existing ones. For
				// example, 10,20,30 plus 20 gives 10,20,20,30.
				for(i=messages.length - 1; i >= 0; i--) 
                {
					if(msg.timestamp >= messages[i].timestamp) {
						messageAl.add(i + 1, msg);
						break;
					}
				}
				if(i < 0) {
					messageAl.add(0, msg);
				}
			}
            else {
				// Forced adds go to the front unordered, and callers call resort() afterwards.
				messageAl.add(0, msg);
			}
			messages = messageAl.toArray(new ShortMessage[0]);
			timestamp = messages[messages.length - 1].timestamp;
			if(!msg.sent && !msg.read) {
				unreadCount++;
				readLocally = false;
				if(hasUnreadMessages == false) {
					hasUnreadMessages = true;
				}
			}
			modified = true;				
		}
	}
	
	public void resort()
	{
		synchronized(syncObj) {
			// messageAl is rebuilt from the sorted array so both hold the same order.
			QuickSort.reverseSort(messages);
			messageAl = new ArrayList<ShortMessage>();
			for(int i=0; i < messages.length; i++) {
				messageAl.add(messages[i]);
			}
			timestamp = messages[messages.length - 1].timestamp;
		}
	}
	
	public interface Iterator
	{
		public void processMessage(ShortMessage msg);
	}
	
	public void iterateOverMessages(Iterator iterator)
	{
		synchronized(syncObj) {
			// Visits the newest message first.
			for(int i = messages.length - 1; i >= 0; i--) {
				iterator.processMessage(messages[i]);
			}
		}
	}
	
	public String getNumberToUse()
	{
		// Use the address of the latest received message
		int i, j = 0;
		// j counts back from the newest message. If every message was sent, the correspondent
		// number is used.
		for(i = messages.length - 1; i >= 0; i--, j++) {
			if(!messages[i].sent) {
				DBG("Using address from [" + j + "] '" + messages[i].addr + "'");
				return messages[i].addr;
			}
		}
		return correspondent.number;		
	}
	
	/**
	 * Unread messages from the other thread are counted again through addMessage; that thread
	 * itself is left unchanged.
	 */
	public void merge(ShortMessageThread thread)
	{
		for(int i=0; i < thread.messages.length; i++) {
			// Add this message without sorting; resorted below
			addMessage(thread.messages[i], true);
		}
		resort();
	}
	
	public void maybeRefreshCorrespondent()
	{
		inbox.maybeRefreshCorrespondent(correspondent);
	}
}
