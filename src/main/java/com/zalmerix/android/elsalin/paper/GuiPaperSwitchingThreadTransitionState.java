/*
 * Paper thread-switching transition that passes its constructor arguments straight to
 * GuiGenericSwitchingThreadTransitionState and adds no behaviour of its own.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericSwitchingThreadTransitionState;

public class GuiPaperSwitchingThreadTransitionState extends GuiGenericSwitchingThreadTransitionState {
    public GuiPaperSwitchingThreadTransitionState(AppState appState, String name) {
        super(appState, name);
    }
}
