package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalin.core.inbox.AnonPhotoFactory;
import com.elsalin.core.inbox.Correspondent;
import com.elsalin.core.tablet.RawMsgDb;
import com.elsalin.core.tablet.RawMsgDbUser;
import com.elsalin.core.tablet.RawShortMessage;
import com.elsalin.core.tablet.SmsSyncer;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.paper.PaperAnonPhotoFactory;
import com.zalmerix.android.elsalin.vanilla.VanillaAnonPhotoFactory;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PopOverActivity extends Activity {
	public static final String RAW_MSG_KEY = "RAW_MSG_KEY";

	private static void DBG(String m) { DBG.write("POPO", m); }
	
	private int sendBtnId;
	private int sendBtnPressedId;
	private int sendBtnDisabledId;
	
	private View dialogView;
    private Intent currentIntent;
    private RawMsgDb rawMsgDb;
    private RawShortMessage rawMsg;
    private String rawMsgKey;
    private String msgSender;
    private long   msgTimestamp;
    private String msgText;
    private EditText replyEditText;
    private String msgToSend = "";
    private Button sendButton;
    private ProgressDialog sendingProgress;
    private boolean visible;
    boolean letItGo;
    private boolean sendDisabled;
    private Timer idleTimer;
	private int idleCount;
    AlertDialog popOverDialog;
    
	RawMsgDbUser dbUser = new RawMsgDbUser() {
		public void messageAdded(RawShortMessage msg) {
			// Not of interest to the popover
		}
		public void messageRead(RawShortMessage msg) {
			// Close the popover once our message is read, unless a reply is pending
			if( visible && msg.key.compareTo(rawMsgKey) == 0 ) {
				if( !isReplyPossible()) {
					finish();
				}
			}
		}
		@Override
		public void flushUpdates() {
		}

		@Override
		public void messageDeleted(RawShortMessage m) {
		}

		@Override
		public void messageDelivered(RawShortMessage msg) {
			
		}
	};
	
    private TextWatcher msgTextChanged = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            // Keep the trimmed reply text in sync with the edit box
            msgToSend = replyEditText.getText().toString().trim();
            maybeDisableSend();
        }
    };    
    
    private Handler shutdownHandler = new Handler() {
    	@Override
    	public void handleMessage(Message m) {
            // The delayed shutdown is ignored if the activity is already paused.
            if( visible )
            	finish();
    	}
    };
    
    private Handler idleHandler = new Handler() {
    	@Override
    	public void handleMessage(Message m) {
            if( visible && idleTimer != null ) {
        		// Ticks arrive once a second, so an untouched popover closes after about ten
        		// seconds; any non-empty reply restarts the count.
        		if( isReplyPossible() ) {
        			// Restart the idle counter if the reply is possible.
        			idleCount = 0;
        		}
        		else {
        			idleCount++;
        			if( idleCount >= 10 ) {
        				idleTimer.cancel();
        				idleTimer = null;
        	            finishThis();
        			}
        		}
            }
    	}
    };
    
    private Handler sendQuickResultHandler = new Handler() {
    	@Override
    	public void handleMessage(Message m) {
    		// A what of 0 from the syncer means the message went out; any other value is treated
    		// as a failure.
    		boolean msgSent = m.what == 0 ? true : false;
    		
            if( sendingProgress != null && sendingProgress.isShowing())
                sendingProgress.dismiss();
            sendingProgress = null;
            
            if( !msgSent ) {
                Toast.makeText(PopOverActivity.this,
                        "Message Sending Failed", Toast.LENGTH_LONG).show();
                if( popOverDialog != null ) {
                	popOverDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                	popOverDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                }
            } else {
                msgToSend = "";
                
                // Update the message sent state here
                if( LaunchActivity.getInstance() != null &&
                 CohortUtil.isPartOfCohort(LaunchActivity.getInstance().appState) &&
                 !CohortUtil.hasPaid(LaunchActivity.getInstance().appState) ) {
                  CohortUtil.updateMsgsSent(LaunchActivity.getInstance().appState, 1);
                }
                
                Toast.makeText(PopOverActivity.this,
                        "Message Sent", Toast.LENGTH_LONG).show();
                
                // If we are visible, close the dialog and finish shortly after
                if( visible ) {
            		if( popOverDialog != null ) {
            			DBG("Popover dissappear");
            			// letItGo is set before cancel() so the dismiss listener lets the dialog
            			// go.
            			letItGo = true;
            			popOverDialog.cancel();
            			popOverDialog = null;
            		}
           
            		// This is a one-shot delay of 3000 ms so the "Message Sent" toast can be seen;
            		// shutdownHandler finishes only if the activity is still visible by then.
            		Timer shutdownTimer = new Timer();
            		shutdownTimer.schedule(new TimerTask(){
            			public void run() {
            				shutdownHandler.sendEmptyMessage(0);
            			}
            		}, 3000);
                }
            }
    	}
    };

    
    public void addSentFromTag() {
        DBG.write("adds tag.. (popup)");
        // Prefill an empty reply with the 'sent from' signature
  		if( FeatureLogic.hasSentFromTag(this)) {
  			String s = replyEditText.getText().toString().trim();
  			if( s.length() == 0 ) {
  					s+= "\n\n"+"--Sent from my Tablet using Elsalin dl.example/app";
  			replyEditText.setText(s);
  			DBG.write("Inserting 'sent from' message");
  			}
  		}
  		else
  			DBG.write("has no sentFromTag feature logic !");
     }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
 	   // Only the reply draft survives recreation; onCreate() reads it back and onResume() puts it
 	   // into the new edit box.
 	   super.onSaveInstanceState(savedInstanceState);
 	   savedInstanceState.putString("msgToSend", msgToSend);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DBG("onCreate() called");
        
        currentIntent = getIntent();
        if( savedInstanceState != null )
        	msgToSend = savedInstanceState.getString("msgToSend");
        else
        	msgToSend = "";
        
        Window w = getWindow();
    	w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        DBG("onNewIntent() called");

        // onResume(), which follows, reads the message key from this intent and rebuilds the
        // dialog.
        currentIntent = intent;
        // Restart the idle countdown for the new message
        idleCount = 0;
    }
    
	@Override
    public void onResume() {
        DBG("onResume() called");
        super.onResume();

        visible = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        
        View dlgView;
        
        if( LaunchActivity.currentThemeIsPaper(this)) {
        	dlgView = inflater.inflate(R.layout.paper_popover, null);
        	sendBtnId = R.drawable.paper_btn_no_txt;
        	sendBtnPressedId = R.drawable.paper_btn_no_txt_pressed;
        	sendBtnDisabledId = R.drawable.paper_btn_no_txt_disabled;
        } else {
        	// Pick the theme and send button drawables for the vanilla flavour
        	sendBtnPressedId = R.drawable.vanilla_colours_btn_no_txt_pressed;
        	sendBtnDisabledId= R.drawable.vanilla_colours_btn_no_txt_disabled;
        	
        	String cl = LaunchActivity.getUIFlavour(this);
        	// Codes "1" to "8" pick a coloured flavour. Any other value falls back to the original
        	// flavour, which also has its own pressed and disabled drawables.
        	if( cl.compareTo("1") == 0 )
        		setTheme(R.style.VanillaPinkFlavour);
        	else if( cl.compareTo("2") == 0 )
        		setTheme(R.style.VanillaEmeraldFlavour);
        	else if( cl.compareTo("3") == 0 )
        		setTheme(R.style.VanillaOrangeFlavour);
        	else if( cl.compareTo("4") == 0 )
        		setTheme(R.style.VanillaBlueFlavour);
        	else if( cl.compareTo("5") == 0 )
        		setTheme(R.style.VanillaRedFlavour);
        	else if( cl.compareTo("6") == 0 )
        		setTheme(R.style.VanillaYellowFlavour);
        	else if( cl.compareTo("7") == 0 )
        		setTheme(R.style.VanillaVioletFlavour);
        	else if( cl.compareTo("8") == 0 )
        		setTheme(R.style.VanillaSteelFlavour);
        	else {
        		setTheme(R.style.VanillaOriginalFlavour);
            	sendBtnPressedId = R.drawable.vanilla_btn_no_txt_pressed;
            	sendBtnDisabledId= R.drawable.vanilla_btn_no_txt_disabled;
        	}
        	// The layout is inflated after setTheme() so it picks up the flavour.
        	dlgView = inflater.inflate(R.layout.vanilla_popover, null);
        	
			// The attribute is read after setTheme(), so it resolves to the chosen flavour's send
			// button drawable. If the attribute is missing, -1 is used.
			int[] attrs = {R.attr.btn_no_txtImg};
        	TypedArray a = obtainStyledAttributes(attrs);
        	sendBtnId = a.getResourceId(0, -1);
        	a.recycle();
        }
        
        dialogView = dlgView;
        
        rawMsgDb = TabletController.getRawMsgDb();
        rawMsgKey = currentIntent.getStringExtra(RAW_MSG_KEY);
        rawMsg = rawMsgDb.getMessageForKey(rawMsgKey);
        
        // Listen for read-status changes so the popover can close itself
        // when the message gets read
        rawMsgDb.addUser(dbUser);
        
        msgSender = rawMsg.addr;
        msgText = rawMsg.text;
        msgTimestamp = rawMsg.timestamp;
        AnonPhotoFactory anonPhotoFactory = null;
		if (LaunchActivity.currentThemeIsPaper(PopOverActivity.this)) {
			anonPhotoFactory = new PaperAnonPhotoFactory(getResources());
		} else {
			anonPhotoFactory = new VanillaAnonPhotoFactory(getResources());
		}
        Correspondent correspondent = new Correspondent(anonPhotoFactory, msgSender, rawMsgDb.getNameForNumber(msgSender), rawMsgDb.getImageForNumber(msgSender));        
        
        TextView nameTv = (TextView) dlgView.findViewById(R.id.nameTextView);
        if( nameTv != null )
        	nameTv.setText(correspondent.name);
        ImageView imgView = (ImageView) dlgView.findViewById(R.id.photoImageView);
        if( imgView != null )
        	imgView.setImageBitmap(correspondent.photo);
        TextView msgTv = (TextView) dlgView.findViewById(R.id.msgTextView);
        if( msgTv != null )
        	msgTv.setText(createEmoticonEnabledSpan(msgText));
        
        sendButton = (Button) dlgView.findViewById(R.id.sendButton);
        replyEditText = (EditText)dlgView.findViewById(R.id.replyEditText);
        
        // Hide the soft keyboard right away and once more after a short delay
    	replyEditText.post(new Runnable() {
    		public void run() {
    			hideKeyboard(replyEditText);
    		}
    	});
    	
    	replyEditText.postDelayed(new Runnable() {
    		public void run() {
    			hideKeyboard(replyEditText);
    		}
    	}, 500);        	
        
        // The watcher is attached before setText so that restoring the saved reply also refreshes
        // msgToSend and the send button state.
        replyEditText.addTextChangedListener(msgTextChanged);
        replyEditText.setText(msgToSend);
        maybeDisableSend();
        
        // When the box is empty, the signature makes msgToSend non-empty, so from here on the idle
        // countdown keeps resetting and messageRead no longer closes the popover.
        addSentFromTag();
        
        sendButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
	            String s = replyEditText.getText().toString().trim();
				
				// The pressed look is shown only while there is text to send.
				if( (action == MotionEvent.ACTION_DOWN ||
					action == MotionEvent.ACTION_MOVE) &&
					s.length() != 0 ) { 
					v.setBackgroundResource(sendBtnPressedId);
				}
				else {		
					if( isReplyPossible() )
						v.setBackgroundResource(sendBtnId);
					else
						v.setBackgroundResource(sendBtnDisabledId);
				}
				
				// Returning false lets the click listener still receive the event.
				return false; // i.e. not consuming event
			}
		});
        
    	sendButton.setOnClickListener( new View.OnClickListener() {
    		public void onClick(View v) {
    			String s = replyEditText.getText().toString().trim();

    			if( s.length() > 0 ) {
    				// Marking read before sending makes the database fire messageRead, but
    				// msgToSend is non-empty here, so isReplyPossible() keeps the popover open
    				// until the send result arrives.
    				markMessageRead();
                    
    				// Both dialog buttons stay disabled while the send is in flight; only a failed
    				// result turns them back on.
    				popOverDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    				popOverDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

                    // Trash the focus of our edit text
                    replyEditText.clearFocus();
                    hideKeyboard(v);
                    
    				long timestamp = msgTimestamp;

    		        SmsSyncer smsSyncer = TabletController.getSmsSyncer();
    		        // This sends msgToSend, the trimmed text kept by the watcher, not s; the two
    		        // hold the same text because both are trimmed from the same edit box.
    		        smsSyncer.sendMessage(rawMsg.addr, msgToSend, timestamp,
    		        	sendQuickResultHandler);
    				
    		        sendingProgress = ProgressDialog.show(PopOverActivity.this, "",
    		                "Sending. Please wait...", true);
    			}
       	}});
        
    	sendButton.requestFocus();
    	
    	builder.setView(dlgView)
    	       .setPositiveButton("Mark as read", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
       				SmsSyncer smsSyncer = TabletController.getSmsSyncer();
       				smsSyncer.markAsRead(rawMsg.key);
       				
       				dialogView.post(new Runnable() {
       					public void run() {
       						// Mark as read will fire an event which will get us
       						// already 'finish' but an extra finish wont kill us !
       						markMessageRead();
       						finishThis();
       					}
       				});
    			}
    	       })
    	       .setNegativeButton("Mark as unread", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Leave the message unread and close
						dialogView.post(new Runnable() {
							public void run() {
								finishThis();
							}
						});
					}
   	       		});
    	popOverDialog = builder.create();
        
        // Swallow the back key so it can't dismiss the dialog
        popOverDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				DBG.write("Dialog key: "+keyCode);
				
	            if( keyCode == KeyEvent.KEYCODE_BACK ) {
	            	return true;
	            }
	            return false;
			}
        });
        
    	popOverDialog.show();
        
    	popOverDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
	            // Re-show the dialog unless we are leaving on purpose
	            if( !letItGo ) {
	            	
	            	if( replyEditText != null ) {
                        replyEditText.post(new Runnable() {
            				public void run() {
            					hideKeyboard(replyEditText);
            				}
            			});
	            	}
	            	
	            	if( popOverDialog != null )
	            		popOverDialog.show();
	            }
			}
	    });

        // Go fullscreen, show over the lock screen, keep the screen on and wake the device
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		getWindow().setFlags(flags, flags);
        
        if( LaunchActivity.currentThemeIsPaper(this)) {
        	// Apply the paper theme typefaces
            AppState appState = new AppState(this);
        	appState.setupTypefaces();
        	appState.setRxTypeface(nameTv);
        	appState.setRxTypeface(msgTv);
        }

        // Tick every second and close the window after ten idle ticks
        // without a pending reply
        idleTimer = new Timer();
        // The Timer runs on its own thread, so it only posts to idleHandler, and the UI work
        // happens on the handler's thread. onPause cancels the timer, and onResume starts a fresh
        // one.
        idleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				idleHandler.sendEmptyMessage(0);
			}
		}, 1000, 1000);
    }

    @Override
    public void onPause() {
        DBG("onPause() called");
        super.onPause();

        visible = false;
        
        rawMsgDb.removeUser(dbUser);
        
        if( popOverDialog != null ) {
        	popOverDialog.cancel();
        	// popOverDialog is cleared so the dismiss listener, seeing null, does not show this
        	// dialog again while the activity pauses.
        	popOverDialog = null;
        }
        
        if( idleTimer != null ) {
        	idleTimer.cancel();
        	idleTimer = null;
        }
    }
    
    @Override
    public void onStop() {
        DBG("onStop() called");
    	super.onStop();
    }

    @Override
    public void onRestart() {
        DBG("onRestart() called");
    	super.onRestart();
    }
    
    @Override
    public void onDestroy() {
        DBG("onDestroy() called");
    	super.onDestroy();
    	
        // The progress dialog is dismissed here so it does not outlive the activity when a send
        // result never arrives.
        if(sendingProgress != null && sendingProgress.isShowing())
            sendingProgress.dismiss();
        sendingProgress = null;
    }
    
    private boolean isReplyPossible() {
        // Both the visibility flag and a non-empty trimmed draft are required.
        return visible && msgToSend.length() != 0;
    }
    
    private void maybeDisableSend() {
    	if( visible ) {
    		boolean disabledPopDecision = false;
    		
    		if( isReplyPossible() ) {
                // Sending is shown as disabled only for a cohort member who has not paid and has
                // no messages left, that is, zero or fewer.
                if( LaunchActivity.getInstance() != null &&
                   CohortUtil.isPartOfCohort(LaunchActivity.getInstance().appState) &&
                   (CohortUtil.getNumMsgsLeftToSend(LaunchActivity.getInstance().appState) <= 0) &&
                   !CohortUtil.hasPaid(LaunchActivity.getInstance().appState) ) {
                	disabledPopDecision = true;
                }
                
                // The background is swapped only when the decision changes, and sendDisabled
                // records which drawable is currently shown. Nothing changes while the reply is
                // empty.
                if( sendDisabled && !disabledPopDecision ) {
                	sendDisabled = false;
                	sendButton.setBackgroundResource(sendBtnId);
                }
                else {
                	if( !sendDisabled && disabledPopDecision ) {
                		sendDisabled = true;
                		sendButton.setBackgroundResource(sendBtnDisabledId);
                	}
                }
    		}
    	}
    }
    
    private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
		  Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    private void finishThis() {
		// Flag the dismissal as intended so the dialog isn't shown again
		letItGo = true;
		finish();
    }
    
    private void markMessageRead() {
        SmsSyncer smsSyncer = TabletController.getSmsSyncer();
        smsSyncer.markAsRead(rawMsg.key);
    }
    
    private SpannableStringBuilder createEmoticonEnabledSpan(String text) {
    	SpannableStringBuilder builder = new SpannableStringBuilder(text);
    	Set<Map.Entry<String, Integer>> emoticons = Emoticons.VANILLA.entrySet();
    	for(int i=0; i<builder.length(); i++) {
    		// The paper emoticon set replaces the vanilla one whenever the paper theme is active;
    		// the check is made again for each position.
    		if (LaunchActivity.currentThemeIsPaper(this)) {
    			emoticons = Emoticons.PAPER.entrySet();
    		}
    		for(Map.Entry<String,Integer> entry : emoticons) {
    			int length = entry.getKey().length();
				if(i + length <= builder.length() &&
						builder.subSequence(i, i + length).toString().equals(entry.getKey())) {
					Drawable drawable = getResources().getDrawable(entry.getValue());
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					// The match loop jumps past the replaced text; with i += length - 1 and the
					// loop's i++, a two-character emoticon at i = 1 spans 1..3 and scanning
					// resumes at 3. Only the first entry that matches at a position is used, so
					// the order in which the map yields entries decides between emoticons that
					// share a prefix.
					builder.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), i, i + length, 0);
					i += length - 1;
					break;
    			}
    		}
    	}
    	return builder;
    }
}
