package com.zalmerix.android.toolbox.vsm;

import java.util.Vector;

public class VisualEventQueue
{
	private Vector<VisualEvent> q	= new Vector<VisualEvent>();

	/**
	 * Return number of entries in queue.
	 * 
	 * @return int
	 */
	int size()
	{
		return q.size();
	}

	/**
	 * Dequeue the oldest element, if any. Return null otherwise.
	 * 
	 * @return VisualEvent
	 */
	VisualEvent dequeueEvent()
	{
		// Removes from the front, so events come out in the order enqueue() added them; an empty
		// queue gives null.
		return (q.size() == 0 ? null : q.remove(0));
	}

	/**
	 * Enqueue the supplied event object.
	 * 
	 * @param e
	 */
	void enqueue(VisualEvent e)
	{
		q.add(e);
	}
	
	/**
	 * Clear the queue.
	 */
	public void clear()
	{
		q.clear();
	}
	
	@Override
	public String toString()
	{
		String s = "VisualEventQueue [";
		s += "q=";
		for (VisualEvent ev : q)
			s += ev.toString() + ", ";
		// Drops the trailing ", "; on an empty queue it drops "q=" instead, giving
		// "VisualEventQueue []".
		s = s.substring(0, s.length()-2);
		return s+"]";
	}
}
