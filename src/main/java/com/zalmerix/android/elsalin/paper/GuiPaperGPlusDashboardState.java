/*
 * Shows whether the Google+ client is signed in and the account name, with "UNKNOWN" when there is
 * no client or no connection. The sign-out button starts sign-out, clears the stored id and
 * injects the id-unknown event. Back presses go to the phone state machine, if there is one. The
 * constructor stores only the app state and name, so setUIStateMachine must be called before the
 * sign-out button can work.
 */
package com.zalmerix.android.elsalin.paper;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.ui.UIStateMachine;
import com.google.android.gms.plus.PlusClient;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

public class GuiPaperGPlusDashboardState implements GuiState {

    private boolean visible;
    private String name;
    private AppState appState;
	private PaperPhoneUIStateMachine uism;
 
    @Override
    public void helpPressed() {}

    public void preDisplay(Activity activity) {}

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean backPressed(Activity activity) {

        boolean res = false;

        // Without a phone state machine, back is not consumed and false is returned.
        if(uism != null) {
            uism.vsmBackPressed.inject();
            res = true;
        }

        return res;
    }
    @Override
    public RelativeLayout display(Activity activity) {
        
    	activity.setContentView(R.layout.gplus_dashboard);
        RelativeLayout rootLayout = (RelativeLayout)activity.findViewById(R.id.rootLayout);
        View v = appState.ourActionBar.add(rootLayout);
        appState.ourActionBar.setTypeface(rootLayout);
        appState.ourActionBar.hideNewMsg(v);
        
        PlusClient client = appState.phoneController.getGPlusClient();
        
        TextView tv = (TextView)rootLayout.findViewById(R.id.gPlusStatusTv);
        if(client == null) {
        	tv.setText("UNKNOWN");        
        } else {
        	if(client.isConnected())
        		tv.setText("Signed-In");
        	else
        		tv.setText("Disconnected");
        }
                
        tv = (TextView)rootLayout.findViewById(R.id.gPlusUserTv);
        // The account name is read only from a connected client.
        if((client == null) || (client.isConnected() == false)) {
        	tv.setText("UNKNOWN");
        } else {
        	tv.setText(client.getAccountName());
        }
         
        rootLayout.findViewById(R.id.gPlusSignOut).setOnClickListener(new View.OnClickListener() {
       			public void onClick(View v) {
       				// Sign-out starts and the stored id is set to empty before the state machine
       				// hears that the id is unknown.
       				appState.launchActivity.startGPlusSignOut();
       				appState.launchActivity.setGPlusId("");
       				uism.vsmGPlusIdUnknown.inject();
       			}
       	});

        return rootLayout;
    }

    @Override
    public void refresh(Activity activity) {}

    @Override
    public void discard(Activity activity) {

    }

    @Override
    public void postDiscard(Activity activity) {
    }

	/**
	 * Only a PaperPhoneUIStateMachine is kept; any other type leaves uism as it was.
	 */
	public void setUIStateMachine(UIStateMachine uism) {
        if(uism instanceof PaperPhoneUIStateMachine) {
            this.uism = (PaperPhoneUIStateMachine)uism;
        }
	}
    
	public GuiPaperGPlusDashboardState(AppState appState, String name) {
        this.appState = appState;
        this.name = name;
	}

}
