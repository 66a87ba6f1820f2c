/*
 * Vanilla variant of the sign-in state. Its constructor and its setUIStateMachine override add
 * nothing and only pass their arguments to the superclass.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericGPlusSignInState;

public class GuiVanillaGPlusSignInState extends GuiGenericGPlusSignInState {
    @Override
    public void setUIStateMachine(UIStateMachine uism) {
        super.setUIStateMachine(uism);
    }

    public GuiVanillaGPlusSignInState(AppState appState, String name)
    {
        super(appState, name);
    }
}
