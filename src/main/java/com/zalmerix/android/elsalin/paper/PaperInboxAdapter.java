/*
 * Lists message threads as paper-styled rows, newest thread first, and turns touches into either
 * opening a thread or a long-press delete prompt. getView reuses or inflates a row, fills it
 * through displayMessageThread and records holders in viewHash so setDetailVisibility can update
 * visible rows in place. startClick dims the row under y and starts a VHTimer; after about 500 ms
 * its task calls processLongClick, while enactClick opens the thread if no long press has fired.
 * Both paths end in threadEntryHandler, which either shows the delete dialog or reports the
 * selection to the watcher. The adapter's monitor guards clickedViewHolder, longClick and the
 * timer hand-off.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.InboxAdapterWatcher;
import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageThread;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.toolbox.DateHelper;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class PaperInboxAdapter extends ArrayAdapter <ShortMessageThread> implements Comparator <ShortMessageThread>
{
	private AppState appState;
	private InboxAdapterWatcher watcher;
	/**
	 * Templates for sent bubbles (right-aligned, 30 dp left and 15 dp right margin) and received
	 * bubbles (left-aligned, mirrored margins); each row gets its own params object built from one
	 * of them.
	 */
	private RelativeLayout.LayoutParams txRlp, rxRlp;
	private ListView listView;
	private boolean viewingThread = false;
	private int msgVisibility = View.VISIBLE;
	private int nameVisibility = View.VISIBLE;

	/**
	 * Maps each thread to the holder that last displayed it. Because rows are recycled, an entry
	 * can point at a holder now bound to another thread.
	 */
	private Hashtable <ShortMessageThread, ViewHolder> viewHash = new Hashtable <ShortMessageThread, ViewHolder>();
	/**
	 * Row geometry is estimated, not measured: a row at position p is taken to start at 60 + p*120
	 * pixels.
	 */
	private int headerHeight = 60;
	private ViewHolder clickedViewHolder;
	private Handler threadEntryHandler;
	private ShortMessageThread selectedThread;
	private Timer entryTimer;
	/**
	 * enteringThread blocks new touches from the moment a tap is enacted until threadEntryHandler
	 * runs or reset is called.
	 */
	private boolean longClick, enteringThread;
	private View selectedDimmer;
	
	public static final int rowHeightGuess = 120;  
	public static final int photoWidthDp = 130; 
	public static final int sellotapeWidthDp = 42;

	public PaperInboxAdapter (AppState appState, ListView listView)
	{
		super (appState.activity, R.layout.paper_inbox_entry);
		this.appState = appState;
		this.listView = listView;
		
        txRlp = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txRlp.addRule (RelativeLayout.ALIGN_PARENT_TOP);
        txRlp.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        txRlp.setMargins (DisplaySize.dpToPixels (appState.displayMetrics,30), 0, DisplaySize.dpToPixels (appState.displayMetrics,15), 0);

        rxRlp = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rxRlp.addRule (RelativeLayout.ALIGN_PARENT_TOP);
        rxRlp.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
        rxRlp.setMargins (DisplaySize.dpToPixels (appState.displayMetrics,15), 0, DisplaySize.dpToPixels (appState.displayMetrics,30), 0);
	}
	
	/**
	 * Creates the handler lazily, bound to the calling thread's looper. startClick calls this
	 * before setting clickedViewHolder, so enactClick or processLongClick only find a clicked
	 * holder once a handler exists to post to.
	 */
	private void setupHandlers()
	{
		if (threadEntryHandler==null)
		{
			threadEntryHandler = new Handler()
			{
				@Override
				public void handleMessage (Message msg)
				{
					DBG.write ("Paper: Handler to enter thread (msg.what=" + msg.what + ")");
					entryTimer = null;
					enteringThread = false;
					if (selectedDimmer != null)
					{
						disableDimmer (selectedDimmer);
						selectedDimmer = null;
					}
					if (msg.what == 2)
					{
						DBG.write ("Paper: Executing DELETE THREAD dialog for longclick");
						LaunchActivity.getInstance().showDeleteThreadDialog (selectedThread);
						cancelClick();
					} else
					{
						if (watcher != null)
						{
							DBG.write ("Paper: send to watcher");
							// Passes the scroll position as the first visible index plus the pixel
							// top of the first child, which is negative when that row is partly
							// scrolled off.
							int index = listView.getFirstVisiblePosition();
							int offset = 0;
							View v = listView.getChildAt(0);
							if (v != null)
								offset = v.getTop();
				    		DBG.write (" Index: " + index);
				    		DBG.write ("Offset: " + offset);
				    		watcher.threadSelected (selectedThread, index, offset);
						} else
							DBG.write ("Zoikes no watcher");
					}
				}
			};
		}
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
    	View rowView = convertView;
    	DBG.write ("Setup for position: " + position + " with convertView: " + convertView);
        
        Object tag = null;
        if (rowView != null)
        	tag = rowView.getTag();
        // A recycled view is reused only when its tag is a ViewHolder; anything else gets a
        // freshly inflated row.
        if (rowView==null || tag==null || !(tag instanceof ViewHolder))
        	rowView = initRowView();
        
        ViewHolder holder = (ViewHolder) rowView.getTag();
        
        // self and position must be set before displayMessageThread, which sets self's background
        // and derives the paper offset from position.
        holder.self = rowView;
        holder.position = position;
        
        ShortMessageThread messageThread = getItem (position);
        viewHash.put (messageThread, holder);
        displayMessageThread (holder,  messageThread);
        
        holder.thread = messageThread;

        // Applied after displayMessageThread, so the current detail visibility overrides the paper
        // visibility that method set.
        holder.paperView.setVisibility (msgVisibility);
        holder.nameTextView.setVisibility (nameVisibility);

        return rowView;
	}
	    
	/**
	 * The dimmer has a black background, so alpha 0.5 darkens the row by half; disableDimmer hides
	 * it and sets alpha back to zero.
	 */
	@SuppressLint("NewApi")
	private void enableDimmer (View v)
	{
        v.setVisibility (View.VISIBLE);
        v.setAlpha (0.5f);
	}
	
	@SuppressLint("NewApi")
	private void disableDimmer (View v)
	{
        v.setVisibility (View.INVISIBLE);
        v.setAlpha (0.0f);
	}
	
	public void startClick (int y)
	{
		DBG.write ("Paper: startClick() entered");
		
		if (enteringThread==true)
			return;
		
		// Finds the on-screen child whose vertical span holds y, with top inclusive and bottom
		// exclusive. If no child matches, nothing happens.
		int count = listView.getChildCount();
		ViewHolder viewHolder = null;
		for (int i=0; i<count; i++)
		{
			View v = listView.getChildAt (i);
			Object tag = v.getTag();
			if (tag instanceof ViewHolder)
			{
				int top = v.getTop();
				int bottom = v.getBottom();
				if (y>=top && y<bottom)
				{
					viewHolder = (ViewHolder) tag;
					break;
				}
			}
		}

		if (viewHolder != null)
		{
			enableDimmer (viewHolder.dimmerView);
			// While the delete dialog is showing, the row is still dimmed, but no timer is started
			// and no new holder is recorded.
			if (LaunchActivity.getInstance().deleteThreadVisible()==false)
			{
				DBG.write ("Paper - startClick(), setup handlers");
				setupHandlers();
				clickedViewHolder = viewHolder;
				viewHolder.timer = new VHTimer (viewHolder);
				// The first tick at 120 ms dims the row; the second, at 500 ms, triggers the long
				// click.
				viewHolder.timer.schedule (new VHTimerTask(viewHolder.timer), 120, 380);
			}
			longClick = false;
		}
	}
	
	/**
	 * Timer whose handler applies dimmer changes on the thread that constructed it. viewHolder
	 * doubles as a live flag: cancel clears it, after which no message is posted and queued ones
	 * do nothing.
	 */
	private class VHTimer extends Timer
	{
		private ViewHolder viewHolder;
		
		VHTimer (ViewHolder vh)
		{
			viewHolder = vh;
		}
		
		private Handler handler = new Handler()
		{
			@Override
			public void handleMessage (Message msg)
			{
				DBG.write ("Paper Handler: " + msg.what);
				synchronized (VHTimer.this)
				{
					DBG.write ("A");
					if (viewHolder != null)
					{
						DBG.write ("B");
						if (msg.what != 0)
						{
							DBG.write ("C");
							PaperInboxAdapter.this.enableDimmer (viewHolder.dimmerView);
						} else
						{
							DBG.write ("D");
							PaperInboxAdapter.this.disableDimmer (viewHolder.dimmerView);
							cancelClick();
						}
					}
				}
			}
		};
		
		public void enableDimmer()
		{
			synchronized (VHTimer.this)
			{
				if (viewHolder != null)
					handler.sendEmptyMessage (1);
			}
		}
		
		public void disableDimmer()
		{
			synchronized (VHTimer.this)
			{
				if (viewHolder != null)
					handler.sendEmptyMessage (0);
			}
		}
		
		@Override 
		public void cancel()
		{
			synchronized (VHTimer.this)
			{
				if (viewHolder != null)
				{
					super.cancel();
					viewHolder = null;
				}
			}
		}
	}
	
	private class VHTimerTask extends TimerTask
	{
		private VHTimer vhTimer;
		private boolean stage1 = true;
		private boolean stage2 = false;
		
		VHTimerTask (VHTimer vhTimer)
		{
			this.vhTimer = vhTimer;
		}
		
		/**
		 * Runs on the timer thread in two stages: the first tick posts a dim and the second runs
		 * the long click. processLongClick cancels this timer and clears its holder, so the
		 * disableDimmer call that follows then posts nothing.
		 */
		@Override
		public void run()
		{
			DBG.write ("Paper - VHTimerTask pop: " + stage1 + "/" + stage2);
			if (stage1)
			{
				vhTimer.enableDimmer();
				stage1 = false;
				stage2 = true;
			} else
			if (stage2)
			{
				stage2 = false;
				// processLongClick sets longClick so that a later enactClick does not also open the
				// thread.
				processLongClick();
				vhTimer.disableDimmer();
			}
		}
	}
	
	/**
	 * Runs on the timer thread. It only cancels the timer, marks the long click and hands the
	 * thread to the handler with what 2.
	 */
	public void processLongClick()
	{
		ViewHolder viewHolder;
		VHTimer timer;
		synchronized (this)
		{
			viewHolder = clickedViewHolder;
			// Returns if cancelClick has already released the holder. Clearing viewHolder.timer
			// under the lock means only one of this method and cancelClick cancels the timer.
			if (viewHolder == null || viewHolder.timer == null)
				return;
			timer = viewHolder.timer;
			viewHolder.timer = null;
			longClick = true;
			selectedThread = viewHolder.thread;
		}
		timer.cancel();
		threadEntryHandler.sendEmptyMessage (2);
	}
	
	public synchronized void enactClick()
	{
		if (LaunchActivity.getInstance().deleteThreadVisible()==false)
		{
			DBG.write ("Paper enact click(): longclick=" + longClick);
			ViewHolder viewHolder = clickedViewHolder;
			if (viewHolder != null)
			{
				// A normal tap selects the thread, dims it, sets enteringThread and posts what 0
				// to the handler; in both cases the pressed row is then released.
				if (longClick==false)
				{
					selectedThread = viewHolder.thread;
					selectedDimmer = viewHolder.dimmerView;
					enableDimmer (selectedDimmer);
					enteringThread = true;
					threadEntryHandler.sendEmptyMessage (0);
				}
				cancelClick();
			}
		}
	}
	
	public synchronized void cancelClick()
	{
		// Stops the press timer, hides the dimmer and forgets the holder; does nothing when no row
		// is pressed.
		ViewHolder viewHolder = clickedViewHolder;
		if (viewHolder != null)
		{
			if (viewHolder.timer != null)
			{
				viewHolder.timer.cancel();
				viewHolder.timer = null;
			}
			if (viewHolder.dimmerView != null)
				viewHolder.dimmerView.setVisibility (View.INVISIBLE);
			if (clickedViewHolder != null)
			{
				clickedViewHolder = null;
			}
		}
	}
	
	@SuppressLint("NewApi")
	private View initRowView()
	{
    	View rowView = appState.layoutInflater.inflate(R.layout.paper_inbox_entry, null);

        ViewHolder viewHolder = new ViewHolder();
        
        viewHolder.photoImageView = (ImageView) rowView.findViewById(R.id.photoImageView);
        // Pivots at the top centre of the photo (130 dp wide) and of the tape (42 dp wide), so the
        // rotations in displayMessageThread swing them about their top middle.
        viewHolder.photoImageView.setPivotY (0);
        viewHolder.photoImageView.setPivotX (DisplaySize.dpToPixelsX (appState.displayMetrics, photoWidthDp) / 2f);
        
        viewHolder.nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
        appState.setStdTypeface (viewHolder.nameTextView);
        viewHolder.unreadBadge = (ImageView) rowView.findViewById (R.id.unreadBadge);
        
         viewHolder.sellotape = (ImageView) rowView.findViewById (R.id.sellotapeView);
         viewHolder.sellotape.setPivotY (0);
         viewHolder.sellotape.setPivotX (DisplaySize.dpToPixelsX (appState.displayMetrics, sellotapeWidthDp) / 2f);
         
        viewHolder.paperView = (ViewGroup) rowView.findViewById(R.id.paperView);
        viewHolder.messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);
        viewHolder.txTimestampTextView = (TextView) rowView.findViewById(R.id.txTimestampTextView);
        appState.setTxTypeface (viewHolder.txTimestampTextView);
        viewHolder.rxTimestampTextView = (TextView) rowView.findViewById(R.id.rxTimestampTextView);
        appState.setRxTypeface (viewHolder.rxTimestampTextView);
        
        viewHolder.dimmerView = rowView.findViewById (R.id.dimmerView);

        viewHolder.dimmerView.setVisibility (View.INVISIBLE);
        viewHolder.dimmerView.setBackgroundColor (0xFF000000);

        rowView.setTag(viewHolder);
        
        return rowView;
	}
	
	@SuppressLint("NewApi")
	private void displayMessageThread (ViewHolder viewHolder, ShortMessageThread thread)
	{
        viewHolder.photoImageView.setImageBitmap (thread.correspondent.photo);
        // Tilt comes from the first character of the name. c%4 is 0..3, minus 2 gives -2..1, and
        // non-negative values move up one, so rot is -2, -1, 1 or 2, never 0. A name starting with
        // 'A' (65) gives 1, then -1, so the photo turns -2 degrees and the tape +2.
        int rot = thread.correspondent.name.charAt (0)%4;
        rot -= 2;
        if (rot >= 0)
        	rot += 1;
        viewHolder.photoImageView.setRotation (rot * 2);
         viewHolder.sellotape.setRotation (rot * -2);
        thread.maybeRefreshCorrespondent();
        viewHolder.nameTextView.setText (thread.correspondent.name);
        viewHolder.unreadBadge.setVisibility (thread.hasUnreadMessages && !thread.readLocally ? View.VISIBLE : View.INVISIBLE);

        // While a thread is being viewed, the paper is hidden and the message preview is left
        // unfilled.
        if (viewingThread==true)
        {
        	viewHolder.paperView.setVisibility (View.INVISIBLE);
        } else
        {
        	viewHolder.paperView.setVisibility (View.VISIBLE);

        	// The preview shows the last element of messages.
        	ShortMessage message = thread.messages[thread.messages.length - 1];
            viewHolder.messageTextView.setText (message.text);
            
            RelativeLayout.LayoutParams rlp;
            if (message.sent==true)
            {
                viewHolder.txTimestampTextView.setVisibility (View.VISIBLE);
                viewHolder.txTimestampTextView.setText (DateHelper.dateToString (appState.activity, message.timestamp));
                viewHolder.rxTimestampTextView.setVisibility (View.INVISIBLE);
                viewHolder.messageTextView.setBackgroundResource (R.drawable.paper_tx_bubble);
                appState.setTxTypeface (viewHolder.messageTextView);
                rlp = new RelativeLayout.LayoutParams (txRlp);
            } else
            {
                viewHolder.rxTimestampTextView.setVisibility (View.VISIBLE);
                viewHolder.rxTimestampTextView.setText (DateHelper.dateToString (appState.activity, message.timestamp));
                viewHolder.txTimestampTextView.setVisibility (View.INVISIBLE);
                viewHolder.messageTextView.setBackgroundResource (R.drawable.paper_rx_bubble);
                appState.setRxTypeface (viewHolder.messageTextView);
                rlp = new RelativeLayout.LayoutParams (rxRlp);
            }

            viewHolder.messageTextView.setLayoutParams (rlp);
            
            viewHolder.self.invalidate();
        }
        
        PaperInboxHelper pih = appState.paperInboxHelper;
        // Paper bitmaps are requested for the row's estimated span: position 2 gives y = 2*120 +
        // 60 = 300, with height 120.
        int y = viewHolder.position * rowHeightGuess;
        y += headerHeight;

        Bitmap bg1 = pih.getBrownPaper (y,rowHeightGuess);
        Bitmap bg2 = pih.getNotePaper (y,rowHeightGuess);
        
        viewHolder.self.setBackgroundDrawable (new BitmapDrawable (appState.activity.getResources(), bg1));
        viewHolder.paperView.setBackgroundDrawable (new BitmapDrawable (appState.activity.getResources(), bg2));
   }
		 
	public int getHeaderHeight()
	{
		return headerHeight;
	}
	
	public int getFooterOffset()
	{
		int footerOffset = 0;
		
		// Zero when the inbox has no threads; otherwise the header plus the estimated rows, so 3
		// rows give 60 + 3*120 = 420.
		if (appState.inbox.threadCount() != 0)
			footerOffset = headerHeight + getCount() * rowHeightGuess;

		return footerOffset;
	}
	
	public int getRowHeight()
	{
		return rowHeightGuess;
	}

	public void reset()
	{
		// Lets startClick accept touches again after a thread entry, and stops entryTimer if one
		// is set.
		enteringThread = false;
		if (entryTimer != null)
		{
			entryTimer.cancel();
			entryTimer = null;
		}
	}
	
	public void setWatcher (InboxAdapterWatcher watcher)
	{
		this.watcher = watcher;
	}
	
	public void reload()
	{
		reload (false);
	}
	
	public void reload (boolean showOnlyFirstFew)
	{
		ShortMessageThread[] allThreads = appState.inbox.threads;
		DBG.write ("reload() called there appear to be " + allThreads.length + " threads");
		// Notifications are off during clear and add, so the list gets a single
		// notifyDataSetChanged after sorting.
		setNotifyOnChange (false);
		clear();
		int max = allThreads.length;
		// The cap takes the first six threads in the inbox's own order and only then sorts them,
		// so they need not be the six newest.
		if (showOnlyFirstFew && max > 6)
			max = 6;
		for (int i=0; i<max; i++)
			add (allThreads[i]);
		

		sort (this);
		notifyDataSetChanged();
		
		reset();
	}
	
	/**
	 * Per-row cache of child views plus the thread and position last bound to the row; timer is
	 * set only while the row is pressed.
	 */
	public static class ViewHolder
	{
        public View self;
		public int position;
		
        public ShortMessageThread thread;
		public ImageView photoImageView;
		public TextView messageTextView;
		public TextView txTimestampTextView;
		public TextView rxTimestampTextView;
		public TextView nameTextView;
		public ImageView unreadBadge;
		public ViewGroup paperView;
		public ImageView sellotape;
		public View dimmerView;
		
		public VHTimer timer;
	}
	
	public void setDetailVisibility (boolean showNames, boolean showTop)
	{
		// Stored for rows that getView builds later, then pushed onto rows currently on screen
		// through viewHash; positions whose item is null are skipped.
		nameVisibility = showNames ? View.VISIBLE : View.INVISIBLE;
		msgVisibility = showTop ? View.VISIBLE : View.INVISIBLE;
		
		for (int i=listView.getFirstVisiblePosition(); i<=listView.getLastVisiblePosition(); i++)
		{
			ShortMessageThread thread = (ShortMessageThread) listView.getItemAtPosition (i);
			if (thread != null)
			{
				ViewHolder vh = viewHash.get (thread);
				if (vh != null)
				{
					vh.nameTextView.setVisibility (nameVisibility);
					vh.paperView.setVisibility (msgVisibility);
				}
			}
		}
	}

	@Override
	public int compare (ShortMessageThread t1, ShortMessageThread t2)
	{
		// Sorts newest first: a larger t2.timestamp returns 1, placing t1 after t2. Mapping the
		// long difference to its sign avoids casting it to int, where it could wrap.
		long val = t2.timestamp - t1.timestamp;
		if (val > 0)
			return 1;
		if (val < 0)
			return -1;
		return 0;
	}
}
