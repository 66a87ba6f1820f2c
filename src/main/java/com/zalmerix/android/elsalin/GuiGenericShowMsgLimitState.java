/*
 * Shows the tablet's send-limit notice, with a checkbox to continue and an optional purchase
 * button. display() inflates the layout, sizes the header view after layout, fills in the allowed
 * count, and wires both controls. Ticking the box tells the state machine the inbox is ready. A
 * back press returns true here, unlike the other states in this package, which return false.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;

public class GuiGenericShowMsgLimitState implements GuiState { 

	UIStateMachine uism;
	AppState appState;

	private View sFocusView;

	/**
	 * The name argument is ignored; getName() always returns the fixed string.
	 */
	public GuiGenericShowMsgLimitState(AppState appState,String s) {
		this.appState=appState;
	}
	
	@Override
	public String getName() {
		return "ShowMsgLimit";
	}

	@Override
	public void helpPressed() {
	}

	@Override
	public boolean backPressed(Activity activity) {
		return true;
	}

	@Override
	public void preDisplay(Activity activity) {
	}

	@Override
	public RelativeLayout display(Activity activity) {
		activity.setContentView(R.layout.message_limit_msg);
		RelativeLayout rootLayout=(RelativeLayout)activity.findViewById(R.id.rootLayout);
		
		sFocusView=rootLayout.findViewById(R.id.sfocusBgView);
		// Same post-layout sizing as the sign-in screen: height is width*573/720, so a width of
		// 720 gives 573.
		sFocusView.post(new Runnable() {
			@Override
			public void run() {
				DBG.write("sFocuseView is "+sFocusView.getWidth()+"x"+sFocusView.getHeight());
				int w=sFocusView.getWidth();
				int h=w*573/720;
				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(w,h);
				sFocusView.setLayoutParams(lp);
			}
		});		
		
		TextView textView=(TextView)rootLayout.findViewById(R.id.textView1);
		
		textView.setText("You can send "+CohortUtil.NUM_TEXTS_ALLOWED+" texts from your Tablet.  To send more, please upgrade to Elsalin Premium for unlimited usage.");
		
		CheckBox cb=(CheckBox)rootLayout.findViewById(R.id.tcCheckBox);
		// Ticking moves on through the state machine; unticking does nothing.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					uism.inboxReady();
				}
			}
		});
		
		Button buyAdvButton=(Button)rootLayout.findViewById(R.id.buyAdvButton1);
		// The lookup can return null, so the listener is attached only when the layout has this
		// button.
		if (buyAdvButton!=null) {
			buyAdvButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appState.launchActivity.showBuyAdvFreeDialog();
				}
			});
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
		this.uism=uism;
	}	
}
