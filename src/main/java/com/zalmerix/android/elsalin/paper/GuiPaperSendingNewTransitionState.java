/*
 * Sets up the shared sending transition for a newly composed message, with the reply flag false
 * and the compose flag true.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;

public class GuiPaperSendingNewTransitionState extends GuiPaperSendingSomethingTransitionState {
    public GuiPaperSendingNewTransitionState(AppState appState, String name)
    {
        super(appState, name, false, true);
    }
}
