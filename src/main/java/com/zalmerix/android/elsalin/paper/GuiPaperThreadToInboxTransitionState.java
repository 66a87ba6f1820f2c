/*
 * Thread-to-inbox transition built from the inbox-to-thread state by passing false as its third
 * argument.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;

public class GuiPaperThreadToInboxTransitionState extends GuiPaperInboxToThreadTransitionState {
    public GuiPaperThreadToInboxTransitionState(AppState appState, String name)
    {
        super(appState, name, false);
    }
}
