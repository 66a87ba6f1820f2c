package com.melviza.common.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ListView;

import com.melviza.common.DBG;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * This class is primarily useful for adding triggered functionality to the
 * basic ListView functionality. For example:
 * 
 * Let's say that we wanted to be informed when the scrolling state has changed.
 * That simply can't reasonably be done with a couple ticks in an onScroll
 * method call. So we implement this.
 * 
 * If, however, you were wanting to just to some housekeeping when scrolling
 * occurred, you just simply provide an implementation of onScrollChanged().
 * 
 * In this way, you have to better decide what your expectations should be.
 */
public class TriggeredListView extends ListView {
	public TriggeredListView(Context context) {
		super(context);
	}

	public TriggeredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TriggeredListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private long lastScroll;

	/**
	 * A queued start or stop event, consumed in arrival order by snapHandler.
	 */
	private class ScrollMessage {

		boolean started;

		ScrollMessage(boolean started) {
			this.started = started;
		}
	};

	/**
	 * Scroll synchronization
	 */
	private Object syncObj = new Object();
	private boolean scrollUnderway = false;

	/**
	 * Scroll message queue
	 */
	private Vector<ScrollMessage> msgQueue = new Vector<ScrollMessage>();

	/**
	 * Scroll messages handler
	 */
	Handler snapHandler;

	/**
	 * setupHandler This method simply sets up the Handler that handles scroll
	 * events for this view
	 */
	private void setupHandler() {
		if (snapHandler == null) {
			// The Handler binds to the Looper of the thread that first calls setupHandler. That is
			// normally the UI thread via onScrollChanged, so watcher callbacks arrive there even
			// when the stop is raised on the Timer thread.
			snapHandler = new Handler() {
				public void handleMessage(Message msg) {
					synchronized (syncObj) {
						// Drains the whole queue each time, so later messages may find it empty.
						// Watcher callbacks run while syncObj is held.
						while (msgQueue.size() > 0) {
							ScrollMessage sm = msgQueue.remove(0);
							if (sm.started) {
								if (watcher != null) {
									watcher.scrollStarted();
								}
								// scrollUnderway only flags unpaired events in the log; it never
								// suppresses the callback.
								if (scrollUnderway) {
									DBG.write("###############################");
									DBG.write("###############################");
									DBG.write("       Zoikes Double-Start");
									DBG.write("###############################");
									DBG.write("###############################");
								}
								scrollUnderway = true;
							} else {
								if (watcher != null) {
									watcher.scrollStopped();
								}
								if (!scrollUnderway) {
									DBG.write("###############################");
									DBG.write("###############################");
									DBG.write("       Zoikes Double-Stop");
									DBG.write("###############################");
									DBG.write("###############################");
								}
								scrollUnderway = false;
							}
						}
					}
				}
			};
		}
	}

	private int diffIdx;
	private Timer snapTimer;
	private static final int SCROLL_STOP_TRIGGER = 50; // 50ms

	/**
	 * informWatchers
	 *
	 * @param started
	 */
	private void informWatchers(boolean started) {
		setupHandler();
		synchronized (syncObj) {
			ScrollMessage sm = new ScrollMessage(started);
			msgQueue.add(sm);
			snapHandler.sendEmptyMessage(0);
		}
	}

	public void snap() {
		long curScroll = System.currentTimeMillis();
		synchronized (syncObj) {
			lastScroll = curScroll;
			// A running timer means a start has already been reported; further scrolls only move
			// lastScroll forward.
			if (snapTimer == null) {
				informWatchers(true);
				snapTimer = new Timer();
				// Polls every 25 ms after a 25 ms delay. Stop fires once 50 ms pass with no scroll, so
				// 50 to 75 ms after the last one.
				snapTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						long curScroll = System.currentTimeMillis();

						synchronized (syncObj) {
							if (curScroll - lastScroll >= SCROLL_STOP_TRIGGER) {
								informWatchers(false);
								// Clearing snapTimer lets the next snap report a new start.
								snapTimer.cancel();
								snapTimer = null;
							}
						}
					}
				}, 25, 25);
			}
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Every scroll offset change, including each fling step, restarts the stop countdown.
		snap();
	}

	private TriggeredListViewWatcher watcher;

	/**
	 * Sets the watcher to be informed when scrolling starts and stops.
	 * 
	 * @param watcher
	 */
	public void setScrollWatcher(TriggeredListViewWatcher watcher) {
		this.watcher = watcher;
	}

	public void clrScrollWatcher() {
		watcher = null;
	}
}
