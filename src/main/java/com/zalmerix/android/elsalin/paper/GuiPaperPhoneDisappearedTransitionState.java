/*
 * A phone-disappeared state built from the appeared transition by passing false as its third
 * constructor argument.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;

public class GuiPaperPhoneDisappearedTransitionState extends GuiPaperPhoneAppearedTransitionState {
    public GuiPaperPhoneDisappearedTransitionState(AppState appState, String name) {
        super(appState, name, false);
    }
}
