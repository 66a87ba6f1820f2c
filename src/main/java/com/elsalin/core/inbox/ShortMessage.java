/*
 * Holds one short message with its sent, delivered and read flags, linked to the thread that owns
 * it; its timestamp is the value it reports for sorting.
 */
package com.elsalin.core.inbox;

import com.melviza.common.QuickSortObject;

public class ShortMessage implements QuickSortObject
{
    public ShortMessageThread thread;
    public String key;
    public String addr;
    public String text;
    public boolean sent;
    public boolean delivered;
    public boolean read;
    public boolean readLocally;
    public boolean queued;
    public long timestamp;
    
	@Override
	public long getValueForSorting() {
		return timestamp;
	}
	
	/**
	 * readLocally and queued are not set here, so they start false.
	 */
	public ShortMessage(ShortMessageThread thread, String key, String addr, String text, 
						boolean sent, boolean delivered, boolean read, long timestamp)
	{
		this.thread = thread;
		this.key = key;
		this.addr = addr;
		this.text = text;
		this.sent = sent;
		this.delivered = delivered;
		this.read = read;
		this.timestamp = timestamp;
	}
}
