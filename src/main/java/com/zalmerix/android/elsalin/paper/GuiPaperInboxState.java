/*
 * Runs the paper-style inbox screen as one state of a UI state machine. display() attaches the
 * shared inbox root view with an action bar, parks a shared compose panel just off the right edge,
 * and hooks a right-to-left swipe manager to the list. Dragging moves the list and the compose
 * panel by the same offset, and a finished swipe or the new-message button injects the compose
 * event, while tapping a thread stores the selection in AppState and injects a thread-selected
 * event. refresh() keeps the empty label and header in step with the thread count, and discard()
 * clears the visible flag and detaches the views. setUIStateMachine must run before any event is
 * injected, since it alone sets uism.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.InboxAdapterWatcher;
import com.elsalin.core.inbox.ShortMessageThread;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.ui.HSwipeManager;
import com.melviza.common.ui.ImageScaler;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericComposeState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;

public class GuiPaperInboxState implements GuiState {
	
	private String name;
	private Activity activity;

	private PaperInboxView paperInboxView;
	private TextView noMsgTv;
	private View newMsgLayout;
	private View newMsgTouchView;

	private AppState appState;
	private ListView inboxListView;
	private PaperInboxHelper pih;
	private PaperTabletUIStateMachine uism;
	
	private RelativeLayout rootLayout;
	/**
	 * Snapshot of the newest thread and its timestamp, compared against the inbox to decide when
	 * to jump back to the top of the list.
	 */
	private ShortMessageThread latestThread;
	private long latestTimestamp;

	public GuiPaperInboxState(AppState appState, String name) {
		this.appState = appState;
		this.name = name;
		this.activity = appState.activity;
		this.pih = appState.paperInboxHelper;
	}

	@Override
	public void helpPressed() {}

	/**
	 * On a thread tap, stores the thread, its index and its pixel offset so display() can restore
	 * the scroll position on return. The thread view is built once, cached in AppState and
	 * refreshed before the transition is injected. The quick variant is used when
	 * reducedAnimations is set.
	 */
	private InboxAdapterWatcher inboxAdapterWatcher = new InboxAdapterWatcher() {
		@Override
		public void threadSelected(ShortMessageThread thread, int selectionIndex, int offset) {
			DBG.write("Asked to enter '" + thread.correspondent.name + "'");
			appState.selectedThread = thread; 
			appState.selectionIndex = selectionIndex; 
			appState.selectionOffset = offset; 
			if (appState.paperThreadView == null) 
				appState.paperThreadView = new PaperThreadView(appState); 
			appState.paperThreadView.refresh(); 
			if (appState.reducedAnimations)
				uism.vsmThreadSelectedQuick.inject(); 
			else 
				uism.vsmThreadSelected.inject(); 
	    }
	};

	/**
	 * Takes a new snapshot; an empty inbox records a null thread and timestamp 0.
	 */
	private void updateLatest()
	{
		latestThread = appState.inbox.getLatestThread(); 
		if (latestThread != null) {
			latestTimestamp = latestThread.timestamp;
		} else {
			latestTimestamp = 0;
		}
	}

	private boolean latestHasChanged()
	{
		ShortMessageThread th = appState.inbox.getLatestThread();
		DBG.write("Check if latest has changed, compare " + th + " and " + latestThread);
		if (th != null) {
			DBG.write("Compare " + latestTimestamp + " and " + th.timestamp);
		}
		// True when the newest thread is a different object, including null versus non-null, or
		// the same object with a new timestamp. Example: snapshot A at 100 and A now at 120 gives
		// true; both null gives false.
		return (th != latestThread || ((th != null) && (th.timestamp != latestTimestamp)));
	}

	private float screenWidth;
	private FrameLayout composeLayout;
		
	@Override
	public String getName() {
		return name;
	}

	private View touchView;

	@Override
	public boolean backPressed(Activity caller) {
		return false;
	} 

	/**
	 * Places the compose panel's left edge at the list's shifted right edge: root width 800 and
	 * hOffset -300 put the list at -300 and the panel at 500. Called from hOffsetHandler.
	 */
	@SuppressLint("NewApi")
	private void hOffsetApply()
	{
		inboxListView.setTranslationX(hOffset);
		DBG.write("Set hOffset: " + hOffset + " composeLayout: " + (rootLayout.getWidth() + hOffset));
		composeLayout.setTranslationX(rootLayout.getWidth() + hOffset);
	}

	private float hOffset;
	private PaperInboxAdapter paperInboxAdapter;

	private View actionBar;
	/**
	 * Set true in display() and false in discard(); the posted runnable and refresh() check it so
	 * work queued before a discard does nothing.
	 */
	private boolean visible;

	private void setupNewMsgButton() {
		newMsgLayout = actionBar.findViewById(R.id.newMsgLayout);
		newMsgLayout.setVisibility(View.VISIBLE);
		newMsgTouchView = actionBar.findViewById(R.id.newMsgTouchView);

		Button b = (Button)actionBar.findViewById(R.id.newMsgButton);
		// Darkens the overlay on press and clears it on any action but a move, such as up or
		// cancel; returning false lets the click still be delivered.
		b.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int act = event.getAction();
				if (act == MotionEvent.ACTION_DOWN)
					newMsgTouchView.setBackgroundColor(0x40000000);
				else if (act != MotionEvent.ACTION_MOVE)
					newMsgTouchView.setBackgroundColor(0x00000000);
				return false;
			} 
		});
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBG.write("newMsg");
				// With reduced animations the compose state is entered directly; otherwise
				// swipeMgr, created later in display(), animates a swipe that ends in the same
				// transition.
				if (appState.reducedAnimations)
					uism.vsmCompose.inject();
				else
					swipeMgr.injectPhantomSwipe();
				newMsgLayout.setVisibility(View.INVISIBLE);
			} 
		});
	}

	@Override
	public RelativeLayout display(Activity caller)
	{
		paperInboxView = appState.paperInboxView;
		paperInboxAdapter = paperInboxView.getInboxAdapter();

		rootLayout = paperInboxView.getRootViewGroup();
		// The adapter is reloaded before the root is attached, so the list shows current threads
		// when it appears.
		paperInboxAdapter.reload();

		// A view may have only one parent, so the shared root is detached from any earlier
		// container before it is reused as content.
		ViewGroup parent = (ViewGroup)rootLayout.getParent(); 
        if (parent != null) { 
            parent.removeView(rootLayout);
        }
		
		// The returned action bar is used to find the new-message views and is removed again in
		// discard().
		actionBar = appState.ourActionBar.add(rootLayout);
		setupNewMsgButton();

		caller.setContentView(rootLayout);

		visible = true;
		hOffset = 0.f;

		noMsgTv = (TextView)rootLayout.findViewById(R.id.noMessagesTextView);
		if (appState.inbox.threadCount() == 0)
			noMsgTv.setVisibility(View.VISIBLE);
		else
			noMsgTv.setVisibility(View.INVISIBLE);

        composeLayout = (FrameLayout)rootLayout.findViewById(R.id.composeLayout);

		composeLayout.setVisibility(View.INVISIBLE);
		composeLayout.removeAllViews();
		// The compose view group is inflated once and cached in AppState; the typeface and image
		// scaling are applied only on that first inflation.
		if (appState.composeViewGroup == null) {
			appState.composeViewGroup = (ViewGroup)appState.layoutInflater.inflate(R.layout.paper_compose, null, false);
			appState.ourActionBar.setTypeface(appState.composeViewGroup);

			ImageView iv = (ImageView)appState.composeViewGroup.findViewById(R.id.brownPaperImageView);
			ImageScaler.FitX(iv); 
		}
		ViewGroup parent2 = (ViewGroup)appState.composeViewGroup.getParent(); 
		if (parent2 != null) { 
			parent2.removeView(appState.composeViewGroup);
		} 
		composeLayout.addView(appState.composeViewGroup);

		// Start the compose panel just off the right edge of the screen
		composeLayout.post(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				// Root width is zero until layout, hence the post; the panel stays invisible until
				// it has been moved off screen.
				composeLayout.setTranslationX(rootLayout.getWidth());
			    composeLayout.setVisibility(View.VISIBLE);
			} 
		});

        inboxListView = (ListView)paperInboxView.getListView();

		paperInboxView.getInboxAdapter().setWatcher(inboxAdapterWatcher);

        touchView = rootLayout.findViewById(R.id.touchView);

		// A fresh swipe manager is made on each display, reporting drags and clicks through
		// swipeUser.
		swipeMgr = HSwipeManager.createRightToLeft(swipeUser, inboxListView);
		swipeMgr.setEnabled(true);

		inboxListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView parent, View child, int pos, long id)
			{
				DBG.write("Item " + pos + " selected");
			} 

			@Override
			public void onNothingSelected(AdapterView parent) {}
		});  

		// Runs after layout, when list sizes are known.
		inboxListView.post(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (GuiPaperInboxState.this.visible == true) {
					View footerView = paperInboxView.getFooterView();
					View headerView = paperInboxView.getHeaderView();
					ListView listView = paperInboxView.getListView();
					PaperInboxAdapter inboxAdapter = paperInboxView.getInboxAdapter();
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(listView.getWidth(),
							listView.getHeight() - inboxAdapter.getRowHeight()); 
					footerView.setLayoutParams(lp);
					// The brown paper fills the list minus one row when threads exist and the
					// whole list when it is empty. Example: list 1000 and row 120 give 880, or
					// 1000 with no threads.
					int fH = listView.getHeight() - (GuiPaperInboxState.this.appState.inbox.threadCount() != 0 ? inboxAdapter.getRowHeight() : 0); 
					int fOff = inboxAdapter.getFooterOffset();
					DBG.write("Brown Paper Height: " + fH + " (" + fOff + ")"); 
					Bitmap bg = appState.paperInboxHelper.getBrownPaper(fOff, fH);
					footerView.setBackgroundDrawable(
							new BitmapDrawable(appState.activity.getResources(), bg)); 
					if (appState.inbox.threadCount() == 0) {
						headerView.setVisibility(View.INVISIBLE);
						// An empty inbox goes through refresh() to set the label and header.
						refresh(appState.activity); 
					} else {
						headerView.setVisibility(View.VISIBLE);
						// On a new newest thread the list jumps to the stored index and then
						// scrolls smoothly up to it; otherwise it returns to the exact row and
						// pixel offset left when a thread was opened.
						if (latestHasChanged()) {
							DBG.write("Scroll to top");
							updateLatest();
							if (appState.selectedThread != null) {
								listView.setSelection(appState.selectionIndex);
								listView.smoothScrollToPositionFromTop(0, 0);
							} else { 
								listView.setSelection(0);
							}
						} else {
							if (appState.selectedThread != null) {
								DBG.write("Scroll to selected");
								listView.setSelectionFromTop(appState.selectionIndex, appState.selectionOffset); 
							}
						}
					}
				}
			} 
		});

		return rootLayout;
	}

	@Override
	public void preDisplay(Activity caller)
	{
	}

	/**
	 * Works only while visible, and scrolls to the top and takes a new snapshot when the newest
	 * thread has changed.
	 */
	@Override
	public void refresh(Activity caller) {
		if (visible) {
			if (appState.inbox.threadCount() == 0) {
				noMsgTv.setVisibility(View.VISIBLE);
				paperInboxView.getHeaderView().setVisibility(View.INVISIBLE); 
			} else {
				noMsgTv.setVisibility(View.INVISIBLE);
				paperInboxView.getHeaderView().setVisibility(View.VISIBLE);
			}
			paperInboxAdapter.reload();
			if (latestHasChanged()) {
				ListView listView = paperInboxView.getListView();
				listView.smoothScrollToPosition(0);
				updateLatest();
			}
		}
	}

	/**
	 * display() must have run first, since actionBar is dereferenced without a check.
	 */
	@Override
	@SuppressLint("NewApi")
	public void discard(Activity caller) {
		// Cleared first so runnables still queued from display() skip their work.
		visible = false;
		if (paperInboxView != null)
			paperInboxView.getInboxAdapter().reset();

		ViewGroup parent = (ViewGroup)actionBar.getParent(); 
        if (parent != null) { 
        	DBG.write("Removing actionBar"); 
            parent.removeView(actionBar);
        } else {
        	DBG.write("Zoikes, actionBar, no parent");
        }

        ViewGroup vg = appState.paperInboxView.getRootViewGroup();
        ViewGroup parent2 = (ViewGroup)vg.getParent(); 
        if (parent2 != null) { 
            parent2.removeView(vg);
        }

		if (inboxListView != null) {
			inboxListView.setOnItemSelectedListener(null);
			// Translation is reset so the next display starts with the list unshifted.
			inboxListView.setTranslationX(0);
		}

		if (composeLayout != null) {
			composeLayout.setVisibility(View.INVISIBLE);
		}

		paperInboxView = null;
	} 

	@Override
	public void postDiscard(Activity caller)
	{
	}

	private HSwipeManager swipeMgr;

	@Override
	public void setUIStateMachine(UIStateMachine uism) {
		this.uism = (PaperTabletUIStateMachine)uism;
	}

	private Object syncObj = new Object();

	/**
	 * Click events carry the touch y to the adapter, which resolves which row is pressed.
	 */
	HSwipeManager.User swipeUser = new HSwipeManager.User() {
		@Override
		public void startClick(int y) {
			paperInboxAdapter.startClick(y);
		}

		@Override
		public void cancelClick() {
			paperInboxAdapter.cancelClick();
		}

		@Override
		public void enactClick() {
			paperInboxAdapter.enactClick();
		}

		@SuppressLint("NewApi")
		@Override
		public void applyOffset(float offset) {
			// The new-message button shows only at rest, and the compose view is fixed up while
			// any offset is applied.
			newMsgLayout.setVisibility((offset != 0) ? View.INVISIBLE : View.VISIBLE);
			
			if (offset != 0) {
				GuiGenericComposeState.fixUp(appState.composeViewGroup, appState);
			}

			// The no-messages label shows only when the list is at rest and the inbox is empty.
			if ((offset == 0) && (appState.inbox.threadCount() == 0))
				noMsgTv.setVisibility(View.VISIBLE);
			else
				noMsgTv.setVisibility(View.INVISIBLE);

			inboxListView.setTranslationX(offset);
			DBG.write("Set offset: " + offset + " composeLayout: " +
					(rootLayout.getWidth() + offset));
			// Same placement as hOffsetApply, keeping the panel attached to the list's right edge.
			composeLayout.setTranslationX(rootLayout.getWidth() + offset);
		}

		@Override
		public void performTransition() {
			uism.vsmCompose.inject();
		}
	}; 

	private Timer hOffsetTimer;
    private float hVelocity;

	/**
	 * Applies the current hOffset; a message with a nonzero what also enters the compose state.
	 */
	private Handler hOffsetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hOffsetApply();
			if (msg.what != 0)
				uism.vsmCompose.inject();
		}
	};
}
