/*
 * Thread-switching transition state for the cheese UI, behaving as
 * GuiGenericSwitchingThreadTransitionState built with the same app state and name.
 */
package com.zalmerix.android.elsalin.cheese;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericSwitchingThreadTransitionState;

public class GuiCheeseSwitchingThreadTransitionState extends GuiGenericSwitchingThreadTransitionState
{
	public GuiCheeseSwitchingThreadTransitionState(final AppState appState, final String name)
	{
		super(appState, name);
	}
}
