/*
 * Runs an event-driven state machine whose states are kept by name and whose events each own a
 * FIFO slot picked by the event's index. Events reach the machine through queueEvent, which
 * funnels them through a shared pre-queue into their slots and then, unless a run is already in
 * progress, calls processEvents to let the current state consume them until it returns null.
 * Registered transition watchers are notified of state entry and exit through an immutable
 * snapshot array that is replaced on every change to the watcher list. dump writes the state graph
 * as Graphviz dot text through the debug log.
 */
package com.zalmerix.android.toolbox.vsm;

import com.melviza.common.DBG;
import com.melviza.common.DataLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VisualStateMachine {

	private VisualState currentState;
	/**
	 * Set only while processEvents runs: each getQueuedEvent call records the event it removed
	 * here, and processEvents clears it each pass and on exit.
	 */
	private VisualEvent currentEvent;
	private String dbgPfx = "VSM";
	private Hashtable<String, VisualState> allStates = new Hashtable<String, VisualState>();
	private Hashtable<String, VisualEvent> evHash = new Hashtable<String, VisualEvent>();

	/**
	 * One queue per registered event, indexed by the event's index; its length always equals evIdx
	 * after each add*Event call.
	 */
	private VisualEventQueue evQueue[] = new VisualEventQueue[0];
	
	private ArrayList<VisualStateTransitionWatcher> watchersAl = new  ArrayList<VisualStateTransitionWatcher>();
	private Object wSyncObj = new Object();
	/**
	 * Copy-on-write snapshot of watchersAl, so notifiers can loop over it without holding a lock.
	 */
	private VisualStateTransitionWatcher watchers[] = new VisualStateTransitionWatcher[0];
	
	/**
	 * True while processEvents is running, so queueEvent only enqueues instead of starting a
	 * nested run.
	 */
	private boolean inEv = false;
	protected boolean dataLogEnabled = false;
	
	/**
	 * Next event index to hand out; it equals the number of events registered so far.
	 */
	private int evIdx = 0;

	private Object queueEventLock = new Object();
	/**
	 * Guarded by queueEventLock; true while one caller is draining evPreQueue.
	 */
	private boolean inQueueEvent;
	private Vector<VisualEvent> evPreQueue = new Vector<VisualEvent>();
	
	public void setDatalogEnabled() {
		dataLogEnabled = true;
	}
	
	public Enumeration<String> getAllStateNames() {
		return(allStates.keys());
	}
	
	public Enumeration<VisualState> getAllStates() {
		return(allStates.elements());
	}
	
	public VisualState getState(String name) {
		return(allStates.get(name));
	}
	
	public VisualStateMachine() {
		this("VSM");
	}

	public VisualStateMachine(String dbgPfx) {
		this.dbgPfx = dbgPfx;
	}

	String getDebugPrefix() {
		return dbgPfx;
	}
	
	public void setDebugPrefix(String dbgPfx) {
		this.dbgPfx = dbgPfx;
	}

	/**
	 * Writes only after setDatalogEnabled has been called; there is no call that turns logging
	 * back off.
	 */
	public void log(String m) {
		if (dataLogEnabled) {
			DataLogger.log(dbgPfx, "LOG " + m);
		}
	}
	
	public void init() {
		for (VisualEventQueue eq : evQueue) {
			eq.clear();
		}
	}

	public void purgeEvents() {
		for (int i = 0; i < evQueue.length; i++) {
			evQueue[i].clear();
		}
	}
	
	/**
	 * Removes the head of slot idx and remembers it as the current event, so getCurrentEventName
	 * reports what is being handled.
	 */
	VisualEvent getQueuedEvent(int idx) {
		currentEvent = evQueue[idx].dequeueEvent();
		return(currentEvent);
	}

	public String getCurrentEventName() {
		if (currentEvent != null) {
			return("'" + currentEvent.getName() + "'");
		}
		return("'NONE'");
	}
	
	public VisualEvent getCurrentEvent() {
		return(currentEvent);
	}
	
	public void setCurrentState(VisualState vs) {
		currentState = vs;
	}
	
	public VisualState getCurrentState() {
		return(currentState);
	}
	
	public void addState(VisualState vs) {
		allStates.put(vs.getName(), vs);
	}

	/**
	 * Callers have already post-incremented evIdx, so the array grows by one: for the third event
	 * (index 2) evIdx is 3, slots 0 and 1 keep their queues and slot 2 gets a new empty one.
	 */
	private void addEventToHash(VisualEvent ev) {
		evHash.put(ev.getName(),ev);
		VisualEventQueue oq[] = evQueue;
		evQueue = new VisualEventQueue[evIdx];
		for (int i = 0; i < evQueue.length; i++) {
			if ((i < oq.length) && (oq[i] != null)) {
				evQueue[i] = oq[i];
			} else {
				evQueue[i] = new VisualEventQueue();
			}
		}
	}
	
	public VisualEventWithNoArg addEventWithNoArg(String name, boolean nonQueueable) {
		VisualEventWithNoArg vev = new VisualEventWithNoArg(this,name,evIdx++);
		addEventToHash(vev);
		vev.setNonQueueable(nonQueueable);
		return(vev);
	}
	public VisualEventWithNoArg addEventWithNoArg(String name) {
		return(addEventWithNoArg(name,false));
	}
	
	public VisualEventWithIntArg addEventWithIntArg(String name, boolean nonQueueable) {
		VisualEventWithIntArg vev = new VisualEventWithIntArg(this,name,evIdx++);
		addEventToHash(vev);
		vev.setNonQueueable(nonQueueable);
		return(vev);
	}
	public VisualEventWithIntArg addEventWithIntArg(String name) {
		return(addEventWithIntArg(name,false));
	}
	
	public VisualEventWithCharArg addEventWithCharArg(String name, boolean nonQueueable) {
		VisualEventWithCharArg vev = new VisualEventWithCharArg(this,name,evIdx++);
		addEventToHash(vev);
		vev.setNonQueueable(nonQueueable);
		return(vev);
	}
	public VisualEventWithCharArg addEventWithCharArg(String name) {
		return(addEventWithCharArg(name,false));
	}
	
	public VisualEventWithStringArg addEventWithStringArg(String name, boolean nonQueueable) {
		VisualEventWithStringArg vev = new VisualEventWithStringArg(this,name,evIdx++);
		addEventToHash(vev);
		vev.setNonQueueable(nonQueueable);
		return(vev);
	}
	public VisualEventWithStringArg addEventWithStringArg(String name) {
		return(addEventWithStringArg(name,false));
	}
	
	void addVector(VisualState origin, VisualStateNoArg dest) {
		origin.addVector(dest);
	}
	
	void addVector(VisualState origin, VisualState dest, VisualEvent ev) {
		origin.addVector(dest,ev);
	}
	
	/**
	 * Repeats until the current state's processEvents returns null; any non-null result becomes
	 * the new current state, with a banner logged when it differs from the old one.
	 */
	public void processEvents() {
		VisualState ns;
		
		while(true) {
			currentEvent = null;
			inEv = true;
			ns = currentState.processEvents();
			if (ns == null) {
				break;
			} else {
				if (ns != currentState) {
					DBG.write("*********************************");
					DBG.write("*********************************");
					DBG.write("* STATE MACHINE NOT AS EXPECTED *");
					DBG.write("*********************************");
					DBG.write("*********************************");
				}
				currentState = ns;
			}
		}
		inEv = false;
		currentEvent = null;
	}
	
	
	/**
	 * A handler that queues an event while another queueEvent call is draining only appends to the
	 * pre-queue and returns, and the draining loop picks the event up.
	 */
	void queueEvent(VisualEvent ev) {
		synchronized(queueEventLock) {
			evPreQueue.add(ev);
			// If we're already queueing events, the running loop will pick this one up
			if (inQueueEvent) {
				return;
			} 
			// Claim processing by setting flag
			inQueueEvent = true;
		}
		// We must claim jurisdiction of the prequeue by setting inQueueEvent
		while(true) {
			int idx;
			synchronized(queueEventLock) {
				if (evPreQueue.size() == 0) {
					inQueueEvent = false;
					return;
				}
				// Removed under the lock, but enqueued and processed outside it, so new events can
				// be pre-queued while handlers run.
				ev = evPreQueue.remove(0);
			}
			idx = ev.getIndex();
			// If event is non-queuable and the current state doesn't respond to the event then waste it
			boolean doIt = true;
			// Example: a non-queueable event is dropped when the current state ignores it, or when
			// its slot already holds one waiting copy, so its slot never holds more than one.
			if (ev.getNonQueueable()) {
				if (!currentState.respondsToEvent(ev)) {
					doIt = false;
				} else {
					// If an event of this kind is already queued then waste it
					if (evQueue[idx].size() != 0) {
						doIt = false;
					}
				}
			}
			if (doIt) {
				evQueue[idx].enqueue(ev);
				// When this is reached from a handler inside processEvents, the running loop
				// consumes the event instead.
				if (!inEv) {
					processEvents();
				}
			}
		}
	}
	
	protected void stateEntered(VisualState vs) {
		int i;
		VisualStateTransitionWatcher _watchers[];
		synchronized(wSyncObj) {
			// Reads the current snapshot under the lock; the loop then runs without the lock, so a
			// watcher may add or remove watchers without changing this round of calls.
			_watchers = watchers;
		}
		DBG.write("Sending STATE-ENTERED to " + _watchers.length + " watchers");
		for (i = 0; i < _watchers.length; i++) {
			_watchers[i].stateEntered(vs.getName());
		}
	}
	
	protected void stateEntered(VisualState vs, char arg) {
		int i;
		VisualStateTransitionWatcher _watchers[];
		synchronized(wSyncObj) {
			_watchers = watchers;
		}
		for (i = 0; i < _watchers.length; i++) {
			_watchers[i].stateEntered(vs.getName(), arg);
		}
	}
	
	protected void stateEntered(VisualState vs, String arg) {
		int i;
		VisualStateTransitionWatcher _watchers[];
		synchronized(wSyncObj) {
			_watchers = watchers;
		}
		for (i = 0; i < _watchers.length; i++) {
			_watchers[i].stateEntered(vs.getName(), arg);
		}
	}
	
	protected void stateEntered(VisualState vs, int arg) {
		int i;
		VisualStateTransitionWatcher _watchers[];
		synchronized(wSyncObj) {
			_watchers = watchers;
		}
		for (i = 0; i < _watchers.length; i++) {
			_watchers[i].stateEntered(vs.getName(), arg);
		}
	}
	
	protected void stateExited(VisualState vs) {
		int i;
		VisualStateTransitionWatcher _watchers[];
		synchronized(wSyncObj) {
			_watchers = watchers;
		}
		for (i = 0; i < _watchers.length; i++) {
			_watchers[i].stateExited(vs.getName());
		}
	}
	
	/**
	 * Duplicates are ignored; the lock order is always watchersAl then wSyncObj, in both this
	 * method and removeTransitionWatcher.
	 */
	public void addTransitionWatcher(VisualStateTransitionWatcher tw) {
		synchronized(watchersAl) {
			if (!watchersAl.contains(tw)) {
				watchersAl.add(tw);
				synchronized(wSyncObj) {
					watchers = watchersAl.toArray(new VisualStateTransitionWatcher[0]);
				}
			}
		}
	}
	
	public void removeTransitionWatcher(VisualStateTransitionWatcher tw) {
		synchronized(watchersAl) {
			watchersAl.remove(tw);
			synchronized(wSyncObj) {
				watchers = watchersAl.toArray(new VisualStateTransitionWatcher[0]);
			}
		}
	}

	/**
	 * Each state's target must be registered through addState, because inbound counts are looked
	 * up by name and a missing entry would fail on unboxing.
	 */
	public void dump() {
		Enumeration<?> els;
		VisualState k;
		VisualState t;
		
		VisualVector vectors[];
		VisualVector v;
		
		Vector<String> ftStates;
		Hashtable<String, String> ftLinks;
		Hashtable<String, String> ftText;
		Hashtable<String, Integer> inlinkCount; 
		
		ftStates = new Vector<String>();
		ftLinks = new Hashtable<String, String>();
		ftText = new Hashtable<String, String>();
		inlinkCount = new Hashtable<String, Integer>();

		DBG.write(dbgPfx,"digraph fred{");
		
		// Initialise table used to count inbound vectors to every state
		for (els = allStates.keys();els.hasMoreElements();) {
			k = allStates.get(els.nextElement());
			inlinkCount.put(k.getName(), 0);
		}
		
		// Search all the states for outgoing vectors
		for (els = allStates.keys();els.hasMoreElements();) {
			k = allStates.get(els.nextElement());
			vectors = k.getVectors();
			// A state with no vectors but a fall-through target becomes a candidate box for chain
			// merging, and is not written as a node here.
			if (vectors.length == 0) {
				// No outgoing vectors, so at most a single fallthrough state
				t = k.getFallthroughState();
				if (t != null) {
					int ilc = (int)inlinkCount.get(t.getName());
					inlinkCount.put(t.getName(), new Integer(ilc+1));
					ftStates.add(k.getName());
					ftLinks.put(k.getName(), t.getName());
					ftText.put(k.getName(), k.getName());
				}
			} else {
				// OK we have outgoing vectors, so find out where they go
				DBG.write(dbgPfx,"    \"" + k.getName() + "\"" + (vectors.length == 0 ? " [shape=box]" : ""));			
				for (int i = 0; i < vectors.length; i++) {
					v = vectors[i];
					t = v.getNextState();
					int ilc = (int)inlinkCount.get(t.getName());
					inlinkCount.put(t.getName(), new Integer(ilc+1));		
					DBG.write(dbgPfx,"    \"" + k.getName() + "\" -> \"" + t.getName() + "\" [label=\"" + v.getEvName() + "\"]");
				}
			}
		}
		// Now merge chains of fallthrough states whose target has a single inbound link
		boolean iterate;
		// Example: with fall-through links A to B and B to C, and B reached only from A, A's link
		// becomes C and its label becomes "A\nB"; B's entries are removed so it is not printed on
		// its own, and the loop repeats until no merge happens.
		do {
			iterate = false;
			for (els = ftStates.elements();els.hasMoreElements();) {
				String key = (String)els.nextElement();
				if (ftLinks.containsKey(key)) {
					String to = ftLinks.get(key);
					if (ftLinks.containsKey(to)) {
						if (inlinkCount.get(to) == 1) {
							ftLinks.remove(key);
							ftLinks.put(key, ftLinks.remove(to));
							String narrative = ftText.remove(key);
							narrative += "\\n" + ftText.remove(to);
							ftText.put(key, narrative);
							iterate = true;
						}
					}
				}
			}
		} while(iterate);
		// Only states whose link survived the merging are printed, as boxes carrying the joined
		// label and one edge to the end of their chain.
		for (els = ftStates.elements();els.hasMoreElements();) {
			String k2 = (String)els.nextElement();
			if (ftLinks.containsKey(k2)) {
				DBG.write(dbgPfx,"    \"" + k2 + "\"[shape=box,label=\"" + ftText.get(k2) + "\"]");
				DBG.write(dbgPfx,"    \"" + k2 + "\" -> \"" + ftLinks.get(k2) + "\"");
			}
		}

		
		
		DBG.write(dbgPfx,"}");
		DBG.write(dbgPfx,"//");
		DBG.write(dbgPfx,"// cat  log.txt  | sed -e 's/.*)://' |  dot -Tpng -o /tmp/pooky.png");
		DBG.write(dbgPfx,"//");
		DBG.write(dbgPfx,"-----------------------------------------------------------");
	}
	
	public String validate() {
		
		return(null);
	}
}
