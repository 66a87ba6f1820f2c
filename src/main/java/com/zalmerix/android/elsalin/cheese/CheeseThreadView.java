/*
 * Builds the thread screen. It inflates a root layout, hands it to the action bar, registers
 * itself as appState.genericThreadView, and sets up the list with a header, a footer holding the
 * reply field, and a CheeseThreadAdapter. refresh reloads the adapter from appState.selectedThread
 * and then either scrolls to the footer with an empty reply field or restores the correspondent's
 * saved draft. The constructor ends with refresh, so selectedThread and draftDB must be ready
 * before it runs. The inbox getters return null.
 */
package com.zalmerix.android.elsalin.cheese;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessage;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.melviza.common.ui.TriggeredListView;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GenericThreadView;
import com.zalmerix.android.elsalin.R;

public class CheeseThreadView implements GenericThreadView
{
	private AppState appState;
	private RelativeLayout rootViewGroup;
	private CheeseThreadAdapter threadAdapter;
	private ViewGroup headerView;
	private ViewGroup footerView;
	private TriggeredListView threadListView;
    /**
     * Holds 50 dp until the constructor converts it to pixels in place; it holds pixels from then
     * on.
     */
    public int FOOT_SCROLL_OFFSET = 50;
	private EditText replyEditText;

	public CheeseThreadView(AppState appState)
	{
		this.appState = appState;
		appState.genericThreadView = this;
		
		int layoutId = R.layout.cheese_thread;
		RelativeLayout rootLayout = (RelativeLayout)appState.layoutInflater.inflate(
		  layoutId, null, false);
		rootViewGroup = rootLayout;
		appState.ourActionBar.add(rootViewGroup);

		threadListView = (TriggeredListView)rootViewGroup
		  .findViewById(R.id.ThreadEntryListView);
		layoutId = R.layout.cheese_thread_top;
		headerView = (ViewGroup)appState.layoutInflater.inflate(
		  layoutId, null, false);
		// Header and footer are added before setAdapter, which older ListView versions require.
		threadListView.addHeaderView(headerView);
		layoutId = R.layout.cheese_thread_foot;
		footerView = (ViewGroup)appState.layoutInflater.inflate(
		  layoutId, null, false);
		
		footerView.setBackgroundColor(Color.TRANSPARENT);
		threadListView.addFooterView(footerView);
		appState.setTypeface(footerView, true);

		threadAdapter = new CheeseThreadAdapter(appState, threadListView);
		replyEditText = (EditText)footerView.findViewById(
		  R.id.replyEditText);
		replyEditText.setText("");
		threadListView.setAdapter(threadAdapter);

        FOOT_SCROLL_OFFSET = DisplaySize.dpToPixels(appState.displayMetrics,
          FOOT_SCROLL_OFFSET);

		refresh();
	}

	@Override
	public void enforceClick(TextView threadEntryTv)
	{
		DBG.write("cheese view enforce click! - dummy");
	}

	@Override
	public RelativeLayout getRootViewGroup()
	{
		return rootViewGroup;
	}

	public View getInboxFooterView()
	{
		return null;
	}

	public ViewGroup getThreadHeaderView()
	{
		return headerView;
	}

	public ViewGroup getThreadFooterView()
	{
		return footerView;
	}

	/**
	 * Header height in pixels, used as the top edge offset; 0 if there is no header.
	 */
	public int getTopEdgeOffset()
	{
		if (headerView != null)
			return headerView.getHeight();
		
		return 0;
	}

	public TriggeredListView getInboxListView()
	{
		return null;
	}

	@Override
	public TriggeredListView getThreadListView()
	{
		return threadListView;
	}

	public CheeseInboxAdapter getInboxAdapter()
	{
		return null;
	}

	public CheeseThreadAdapter getThreadAdapter()
	{
		return threadAdapter;
	}

	public void setDetailVisibility(boolean nameVisible, boolean msgVisible)
	{
	}

	@Override
	public void refresh()
	{
		threadAdapter.reload(appState.selectedThread);
		DBG.write("*************** REFRESH in VanillaThreadView **********");

		if (!appState.draftDB.hasDraftMessage(
		  appState.selectedThread.correspondent.name))
		{
			// List position 0 is the header, then one row per message, so messages.length + 1 is
			// the footer: with 4 messages the rows are 1 to 4 and the footer is 5. The offset puts
			// the footer's top FOOT_SCROLL_OFFSET pixels above the list's bottom.
			int offsetFromTop = threadListView.getHeight();
			offsetFromTop -= FOOT_SCROLL_OFFSET;
			threadListView.setSelectionFromTop(
			  appState.selectedThread.messages.length + 1, offsetFromTop);
			replyEditText.setText("");
			DBG.write("Offset From Top: " + offsetFromTop);
		}
		else
		{
			String draftText;
			String dbName = appState.selectedThread.correspondent.name;
			draftText = appState.draftDB.getDraftMessage(dbName, false);
			DBG.write("Has Draft: '" + draftText + "'");
			
			// Scans back from the end of the array only to the first sent message found. If its
			// text equals the draft, that draft was already sent, so the reply field stays empty
			// and the single-argument getDraftMessage is called.
			int n = appState.selectedThread.messages.length - 1;
			boolean foundReplyPressed = false;
			boolean foundLastMessage = false;
			
			for (; n >= 0 && !foundLastMessage; --n)
			{
				ShortMessage msg = appState.selectedThread.messages[n];
				
				if (msg.sent)
				{
					if (msg.text.equals(draftText))
					{
						foundReplyPressed = true;
						draftText = appState.draftDB.getDraftMessage(dbName);
						replyEditText.setText("");
						DBG.write("REM Draft is same as last message ");
					}
					
					foundLastMessage = true;
				}
			}
			
			if (!foundReplyPressed)
			{
				DBG.write("Has Draft: '" + draftText + "'");
				replyEditText.setText(draftText);
			}

			// In the draft case the footer is brought into view with no offset.
			threadListView.setSelection(
			  appState.selectedThread.messages.length + 1);
		}
	}

	public void layoutOffScreen(FrameLayout fl)
	{
		Window window = appState.activity.getWindow();
		View view = window.getDecorView();
		View v = view.findViewById(android.R.id.content);
		// Places the screen's root view inside the given frame.
		fl.addView(rootViewGroup);
	}

	@Override
	public View getSwipeImageView()
	{
		return null;
	}

	/**
	 * Drops the app state and the reply field, emptying the field first.
	 */
	public void discard()
	{
		appState = null;
		
		if (replyEditText != null)
			replyEditText.setText(null);
		replyEditText = null;
	}
}
