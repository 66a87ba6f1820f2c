/*
 * Paper variant of GuiCheckPairingOnTabletState that adds no behaviour and only forwards the app
 * state and name.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiCheckPairingOnTabletState;

public class GuiPaperCheckPairingOnTabletState extends GuiCheckPairingOnTabletState {
	public GuiPaperCheckPairingOnTabletState(AppState appState, String name) {
		super(appState, name);
	}
}
