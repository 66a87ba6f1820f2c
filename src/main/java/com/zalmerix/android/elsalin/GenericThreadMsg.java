/*
 * Builds the row view for one message in a conversation: it inflates the vanilla or paper entry
 * layout, sets the text, and styles the row by direction. The view is inflated without a parent,
 * so the caller must attach getViewGroup() itself.
 */
package com.zalmerix.android.elsalin;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessage;
import com.zalmerix.android.toolbox.DateHelper;

public class GenericThreadMsg {
	
	public ViewGroup getViewGroup()
	{
		return theViewGroup;
	}
	
	private ViewGroup theViewGroup;
	private AppState appState;
	private ShortMessage msg;
	private TextView textTv;
	private TextView txTsTv;
	private TextView rxTsTv;
	
	public GenericThreadMsg(AppState _appState, ShortMessage m)
	{
		appState = _appState;
		msg = m;
		int id = appState.vanillaUi ? R.layout.vanilla_thread_entry : R.layout.paper_thread_entry;
		theViewGroup = (ViewGroup) appState.layoutInflater.inflate(id, null, false);
		textTv = (TextView) theViewGroup.findViewById(R.id.messageTextView);
		textTv.setText(msg.text);
		txTsTv = (TextView) theViewGroup.findViewById(R.id.txTimestampTextView);
		rxTsTv = (TextView) theViewGroup.findViewById(R.id.rxTimestampTextView);
        // Sent messages are right-aligned, which requires the layout root to be a LinearLayout,
        // and show only the sending timestamp; received ones show only the receiving one.
        // INVISIBLE keeps the hidden timestamp's space.
        if(m.sent == true) {
        	appState.setTxTypeface(textTv);
        	((LinearLayout) theViewGroup).setGravity(Gravity.RIGHT);
        	rxTsTv.setVisibility(View.INVISIBLE);
        	txTsTv.setText(DateHelper.dateToString(appState.activity, m.timestamp));
        } else {
        	appState.setRxTypeface(textTv);
        	txTsTv.setVisibility(View.INVISIBLE);
        	rxTsTv.setText(DateHelper.dateToString(appState.activity, m.timestamp));
        }
	}

}
