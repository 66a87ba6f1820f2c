/*
 * Drives the screen for one selected conversation, as one state in a UI state machine: a message
 * list, a reply box, a send button, an animated background and a nameplate banner. display()
 * reuses a CheeseThreadView cached on appState, wires listeners to its list and footer, restores
 * any saved draft and records the list's full height. discard() unwinds all of that and sets
 * visible false, which the callbacks check before touching views. Sending waits for the soft
 * keyboard to close: a click sets sendPending, a 20 ms Timer guarded by syncObj posts to
 * sendHandler until the list is back to lvMaxSize, then sendHandler starts the SMS send and
 * sendQuickResultHandler reports the result. refresh() reloads the messages, keeps the footer in
 * view and clears the reply box once the draft shows up as the newest sent message.
 */
package com.zalmerix.android.elsalin.cheese;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.tablet.SmsSyncer;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.melviza.common.ui.TriggeredListViewWatcher;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GenericThreadState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.MyEditText;
import com.zalmerix.android.elsalin.NameplateRevealer;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.TabletController;

import java.util.Timer;
import java.util.TimerTask;

public class GuiCheeseThreadState extends GenericThreadState implements GuiState
{
	private String name;
	private Activity activity;
	private UIStateMachine uism;
	private RelativeLayout rootLayout;
	/**
	 * True from the end of display() until discard(); handlers, timers and posted runnables that
	 * may run later check it before touching views.
	 */
	private boolean visible;
	private View actionBar;
	/**
	 * Set by the first back press so later presses before the next display() don't stop the
	 * blizzard or cancel the state machine again.
	 */
	private boolean backPressed;
	private SurfaceView surfaceView;
	private CheeseBlizzard blizzard;
	private NameplateRevealer nameplateRevealer;
	private Bitmap rootImg;
	
	/**
	 * Lock for kbTimer, which is read and cancelled both on the Timer's own thread and from the
	 * handlers.
	 */
	private Object syncObj = new Object();

	/**
	 * Time of the last visible refresh(), used so that a scroll set off by the reload doesn't mark
	 * the thread read.
	 */
	private long lastRefreshTime;
	
	private TriggeredListViewWatcher threadScrollWatcher = new TriggeredListViewWatcher()
	{
		@Override
		public void scrollStarted()
		{
	    	ListView lv = threadView.getThreadListView();
	    	DBG.write("ThreadScroll started: ["+lv.getFirstVisiblePosition() + "-->" + lv.getLastVisiblePosition() + "]");
	    	
	    	// Only scrolls that start more than 1000 ms after refresh() count: a refresh at t and
	    	// a scroll at t+800 ms marks nothing read.
	    	if (System.currentTimeMillis() -lastRefreshTime > 1000)
	    	{
		    	markThreadAsRead(appState.selectedThread);
	    	}
	    	else DBG.write("Not marking anything as read, too soon since refresh");
	    	
	    	threadView.getThreadAdapter().clearFwdDel();
		}
		
		@Override
		public void scrollStopped()
		{
	    	ListView lv = threadView.getThreadListView();
	    	DBG.write("ThreadScroll stopped: ["+lv.getFirstVisiblePosition() + "-->" + lv.getLastVisiblePosition() + "]");
	    	// The list has one item before the messages and the footer after them, so with 5
	    	// messages positions above 5 mean the footer is on screen.
	    	if (lv.getLastVisiblePosition() > appState.selectedThread.messages.length)
	    	{
	    		DBG.write("******** FOOTER *********");
	    	}
		}
	};
	
