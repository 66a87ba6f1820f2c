/*
 * Builds the inbox screen: it takes or inflates a root layout, finds its list, adds a header and
 * an empty footer view, and attaches a CheeseInboxAdapter loaded from the app inbox. The getters
 * hand these pieces to callers, and the header is hidden when the inbox has no threads.
 */
package com.zalmerix.android.elsalin.cheese;

import android.view.View;
import android.widget.RelativeLayout;

import com.melviza.common.ui.TriggeredListView;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

public class CheeseInboxView {
    private RelativeLayout rootViewGroup;
    private TriggeredListView listView;
    private View headerView;
    private View footerView;
    private CheeseInboxAdapter inboxAdapter;

    // ------------------------------------------------------------------------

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

    public CheeseInboxAdapter getInboxAdapter() {
        return inboxAdapter;
    }

    public void setDetailVisibility(boolean nameVisible, boolean msgVisible) {

    }

    // ------------------------------------------------------------------------

    private CheeseInboxView(AppState appState, boolean forTransition, RelativeLayout rootLayout) {
        this.rootViewGroup = rootLayout;

        // The root layout must contain a TriggeredListView with this id.
        this.listView = (TriggeredListView) this.rootViewGroup.findViewById(R.id.InboxEntryListView);

        headerView = appState.layoutInflater.inflate(R.layout.cheese_inbox_header, null, false);
        // Header and footer are added before setAdapter, which older ListView versions require.
        this.listView.addHeaderView(this.headerView);

        inboxAdapter = new CheeseInboxAdapter(appState, this.listView);
        // The adapter is filled before it is attached, so the list's first layout already sees the
        // threads.
        inboxAdapter.reload(forTransition);

        this.footerView = new View(appState.activity);
        this.listView.addFooterView(this.footerView);

        this.listView.setAdapter(inboxAdapter);

        // The header stays in the list but is hidden when there are no threads, so it keeps its
        // space.
        if (appState.inbox.threadCount() == 0) {
            headerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Without a given root layout, cheese_inbox is inflated with no parent.
     */
    CheeseInboxView(AppState appState, boolean forTransition) {
        this(
                appState,
                forTransition,
                (RelativeLayout) appState.layoutInflater
                        .inflate(R.layout.cheese_inbox, null, false)
        );
    }

    CheeseInboxView(AppState appState, RelativeLayout rootLayout) {
        this(appState, false, rootLayout);
    }

    CheeseInboxView(AppState appState) {
        this(appState, false);
    }


}
