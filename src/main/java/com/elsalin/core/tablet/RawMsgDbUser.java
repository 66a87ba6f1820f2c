/*
 * Receives changes to the raw message store: added, delivered, read or deleted messages, plus
 * flushUpdates.
 */
package com.elsalin.core.tablet;

public interface RawMsgDbUser {
	public void messageAdded(RawShortMessage msg);
	public void messageDelivered(RawShortMessage msg);
	public void messageRead(RawShortMessage msg);
	public void messageDeleted(RawShortMessage msg);
	public void flushUpdates();
}
