/*
 * Builds the thread screen: a list of one conversation's messages with a header view above it, a
 * footer view below it that holds the reply box, and an inbox view inside the same root layout.
 * The constructor inflates and wires these views, registers the object as the app state's generic
 * thread view, and finishes with refresh(). refresh() reloads the adapter with the selected
 * thread, then either scrolls to the end of the list or restores a saved draft into the reply box.
 * Most other methods expose the views and adapters held here.
 */
package com.zalmerix.android.elsalin.paper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Holds references to the inflated views until discard() clears the app state and the reply box.
 */
public class PaperThreadView implements GenericThreadView {
    private AppState appState;

    private TriggeredListView threadListView;
    private PaperInboxView piv;

    private RelativeLayout rootViewGroup;
    private View swipeImageView;
    private View swipeTouchView;
    private ViewGroup headerView;
    private ViewGroup footerView;

    private EditText replyEditText;

    /**
     * Starts at 45 in dp and is turned into pixels once, in the constructor; refresh() reads the
     * pixel value.
     */
    public int FOOT_SCROLL_OFFSET = 45;

    private PaperThreadAdapter threadAdapter;


    PaperThreadView(AppState appState) {
        this.appState = appState;
        // Registered first, so other code reading appState.genericThreadView already sees this
        // instance while the rest of the constructor runs.
        appState.genericThreadView = this;

        LayoutInflater inflater = appState.layoutInflater;
        rootViewGroup = (RelativeLayout) inflater.inflate(R.layout.paper_thread, null, false);
        appState.ourActionBar.add(rootViewGroup);

        piv = new PaperInboxView(appState, rootViewGroup);
        piv.setDetailVisibility(false, false);

        threadListView = (TriggeredListView) rootViewGroup.findViewById(R.id.ThreadEntryListView);
        swipeImageView = rootViewGroup.findViewById(R.id.swipeImageView);
        swipeTouchView = rootViewGroup.findViewById(R.id.swipeTouchView);
        headerView = (ViewGroup) inflater.inflate(R.layout.paper_thread_top, null, false);
        // Header and footer are added before setAdapter further down, the order ListView has
        // required on older Android releases.
        threadListView.addHeaderView(headerView);
        footerView = (ViewGroup) inflater.inflate(R.layout.paper_thread_foot, null, false);
        threadListView.addFooterView(footerView);
        appState.ourActionBar.setTypeface(footerView);

        threadAdapter = new PaperThreadAdapter(appState, threadListView);

        replyEditText = (EditText) footerView.findViewById(R.id.replyEditText);
        replyEditText.setText("");

        threadListView.setAdapter(threadAdapter);

        // For example, on a display with a density of 2 the 45 dp becomes 90 px.
        FOOT_SCROLL_OFFSET = DisplaySize.dpToPixels(appState.displayMetrics, FOOT_SCROLL_OFFSET);

        // Runs last because it needs the adapter, the list and the reply box set up above.
        refresh();
    }

    @Override
    public void enforceClick(TextView v) {
        threadAdapter.enforceClick(v);
    }

    @Override
    public RelativeLayout getRootViewGroup() {
        return rootViewGroup;
    }

    public View getInboxFooterView() {
        return piv.getFooterView();
    }

    public ViewGroup getThreadHeaderView() {
        return headerView;
    }

    public ViewGroup getThreadFooterView() {
        return footerView;
    }

    /**
     * Returns the top of the folded paper view measured inside the header, or 0 when there is no
     * header; it is 0 before layout has run.
     */
    public int getTopEdgeOffset() {
        int offset = 0;
        if (headerView != null) {
            View v = this.headerView.findViewById(R.id.foldedPaperView);
            offset = v.getTop();
        }
        return offset;
    }

    @Override
    public View getSwipeImageView() {
        return swipeImageView;
    }

    public View getSwipeTouchView() {
        return swipeTouchView;
    }

    public TriggeredListView getInboxListView() {
        return piv.getListView();
    }

    @Override
    public TriggeredListView getThreadListView() {
        return threadListView;
    }

    public PaperInboxAdapter getInboxAdapter() {
        return piv.getInboxAdapter();
    }

    public PaperThreadAdapter getThreadAdapter() {
        return threadAdapter;
    }

    public void setDetailVisibility(boolean nameVisible, boolean msgVisible) {
        piv.setDetailVisibility(nameVisible, msgVisible);
    }

    @Override
    public void refresh() {

        threadAdapter.reload(appState.selectedThread);

        DBG.write("*************** REFRESH in PaperThreadView **********");
        if (!appState.draftDB.hasDraftMessage(appState.selectedThread.correspondent.name)) {
            // With no draft, the row at messages.length + 1 (the header row is position 0) is
            // placed so its top sits FOOT_SCROLL_OFFSET above the bottom of the list; for example,
            // a list 800 px high with a 90 px offset gives y = 710.
            int y = this.threadListView.getHeight();
            y -= FOOT_SCROLL_OFFSET;
            threadListView.setSelectionFromTop(appState.selectedThread.messages.length + 1, y);
            replyEditText.setText("");
            DBG.write("Offset From Top: " + y);
        } else {
            String draftText = appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name, false);
            boolean stopLooking = false;
            boolean draftFoundInThread = false;
            // Only the most recent sent message is compared with the draft
            for (int count = appState.selectedThread.messages.length - 1; count >= 0 && !stopLooking; count--) {
                ShortMessage sms = appState.selectedThread.messages[count];
                if (sms.sent) {

                    DBG.write("REM SMS sent is thread paper view " + sms.text);
                    // A draft that matches the newest sent message is treated as already sent, so
                    // the reply box is left empty instead.
                    if (sms.text.equals(draftText)) {

                        appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name);

                        replyEditText.setText("");

                        draftFoundInThread = true;
                        DBG.write("REM Draft is same as last message ");
                    }
                    stopLooking = true;
                }
            }

            if (!draftFoundInThread) {
                DBG.write("Has Draft: '" + draftText + "'");
                replyEditText.setText(draftText);
            }
            // Unlike the no-draft branch, this selects the row with its top at the top of the
            // list.
            threadListView.setSelection(appState.selectedThread.messages.length + 1);
        }
    }

    public void layoutOffScreen(FrameLayout fl) {
        appState.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        fl.addView(rootViewGroup);
    }

    public void discard()
    {
        this.appState = null;
        if (this.replyEditText != null) {
            this.replyEditText.setText(null);
        }
        this.replyEditText = null;
    }
}
