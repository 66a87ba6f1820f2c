/*
 * Builds the inbox screen from a layout holding the list, attaching an inflated header, an empty
 * footer and a VanillaInboxAdapter, and exposes these through getters. Every constructor ends in
 * the private one, which gets either the standard inflated layout or a supplied one, with the
 * transition flag false unless given.
 */
package com.zalmerix.android.elsalin.vanilla;

import android.view.View;
import android.widget.RelativeLayout;

import com.melviza.common.ui.TriggeredListView;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

public class VanillaInboxView {

    private TriggeredListView listView;
    private View headerView;
    private RelativeLayout rootViewGroup;
    private View footerView;
    private VanillaInboxAdapter inboxAdapter;

    public RelativeLayout getRootViewGroup() {
        return rootViewGroup;
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getFooterView() {
        return footerView;
    }

    public TriggeredListView getListView() {
        return listView;
    }

    public VanillaInboxAdapter getInboxAdapter() {
        return inboxAdapter;
    }

    public void setDetailVisibility(boolean nameVisible, boolean msgVisible) {
    }

    /**
     * The adapter is loaded before it is attached, and the header is added before setAdapter. With
     * no threads, the header is made INVISIBLE, so it still takes its space.
     */
    private VanillaInboxView(AppState appState, boolean pruneForTransition, RelativeLayout rlayout) {
        rootViewGroup = rlayout;
        listView = (TriggeredListView) rootViewGroup.findViewById(R.id.InboxEntryListView);

        headerView = appState.layoutInflater.inflate(R.layout.vanilla_inbox_header, null,false);

        listView.addHeaderView(headerView);

        inboxAdapter = new VanillaInboxAdapter(appState,listView);
        inboxAdapter.reload(pruneForTransition);

        footerView = new View(appState.activity);
        listView.addFooterView(footerView);

        listView.setAdapter(inboxAdapter);
        if (appState.inbox.threadCount() == 0) headerView.setVisibility(View.INVISIBLE);
    }

    VanillaInboxView(AppState appState, boolean forTransition) {
        this(appState,forTransition,
            (RelativeLayout)appState.layoutInflater.inflate(R.layout.vanilla_inbox, null, false));
        RelativeLayout rootViewGroup = this.rootViewGroup;
    }

    VanillaInboxView(AppState appState, RelativeLayout rlayout) {
        this(appState,false,rlayout);
    }

    VanillaInboxView(AppState appState) {
        this(appState,false);
    }
}
