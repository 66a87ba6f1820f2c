/*
 * Shows a fixed unsupported-hardware screen: display inflates its layout and applies the action
 * bar typeface to it, and the other callbacks hold no further logic beyond storing the state
 * machine.
 */
package com.zalmerix.android.elsalin.paper;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

public class GuiPaperUnsupportedHardwareState implements GuiState {

    private AppState appState;
    private Activity activity;
    private String name;
    private PaperTabletUIStateMachine uism;
    private boolean visible;

    @Override
    public void helpPressed()
    {

    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public boolean backPressed(Activity activity) {
        return false;
    }

    @Override
    public void preDisplay(Activity activity)
    {

    }

    @Override
    public RelativeLayout display(Activity activity)
    {
        // Replaces the activity's whole content view; the view with id rootLayout must be a
        // RelativeLayout for the cast to succeed.
        activity.setContentView(R.layout.paper_unsupported_hardware);
        RelativeLayout rootLayout = (RelativeLayout)activity.findViewById(R.id.rootLayout);
        appState.ourActionBar.setTypeface(rootLayout);
        return rootLayout;
    }

    @Override
    public void refresh(Activity activity)
    {

    }

    @Override
    public void discard(Activity activity)
    {

    }

    @Override
    public void postDiscard(Activity activity)
    {

    }

    @Override
    public void setUIStateMachine(UIStateMachine uism)
    {
        // The cast needs a PaperTabletUIStateMachine, and any other type throws
        // ClassCastException.
        this.uism = (PaperTabletUIStateMachine)uism;
    }

    /**
     * Stores appState and name and caches the activity that appState holds at construction time.
     */
    public GuiPaperUnsupportedHardwareState(AppState appState, String name)
    {
        this.appState = appState;
        this.name = name;
        activity = appState.activity;
    }

}
