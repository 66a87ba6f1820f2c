/*
 * Paper-themed Google+ sign-in state; all of its behaviour comes from the generic sign-in state,
 * to which both its constructor and setUIStateMachine pass straight through.
 */
package com.zalmerix.android.elsalin.paper;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericGPlusSignInState;

public class GuiPaperGPlusSignInState extends GuiGenericGPlusSignInState {

    @Override
    public void setUIStateMachine(UIStateMachine uism) {
        super.setUIStateMachine(uism);
    }

    public GuiPaperGPlusSignInState(AppState appState, String name) {
        super(appState, name);
    }
}
