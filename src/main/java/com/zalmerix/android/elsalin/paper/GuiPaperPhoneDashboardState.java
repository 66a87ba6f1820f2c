/*
 * Tablet paper variant of the phone dashboard state that only forwards its constructor arguments.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiPhoneDashboardState;

public class GuiPaperPhoneDashboardState extends GuiPhoneDashboardState {

	public GuiPaperPhoneDashboardState(AppState appState, String name) {
		super(appState, name);
	}
}
