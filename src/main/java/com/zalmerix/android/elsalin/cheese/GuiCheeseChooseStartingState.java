/*
 * Starting-choice state that reuses the generic base unchanged, passing the app state and name.
 */
package com.zalmerix.android.elsalin.cheese;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiChooseStartingState;

public class GuiCheeseChooseStartingState extends GuiChooseStartingState
{
	public GuiCheeseChooseStartingState(AppState appState, String name)
	{
		super(appState, name);
	}
}
