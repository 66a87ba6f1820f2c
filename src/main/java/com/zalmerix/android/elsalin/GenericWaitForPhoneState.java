/*
 * GUI state that shows a portrait wait screen with the G+ account name and polls every 500 ms
 * until pairing completes. A Timer thread posts an empty message while the state is visible, and
 * the Handler runs refresh, which either reports G+ sign-out or, once a password is stored,
 * records the G+ id and advances the state machine. setUIStateMachine must run before polling
 * starts; discard stops the timer.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;

import java.util.Timer;
import java.util.TimerTask;

public class GenericWaitForPhoneState implements GuiState {

	private AppState appState;
	private String name;
	private Activity activity;
	/**
	 * Lock the timer task holds while it reads visible.
	 */
	private Object syncObj = new Object();
	private boolean visible;
	private Timer refreshTimer;
	private View sFocusView;
	private UIStateMachine uism;
	
	private void DBG(String m) {
		DBG.write(m);
	}
	
	/**
	 * The activity taken from appState here is the one the Handler later passes to refresh.
	 */
	public GenericWaitForPhoneState(AppState _appState, String _name, boolean vanillaUi)
	{
		appState = _appState;
		name = _name;
		activity = appState.activity;
	}
	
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
	public RelativeLayout display(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity.setContentView(R.layout.vanilla_t_wait_for_p);
		visible = true;
		
		RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.rootLayout);
		TextView tv = (TextView) rootLayout.findViewById(R.id.plusIdTextView);
		String plusName = appState.gPlusService.getGPlusClient().getAccountName();
    	tv.setText(plusName);    	
    	sFocusView = rootLayout.findViewById(R.id.sfocusBgView);
    	// Posted so it runs after layout, when the width is known; height becomes width * 573 /
    	// 720, e.g. 720 px gives 573.
    	sFocusView.post(new Runnable() {
			@Override
			public void run() {
				DBG.write("sFocuseView is "+sFocusView.getWidth()+"x"+sFocusView.getHeight());
				int w = sFocusView.getWidth();
				int h = w * 573 / 720;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
				sFocusView.setLayoutParams(lp);
			} });
    	
    	refreshTimer = new Timer();
		// Fires at once, then every 500 ms on the Timer's own thread, so the UI work is handed to
		// refreshHandler instead of being done here.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(syncObj)
				{
					if(visible)
					{
						refreshHandler.sendEmptyMessage(0);
					}

				}
			}
		}, 0, 500);
		
		Button signOutButton = (Button) rootLayout.findViewById(R.id.signOutButton);
		signOutButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Revoke is requested only while signed in; otherwise the tap does nothing.
				if(appState.gPlusService.isSignedInToGPlus())
				{
					// Only possible to run if also signed in.
					appState.launchActivity.startGPlusRevoke();
				}
			}
		});
		
		return rootLayout;
	}

	@Override
	public void refresh(Activity activity) {
		if(visible)
		{
			DBG.write("refresh");
			if(appState.gPlusService.isSignedInToGPlus() == false) {
				uism.signedOutOfGPlus();
			} else {
				DBG.write("signed in");
				// A non-empty stored password marks pairing as complete. The G+ id is stored
				// before gPlusIdKnown so the next state can read it, once the current person is
				// known, and G+ sign-out comes last.
				if(DinamoCoreActivity.getStoredPlainPassword(activity).length()>0 && appState.gPlusService.getGPlusClient().getCurrentPerson() != null) {
					DBG.write("Yay length");
					DinamoCoreActivity.setGPlusId(activity, appState.gPlusService.getGPlusClient().getCurrentPerson().getId());
					uism.gPlusIdKnown();
					appState.launchActivity.startGPlusSignOut();
				}
			}
		}
	}

	/**
	 * A Handler built without a Looper argument runs handleMessage on the looper of the thread
	 * that constructs this state.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {

			refresh(activity);
        }        
    };
    
    
    
	@Override
	public void discard(Activity activity) {
		visible = false;
		refreshTimer.cancel();
		refreshTimer = null;
	}

	@Override
	public void postDiscard(Activity activity) {
	}

	@Override
	public void setUIStateMachine(UIStateMachine stateMachine) {
		uism = stateMachine;
	}

}
