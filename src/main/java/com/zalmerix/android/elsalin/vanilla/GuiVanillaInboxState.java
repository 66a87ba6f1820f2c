/*
 * Drives the inbox screen of the vanilla UI. display reuses or builds the inbox view and compose
 * view kept in AppState, attaches them to the activity and restores the list position. refresh
 * reloads the adapter while the screen is visible, and discard detaches the views so a later
 * display can attach them again. Choosing a thread goes through the adapter watcher, which records
 * the choice in AppState and tells the state machine. The list and the compose panel share one
 * horizontal offset, and a snapshot of the newest thread decides when the list jumps back to the
 * top.
 */
package com.zalmerix.android.elsalin.vanilla;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;

public class GuiVanillaInboxState
	implements
		GuiState
{
	private Timer hOffsetTimer;
	private Object syncObj = new Object();
	private AppState appState;
	private Activity activity;
	private UIStateMachine uism;
	private String name;
	private VanillaInboxAdapter inboxAdapter;
	private VanillaInboxView inboxView;
	private RelativeLayout rootLayout;
	/**
	 * Set in display and cleared in discard; refresh and the runnable posted to the list do
	 * nothing while it is false.
	 */
	private boolean visible;
	private ListView inboxListView;
	/**
	 * Horizontal shift shared by the list and the compose panel; see hOffsetApply.
	 */
	private float hOffset;
	private View touchView;
	private float screenWidth;
	private HSwipeManager swipeMgr;
	private TextView noMsgTv;
	private FrameLayout composeLayout;

	private View newMsgTouchView;

	private View newMsgLayout;
	private View actionBar;

	/**
	 * Snapshot of the newest thread and its timestamp, taken by updateLatest and compared by
	 * latestHasChanged.
	 */
	private ShortMessageThread latestThread;
	private long latestTimestamp;

	/**
	 * Stores the chosen thread with its list index and offset in AppState so display can restore
	 * the scroll later. It creates the shared thread view on first use and refreshes it before
	 * telling the state machine to move to the thread.
	 */
	private InboxAdapterWatcher inboxAdapterWatcher = new InboxAdapterWatcher()
	{
		@Override
		public void threadSelected(ShortMessageThread thread, int index, int offset)
		{
			DBG.write("Asked to enter '" + thread.correspondent.name + "'");
			appState.selectedThread = thread;
			appState.selectionIndex = index;
			appState.selectionOffset = offset;

			if (appState.vanillaThreadView == null) {
				appState.vanillaThreadView = new VanillaThreadView(appState);
			}
			appState.vanillaThreadView.refresh();

			uism.threadSelected();
		}
	};

	private Handler hOffsetHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			hOffsetApply();
			if (msg.what == 0) {
			}
			else {
			}
		}
	};

	private float hVelocity;

	public GuiVanillaInboxState(AppState s, String n)
	{
		appState = s;
		name = n;
		activity = appState.activity;
	}

	@Override
	public void helpPressed()
	{
	}

	/**
	 * The timestamp is copied so that latestHasChanged can catch the same thread object carrying a
	 * newer timestamp. An empty inbox stores null and 0.
	 */
	private void updateLatest()
	{
		latestThread = appState.inbox.getLatestThread();
		if (latestThread != null) {
			latestTimestamp = latestThread.timestamp;
		}
		else {
			latestTimestamp = 0L;
		}
	}
	
	/**
	 * True when the newest thread is a different object, or the same object whose timestamp moved,
	 * such as a stored 1000 against a current 2000. Two empty inboxes compare equal because both
	 * are null.
	 */
	private boolean latestHasChanged()
	{
		ShortMessageThread th = appState.inbox.getLatestThread();
		DBG.write("Check if latest has changed, compare " + th + " and " + latestThread);
		if (th != null) {
			DBG.write("Compare " + latestTimestamp + " and " + th.timestamp);
		}
		return th != latestThread || (th != null && th.timestamp != latestTimestamp);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean backPressed(Activity activity)
	{
		return false;
	}

	HSwipeManager.User swipeUser = new HSwipeManager.User()
	{
		@Override
		public void startClick(int position)
		{
			inboxAdapter.startClick(position);
		}

		@Override
		public void cancelClick()
		{
			inboxAdapter.cancelClick();
		}

		@Override
		public void enactClick()
		{
			inboxAdapter.enactClick();
		}

		@SuppressLint("NewApi")
		@Override
		public void applyOffset(float offset)
		{
		}

		@Override
		public void performTransition()
		{
		}
	};

	/**
	 * Moves the list by hOffset and keeps the compose panel one root width to its right. With a
	 * width of 1080 and an hOffset of -1080, the list sits fully off-screen to the left and the
	 * panel sits at 0.
	 */
	@SuppressLint("NewApi")
	private void hOffsetApply()
	{
		inboxListView.setTranslationX(hOffset);
		DBG.write("Set hOffset: " + hOffset + " composeLayout: "
				+ (rootLayout.getWidth() + hOffset));
		composeLayout.setTranslationX(rootLayout.getWidth() + hOffset);
	}

	/**
	 * Works on the action bar that display attached. The touch listener only tints the touch view
	 * while the button is pressed, and it returns false so the button's click handling still runs.
	 */
	private void setupNewMsgButton()
	{
		newMsgLayout = actionBar.findViewById(R.id.newMsgLayout);
		newMsgLayout.setVisibility(View.VISIBLE);

		newMsgTouchView = actionBar.findViewById(R.id.newMsgTouchView);

		Button b = (Button)actionBar.findViewById(R.id.newMsgButton);
		b.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int evAction = event.getAction();
				if (evAction == MotionEvent.ACTION_DOWN) {
					newMsgTouchView
							.setBackgroundColor(Color.argb(64, 0, 0, 0));
				}
				else
					if (evAction == MotionEvent.ACTION_MOVE) {
					}
					else {
						newMsgTouchView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					}
				return false;
			}
		});

		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DBG.write("newMsg");
				uism.composePressed();
				// Hidden once compose is requested; the next display call makes it visible again
				// through this method.
				newMsgLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	@SuppressLint({"NewApi", "NewApi"})
	@Override
	public RelativeLayout display(Activity activity)
	{
		// The inbox view is cached in AppState and reused across displays. A view still attached
		// elsewhere is removed first, because a view can have only one parent.
		inboxView = appState.vanillaInboxView;
		if (inboxView == null) {
			inboxView = appState.vanillaInboxView = new VanillaInboxView(appState);
		}

		inboxAdapter = inboxView.getInboxAdapter();
		rootLayout = inboxView.getRootViewGroup();

		inboxAdapter.reload();

		// Remove from old parent
		ViewGroup parent = (ViewGroup)rootLayout.getParent();
		if (parent != null) {
			parent.removeView(rootLayout);
		}

		// The returned action bar view is what setupNewMsgButton searches and what discard later
		// removes.
		actionBar = appState.ourActionBar.add(rootLayout);

		setupNewMsgButton();
		activity.setContentView(rootLayout);

		visible = true;

		hOffset = 0;

		noMsgTv = (TextView)rootLayout.findViewById(R.id.noMessagesTextView);
		// Shows the text for an empty inbox and hides it once threads exist.
		if (appState.inbox.threadCount() == 0) {
			noMsgTv.setVisibility(View.VISIBLE);
		}
		else {
			noMsgTv.setVisibility(View.INVISIBLE);
		}

		// Starts invisible and is emptied so the shared compose view can be put back into it.
		composeLayout = (FrameLayout)rootLayout.findViewById(R.id.composeLayout);
		composeLayout.setVisibility(View.INVISIBLE);
		// Remove previous content
		composeLayout.removeAllViews();

		// Add new content
		if (appState.composeViewGroup == null) {
			// Inflated only once and kept in AppState, so the portrait or landscape choice follows
			// the orientation at that first inflation.
			if (appState.vanillaUi) {
				int layoutVal = R.layout.vanilla_compose;
				
				if (appState.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layoutVal = R.layout.vanilla_compose_landscape;
				}
				
				appState.composeViewGroup = (ViewGroup)appState.layoutInflater
						.inflate(layoutVal,
								null, false);
				appState.ourActionBar.setTypeface(appState.composeViewGroup);
			}
			else { // PAPER
				appState.composeViewGroup = (ViewGroup)appState.layoutInflater
						.inflate(R.layout.paper_compose,
								null, false);
				appState.ourActionBar.setTypeface(appState.composeViewGroup);

				ImageView iv = (ImageView)appState.composeViewGroup
						.findViewById(R.id.brownPaperImageView);
				ImageScaler.FitX(iv);
			}
		}

		// Remove from old parent, if there is any
		ViewGroup parent1 = (ViewGroup)appState.composeViewGroup.getParent();
		if (parent1 != null) {
			parent1.removeView(appState.composeViewGroup);
		}

		composeLayout.addView(appState.composeViewGroup);

		// Once laid out, park the compose view just off the right edge and show it
		composeLayout.post(new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				// Posting waits for layout, because getWidth returns 0 before the root is
				// measured. The panel is shown only after it is parked off-screen.
				composeLayout.setTranslationX(rootLayout.getWidth());
				composeLayout.setVisibility(View.VISIBLE);
			}
		});

		inboxListView = inboxView.getListView();
		inboxView.getInboxAdapter().setWatcher(inboxAdapterWatcher);
		touchView = rootLayout.findViewById(R.id.touchView);

		inboxListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView parentView, View childView,
					int position, long d)
			{
				DBG.write("Item " + position + " selected");
			}

			@Override
			public void onNothingSelected(AdapterView parentView)
			{
				// Leaves selection as it is...
			}
		});

		// Runs after layout so the list can be scrolled, and returns at once if discard has run in
		// the meantime.
		inboxListView.post(new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				if (!visible) {
					return;
				}

				View headerView = inboxView.getHeaderView();
				ListView listView = inboxView.getListView();
				@SuppressWarnings("unused")
				VanillaInboxAdapter inboxAdapter = inboxView
						.getInboxAdapter();

				// An empty inbox hides the header and calls refresh, which reloads the adapter and
				// shows the no-messages text.
				if (appState.inbox.threadCount() == 0) {
					headerView.setVisibility(View.INVISIBLE);
					DBG.write("Header INVISIBLE");
					GuiVanillaInboxState.this.refresh(appState.activity);
				}
				else {
					headerView.setVisibility(View.VISIBLE);
					DBG.write("Header VISIBLE");
					
					// On new activity the list goes to the top. With a remembered thread it first
					// jumps to that row and then smooth-scrolls to row 0; otherwise it jumps
					// straight to row 0. With no new activity, a remembered thread is restored at
					// its saved offset.
					if (latestHasChanged()) {
						DBG.write("Scroll to top");
						updateLatest();
						if (appState.selectedThread != null) {
							listView.setSelection(appState.selectionIndex);
							listView.smoothScrollToPositionFromTop(0, 0);
						}
						else {
							listView.setSelection(0);
						}
					}
					else if (appState.selectedThread != null){
						DBG.write("Scroll to selected");
						listView.setSelectionFromTop(appState.selectionIndex,
								appState.selectionOffset);
					}
				}
			}
		});

		return rootLayout;
	}

	@Override
	public void preDisplay(Activity activity)
	{
	}

	@Override
	public void refresh(Activity activity)
	{
		// After reloading, it smooth-scrolls to the top only when the newest thread changed, and
		// then retakes the snapshot.
		if (visible) {
			if (appState.inbox.threadCount() == 0) {
				noMsgTv.setVisibility(View.VISIBLE);
			}
			else {
				noMsgTv.setVisibility(View.INVISIBLE);
			}
			inboxAdapter.reload();
			if (latestHasChanged()) {
				ListView listView = inboxView.getListView();
				listView.smoothScrollToPosition(0);
				updateLatest();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void discard(Activity activity)
	{
		// Clearing visible first makes any pending posted runnable return without touching views.
		// This method expects display to have run, since actionBar is used without a null check.
		visible = false;
		if (inboxView != null) {
			inboxView.getInboxAdapter().reset();
		}

		ViewGroup parent = (ViewGroup)actionBar.getParent();
		if (parent != null) {
			DBG.write("Removing actionBar");
			parent.removeView(actionBar);
		}
		else {
			DBG.write("Zoikes, actionBar, no parent");
		}

		ViewGroup vg = appState.vanillaInboxView.getRootViewGroup();
		ViewGroup vgParent = (ViewGroup)vg.getParent();
		if (vgParent != null) {
			vgParent.removeView(vg);
		}

		if (inboxListView != null) {
			inboxListView.setOnItemSelectedListener(null);
			// Removes the swipe shift so the reused list starts unshifted next time.
			inboxListView.setTranslationX(0);
		}

		if (composeLayout != null) {
			composeLayout.setVisibility(View.INVISIBLE);
		}

		inboxView = null;
	}

	@Override
	public void postDiscard(Activity activity)
	{
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism)
	{
		this.uism = uism;
	}
}
