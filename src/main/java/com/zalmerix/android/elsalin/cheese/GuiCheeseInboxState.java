/*
 * Runs the cheese inbox screen. display reuses or creates the CheeseInboxView cached in appState,
 * reloads its adapter and attaches the action bar with its new-message button. It also parks the
 * shared compose view group just off the right edge and starts a CheeseBlizzard on the surface
 * view. Tapping a thread or the new-message button stops the blizzard and posts the matching
 * UIStateMachine event. The visible flag, set in display and cleared in discard, gates refresh and
 * the deferred scroll runnable. latestThread and latestTimestamp snapshot the newest thread so the
 * list scrolls to the top only when that has changed.
 */
package com.zalmerix.android.elsalin.cheese;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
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

public class GuiCheeseInboxState implements GuiState
{
	private AppState appState;
	private UIStateMachine uism;
	private Activity activity;
	private String name;
	private RelativeLayout rootLayout;
	private boolean visible;
	private Object syncObj = new Object();
	private View actionBar;

	private CheeseInboxAdapter inboxAdapter;
	private CheeseInboxView inboxView;
	private ListView inboxListView;

	private SurfaceView surfaceView;
	private CheeseBlizzard blizzard;
	private TextView noMsgTv;

	private FrameLayout composeLayout;

	private float hOffset;
	private float hVelocity;
	private Timer hOffsetTimer;

	private View touchView;
	/**
	 * Both the thread object and its timestamp are kept, so latestHasChanged catches a different
	 * newest thread and also the same thread object whose timestamp has moved.
	 */
	private ShortMessageThread latestThread;
	private long latestTimestamp;

	private View newMsgLayout;
	private View newMsgTouchView;

	/**
	 * Adapter callback for a tapped thread: it stores the thread, its list index and its pixel
	 * offset from the top in appState, so a later display can restore the scroll position with
	 * setSelectionFromTop.
	 */
	private InboxAdapterWatcher inboxAdapterWatcher = new InboxAdapterWatcher()
	{
		@Override
		public void threadSelected(final ShortMessageThread thread,
				final int selectionIndex, final int selectionOffset)
		{
			DBG.write("Asked to enter '" + thread.correspondent.name + "'");
			appState.selectedThread = thread;
			appState.selectionIndex = selectionIndex;
			appState.selectionOffset = selectionOffset;
        	// The thread view is created once and kept in appState, and it is refreshed only after
        	// selectedThread and the selection fields have been set.
        	if (appState.cheeseThreadView == null)
        		appState.cheeseThreadView = new CheeseThreadView(appState);
        	appState.cheeseThreadView.refresh();
        	if (blizzard != null)
        		blizzard.stop();
        	// Posting to the root layout's queue makes the state machine transition run after this
        	// adapter callback has returned, not inside it.
        	rootLayout.post(new Runnable () {
				@Override
				public void run()
				{
					uism.threadSelected();
				}
        	});
		}
	};

    /**
     * The default Handler constructor binds to the looper of the thread creating this object, so
     * hOffsetApply runs there and may touch views.
     */
    private Handler hOffsetHandler = new Handler()
    {
        public void handleMessage(final Message msg)
        {
        	hOffsetApply();
            if (msg.what == 0)
            {
            }
        }
    };

	public GuiCheeseInboxState(AppState appState, String name)
	{
		this.appState = appState;
		this.name = name;
		activity = appState.activity;
	}

    //////////////////////////////////////////////////////////////////////
    // Remember the latest thread stored in the inbox, and check whether
    // it has changed since
    //////////////////////////////////////////////////////////////////////
    private void updateLatest()
    {
    	// With an empty inbox the snapshot becomes null with timestamp 0, which matches
    	// latestHasChanged's view of an empty inbox.
    	latestThread = appState.inbox.getLatestThread();
    	if (latestThread != null)
    		latestTimestamp = latestThread.timestamp;
    	else
    		latestTimestamp = 0;
    }

    private boolean latestHasChanged()
    {
    	ShortMessageThread thread = appState.inbox.getLatestThread();
    	DBG.write("Check if latest has changed, compare " + thread + " and " + latestThread);
    	if (thread != null)
    		DBG.write("Compare " + latestTimestamp + " and " + thread.timestamp);
    	// If the snapshot was thread A at 1000 and A now reads 1200, this returns true. If a
    	// different thread B is newest, it returns true. If the inbox is still empty, both sides
    	// are null and it returns false.
    	return thread != latestThread || (thread != null && thread.timestamp != latestTimestamp);
    }

    //////////////////////////////////////////////////////////////////////
    // Return name of our GuiState
    //////////////////////////////////////////////////////////////////////
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void helpPressed()
	{
	}

	@Override
	public void preDisplay(final Activity activity)
	{
	}

	@Override
	public boolean backPressed(final Activity activity)
	{
		return false;
	}

