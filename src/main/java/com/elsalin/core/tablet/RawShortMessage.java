package com.elsalin.core.tablet;

/**
 * Plain data holder for one short message, with its key, address, text, status flags and
 * timestamp.
 */
public class RawShortMessage{
	
	public String key;
	public String addr;
	public String text;
	public boolean sent;
	public boolean delivered;
	public boolean read;
	public boolean deleted;
	public boolean marked; // Used to see if the message no longer exists
	public boolean queued;
	public long timestamp;
	
	public boolean deletedLocally;
	
	/**
	 * Only constructor fields are copied, so deleted, marked, queued and deletedLocally start
	 * false in the copy.
	 */
	public RawShortMessage dupe()
	{
		return new RawShortMessage(key,addr,text,sent,delivered,read,timestamp);
	}
	
	
	
	public RawShortMessage(String key,String addr,String text, boolean sent,boolean delivered,boolean read,long timestamp)
	{
		this.key = key;
		this.addr = addr;
		this.text = text;
		this.sent = sent;
		this.delivered = delivered;
		this.read = read;
		this.timestamp = timestamp;
	}
}
