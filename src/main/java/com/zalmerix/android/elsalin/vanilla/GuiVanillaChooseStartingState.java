/*
 * Vanilla variant of the starting-choice state that adds nothing and passes its constructor
 * arguments straight to the superclass.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiChooseStartingState;

public class GuiVanillaChooseStartingState extends GuiChooseStartingState {
    public GuiVanillaChooseStartingState(AppState appState, String name)
    {
        super(appState, name);
    }
}
