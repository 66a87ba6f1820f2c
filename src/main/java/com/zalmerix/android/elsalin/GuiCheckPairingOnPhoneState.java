/*
 * GUI state that builds no screen of its own: on display it checks whether this device is paired
 * and at once tells the launch activity's state machine which branch to take.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;

public class GuiCheckPairingOnPhoneState implements GuiState {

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
	 * Returns whatever rootLayout the current content view has, which may be null; the machine
	 * passed to setUIStateMachine is ignored in favor of appState.launchActivity.uism.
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

	public GuiCheckPairingOnPhoneState(AppState as, String nm) {
		appState = as;
		name = nm;
	}
}
