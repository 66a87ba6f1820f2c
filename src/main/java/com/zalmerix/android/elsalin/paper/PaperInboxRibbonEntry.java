/*
 * Inflates and fills one inbox row for a message thread: name, photo, unread badge and the
 * thread's last message with its timestamp and a sent or received bubble. A touch listener dims
 * the row once a press lasts 100 ms, using a Timer that messages a Handler made on the touch
 * thread, and restores full opacity on release or any other non-move action. On release it also
 * scrolls the row to the top and switches to the reply screen. Callers take the finished views
 * through getViewGroup and getMessageView.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageThread;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.toolbox.DateHelper;

import java.util.Timer;
import java.util.TimerTask;

/** A fully self contained view group for a single ribbon in the paper inbox
 * A set of these  make up the scrollable list that represents the inbox
 */
public class PaperInboxRibbonEntry {
	private AppState appState;

	private ViewGroup theViewGroup;
	private TextView nameTv; 
	private ImageView photoIv;
	private ImageView unreadBadge;
	private ViewGroup paperView;
	private TextView messageTextTv;
	private TextView rxTimestampTv;
	private TextView txTimestampTv;
	private ShortMessageThread thread;

	private ScrollView scrollView;
	/**
	 * Created on the first touch; the Timer thread cannot change views, so it sends this handler a
	 * message instead.
	 */
	private Handler dimmer;
	/**
	 * True from press until release or cancel; checked both in the timer task and in the handler,
	 * so a tap released within 100 ms leaves the row undimmed.
	 */
	private boolean dimMe;

	private void maybeCreateDimmer(){
		if(this.dimmer == null){
			this.dimmer = new Handler(){
				@SuppressLint("NewApi")
        public void handleMessage(Message msg){
					if(PaperInboxRibbonEntry.this.dimMe)
					  PaperInboxRibbonEntry.this.theViewGroup.setAlpha(0.5f);
				}
			};
		}
	}
	ViewGroup getViewGroup(){
		return this.theViewGroup;
	}
	ViewGroup getMessageView(){
		return this.paperView;
	}
	/**
	 * Scrolls by the gap between the row's top and the current scroll offset so the row starts at
	 * the top of the viewport, e.g. scrollY 300 and row top 480 scroll by 180.
	 */
	private void scrollToTop(){
		int y1 = this.scrollView.getScrollY();
		int y2 = y1 + this.scrollView.getHeight();
		int y3 = this.theViewGroup.getTop();
		int y4 = this.theViewGroup.getBottom();
		DBG.write("Y1: "+y1);
		DBG.write("Y2: "+y2);
		DBG.write("Y3: "+y3);
		DBG.write("Y4: "+y4);
		int dy;
		// dy is zero exactly when the row's top equals the scroll offset.
		if(y3 >= y1 && y3 <= y1) dy = 0;
		else dy = y3 - y1;

		DBG.write("DY: "+dy);
		if(dy != 0) this.scrollView.smoothScrollBy(0, dy);
	}
	PaperInboxRibbonEntry(AppState appState, ShortMessageThread thread, ScrollView scrollView){
		this(appState, thread, scrollView, true);
	}
	PaperInboxRibbonEntry(AppState appState, ShortMessageThread thread, ScrollView scrollView, boolean messageVisible){
		this.appState = appState;
		this.thread = thread;
		this.scrollView = scrollView;
		// The row shows the last message, so the thread needs at least one message.
		ShortMessage msg = thread.messages[thread.messages.length - 1];
		// Inflated with no parent; whoever adds the row supplies its layout params.
		this.theViewGroup = (ViewGroup)appState.layoutInflater.inflate(R.layout.paper_inbox_entry, null, false);
		this.nameTv = (TextView)this.theViewGroup.findViewById(R.id.nameTextView);
		this.photoIv = (ImageView)this.theViewGroup.findViewById(R.id.photoImageView);
		this.unreadBadge = (ImageView)this.theViewGroup.findViewById(R.id.unreadBadge);
		this.paperView = (ViewGroup)this.theViewGroup.findViewById(R.id.paperView);
		this.messageTextTv = (TextView)this.theViewGroup.findViewById(R.id.messageTextView);
		this.rxTimestampTv = (TextView)this.theViewGroup.findViewById(R.id.rxTimestampTextView);
		this.txTimestampTv = (TextView)this.theViewGroup.findViewById(R.id.txTimestampTextView);

		this.theViewGroup.setOnTouchListener(new View.OnTouchListener(){
			private Timer dimMeTimer;
			@SuppressLint("NewApi") @Override
			public boolean onTouch(View v, MotionEvent event){

				DBG.write("On TOuch: "+event.getAction());
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					PaperInboxRibbonEntry.this.maybeCreateDimmer();
					PaperInboxRibbonEntry.this.dimMe = true;
					// Each press makes a fresh Timer, and the task cancels its own timer after
					// firing once.
					final Timer timer = this.dimMeTimer = new Timer();
					dimMeTimer.schedule(new TimerTask(){

						@Override
						public void run() {
							if(PaperInboxRibbonEntry.this.dimMe) PaperInboxRibbonEntry.this.dimmer.sendEmptyMessage(0);
							timer.cancel();

						}
					}, 100);
					break;
				// Moves leave the pending dim and the gesture in place.
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					PaperInboxRibbonEntry.this.dimMe = false;
					v.setAlpha(1f);
					DBG.write("Click on: '"+PaperInboxRibbonEntry.this.thread.correspondent.name+"'");
					PaperInboxRibbonEntry.this.scrollToTop();
					PaperInboxRibbonEntry.this.appState.launchActivity.switchToReply();

					break;
				default:
					PaperInboxRibbonEntry.this.dimMe = false;
					v.setAlpha(1f);
					break;
				}
				// Returning true consumes every event, so the row gets the whole gesture through
				// to release.
				return true;
			}

		});

		if(thread.hasUnreadMessages) this.unreadBadge.setVisibility(View.VISIBLE);
		else this.unreadBadge.setVisibility(View.INVISIBLE);
		if(thread.correspondent.photo != null) this.photoIv.setImageBitmap(thread.correspondent.photo);
		if(messageVisible){


			this.messageTextTv.setText(msg.text);
			// Sent messages fill the tx timestamp and hide the rx one; received messages do the
			// reverse.
			if(msg.sent){
			  appState.setTxTypeface(this.messageTextTv);
				this.txTimestampTv.setText(DateHelper.dateToString(appState.activity, msg.timestamp));
				this.rxTimestampTv.setVisibility(View.INVISIBLE);
				this.messageTextTv.setBackgroundResource(R.drawable.paper_tx_bubble);
			}
			else {
			  appState.setRxTypeface(this.messageTextTv);
				this.rxTimestampTv.setText(DateHelper.dateToString(appState.activity, msg.timestamp));
				this.txTimestampTv.setVisibility(View.INVISIBLE);
				this.messageTextTv.setBackgroundResource(R.drawable.paper_rx_bubble);
			}


			this.nameTv.setText(thread.correspondent.name);
		}
		else {
			// With the message hidden, the name, text and timestamps are left unset.
			paperView.setVisibility(View.INVISIBLE);
		}


	}

}
