/*
 * Paper variant of GuiChooseStartingState that adds no behaviour and only forwards the app state
 * and name.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiChooseStartingState;

public class GuiPaperChooseStartingState extends GuiChooseStartingState {
	public GuiPaperChooseStartingState(AppState appState, String name) {
		super(appState, name);
	}
}
