/*
 * GUI state with no screen of its own: on display it reads the pairing status and immediately
 * signals paired or notPaired to the launch activity's state machine.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;

public class GuiCheckPairingOnTabletState implements GuiState {

	private AppState appState;
	private String name;
	private boolean visible;
	
	@Override
	public void helpPressed() {
	}

	@Override
	public void preDisplay(Activity activity) {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean backPressed(Activity activity) {
		return false;
	}

	/**
	 * The root layout comes from the content already set and may be null; the state machine given
	 * to setUIStateMachine is not used, appState.launchActivity.uism is.
	 */
	@Override
	public RelativeLayout display(Activity activity) 
	{
		RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.rootLayout);

		if(LaunchActivity.isPaired(activity)) {
			appState.launchActivity.uism.paired();
		} else {
			appState.launchActivity.uism.notPaired();		
		}
		
		return rootLayout;
	}

	@Override
	public void refresh(Activity activity) {		
	}

	@Override
	public void discard(Activity activity) {
	}

	@Override
	public void postDiscard(Activity activity) {
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism) {
	}

	public GuiCheckPairingOnTabletState(AppState as, String nm) {
		appState = as;
		name = nm;
	}
}
