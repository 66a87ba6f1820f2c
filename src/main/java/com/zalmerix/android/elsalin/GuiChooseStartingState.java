/*
 * Pass-through GUI state: displaying it hands the choice of the first real state to the launch
 * activity and shows no screen of its own.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;

public class GuiChooseStartingState implements GuiState {
	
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
	
		@Override
		public RelativeLayout display(Activity activity) 
		{
			// Looked up from whatever content is already set, so it may be null; every other
			// callback in this state does nothing.
			RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.rootLayout);

			// Choose type of starting state..
			appState.launchActivity.chooseStartingState();
			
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
	
		public GuiChooseStartingState(AppState as, String nm) {
			appState = as;
			name = nm;
		}

}
