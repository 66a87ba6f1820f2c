/*
 * Paper message-limit state that only passes its constructor arguments through to
 * GuiGenericShowMsgLimitState.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericShowMsgLimitState;

public class GuiPaperShowMsgLimitState extends GuiGenericShowMsgLimitState {
    public GuiPaperShowMsgLimitState(AppState appState, String name) {
        super(appState, name);
    }
}
