/*
 * Vanilla variant of the phone pairing check state that adds nothing and passes its constructor
 * arguments straight to the superclass.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiCheckPairingOnPhoneState;

public class GuiVanillaCheckPairingOnPhoneState extends GuiCheckPairingOnPhoneState {
    public GuiVanillaCheckPairingOnPhoneState(AppState appState, String name)
    {
        super(appState, name);
    }
}
