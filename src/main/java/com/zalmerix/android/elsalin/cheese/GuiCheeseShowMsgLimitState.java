/*
 * Message-limit screen for the cheese UI, behaving as GuiGenericShowMsgLimitState built with the
 * same app state and name.
 */
package com.zalmerix.android.elsalin.cheese;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericShowMsgLimitState;

public class GuiCheeseShowMsgLimitState extends GuiGenericShowMsgLimitState
{
	public GuiCheeseShowMsgLimitState(final AppState appState, final String name)
	{
		super(appState, name);
	}
}
