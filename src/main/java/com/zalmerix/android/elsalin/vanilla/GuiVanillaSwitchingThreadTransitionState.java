/*
 * Vanilla form of the thread-switching transition state, which hands the app state and name
 * unchanged to the generic one.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericSwitchingThreadTransitionState;

public class GuiVanillaSwitchingThreadTransitionState
	extends
		GuiGenericSwitchingThreadTransitionState

{
	public GuiVanillaSwitchingThreadTransitionState(AppState appState, String name)
	{
		super(appState, name);
	}
}
