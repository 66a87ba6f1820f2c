/*
 * Shared helpers for a conversation screen: saving the reply as a draft, showing the message-limit
 * countdown and limit screen for cohort users, adding a sent-from tag, and marking a thread's
 * messages read. appState and replyEditText are not set here, so a subclass must assign them
 * before calling the helpers that use them.
 */
package com.zalmerix.android.elsalin;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageThread;
import com.elsalin.core.tablet.SmsSyncer;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.DataLogger;

public class GenericThreadState {

	protected AppState appState;
	protected EditText replyEditText;
	private UIStateMachine usm;
	private View sFocusView;

	/**
	 * Saves only non-empty text, keyed by the selected correspondent's name; an empty reply does
	 * not touch the draft store.
	 */
	protected void saveDraft()
	{
		String text = replyEditText.getText().toString();
    	if(text.length()!=0) {
            appState.draftDB.saveDraftMessage(appState.selectedThread.correspondent.name, text);
        }
	}
	
	protected void checkMsgCountDown()
	{
		// feature logic!
		if(CohortUtil.isPartOfCohort(appState) && CohortUtil.hasPaid(appState) == false)
		{
			EditText edt = (EditText) appState.activity.findViewById(R.id.replyEditText);
			if(edt != null)
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) edt.getLayoutParams();
				// 180 dp converted to pixels, e.g. 360 px at density 2.0, reserved at the reply
				// box's right edge.
				int rm = (int) (180 * appState.activity.getResources().getDisplayMetrics().density);
				layoutParams.rightMargin =  rm;
				edt.setLayoutParams(layoutParams);
			}
			
			TextView msgCountDown = (TextView) appState.activity.findViewById(R.id.msgCountDown);
			if(msgCountDown != null)
			{
	        	String cohortMsg = CohortUtil.getTextToDisplay(appState);
	        	if((msgCountDown != null)&&(cohortMsg != null))
		        {
		        	msgCountDown.setText(cohortMsg);
					msgCountDown.setVisibility(View.VISIBLE);
		        }
			}
			if(CohortUtil.isUpFront(appState))
			{
				// We also enable a button to buy adv free, only for these users!
				Button but = (Button) appState.activity.findViewById(R.id.buyUnlimited);
				if(but != null)
				{
					but.setVisibility(View.VISIBLE);
					but.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							appState.launchActivity.showBuyAdvFreeDialog();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Replaces the whole content view with the limit notice when CohortUtil says to, and keeps usm
	 * so ticking the checkbox can call appResumed; unticking does nothing.
	 */
	protected void showMsgLimitScreen(final UIStateMachine usm) {
		if(CohortUtil.displayNotice(appState))
        {
			this.usm = usm;
        	appState.activity.setContentView(R.layout.message_limit_msg);
        	RelativeLayout rootLayout = (RelativeLayout) appState.activity.findViewById(R.id.rootLayout);
        	
        	TextView tv = (TextView) rootLayout.findViewById(R.id.textView1);
        	tv.setText("You have sent "+CohortUtil.NUM_TEXTS_ALLOWED+" texts from your Tablet.  To send more, please upgrade to Elsalin Premium for unlimited usage.");
        	sFocusView = rootLayout.findViewById(R.id.sfocusBgView);
        	
        	// Runs after layout so the width is known, then sets height to width * 573 / 720, e.g.
        	// 720 px wide gives 573 px tall, 1080 gives 859 after integer division.
        	sFocusView.post(new Runnable() {
    			@Override
    			public void run() {
    				DBG.write("sFocuseView is "+sFocusView.getWidth()+"x"+sFocusView.getHeight());
    				int w = sFocusView.getWidth();
    				int h = w * 573 / 720;
    				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
    				sFocusView.setLayoutParams(lp);
    			} });

            CheckBox cb = (CheckBox) rootLayout.findViewById(R.id.tcCheckBox);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView,
    					boolean isChecked) {
    				if(isChecked)
    				{
    					usm.appResumed();
    				}
    			}
            });
            
            Button but = (Button) rootLayout.findViewById(R.id.buyAdvButton1);
            if(but != null)
            {
            	but.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					appState.launchActivity.showBuyAdvFreeDialog();
    				}
    			});
            }
        }        
	}
	
	public void addSentFromTag()
	{
		// Adds the tag only when the trimmed reply is empty, so whitespace-only input is replaced
		// by the tag preceded by two newlines; any real text is left as it is.
		if(FeatureLogic.hasSentFromTag(LaunchActivity.getInstance()))
		{
			String text = replyEditText.getText().toString().trim();
	    	if(text.length()==0) {
	    		text += "\n\n--Sent from my Tablet using Elsalin goo.gl/UdHVP";
	    		replyEditText.setText(text);
	    		DBG.write("Inserting 'sent from' message");
	    	}
		} else {
			DBG.write("has no sentFromTag feature logic !");
		}
	}
	
	protected void markThreadAsRead(ShortMessageThread thread) 
	{
		// Does nothing unless the thread reports unread messages; the thread itself is flagged
		// read locally even when no syncer exists.
		if(thread.hasUnreadMessages == true) {
			thread.readLocally = true;
			thread.iterateOverMessages(new ShortMessageThread.Iterator() {
				@Override
				public void processMessage(ShortMessage message) {
					// Each message not yet read on either side is logged once, flagged locally so
					// a later pass skips it, and sent to the syncer by key if one exists.
					if((message.read == false)&&(message.readLocally == false))
					{
						if(message.readLocally == false)
						{
							DataLogger.log("TAB-READMSG", "1");
						}
						message.readLocally = true;
						TabletController ctrl = appState.tabletController;
						SmsSyncer syncer = TabletController.getSmsSyncer();
						DBG.write("Would mark '"+message.key+"' as read");		
						if(syncer != null)
						{
							syncer.markAsRead(message.key);
						}
					}
					
				}
			});
		}			
	}

}
