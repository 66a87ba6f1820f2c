/*
 * Vanilla variant of the tablet pairing check state that adds nothing and passes its constructor
 * arguments straight to the superclass.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiCheckPairingOnTabletState;

public class GuiVanillaCheckPairingOnTabletState extends GuiCheckPairingOnTabletState {
    public GuiVanillaCheckPairingOnTabletState(AppState appState, String name)
    {
        super(appState, name);
    }
}
