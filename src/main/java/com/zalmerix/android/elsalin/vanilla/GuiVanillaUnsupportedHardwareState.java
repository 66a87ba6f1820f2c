/*
 * Shows a fixed screen for unsupported hardware as one state of the vanilla UI state machine:
 * display() loads its layout and applies the action bar typeface, while the other callbacks do
 * nothing.
 */
package com.zalmerix.android.elsalin.vanilla;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

public class GuiVanillaUnsupportedHardwareState
	implements
		GuiState
{
	@SuppressWarnings("unused")
	private VanillaTabletUIStateMachine uism;
	private AppState appState;
	private String name;
	private boolean visible;
	@SuppressWarnings("unused")
	private Activity activity;

	public GuiVanillaUnsupportedHardwareState(AppState s, String n)
	{
		appState = s;
		name = n;
		activity = appState.activity;
	}

	@Override
	public void helpPressed()
	{
	}

	@Override
	public boolean backPressed(Activity activity)
	{
		// Always false; this state does nothing on back.
		return false;
	}

	@Override
	public void preDisplay(Activity activity)
	{
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public RelativeLayout display(Activity activity)
	{
		activity.setContentView(R.layout.vanilla_unsupported_hardware);

		// The root is looked up by id after setContentView, so the layout must contain a
		// RelativeLayout with id rootLayout.
		RelativeLayout rootLayout = (RelativeLayout)activity
				.findViewById(R.id.rootLayout);

		appState.ourActionBar.setTypeface(rootLayout);

		return rootLayout;
	}

	@Override
	public void refresh(Activity activity)
	{
	}

	@Override
	public void discard(Activity activity)
	{
	}

	@Override
	public void postDiscard(Activity activity)
	{
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism)
	{
		// The cast throws ClassCastException unless the machine is a VanillaTabletUIStateMachine.
		this.uism = (VanillaTabletUIStateMachine)uism;
	}
}
