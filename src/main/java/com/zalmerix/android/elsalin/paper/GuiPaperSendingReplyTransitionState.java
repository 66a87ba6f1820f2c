/*
 * Sets up the shared sending transition for a thread reply, with the reply flag true and the
 * compose flag false.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;

public class GuiPaperSendingReplyTransitionState extends GuiPaperSendingSomethingTransitionState {
    public GuiPaperSendingReplyTransitionState(AppState appState, String name)
    {
        super(appState, name, true, false);
    }
}
