/*
 * Vanilla form of the message-limit state, which passes the app state and name straight to
 * GuiCheeseShowMsgLimitState.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.cheese.GuiCheeseShowMsgLimitState;

public class GuiVanillaShowMsgLimitState
	extends
		GuiCheeseShowMsgLimitState
{
	public GuiVanillaShowMsgLimitState(AppState appState, String name)
	{
		super(appState, name);
	}
}
