/*
 * Shows the messages of one thread as list rows, each backed by a ViewHolder stored as the row
 * view's tag. reload replaces the contents, sorts them by timestamp with the adapter itself as
 * comparator, and notifies the list once. getView reuses or inflates a row, and displayMessage
 * styles it as sent or received from one of two prebuilt layout templates. Taps go through
 * clickedViewHolder: startClick or the row touch listener marks a row pending, and enactClick
 * consumes it, bumps the row's click count and toggles its delete button, which asks the SMS
 * syncer to delete the message. clearFwdDel resets every attached row.
 */
package com.zalmerix.android.elsalin.cheese;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageThread;
import com.elsalin.core.tablet.SmsSyncer;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.TabletController;
import com.zalmerix.android.toolbox.DateHelper;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * Implements Comparator so reload can pass the adapter itself to sort.
 */
public class CheeseThreadAdapter extends ArrayAdapter<ShortMessage> implements Comparator<ShortMessage>
{
	private AppState appState;
	private ListView listView;
	private float screenDensity;
	/**
	 * Template for sent bubbles, pinned top-right with a 100 dp left margin and a 35 dp right
	 * margin, so sent text leans to the right; displayMessage copies it per row rather than
	 * attaching it.
	 */
	private RelativeLayout.LayoutParams txRlp;
	/**
	 * Mirror template for received bubbles, pinned top-left with 55 dp left and 80 dp right
	 * margins.
	 */
	private RelativeLayout.LayoutParams rxRlp;
	/**
	 * Written by displayMessage for each bound message and replaced with an empty table on every
	 * reload.
	 */
	private Hashtable<ShortMessage, ViewHolder> viewHash = new Hashtable<ShortMessage, ViewHolder>();
	private boolean tileAdjusted;

	/**
	 * One per inflated row, kept as the row view's tag; caches the child views and the row's tap
	 * state.
	 */
	public static class ViewHolder
	{
		public TextView messageTextView;
		public TextView txTimestampTextView;
		public TextView rxTimestampTextView;
		public ShortMessage message;
		public boolean withAdjustedTile;
		public View self;
		public ImageView deliveredIv;
		public ViewGroup msgView;
		public int position;
		public Button deleteButton;
		public Button forwardButton;

		/**
		 * Taps since the row was last bound or reset; its parity decides whether the delete button
		 * shows.
		 */
		public int clickCount;
	}

	public CheeseThreadAdapter(AppState appState, ListView listView)
	{
		// getView builds rows itself through initRowView, so the base class never inflates this
		// layout id for rows.
		super(appState.activity, R.layout.cheese_thread_entry);
		
		this.appState = appState;
		this.listView = listView;
		
		this.screenDensity = appState.displayMetrics.density;
		
		// dpToPixels scales each margin by the display density, so the gaps look the same on any
		// screen.
		txRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		  RelativeLayout.LayoutParams.WRAP_CONTENT);
		txRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		txRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		txRlp.setMargins(
		  DisplaySize.dpToPixels(appState.displayMetrics, 100),
		  DisplaySize.dpToPixels(appState.displayMetrics, 10),
		  DisplaySize.dpToPixels(appState.displayMetrics, 35),
		  DisplaySize.dpToPixels(appState.displayMetrics, 40));
		
		rxRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		  RelativeLayout.LayoutParams.WRAP_CONTENT);
		rxRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rxRlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rxRlp.setMargins(
		  DisplaySize.dpToPixels(appState.displayMetrics, 55),
		  DisplaySize.dpToPixels(appState.displayMetrics, 10),
		  DisplaySize.dpToPixels(appState.displayMetrics, 80),
		  DisplaySize.dpToPixels(appState.displayMetrics, 40));
	}
	
	/**
	 * Hides both buttons, detaches their listeners and zeroes the click count on every child
	 * currently attached to the list, so the next tap starts again at 1; any child whose tag is
	 * not a ViewHolder is skipped.
	 */
	public void clearFwdDel()
	{
		int ccount = listView.getChildCount();
		
		for (int n = 0; n < ccount; ++n)
		{
			View child = listView.getChildAt(n);
			Object tag = child.getTag();

			if (tag instanceof ViewHolder)
			{
				ViewHolder entryHolder = (ViewHolder)tag;
				
				entryHolder.deleteButton.setVisibility(View.INVISIBLE);
				entryHolder.deleteButton.setOnClickListener(null);
				entryHolder.forwardButton.setVisibility(View.INVISIBLE);
				entryHolder.forwardButton.setOnClickListener(null);

				entryHolder.clickCount = 0;
			}
		}
	}
	
	/**
	 * Row waiting for enactClick; null means no tap is pending.
	 */
	private ViewHolder clickedViewHolder;
	
	/**
	 * Picks the attached row whose bounds contain y, top inclusive and bottom exclusive: a row
	 * spanning 200 to 320 matches y=200 but not y=320. If no row matches, any row already pending
	 * is kept.
	 */
	public void startClick(int y)
	{
		int ccount = listView.getChildCount();
		ViewHolder selectedView = null;
		
		for (int n = 0; n < ccount; ++n)
		{
			View child = listView.getChildAt(n);
			Object tag = child.getTag();

			if (tag instanceof ViewHolder)
			{
				if (y >= child.getTop() && y < child.getBottom())
				{
					selectedView = (ViewHolder)tag;					
					break;
				}
			}
		}
		
		if (selectedView != null)
			clickedViewHolder = selectedView;
	}

	public void enactClick()
	{
		if (clickedViewHolder != null)
		{
			// Taken before cancelClick clears the field, so each pending tap is enacted once and a
			// second call without a new tap does nothing.
			ViewHolder entryHolder = clickedViewHolder;
			
			cancelClick();
			
			entryHolder.clickCount++;
			int visDeleteButton = View.INVISIBLE;
			int visForwardButton = View.INVISIBLE;

			// First tap gives count 1, remainder 1, and shows delete; the second gives remainder 0
			// and hides both buttons; the third shows delete again.
			switch (entryHolder.clickCount % 2)
			{
				case 1:
					visDeleteButton = View.VISIBLE;
					break;
					
				case 2:
					visForwardButton = View.VISIBLE;
					break;
					
				default: break;
			}
			
			entryHolder.deleteButton.setVisibility(visDeleteButton);
			entryHolder.forwardButton.setVisibility(visForwardButton);

			// A fresh listener bound to the row's current message is attached only while delete is
			// visible, so a hidden button holds no handler.
			if (visDeleteButton == View.VISIBLE)
				entryHolder.deleteButton.setOnClickListener(
				  new DeleteListener(entryHolder.message));
			else
				entryHolder.deleteButton.setOnClickListener(null);
		}
	}
	
	public void cancelClick()
	{
		clickedViewHolder = null;
	}
	
	/**
	 * Shared by every row from initRowView; on finger lift it marks that row pending and enacts it
	 * at once. Returning true consumes every touch event the row receives.
	 */
	private View.OnTouchListener rowTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent me)
		{
			ViewHolder holder = (ViewHolder)view.getTag();
			
			if (me.getAction() == MotionEvent.ACTION_UP)
			{
				clickedViewHolder = holder;
				enactClick();
			}
			
			return true;
		}
	};
	
    /**
     * Handler for one message's delete button: logs the text, then asks the syncer from
     * TabletController's static getter to delete the message by key.
     */
    class DeleteListener implements View.OnClickListener
    {
    	ShortMessage msg;
    	
    	@Override
		public void onClick(View view)
		{
    	   DBG.write("Would try to delete message '" + msg.text + "'");
    	   
    	   TabletController tabletController = appState.tabletController;
    	   SmsSyncer syncer = TabletController.getSmsSyncer();

    	   // With no syncer available the tap only logs.
    	   if (syncer != null)
    		   syncer.delete(msg.key);
		}
    	
    	DeleteListener(ShortMessage msg)
    	{
    		this.msg = msg;
    	}
    }
    
	/**
	 * Ascending by timestamp, using the sign of the long difference rather than casting it to int,
	 * which could flip the sign for gaps beyond int range; timestamps 5000 and 2000 give
	 * difference 3000 and result 1.
	 */
	@Override
	public int compare(ShortMessage msg1, ShortMessage msg2)
	{
		long lPos = msg1.timestamp - msg2.timestamp;
		
		return lPos > 0 ? 1 : (lPos < 0 ? -1 : 0);
	}
	
	/**
	 * Inflates a row, caches its child views, sets the sent and received typefaces on the two
	 * timestamp views once, attaches the touch listener and stores the holder as the tag that
	 * getView reads back from every recycled view.
	 */
	private View initRowView()
	{
		View v = appState.layoutInflater.inflate(R.layout.cheese_thread_entry, null);
		ViewHolder holder = new ViewHolder();
		
		v.setBackgroundColor(Color.TRANSPARENT);
		holder.msgView = (ViewGroup)v.findViewById(R.id.msgView);
		holder.messageTextView = (TextView)v.findViewById(R.id.messageTextView);
		holder.txTimestampTextView = (TextView)v.findViewById(R.id.txTimestampTextView);
		appState.setTxTypeface(holder.txTimestampTextView, true);
		holder.rxTimestampTextView = (TextView)v.findViewById(R.id.rxTimestampTextView);
		appState.setRxTypeface(holder.rxTimestampTextView, true);
		holder.deliveredIv = (ImageView)v.findViewById(R.id.deliveredImageView);
		holder.deleteButton = (Button)v.findViewById(R.id.deleteButton);
		holder.forwardButton = (Button)v.findViewById(R.id.forwardButton);
		
		v.setOnTouchListener(rowTouchListener);

		v.setTag(holder);
		
		return v;
	}
	
	/**
	 * A recycled convertView already carries its holder, so only position, message and styling are
	 * rebound.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		
		DBG.write("***************************** Get: " + position);
		
		if (v == null)
			v = initRowView();
			
		ViewHolder holder = (ViewHolder)v.getTag();
		holder.self = v;
		holder.position = position;
		holder.message = getItem(position);

		displayMessage(holder, holder.message);
		
		return v;
	}
	
	private class Resizer implements Runnable
	{
		@Override
		public void run()
		{
			int h = holder.messageTextView.getHeight();
			int w = holder.msgView.getWidth();
			DBG.write("(1)TV[" + holder.position + "]: " + w + "x" + h);
		}

		Resizer(ViewHolder holder)
		{
			this.holder = holder;
		}

		private ViewHolder holder;
	}
	
	/**
	 * Binds a message into a row. Sent messages get the tx timestamp, tx bubble, delivered icon
	 * when delivered, tx typeface and a copy of txRlp; received ones get the rx counterparts with
	 * the icon hidden.
	 */
	private void displayMessage(ViewHolder holder, ShortMessage msg)
	{
		if (viewHash != null)
			viewHash.put(msg, holder);

		// Message text
		holder.messageTextView.setText(msg.text);

		// Reset because a recycled row may still show buttons or a click count left by a different
		// message.
		holder.deleteButton.setVisibility(View.INVISIBLE);
		holder.forwardButton.setVisibility(View.INVISIBLE);

		holder.clickCount = 0;

		// Timestamp
		RelativeLayout.LayoutParams rlp;

		if (msg.sent)
		{
			holder.txTimestampTextView.setVisibility(View.VISIBLE);
			holder.txTimestampTextView.setText(DateHelper.dateToString(
			  appState.activity, msg.timestamp));

			holder.rxTimestampTextView.setVisibility(View.INVISIBLE);
			holder.messageTextView.setBackgroundResource(R.drawable.cheese_xmas_tx_bubble);
			holder.deliveredIv.setVisibility(msg.delivered ? View.VISIBLE : View.INVISIBLE);
			appState.setTxTypeface(holder.messageTextView, true);
			// Each row gets its own copy, so no two rows share one params object.
			rlp = new RelativeLayout.LayoutParams(txRlp);
		}
		else
		{
			holder.rxTimestampTextView.setVisibility(View.VISIBLE);
			holder.rxTimestampTextView.setText(DateHelper.dateToString(
			  appState.activity, msg.timestamp));
			
			holder.txTimestampTextView.setVisibility(View.INVISIBLE);
			holder.messageTextView.setBackgroundResource(R.drawable.cheese_xmas_rx_bubble);
			holder.deliveredIv.setVisibility(View.INVISIBLE);
			appState.setRxTypeface(holder.messageTextView, true);
			rlp = new RelativeLayout.LayoutParams(rxRlp);
		}

		holder.messageTextView.setLayoutParams(rlp);

		// Requests a redraw of the whole row after its layout params and backgrounds change.
		holder.self.invalidate();
	}

	/**
	 * Notification is off while clear and each add run, so the list is not refreshed per change;
	 * the closing notifyDataSetChanged refreshes once and turns automatic notification back on.
	 * Messages go in from the last index down and are then sorted, so timestamps 30, 10, 20 are
	 * added as 20, 10, 30 and shown as 10, 20, 30.
	 */
	public void reload(ShortMessageThread thread)
	{
		ShortMessage allMsgs[] = thread.messages;
		
		// Drops the holders mapped for the previous thread.
		if (viewHash != null)
			viewHash = new Hashtable<ShortMessage, ViewHolder>();

		setNotifyOnChange(false);
		clear();
		int n = allMsgs.length;
		
		while (--n >= 0)
			add(allMsgs[n]);
		
		sort(this);
		
		notifyDataSetChanged();
	}
}
