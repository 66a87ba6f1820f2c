/*
 * Builds the inbox screen around a TriggeredListView with a brown paper header, a
 * PaperInboxAdapter that supplies the rows, and an empty footer view; header and footer are added
 * before setAdapter is called. Each public constructor passes to the private one, inflating the
 * paper_inbox layout when no root layout is given.
 */
package com.zalmerix.android.elsalin.paper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.melviza.common.ui.TriggeredListView;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

public class PaperInboxView {
  private RelativeLayout rootViewGroup;
  private View footerView;
  private View headerView;
  private TriggeredListView listView;
  private PaperInboxAdapter inboxAdapter;

  public RelativeLayout getRootViewGroup() {
    return rootViewGroup;
  }
  public View getHeaderView(){return this.headerView;};
  public View getFooterView(){return this.footerView;};
  public TriggeredListView getListView() {
    return listView;
  }
  public PaperInboxAdapter getInboxAdapter() {
    return inboxAdapter;
  }

  /**
   * Applies the message visibility to the header's paper view and hands both flags to the adapter
   * for its rows.
   */
  public void setDetailVisibility(boolean nameVisible, boolean msgVisible) {
    View view = this.headerView.findViewById(R.id.paperView);
    view.setVisibility(msgVisible ? View.VISIBLE : View.INVISIBLE);
    this.inboxAdapter.setDetailVisibility(nameVisible, msgVisible);
  }


  private PaperInboxView(AppState appState, boolean forTransition, RelativeLayout rootLayout){
    rootViewGroup = rootLayout;

    this.listView = (TriggeredListView) rootLayout.findViewById(R.id.InboxEntryListView);

    this.headerView = appState.layoutInflater.inflate(R.layout.paper_inbox_header, null, false);
    int headerH = 120;  // Guessed header height.
    // A negative offset takes the headerH rows that precede offset 0 in the brown pattern.
    Bitmap bg = appState.paperInboxHelper.getBrownPaper(-headerH, headerH);
    this.headerView.setBackgroundDrawable(new BitmapDrawable(appState.activity.getResources(), bg));
    this.listView.addHeaderView(this.headerView);
    this.inboxAdapter = new PaperInboxAdapter(appState, this.listView);
    // The adapter is loaded before the list is attached to it.
    this.inboxAdapter.reload(forTransition);
    this.footerView = new View(appState.activity);
    this.listView.addFooterView(this.footerView);

    this.listView.setAdapter(this.inboxAdapter);

    // INVISIBLE rather than GONE, so an empty inbox keeps the header's space.
    if(appState.inbox.threadCount() == 0) this.headerView.setVisibility(View.INVISIBLE);
  }

  PaperInboxView(AppState appState, boolean forTransition){
    this(appState, forTransition, (RelativeLayout)appState.layoutInflater.inflate(R.layout.paper_inbox, null, false));
  }

  PaperInboxView(AppState appState, RelativeLayout rootLayout){
    this(appState, false, rootLayout);
  }

  PaperInboxView(AppState appState){
    this(appState, false);
  }
}