	private ProgressDialog sendingProgress;
	private Handler sendQuickResultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A what of 0 means success; any other value is treated as failure.
			boolean success = msg.what == 0;
			if (success)
			{
				// The same single-argument draft call refresh() makes when the draft matches the
				// last sent message; the reply box is emptied only while the screen is shown.
				appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name);
				if (visible)
				{
					replyEditText.setText("");
				}
			}
			if ((sendingProgress != null) && sendingProgress.isShowing())
			{
				sendingProgress.dismiss();
			}
			// Cleared either way so the next send starts with no dialog.
			sendingProgress = null;
			if (!success)
			{
				// Off screen there is no view to anchor the dialog, so a Toast is shown instead.
				if (visible)showSendingFailed();
				else
				{
					Toast.makeText(activity, "Message Sending Failed", Toast.LENGTH_LONG).show();	
				}
			}
			else
			{
				Toast.makeText(activity, "Message Sent", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Largest list height seen so far, starting at 0; a smaller height means the keyboard is open,
	 * because display() sets SOFT_INPUT_ADJUST_RESIZE.
	 */
	private int lvMaxSize;
	private boolean sendPending;
	private Timer kbTimer;
	/**
	 * Called directly by a click when the keyboard is closed, or every 20 ms by kbTimer until it
	 * is; returns early while the list is still short.
	 */
	private Handler sendHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!visible)return;
			if (listView.getHeight() < lvMaxSize)return;
			
			// Stops the polling timer before sending so no further empty messages arrive.
			synchronized(syncObj)
			{
				if (kbTimer != null)
				{
					kbTimer.cancel();
					kbTimer = null;
				}
			}
			
			// sendPending lets only one send through per click, even if several timer messages are
			// already queued.
			if (sendPending)
			{
				sendPending = false;
				
				threadView.setDetailVisibility(true, false);

				// The text is saved as a draft before sending, so refresh() can drop it later when
				// the same text appears as a sent message.
				appState.draftDB.saveDraftMessage(appState.selectedThread.correspondent.name, replyEditText.getText().toString().trim());

				// The inbox timestamp taken before the send is passed on with the message.
				long minTimestamp = appState.inbox.timestamp;
				appState.msgToSend = replyEditText.getText().toString().trim();
				
				TabletController tabletController = appState.tabletController;
				SmsSyncer smsSyncer = TabletController.getSmsSyncer();
				smsSyncer.sendMessage(appState.selectedThread.getNumberToUse(), appState.msgToSend,
						minTimestamp, sendQuickResultHandler);
					
				sendingProgress = ProgressDialog.show(activity, "", "Sending. Please wait...", true);

			}
		}
	};
	
	private View threadFooterTouchView;
	private Button sendButton;
	private CheeseThreadView threadView;
	/**
	 * Tracks whether the send button is hidden, so maybeDisableSend() only changes visibility when
	 * the state flips.
	 */
	private boolean sendDisabled;
	private int tenDp;
	private TextWatcher msgTextChanged = new TextWatcher()
	{
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			maybeDisableSend();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	private ListView listView;
	
	/**
	 * Shares one NameplateRevealer through appState, creating it on first use, so later instances
	 * of this state reuse it.
	 */
	public GuiCheeseThreadState(AppState appState, String name)
	{
		this.appState = appState;
		this.name = name;
		activity = appState.activity;
		
		if (appState.threadNameplateRevealer == null)
		{
			appState.threadNameplateRevealer = new NameplateRevealer(appState, R.layout.cheese_thread_banner);
		}
		this.nameplateRevealer = appState.threadNameplateRevealer;
		this.tenDp = DisplaySize.dpToPixels(appState.displayMetrics, 10);
	}

	private void scrollToInitialPos()
	{
		if (visible)
		{
			// Puts the footer item, index 1 + message count, at getHeight() - FOOT_SCROLL_OFFSET
			// from the top, so the layout needs a real height first.
			listView.setSelectionFromTop(1+appState.selectedThread.messages.length, listView.getHeight()-threadView.FOOT_SCROLL_OFFSET);
		}
		
	}
	
	@Override
	public void helpPressed()
	{
		if (visible)
		{
			// A list shorter than lvMaxSize means the keyboard is up; it is hidden first and the
			// scroll waits 400 ms so it uses the list's restored height.
			if (listView.getHeight() < lvMaxSize)
			{
				hideKeyboard(replyEditText);
				
				listView.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						scrollToInitialPos();
					}
				}, 400);
				
			}
			else
			{
				scrollToInitialPos();
			}
		}
	}

	/**
	 * Uses the window token of the given view, so any view attached to this screen's window works.
	 */
	private void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void startReplyTransition()
	{
		uism.replyPressed();
	}

	@Override
	public String getName()
	{
		return name;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean backPressed(Activity activity)
	{
		if (!backPressed)
		{
			backPressed = true;
			// The state machine's cancel() is posted so it runs after the current input event,
			// once the blizzard has stopped.
			blizzard.stop();
			rootLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					uism.cancel();
				}
			});
			
		}
		// Always true, so the press is consumed here even when it repeats.
		return true;
	}

	@Override
	public void preDisplay(Activity activity)
	{
	}

	private void showSendingFailed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Sending the message failed")
		       .setNeutralButton("Ok", new DialogInterface.OnClickListener()
		       {
		           @Override
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * False when the screen isn't shown; otherwise true only if the reply has something other than
	 * whitespace.
	 */
	private boolean isReplyPossible()
	{
		if (visible)
		{
			String text = replyEditText.getText().toString().trim();
			return text.length() != 0;
		}
		return false;
	}
	
	private void maybeDisableSend()
	{
		// sendDisabled starts false, so the first call with an empty reply hides the button.
		if (!visible)return;
		
		if (isReplyPossible())
		{
			if (sendDisabled)
			{
				sendDisabled = false;
				sendButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (!sendDisabled)
			{
				sendDisabled = true;
				sendButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public RelativeLayout display(Activity activity)
	{
		// Lets the window resize for the keyboard, which the lvMaxSize height checks depend on.
		appState.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		backPressed = false;

		// The thread view is kept on appState and reused between displays.
		threadView = appState.cheeseThreadView;
		if (threadView == null)
		{
			threadView = appState.cheeseThreadView = new CheeseThreadView(appState);
		}
		threadView.refresh();
		
		if ((appState.selectedThread != null) && appState.selectedThread.hasUnreadMessages)
		{
			markThreadAsRead(appState.selectedThread);
		}

		rootLayout = threadView.getRootViewGroup();
		
		// A reused root layout may still be attached to an old parent, and Android refuses to add
		// a view that already has a parent.
		ViewGroup parent = (ViewGroup)rootLayout.getParent();
		if (parent != null)
		{
			parent.removeView(rootLayout);
		}
		
    	activity.setContentView(rootLayout);
    	visible = true;

		actionBar = rootLayout.findViewById(R.id.flapsLayout);
		actionBar.setVisibility(View.INVISIBLE);

		ViewGroup vg = nameplateRevealer.addNameplate(rootLayout, null, true);
		appState.setTypeface(vg, true);
		ImageView tIv = (ImageView) vg.findViewById(R.id.tinselImageView);
		if (tIv != null)
		{
			tIv.setImageResource(LaunchActivity.getTinselId(appState.selectedThread.correspondent.name));
		}
		
		threadView.getThreadListView().setScrollWatcher(threadScrollWatcher);
		// Posted so that hiding the detail runs after the new content has been laid out, and only
		// if still shown.
		rootLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (visible)threadView.setDetailVisibility(false, false);
			}
		});
		
		listView = threadView.getThreadListView();
		listView.setVisibility(View.VISIBLE);
		listView.setTranslationX(0);
		
		vg = threadView.getThreadFooterView();
		threadFooterTouchView = vg.findViewById(R.id.replyRevealTouchView);

		replyEditText = (EditText) vg.findViewById(R.id.replyEditText);
		((MyEditText)replyEditText).setList(listView);
		// Restores any saved draft for this correspondent, otherwise starts empty.
		if (!appState.draftDB.hasDraftMessage(appState.selectedThread.correspondent.name))
		{
			replyEditText.setText("");
		}
		else replyEditText.setText(appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name));
		
		sendButton = (Button) vg.findViewById(R.id.sendButton);
		sendButton.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
                // Shows the pressed background only while a finger is down or moving and there is
                // text; on release with text it returns to normal, and with no text the button is
                // hidden.
                int action = event.getAction();
                String replyText = replyEditText.getText().toString().trim();
                
                if (((action != MotionEvent.ACTION_DOWN) && (action != MotionEvent.ACTION_MOVE)) || (replyText.length() == 0))
                {
                	if (isReplyPossible())
                	{
                		 v.setBackgroundResource(R.drawable.cheese_xmas_btn_no_txt);
                	}
                	else
                	{
                		v.setVisibility(View.INVISIBLE);
                	}
                	
                }
                else
                {
                	v.setBackgroundResource(R.drawable.cheese_xmas_btn_no_txt_pressed);
                }

				// Returns false so the click listener still gets the event.
				return false;
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String replyText = replyEditText.getText().toString().trim();
				if (replyText.length() > 0)
				{
					replyEditText.clearFocus();
					listView = threadView.getThreadListView();
					DBG.write("******************* SEND ****************: "+listView.getHeight() + " (" + lvMaxSize + ")");
					
					sendPending = true;
					// Jumps to the footer, index 1 + message count, before the keyboard closes.
					listView.setSelection(1+ appState.selectedThread.messages.length);
					
					if (listView.getHeight() < lvMaxSize)
					{
						hideKeyboard(v);
						
						// Keep polling until the keyboard has closed and the list is back to full height
						synchronized(syncObj)
						{
							if (kbTimer != null)kbTimer.cancel();
						}
						kbTimer = new Timer();
						// Polls every 20 ms after a 20 ms delay; if the screen is no longer shown,
						// the timer cancels itself rather than posting.
						kbTimer.schedule(new TimerTask()
						{
							
							@Override
							public void run()
							{
								if (visible)sendHandler.sendEmptyMessage(0);
								else
								{
									synchronized(syncObj)
									{
										if (kbTimer != null)
										{
											kbTimer.cancel();
											kbTimer = null;
										}
									}
								}
							}
						}, 20, 20);
					}
					else
					{
						sendHandler.sendEmptyMessage(0);
					}
					
				}
			}
		});
		
		threadFooterTouchView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Scrolls one past the footer index so the reply box comes fully into view, then
				// focuses it and asks for the keyboard.
				listView.smoothScrollToPosition(2 + appState.selectedThread.messages.length);
				replyEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) appState.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(replyEditText, InputMethodManager.SHOW_IMPLICIT);
				
				return true;
			}
		});
		
		// Runs after layout so getHeight() is real; lvMaxSize only grows, so a height taken while
		// the keyboard is up can't lower it.
		listView.post(new Runnable()
		{
			
			@Override
			public void run()
			{
				if (visible)
				{
					int h = listView.getHeight();
					if (h > lvMaxSize)lvMaxSize = h;
					scrollToInitialPos();
				}
			}
		});
		
		DBG.write("REM adding global listener");
		replyEditText.addTextChangedListener(msgTextChanged);
		maybeDisableSend();

		surfaceView = (SurfaceView) rootLayout.findViewById(R.id.surfaceView1);
        blizzard = new CheeseBlizzard(appState, surfaceView, R.drawable.cheese_xmas_compose_bg);

		checkMsgCountDown();
		
		return rootLayout;
	}

	@Override
	public void refresh(Activity activity)
	{
		if (visible)
		{
			lastRefreshTime = System.currentTimeMillis();
			threadView.getThreadAdapter().reload(appState.selectedThread);
			
			DBG.write("There are "+appState.selectedThread.messages.length + " Messages");
			int visIdx = listView.getLastVisiblePosition();
			int wantIdx = appState.selectedThread.messages.length+1;
			DBG.write("visIdx: "+visIdx+" wantIdx: "+wantIdx);
			// The footer is index count + 1: with 10 messages and last visible 8, wantIdx is 11,
			// so the list scrolls; with text in the reply box it only jumps to the footer and
			// doesn't apply the scrollToInitialPos offset.
			if (visIdx < wantIdx)
			{
				DBG.write("Do update");
				if (replyEditText.getText().toString().trim().length() != 0)
				{
					listView.setSelection(1+appState.selectedThread.messages.length);
				}
				else
				{
					scrollToInitialPos();
				}
			}
			else
			{
				DBG.write("Nothing to do");
			}
		}

		// Runs even when not visible; the draft is read with the two-argument form and a false
		// flag, unlike the single-argument call used to clear it.
		String draftText = appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name, false);
		DBG.write("Has Draft: '"+draftText+"'");
		boolean stopLooking = false;
		// Walks from the newest message back and stops at the first sent one, whether or not its
		// text matches the draft.
		for (int count = appState.selectedThread.messages.length-1; (count >= 0) && !stopLooking; count--)
		{
			ShortMessage sms = appState.selectedThread.messages[count];
			if (sms.sent)
			{
				if (sms.text.equals(draftText))
				{
					appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name);
					if (visible)replyEditText.setText("");
					DBG.write("REM Draft is same as last message ");
				}
				stopLooking = true;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void discard(Activity activity)
	{
		if (blizzard != null)
		{
			blizzard.stop();
			blizzard = null;
		}
		surfaceView = null;
		if (visible)
		{
			// Undoes the resize mode set in display().
			appState.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			backPressed = false;

			replyEditText.removeTextChangedListener(msgTextChanged);
			((MyEditText)replyEditText).setList(null);
			
			// Cleared before the rest of the teardown so callbacks already queued see the screen
			// as gone.
			visible = false;
			
			// Called before replyEditText is cleared and set to null below.
			saveDraft();

			// Cancels a pending keyboard wait so sendHandler gets no more messages.
			synchronized(syncObj)
			{
				if (kbTimer != null)
				{
					kbTimer.cancel();
					kbTimer = null;
				}
			}
			
			if (nameplateRevealer != null)nameplateRevealer.cancel();
			
			if (threadView != null)threadView.getThreadListView().clrScrollWatcher();

			if (listView != null)listView.setOnTouchListener(null);
			
			if (threadFooterTouchView != null)threadFooterTouchView.setOnTouchListener(null);

			if (replyEditText != null)
			{
				replyEditText.setText(null);
				DBG.write("REM removing global listener");
				replyEditText.setOnTouchListener(null);
				replyEditText = null;
			}
			
			threadView.getThreadListView().setScrollWatcher(null);
			threadView = null;
			
			listView = null;

			sendButton.setOnClickListener(null);
			sendButton.setOnTouchListener(null);
		}
	}

	@Override
	public void postDiscard(Activity activity)
	{
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism)
	{
		this.uism = uism;
	}
}
