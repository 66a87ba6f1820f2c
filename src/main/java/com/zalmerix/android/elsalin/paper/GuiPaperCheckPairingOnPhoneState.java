/*
 * Paper variant of GuiCheckPairingOnPhoneState that adds no behaviour and only forwards the app
 * state and name.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiCheckPairingOnPhoneState;

public class GuiPaperCheckPairingOnPhoneState extends GuiCheckPairingOnPhoneState {
	public GuiPaperCheckPairingOnPhoneState(AppState appState, String name) {
		super(appState, name);
	}
}
