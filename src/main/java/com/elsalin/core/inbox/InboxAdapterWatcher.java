/*
 * Callback told which thread was selected and at which positions.
 */
package com.elsalin.core.inbox;

public interface InboxAdapterWatcher
{
	public void threadSelected(ShortMessageThread thread, int index, int indexFromTop);
}
