/*
 * Inbox-building screen state that passes its layout and its progress and paper drawables to the
 * generic base and forces handwriting. When the base reports the inbox ready, it injects the
 * vsmInboxReady event, so setUIStateMachine must run before that.
 */
package com.zalmerix.android.elsalin.cheese;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericBuildInboxState;
import com.zalmerix.android.elsalin.R;

public class GuiCheeseBuildInboxState extends GuiGenericBuildInboxState
{
	private AppState appState;
	private CheeseTabletUIStateMachine uism;

	public GuiCheeseBuildInboxState(AppState appState, String name)
	{
		super(appState, name, R.layout.cheese_build_inbox, R.drawable.cheese_xmas_progress_filling, R.drawable.cheese_xmas_paper);
		this.appState = appState;
		
		this.forceHandwriting();
	}

	@Override
	public void inboxReady()
	{
		uism.vsmInboxReady.inject();
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism)
	{
		super.setUIStateMachine(uism);
		// The cast throws ClassCastException for any other state machine type.
		this.uism = (CheeseTabletUIStateMachine)uism;
	}

	@Override
	public RelativeLayout display(Activity activity)
	{
		return super.display(activity);
	}

	@Override
	public void discard(Activity activity)
	{
		super.discard(activity);
	}
}
