/*
 * Tablet pairing check state that reuses the generic base unchanged, passing the app state and
 * name.
 */
package com.zalmerix.android.elsalin.cheese;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiCheckPairingOnTabletState;

public class GuiCheeseCheckPairingOnTabletState extends GuiCheckPairingOnTabletState
{
	public GuiCheeseCheckPairingOnTabletState(AppState appState, String name)
	{
		super(appState, name);
	}
}