	@SuppressLint("NewApi")
	private void hOffsetApply()
	{
		// The compose layout rides one root width to the right of the list. With width 720 and
		// hOffset -200, the list sits at -200 and compose at 520; at -720 compose covers the
		// screen.
		inboxListView.setTranslationX(hOffset);
		DBG.write("Set hOffset: " + hOffset + " composeLayout: " +
				   (rootLayout.getWidth() + hOffset));
		composeLayout.setTranslationX(rootLayout.getWidth() + hOffset);
	}

    //////////////////////////////////////////////////////////////////////
    // Configure the new message button
    //////////////////////////////////////////////////////////////////////
   	private void setupNewMsgButton()
    {
		// These views are looked up in the action bar, so this must run after ourActionBar.add has
		// set actionBar.
		newMsgLayout = actionBar.findViewById(R.id.newMsgLayout);
		newMsgLayout.setVisibility(View.VISIBLE);
		newMsgTouchView = actionBar.findViewById(R.id.newMsgTouchView);
		final Button newMsgButton = (Button)actionBar.findViewById(R.id.newMsgButton);
		// Press feedback: ACTION_DOWN tints the overlay with translucent black and any other
		// action except MOVE clears it. Returning false leaves the event unconsumed, so the click
		// listener below still fires.
		newMsgButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				switch (ev.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					newMsgTouchView.setBackgroundColor(0x40000000);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
				default:
					newMsgTouchView.setBackgroundColor(0x00000000);
					break;
				}
				return false;
			}
		});
		newMsgButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DBG.write("newMsg");
				blizzard.stop();
				// The compose transition is posted to run after the click returns, and the
				// new-message button is hidden once composePressed has been called.
				rootLayout.post(new Runnable() {
					@Override
					public void run()
					{
						uism.composePressed();
						newMsgLayout.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
    }

   	//////////////////////////////////////////////////////////////////////
	// Implement ourself on the screen
	//////////////////////////////////////////////////////////////////////
	@Override
	public RelativeLayout display(final Activity activity)
	{
        inboxView = appState.cheeseInboxView;
        if (inboxView == null)
        	inboxView = appState.cheeseInboxView = new CheeseInboxView(appState);
		inboxAdapter = inboxView.getInboxAdapter();
        rootLayout = inboxView.getRootViewGroup();
        inboxAdapter.reload();
        // The cached root can still be attached from an earlier visit, and Android refuses to add
        // a view that already has a parent, so it is detached before setContentView.
        ViewGroup vg = (ViewGroup)rootLayout.getParent();
        if (vg != null)
        	vg.removeView(rootLayout);
        actionBar = appState.ourActionBar.add(rootLayout);
       	setupNewMsgButton();
		activity.setContentView(rootLayout);
		visible = true;
		// The list starts at rest, with no horizontal offset.
		hOffset = 0;
		noMsgTv = (TextView)rootLayout.findViewById(R.id.noMessagesTextView);
		if (appState.inbox.threadCount() == 0)
			noMsgTv.setVisibility(View.VISIBLE);
		else
			noMsgTv.setVisibility(View.INVISIBLE);

		// Compose area
		composeLayout = (FrameLayout)rootLayout.findViewById(R.id.composeLayout);
		composeLayout.setVisibility(View.INVISIBLE);
		composeLayout.removeAllViews();

		// The compose group is inflated at most once and kept in appState; when cheeseUi is set,
		// nothing is inflated here.
		if (appState.composeViewGroup == null)
		{
			// Create a new compose view group, this will be inserted into
			// the composeLayout area
			if (!appState.cheeseUi)
			{
				if (appState.vanillaUi)
				{
				    appState.composeViewGroup =
			    		(ViewGroup)appState.layoutInflater.inflate(
			    			R.layout.vanilla_compose, null, false);
					appState.ourActionBar.setTypeface(appState.composeViewGroup);
				}
				else
				{
				    appState.composeViewGroup =
			    		(ViewGroup)appState.layoutInflater.inflate(
			    			R.layout.paper_compose, null, false);
					appState.ourActionBar.setTypeface(appState.composeViewGroup);
					ImageView brownPaperImageView =
						(ImageView)appState.composeViewGroup.findViewById(
							R.id.brownPaperImageView);
					ImageScaler.FitX(brownPaperImageView);
				}
			}
		}
		if (appState.composeViewGroup != null)
		{
			// Move the compose view group into the composeLayout area
			vg = (ViewGroup)appState.composeViewGroup.getParent();
			// Only a group that already has a parent is moved: it is detached from its old
			// container and added to composeLayout.
			if (vg != null)
			{
				vg.removeView(appState.composeViewGroup);
				composeLayout.addView(appState.composeViewGroup);
				composeLayout.post(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run()
					{
			        	// Posted so the root has been laid out; before layout getWidth returns 0,
			        	// and the compose area would cover the list instead of waiting just off
			        	// the right edge.
			        	composeLayout.setTranslationX(rootLayout.getWidth());
			        	composeLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		}

        surfaceView = (SurfaceView)rootLayout.findViewById(R.id.surfaceView1);
        // A fresh blizzard is made on every display; thread selection, the new-message button and
        // discard stop it.
        blizzard = new CheeseBlizzard(appState, surfaceView,
            R.drawable.cheese_xmas_inbox_bg);

        inboxListView = inboxView.getListView();
        inboxView.getInboxAdapter().setWatcher(inboxAdapterWatcher);

        touchView = rootLayout.findViewById(R.id.touchView);

        inboxListView.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener()
			{
			    @Override
			    public void onItemSelected(
			    	final AdapterView<?> parentView,
			    	final View view, final int position, final long id)
			    {
			    	DBG.write("Item " + position + " selected");
			    }

			    @Override
			    public void onNothingSelected(final AdapterView<?> parentView)
			    {
			    }
			});

        // Deferred until the list has been laid out, and it does nothing if discard has already
        // cleared visible. An empty inbox hides the header and refreshes. If the newest thread
        // changed, it records the new snapshot and jumps to the top, with a smooth scroll when a
        // thread had been selected. Otherwise it restores the saved index and offset of the
        // selected thread.
        inboxListView.post(new Runnable()
        {
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				if (visible)
				{
					View header = inboxView.getHeaderView();
					ListView inboxListView = inboxView.getListView();
					inboxView.getInboxAdapter();
					if (appState.inbox.threadCount() == 0)
					{
						header.setVisibility(View.INVISIBLE);
						DBG.write("Header INVISIBLE");
						// refresh shows the no-messages text and reloads the adapter;
						// latestHasChanged then finds no change for an empty inbox, so it does not
						// scroll.
						refresh(appState.activity);
					}
					else
					{
						header.setVisibility(View.VISIBLE);
						DBG.write("Header VISIBLE");
						if (latestHasChanged())
						{
							DBG.write("Scroll to top");
							updateLatest();
			                if (appState.selectedThread != null)
							{
			                	inboxListView.setSelection(
			                    	appState.selectionIndex);
			                	inboxListView.
			        				smoothScrollToPositionFromTop(0, 0);
							}
		                    else
		                    	inboxListView.setSelection(0);
						}
		                else
		                {
		                	if (appState.selectedThread != null)
		                	{
		                		DBG.write("Scroll to selected");
		                		inboxListView.
		                			setSelectionFromTop(
		                				appState.selectionIndex,
		                				appState.selectionOffset);
		                	}
		                }
		            }
				}
			}
        });
		return rootLayout;
	}

	@Override
	public void refresh(final Activity activity)
	{
		// Does nothing after discard, since the views may already be detached from the screen.
		if (visible)
		{
			if (appState.inbox.threadCount() == 0)
				noMsgTv.setVisibility(View.VISIBLE);
			else
				noMsgTv.setVisibility(View.INVISIBLE);
			inboxAdapter.reload();
			// After scrolling, the snapshot is updated, so later refreshes scroll again only when
			// another change arrives.
			if (latestHasChanged())
			{
				ListView listView = inboxView.getListView();
            	listView.smoothScrollToPosition(0);
				updateLatest();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void discard(final Activity activity)
	{
		// Cleared first so that refresh and any runnable still posted from display become no-ops.
		visible = false;
		if (blizzard != null)
		{
			blizzard.stop();
			blizzard = null;
		}
		if (inboxView != null)
			inboxView.getInboxAdapter().reset();
		ViewGroup vg;
		vg = (ViewGroup)actionBar.getParent();
		if (vg != null)
		{
			DBG.write("Removing actionBar");
			vg.removeView(actionBar);
		}
		else
			DBG.write("Zoikes, actionBar, no parent");
		// The shared root is detached so the next display can attach it again; the cached view
		// itself stays in appState.
		vg = (ViewGroup) appState.cheeseInboxView.getRootViewGroup();
		ViewGroup parent = (ViewGroup) vg.getParent();
		if (parent != null)
			parent.removeView(vg);

		if (inboxListView != null)
		{
			inboxListView.setOnItemSelectedListener(null);
	        // The reused list is put back at zero translation for its next display.
	        inboxListView.setTranslationX(0.0F);
		}
		if (composeLayout != null)
			composeLayout.setVisibility(View.INVISIBLE);
		// Only this state's reference is dropped; appState.cheeseInboxView keeps the view for
		// reuse.
		inboxView = null;
	}

	@Override
	public void postDiscard(final Activity activity)
	{
	}

	@Override
	public void setUIStateMachine(final UIStateMachine uism)
	{
		this.uism = uism;
	}

	/**
	 * Forwards the start, cancel and enact steps of a click to the inbox adapter; applyOffset and
	 * performTransition do nothing.
	 */
	HSwipeManager.User swipeUser = new HSwipeManager.User()
	{
		@Override
		@SuppressLint("NewApi")
		public void applyOffset(final float offset)
		{
		}

		@Override
		public void startClick(final int offset)
		{
			inboxAdapter.startClick(offset);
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

		@Override
		public void performTransition()
		{
		}
	};
}
