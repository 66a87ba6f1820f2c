/*
 * Shows a fixed screen for hardware that is not supported. display inflates the layout, applies
 * the action bar typeface to its views and returns the root, while the other lifecycle callbacks
 * do nothing and backPressed returns false.
 */
package com.zalmerix.android.elsalin.cheese;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

public class GuiCheeseUnsupportedHardwareState implements GuiState
{
	private CheeseTabletUIStateMachine uism;
	private boolean visible;
	private AppState appState;
	private String name;
	private Activity activity;

	public GuiCheeseUnsupportedHardwareState(AppState appState, String name)
	{
		this.appState = appState;
		this.name = name;
		activity = appState.activity;
	}
	
	@Override
	public void helpPressed()
	{
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public boolean backPressed(Activity activity)
	{
		return false;
	}

	@Override
	public void preDisplay(Activity activity)
	{
	}

	@Override
	public RelativeLayout display(Activity activity)
	{
		// The layout is inflated fresh on each call, and the rootLayout id must exist in it or the
		// typeface call gets null.
		activity.setContentView(R.layout.vanilla_unsupported_hardware);
		RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.rootLayout);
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
		// The cast throws ClassCastException if the machine passed in is not a
		// CheeseTabletUIStateMachine.
		this.uism = (CheeseTabletUIStateMachine) uism;
	}
}
