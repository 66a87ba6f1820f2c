/*
 * Drives the screen that shows one message thread as a paper-style list with a reply box, acting
 * as a GUI state whose preDisplay, display, refresh, backPressed and discard calls come from
 * outside, with transitions injected into the state machine given to setUIStateMachine. display
 * borrows the PaperThreadView shared through appState, restores any saved draft, sets up two
 * horizontal swipe managers and hooks the send, footer and layout listeners; discard unhooks them
 * and saves the draft. Most callbacks first check the visible flag, because timers and posted
 * handlers can still fire after discard. A send goes from the button through an optional
 * keyboard-polling timer into sendHandler, which passes the text to SmsSyncer and routes the
 * result to one of two handlers. syncObj guards the timer fields that are touched both from Timer
 * threads and from the UI thread.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalin.core.inbox.InboxAdapterWatcher;
import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageThread;
import com.elsalin.core.tablet.SmsSyncer;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.melviza.common.ui.HSwipeManager;
import com.melviza.common.ui.ImageScaler;
import com.melviza.common.ui.TriggeredListViewWatcher;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.CohortUtil;
import com.zalmerix.android.elsalin.DrawableImageView;
import com.zalmerix.android.elsalin.GenericThreadState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.NameplateRevealer;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.TabletController;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPaperThreadState extends GenericThreadState implements GuiState
{
	// Data
	
	private String name;
	private Activity activity;
	private PaperThreadView paperThreadView;

	private ListView listView;
	/**
	 * Set by preDisplay when the previous state was "sendingReplyTransition"; display then keeps
	 * the content view already on screen instead of setting it again.
	 */
	private boolean fromSend;
	private View unfoldedView;
	private View foldedView;
	private DrawableImageView animView;
	private View footerSpacerView;
	private Button sendButton;
	private TextView sendTv;
	private View actionBar;
	private PaperTabletUIStateMachine uism;
	/**
	 * True from display until discard; handlers, timers and posted runnables check it so they do
	 * nothing once the views have been released.
	 */
	private boolean visible;
	/**
	 * Polls every 20 ms after the keyboard is hidden for a send; it is created, cancelled and
	 * cleared only inside syncObj blocks.
	 */
	private Timer kbTimer;
	/**
	 * Lock shared by the UI thread and the Timer threads for kbTimer and for each Rotator's timer.
	 */
	private Object syncObj = new Object();
	private Timer hideTimer;
	private NameplateRevealer nameplateRevealer;
	private Timer revealTimer;
	private Rotator rotator;
	/**
	 * Makes backPressed act only once per display; display and discard reset it.
	 */
	private boolean backPressed;
	/**
	 * Time of the latest visible refresh; threadScrollWatcher uses it to skip marking the thread
	 * read within 1000 ms of that refresh.
	 */
	private long lastRefreshTime;
	private ProgressDialog sendingProgress;
	
	/**
	 * Ensures ImageScaler.FitX runs on the footer image only on the first display of this
	 * instance.
	 */
	private boolean first=true;
	
	private float revealStage = 0.0f;
	
	/**
	 * Largest list height seen so far; a smaller current height is taken to mean the soft keyboard
	 * is open and has shrunk the window.
	 */
	private int lvMaxSize;
	private View swipeImageView;
	private View swipeTouchView;
	private Bitmap bigBmFg;
	private Bitmap bigBmBg;
	private Bitmap fgFoldingBitmap;
	private Bitmap bgFoldingBitmap;
	private Bitmap smallBmFg1;
	private Bitmap smallBmFg2;
	private Bitmap smallBmBg;
	/**
	 * Only one of the two swipe managers is enabled at a time; each user's performTransition hands
	 * control to the other.
	 */
	private HSwipeManager swipeRightMgr;
	private HSwipeManager swipeLeftMgr;
	/**
	 * Set by the send click and consumed by sendHandler, so repeated kbTimer ticks send the
	 * message only once.
	 */
	private boolean sendPending;
	private ImageView threadFooterIv;
	private View threadFooterTouchView;
	
	/**
	 * When the keyboard is open (list shorter than lvMaxSize), it is hidden first and the scroll
	 * waits 400 ms for the resize, since scrolling earlier would use the short height.
	 */
	@Override public void helpPressed()
	{
		if( visible )
		{
			if( listView.getHeight() < lvMaxSize )
			{
				hideKeyboard( replyEditText );
				
				// Give it enough time for resize to be complete
				listView.postDelayed( new Runnable() {
						public void run()
						{
							scrollToInitialPos();
						}
					}, 400 );
			}
			else
			{
				scrollToInitialPos();
			}
		}
	}

	
	/**
	 * Places the row at index messages.length+1 (row 6 for a thread of 5 messages)
	 * FOOT_SCROLL_OFFSET pixels above the list's bottom edge.
	 */
	private void scrollToInitialPos()
	{
		if( visible )
			listView.setSelectionFromTop( appState.selectedThread.messages.length+1, listView.getHeight() - paperThreadView.FOOT_SCROLL_OFFSET );
	}
	
	private void hideKeyboard( View v )
	{
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	private void startReplyTransition()
	{
		uism.vsmReply.inject();
	}
	
	public GuiPaperThreadState( AppState appState, String name )
	{
		this.appState = appState;
		this.name = name;
		this.activity = appState.activity;
		if( appState.threadNameplateRevealer == null )
			appState.threadNameplateRevealer = new NameplateRevealer( appState );
		this.nameplateRevealer = this.appState.threadNameplateRevealer;
	}

	/**
	 * Animates the list's rotation on a Timer thread: every 20 ms theta moves by thetaInc and is
	 * posted to the UI thread through animHandler. It stops at 0 or 10 degrees and then runs
	 * completer on the UI thread if the screen is still visible. For example, thetaInc -2 starting
	 * from 10 reaches 0 after five ticks, about 100 ms.
	 */
	private class Rotator
	{
		private static final float thetaMax = 10.0f;
		private static final float thetaMin = 0.0f;
		private float theta;
		private float thetaInc;
		private Runnable completer;
		private Timer timer;
		
		float getTheta(){ return theta; }
		
		/**
		 * Builds a Rotator with no completion action.
		 */
		@SuppressLint("NewApi") Rotator( float _thetaInc )
		{
			this( _thetaInc, null );
		}
		
		Handler animHandler = new Handler()
		{
			@SuppressLint("NewApi")
			@Override public void handleMessage( Message msg )
			{
				if( visible )
					listView.setRotation( theta );
			}
		};
		
		Handler completionHandler = new Handler()
		{
			@Override public void handleMessage( Message msg )
			{
				if( visible && completer != null )
					completer.run();
			}
		};
		
		/**
		 * Starts animating at once from the list's current rotation, with the pivot at the left
		 * edge and twice the list height down. The no-argument Handler fields bind to the looper
		 * of the constructing thread, so a Rotator must be built on the UI thread.
		 */
		@SuppressLint("NewApi") Rotator( float _thetaInc, Runnable completer )
		{
			thetaInc = _thetaInc;
			this.completer = completer;
			listView.setPivotX( 0.0f );
			listView.setPivotY( 2.0f * listView.getHeight() );
			theta = listView.getRotation();
			
			timer = new Timer();
			timer.schedule( new TimerTask()
			{
				@Override public void run()
				{
					// Skips ticks that were already queued when cancel cleared the timer.
					if( timer != null )
					{
						float ftmp = theta + thetaInc;
						boolean finished = false;
						if( thetaInc < 0.0f )
						{
							if( ftmp < 0.0f )
							{
								ftmp = 0.0f;
								finished = true;
							}
						}
						else
						{
							if( ftmp > 10.0f )
							{
								ftmp = 10.0f;
								finished = true;
							}
						}
						
						theta = ftmp;
						animHandler.sendEmptyMessage( 0 );
						
						if( finished )
						{
							completionHandler.sendEmptyMessage( 0 );
							// Cancels under syncObj so it cannot race with cancel() running on the
							// UI thread.
							synchronized( syncObj ){ if( timer != null ){ timer.cancel(); timer = null; } }
						}
					}
				}
			}, 0, 20 );
		}
		
		/**
		 * Stops the timer and snaps theta to the limit in its direction of travel. No new rotation
		 * is posted, so the view keeps the last angle it was given.
		 */
		public void cancel()
		{
			synchronized( syncObj )
			{
				if( timer != null )
				{
					timer.cancel();
					timer = null;
					if( thetaInc < 0.0f )
						theta = thetaMin;
					else
						theta = thetaMax;
				}
			}
		}
	}

	@Override public String getName()
	{
		return name;
	}

	/**
	 * Runs only on the first press. It unrotates the list if it is tilted, hides the detail view
	 * and saves the draft, then after 400 ms injects the cancel transition. The full transition is
	 * used only when animations are not reduced and the inbox has been visited; otherwise the
	 * quick one is used. It always returns true, so the press is consumed.
	 */
	@SuppressLint("NewApi") @Override public boolean backPressed( Activity activity )
	{
		if( !backPressed )
		{
			backPressed = true;
			if( rotator != null )
				rotator.cancel();
			if( listView.getRotation() > 0.0f )
			{
				rotator = new Rotator( -2.0f );
				paperThreadView.setDetailVisibility( false, false );
			}

			saveDraft();
			
			
			listView.postDelayed( new Runnable(){
				public void run()
				{
					if( visible )
					{
						unfoldedView.setVisibility( View.VISIBLE );	
						if( !appState.reducedAnimations && appState.beenToInbox )
							uism.vsmCancel.inject();
						else
							uism.vsmCancelQuick.inject();
					}
				}
			}, 400 );
		}
		return true;
	}

	/**
	 * Reads the outgoing state's name before the switch to decide fromSend.
	 */
	@Override public void preDisplay( Activity activity )
	{
DBG.write( "Entering Thread State from '" + appState.currentGuiState.getName() + "'" );
		if( appState.currentGuiState.getName().compareTo( "sendingReplyTransition" ) == 0 )
			fromSend = true;
		else
			fromSend = false;
	}

	private void showSendingFailed()
	{
		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 builder.setMessage( "Sending the message failed" )
		        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                   }
		               });
		 AlertDialog alert = builder.create();
		 alert.show();
	}

	/**
	 * Vertical position of the virtual pivot shared by the swipe maths and swipeImageView, twice
	 * the screen height below the top.
	 */
	private float getSwipeY0()
	{
		return appState.displayMetrics.heightPixels * 2.0f;
	}
	
	/**
	 * Angle in radians, measured from vertical, of the line from the pivot (0, y0) to the point
	 * (x, y). With heightPixels 1000 (so y0 = 2000) and the point (100, 1000): tmp = 1000, hyp is
	 * about 1005, and asin(100/1005) is about 0.0997 rad, roughly 5.7 degrees.
	 */
	private float calcSwipeTheta( float x, float y )
	{
		float y0 = getSwipeY0();
		float tmp = y0 - y;
		float hyp = (float)Math.sqrt( tmp * tmp + x * x );
		float theta = (float)Math.asin( x / hyp );
		return theta;
	}
	
	/**
	 * Sets the full swipe distance: how far the touch must move horizontally at its own height to
	 * change the angle about the pivot by 10 degrees. Example with y0 = 2000 and a touch at (100,
	 * 1000): theta1 is 0.0997, theta2 is 0.2742, tan is 0.2813, x2 is 281.3, so FSD is about 181
	 * px for left-to-right. For left-to-right, the list is also drawn into a bitmap so that
	 * swipeImageView, not the list, rotates.
	 */
	private void commonStartClick( HSwipeManager swipeMgr )
	{
		float x1 = swipeMgr.getTouchX();
		float y1 = swipeMgr.getTouchY();
		float theta1 = calcSwipeTheta( x1, y1 );
		
		float thetaMax = (float)Math.toRadians( 10.0f );
		float theta2;
		
		if( swipeMgr.isLeftToRight() )
		{
			Bitmap bg1 = Bitmap.createBitmap( listView.getWidth(), listView.getHeight(), Bitmap.Config.ARGB_8888 );
			Canvas c = new Canvas( bg1 );
			listView.draw( c );
			swipeImageView.setBackgroundDrawable( new BitmapDrawable( activity.getResources(), bg1 ) );
			
			theta2 = theta1 + thetaMax;
		}
		else
			theta2 = theta1 - thetaMax;
		
		float y0 = getSwipeY0();
		float slope = (float)Math.tan( theta2 );
		float x2 = slope * (y0 - y1);
		
		DBG.write("FSD: " + (x2 - x1) );
		
		swipeMgr.setFSD( x2 - x1 );
		
		paperThreadView.setDetailVisibility( true, false );
	}
	
	/**
	 * Rotation in degrees is the angle at the current touch minus the angle at the touch minus
	 * offset. Right-to-left adds 10 so it starts fully turned and decreases, and the result is
	 * clamped to 0 to 10. The nameplate is lifted in proportion, by a third of its height at 10
	 * degrees; at 5 degrees it moves up h * 0.165.
	 */
	@SuppressLint("NewApi") private void commonApplyOffset( HSwipeManager swipeMgr, float offset )
	{
		DBG.write("Apply Offset: " + offset + " (" + swipeMgr.getTouchX() + "," + swipeMgr.getTouchY() + ")" );
		
		float y0 = getSwipeY0();
		float x2 = swipeMgr.getTouchX();
		float y2 = swipeMgr.getTouchY();
		float x1 = x2 - offset;
		float y1 = y2;

		float theta1 = calcSwipeTheta( x1, y1 );
		float theta2 = calcSwipeTheta( x2, y2 );
		
		float theta = theta2 - theta1;
		theta = (float)(180.0f * theta / Math.PI); // in degrees

		if( swipeMgr.isRightToLeft() )
			theta += 10.0f;
		if( theta < 0.0f )
			theta = 0.0f;
		else if( theta > 10.0f )
			theta = 10.0f;
		
		float f = appState.threadNameplateVg.getWidth();
		float h = appState.threadNameplateVg.getHeight();
		appState.threadNameplateVg.setTranslationY( -h * 0.33f * theta / 10.0f );
		
		swipeImageView.setRotation( theta );
		
		
		
		// The swipe is at rest once the offset is back at or behind its start. Right-to-left is
		// never treated as at rest here; its performTransition restores the list instead.
		boolean atRest = false;
		if( swipeMgr.isLeftToRight() )
		{
			if( offset <= 0.0f )
				atRest = true;
		}
		else
		{
			if( offset >= 0.0f )
				atRest = true;
		}
		if( atRest && !swipeMgr.isRightToLeft() )
		{
			listView.setVisibility( View.VISIBLE );
			swipeImageView.setVisibility( View.INVISIBLE );
			swipeTouchView.setVisibility( View.INVISIBLE );
		}
		else
		{
			listView.setVisibility( View.INVISIBLE );
			swipeImageView.setVisibility( View.VISIBLE );
			swipeTouchView.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Handles left-to-right swipes over the thread list. Click events go to the thread adapter,
	 * and a completed swipe disables this manager and enables the inbox-side one.
	 */
	HSwipeManager.User swipeRightUser = new HSwipeManager.User()
	{
		@Override public void startClick( int x )
		{
			if( visible )
			{
				paperThreadView.getThreadAdapter().startClick( x );
				commonStartClick( swipeRightMgr );
			}
		}
		
		@Override public void cancelClick()
		{
			if( visible )
			{
				DBG.write("cancelClick");
				paperThreadView.getThreadAdapter().cancelClick();
			}
		}
		
		@Override public void enactClick()
		{
			if( visible )
			{
				DBG.write("enactClick");
				paperThreadView.getThreadAdapter().enactClick();
			}
		}

		@Override
		public void applyOffset( float offset )
		{
			if( visible )
				commonApplyOffset( swipeRightMgr, offset );
		}
		
		@Override public void performTransition()
		{
			if( visible )
			{
				DBG.write("Perform Transiton on swipeRight");
				
				swipeLeftMgr.setEnabled( true );
				swipeRightMgr.setEnabled( false );
			}
		}
	};
	
	/**
	 * Handles right-to-left swipes over the inbox list. A completed swipe brings back the live
	 * thread list, hides the detail view and re-enables the left-to-right manager.
	 */
	HSwipeManager.User swipeLeftUser = new HSwipeManager.User()
	{
		@Override public void startClick( int x )
		{
			if( visible )
			{
				commonStartClick( swipeLeftMgr );
				paperThreadView.getInboxAdapter().startClick( x );
			}
		}
		
		@Override public void cancelClick()
		{
			if( visible )
				paperThreadView.getInboxAdapter().cancelClick();
		}
		
		@Override public void enactClick()
		{
			if( visible )
			{
				DBG.write("EnactClick");
				paperThreadView.getInboxAdapter().enactClick();
			}
		}

		@Override
		public void applyOffset( float offset )
		{
			if( visible )
				commonApplyOffset( swipeLeftMgr, offset );
		}
		
		@Override public void performTransition()
		{
			if( visible )
			{
				listView.setVisibility( View.VISIBLE );
				swipeImageView.setVisibility( View.INVISIBLE );
				swipeTouchView.setVisibility( View.INVISIBLE );
				
				paperThreadView.setDetailVisibility( false, false );
				
				swipeLeftMgr.setEnabled( false );
				swipeRightMgr.setEnabled( true );
			}
		}
	};
	
	/**
	 * True only while visible and when the reply text still has something left after trimming.
	 */
	@SuppressLint("NewApi") private boolean isReplyPossible()
	{
		if( visible )
		{
			String replyText = replyEditText.getText().toString().trim();
			if( replyText.length() != 0 )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * On each layout pass the footer image height is set to the reply box's bottom plus 30 dp, for
	 * example 400 + 60 = 460 px at density 2. It is re-laid out only when that height changes,
	 * which stops its own layout from setting off endless passes.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override public void onGlobalLayout()
		{
			if( replyEditText != null )
			{
				// Resize the footer image to reach just below the reply box
				int vh = replyEditText.getTop() + replyEditText.getHeight() + DisplaySize.dpToPixels( appState.displayMetrics, 30 );
				if( vh != threadFooterIv.getHeight() )
				{
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( threadFooterIv.getWidth(), vh );
					lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
					lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
					lp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
					
					int w = View.MeasureSpec.makeMeasureSpec( threadFooterIv.getWidth(), View.MeasureSpec.EXACTLY);
					int h = View.MeasureSpec.makeMeasureSpec( vh, View.MeasureSpec.EXACTLY);
					threadFooterIv.measure( w, h );
					threadFooterIv.setLayoutParams( lp );
					threadFooterIv.layout( 0, 0, threadFooterIv.getMeasuredWidth(), threadFooterIv.getMeasuredHeight() );
				}
			}
		}
	};
	
	/**
	 * ADJUST_RESIZE makes the keyboard shrink the list, and the lvMaxSize comparisons rely on
	 * that. The PaperThreadView is created once and kept in appState, so later displays reuse the
	 * same views.
	 */
	@SuppressLint("NewApi") @Override public RelativeLayout display( Activity activity )
	{
		appState.activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );

		backPressed = false;
		if( appState.paperThreadView == null )
			appState.paperThreadView = new PaperThreadView( appState );
		paperThreadView = appState.paperThreadView;
		paperThreadView.getInboxAdapter().reload();  // So 'unreadness' is up to date
		paperThreadView.refresh();
		paperThreadView.getInboxAdapter().setWatcher( inboxWatcher );

		
		if( appState.selectedThread != null && appState.selectedThread.hasUnreadMessages )
			markThreadAsRead( appState.selectedThread );
		
		RelativeLayout rootLayout = paperThreadView.getRootViewGroup();
		
		// The shared root may still be attached to an earlier parent; Android refuses to add a
		// view that already has a parent, so it is detached before setContentView.
		if( !fromSend )
		{
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if( parent != null )
				parent.removeView( rootLayout );
			activity.setContentView( rootLayout );
		}
		else
			DBG.write( "Entered Thread from Send, don't mess with the views");
		
		checkMsgCountDown();
		
		visible = true;
		actionBar = rootLayout.findViewById( R.id.flapsLayout );
		actionBar.setVisibility( View.INVISIBLE );
		
		if( !fromSend )
			nameplateRevealer.addNameplate( rootLayout, null, true );
		else
			nameplateRevealer.addNameplate( rootLayout, null, 500 );

		paperThreadView.getThreadListView().setScrollWatcher( threadScrollWatcher );
		
		paperThreadView.getInboxListView().setSelectionFromTop( appState.selectionIndex, appState.selectionOffset );
		
		// Posted so the detail view is hidden after the root has been laid out.
		rootLayout.post( new Runnable(){ public void run(){ paperThreadView.setDetailVisibility( false, false ); } } );

		animView = (DrawableImageView)paperThreadView.getThreadHeaderView().findViewById( R.id.animView );
		animView.setVisibility( View.INVISIBLE );
		
		foldedView = paperThreadView.getThreadHeaderView().findViewById( R.id.foldedImageView );
		unfoldedView = paperThreadView.getThreadHeaderView().findViewById( R.id.unfoldedImageView );
		unfoldedView.setVisibility( View.VISIBLE );

		listView = paperThreadView.getThreadListView();
		listView.setVisibility( View.VISIBLE );

		swipeImageView = paperThreadView.getSwipeImageView();
		swipeImageView.setVisibility( View.INVISIBLE );
		swipeImageView.setPivotX( 0.0f );
		// Must match getSwipeY0 so the rotation seen on screen agrees with the swipe angle maths.
		swipeImageView.setPivotY( appState.displayMetrics.heightPixels * 2.0f );
		
		swipeTouchView = paperThreadView.getSwipeTouchView();
		swipeTouchView.setVisibility( View.INVISIBLE );
			
		
		ViewGroup vg = paperThreadView.getThreadFooterView();
		threadFooterIv = (ImageView)vg.findViewById( R.id.threadFooterImageView );
		threadFooterTouchView = vg.findViewById( R.id.replyRevealTouchView );
		replyEditText = (EditText)vg.findViewById( R.id.replyEditText );

		// Only the thread-side swipe is live at first; the inbox-side one is enabled only after a
		// completed left-to-right swipe.
		swipeRightMgr = HSwipeManager.createLeftToRight( swipeRightUser, listView, replyEditText );
		swipeRightMgr.setEnabled( true );
		swipeRightMgr.setViewDoesntMove( true );
		
		swipeLeftMgr = HSwipeManager.createRightToLeft( swipeLeftUser, paperThreadView.getInboxListView() );
		swipeLeftMgr.setEnabled( false );
		swipeLeftMgr.setViewDoesntMove( true );
		
		// Drafts are keyed by correspondent name, so selectedThread must be set before display.
		if( !appState.draftDB.hasDraftMessage(appState.selectedThread.correspondent.name) )
		{
			replyEditText.setText( "" );
		}
		else
		{
			replyEditText.setText( appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name) );
		}
		
		addSentFromTag();
		
		footerSpacerView = vg.findViewById( R.id.spacerView );
		
		// Send button stuff
		sendTv = (TextView)vg.findViewById( R.id.sendTextView );
		// Mirrors the pressed look onto the send button while there is text. Returning false lets
		// the touch go on to normal click handling.
		sendTv.setOnTouchListener( new View.OnTouchListener()
		{
			public boolean onTouch( View v, MotionEvent event )
			{
				@SuppressWarnings("deprecation")
				int action = event.getAction();
				
				String replyText = replyEditText.getText().toString().trim();
				DBG.write( "SendTV Touch" );
				if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE )
				{
					if( replyText.length() != 0 )
					{
						sendButton.setBackgroundResource( R.drawable.paper_btn_no_txt_pressed );
						sendTv.setBackgroundColor( 0xFFAAAAAA );
					}
					else
					{
						sendButton.setBackgroundResource( R.drawable.paper_btn_no_txt );
						sendTv.setBackgroundColor( 0x0 );
					}
				}
				else
				{
					if( isReplyPossible() )
					{
						sendButton.setBackgroundResource( R.drawable.paper_btn_no_txt );
						sendTv.setBackgroundColor( 0x0 );
					}
					else
					{
						sendButton.setBackgroundResource( R.drawable.paper_btn_no_txt );
						sendTv.setBackgroundColor( 0x0 );
					}
				}
				return false;
			}
		});

		sendButton = (Button)vg.findViewById( R.id.sendButton );
		sendButton.setOnTouchListener( new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				@SuppressWarnings("deprecation")
				int action = event.getAction();
				
				String replyText = replyEditText.getText().toString().trim();
				if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE )
				{
					if( replyText.length() != 0 )
					{
						v.setBackgroundResource( R.drawable.paper_btn_no_txt_pressed );
					}
					else
					{
						v.setBackgroundResource( R.drawable.paper_btn_no_txt );
					}
				}
				else
				{
					if( isReplyPossible() )
					{
						v.setBackgroundResource( R.drawable.paper_btn_no_txt );
					}
					else
					{
						v.setBackgroundResource( R.drawable.paper_btn_no_txt );
					}
				}
				return false;
			}
		});
		// Empty or blank text is ignored. If the keyboard is up, it is hidden and kbTimer polls
		// every 20 ms until sendHandler sees the list back at full height; otherwise sendHandler
		// runs at once.
		sendButton.setOnClickListener( new View.OnClickListener()
		{	
			@Override public void onClick( View v)
			{
				final String replyText = replyEditText.getText().toString().trim();
				if( replyText.length() > 0 )
				{
					replyEditText.clearFocus();
					listView = paperThreadView.getThreadListView();
					DBG.write("******************* SEND ****************: " + listView.getHeight() + " (" + lvMaxSize + ")" );
					sendPending = true;
					listView.setSelection( appState.selectedThread.messages.length+1 );
					if( listView.getHeight() < lvMaxSize )
					{
						hideKeyboard( v );
						// Poll until the keyboard is gone and the list is back to full height
						synchronized( syncObj ){ if( kbTimer != null ) kbTimer.cancel(); kbTimer = new Timer(); }
						kbTimer.schedule( new TimerTask()
						{
							@Override public void run()
							{
								if( visible )
									sendHandler.sendEmptyMessage( 0 );
								else
								{
									synchronized( syncObj )
									{
										if( kbTimer != null )
										{
											kbTimer.cancel();
											kbTimer = null;
										}
									}
								}
							}
						}, 20, 20 );
					}
					else
						sendHandler.sendEmptyMessage( 0 );
				}
			}
		});
		
		// Tapping the footer scrolls to row messages.length+2, focuses the reply box and asks for
		// the keyboard, consuming the touch.
		threadFooterTouchView.setOnTouchListener( new View.OnTouchListener()
		{
			@Override public boolean onTouch( View v, MotionEvent event )
			{
				listView.smoothScrollToPosition( appState.selectedThread.messages.length + 2 );
				replyEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) appState.activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput( replyEditText, InputMethodManager.SHOW_IMPLICIT );
                return true;
			}
		} );

		// Runs after the first layout, while the keyboard is still down, to record the full list
		// height before the initial scroll.
		listView.post( new Runnable(){ public void run()
		{
			if( visible )
			{
				int h = listView.getHeight();
				if( h > lvMaxSize )
					lvMaxSize = h;
				scrollToInitialPos();
			}
		} } );
			
		if( first )
		{
			first = false;
			ImageScaler.FitX( threadFooterIv );
		}
		
		DBG.write( "REM adding global listener" );
		// Added on every display and removed in discard, so only one copy is registered at a time.
		replyEditText.getViewTreeObserver().addOnGlobalLayoutListener( globalLayoutListener );

		return rootLayout;
	}
	
	/**
	 * Reloads both adapters and scrolls only when the row after the last message is not visible.
	 * It keeps the selection row while the user is typing and otherwise uses the initial position.
	 * Afterwards it drops a stored draft that matches the most recent sent message.
	 */
	@Override public void refresh( Activity activity )
	{
		if( visible )
		{
			lastRefreshTime = System.currentTimeMillis();

			paperThreadView.getInboxAdapter().reload();
			paperThreadView.getThreadAdapter().reload( appState.selectedThread );

			
			DBG.write("There are " + appState.selectedThread.messages.length + " Messages" );

			int visIdx = listView.getLastVisiblePosition();
			int wantIdx = appState.selectedThread.messages.length + 1;
			DBG.write("visIdx: " + visIdx + " wantIdx: " + wantIdx );
			if( visIdx < wantIdx  )
			{
				DBG.write("Do update" );
				if( replyEditText.getText().toString().trim().length()!=0 )
					listView.setSelection( appState.selectedThread.messages.length + 1 );
				else
					scrollToInitialPos();
			}
			else
			{
				DBG.write("Nothing to do");
			}
		}

		// Reads the stored draft for the correspondent; null means there is no draft to compare.
		String str = appState.draftDB.getDraftMessage( appState.selectedThread.correspondent.name, false );
		DBG.write("Has Draft: '" + str + "'" );

	    // check through all messages from most recent and find first message which you had
	    // sent (as opposed to receieved) therefore indicating the last thing that was sent.

		int count = appState.selectedThread.messages.length-1;
		boolean stopLooking = false;

		// if there isn't a draft then there is nothing to check for
		if ( str != null )
		{
			// Walks from the newest message backwards and stops at the first sent one. With
			// [received, sent "hi", received] and draft "hi", index 2 is skipped, index 1 matches,
			// the draft is cleared and the loop ends.
			while( ( count >= 0 ) && ( stopLooking == false ) )
			{
				ShortMessage sms = appState.selectedThread.messages[count];
				DBG.write("REM SMS text: '" + sms.text );

				if ( sms.sent )
				{
					// the most recent sms sent by me:
					// compare its text with the draft and if they are the same clear the draft

					DBG.write("REM sent SMS text: '" + sms.text );
					if ( sms.text.equals(str) )
					{
						// clears the stored draft
						appState.draftDB.getDraftMessage( appState.selectedThread.correspondent.name );
	    		
						// the draft was already sent as the last message, so drop it from the edit box
						if( visible )
						{
							replyEditText.setText( "" );
							addSentFromTag();
						}
						DBG.write("REM Draft is same as last message ");
					}
				
					stopLooking = true;  // only the most recent sent message matters
				}
				count--;
			}
		}
	}

	/**
	 * visible is cleared first so pending timers, posted runnables and handlers stop touching
	 * views. saveDraft runs before the reply box is emptied further down. Listeners, the layout
	 * listener, the rotator and kbTimer are all released here.
	 */
	@SuppressLint("NewApi") @Override public void discard( Activity activity )
	{
		if( visible )
		{
			appState.activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );

			backPressed = false;
			visible = false;
		
			saveDraft();
			
			synchronized( syncObj )
			{
				if( kbTimer != null )
				{
					kbTimer.cancel();
					kbTimer = null;
				}
			}
				
			if( nameplateRevealer != null )
				nameplateRevealer.cancel();

			if( paperThreadView != null )
				paperThreadView.getThreadListView().clrScrollWatcher();

			if( unfoldedView != null )
				unfoldedView.setVisibility( View.VISIBLE );
			
			if( listView != null )
				listView.setOnTouchListener( null );
			
			if( threadFooterTouchView != null )
				threadFooterTouchView.setOnTouchListener( null );
	
			if( rotator != null )
			{
				rotator.cancel();
				rotator = null;
			}
			if( listView != null )
				listView.setRotation( 0.0f );
			
			if( replyEditText != null )
			{
				replyEditText.setText( null );
				DBG.write( "REM removing global listener" );
				replyEditText.getViewTreeObserver().removeGlobalOnLayoutListener( globalLayoutListener );
				replyEditText.setOnTouchListener( null );
				replyEditText = null;
			}
	
			// Only this state's reference is cleared; the shared PaperThreadView stays in appState
			// for the next display.
			paperThreadView.getThreadListView().setScrollWatcher( null );
			paperThreadView = null;
			listView = null;
			
			sendButton.setOnClickListener( null );
			sendButton.setOnTouchListener( null );
			sendTv.setOnTouchListener( null );
		}
	}

	@Override public void postDiscard(Activity activity)
	{
	}
	
	/**
	 * A scroll that starts more than 1000 ms after the latest refresh marks the thread read;
	 * inside that window nothing is marked.
	 */
	private TriggeredListViewWatcher threadScrollWatcher = new TriggeredListViewWatcher()
	{
		@Override public void scrollStarted()
		{
			ListView lv = paperThreadView.getThreadListView();
			DBG.write( "ThreadScroll started: [" + lv.getFirstVisiblePosition() + "-->" + lv.getLastVisiblePosition() + "]" );
			if( System.currentTimeMillis() - lastRefreshTime > 1000 )
			{
				markThreadAsRead( appState.selectedThread );
			}
			else
				DBG.write("Not marking anything as read, too soon since refresh");
			paperThreadView.getThreadAdapter().clearFwdDel();
		}

		@Override public void scrollStopped()
		{
			ListView lv = paperThreadView.getThreadListView();
			DBG.write( "ThreadScroll stopped: [" + lv.getFirstVisiblePosition() + "-->" + lv.getLastVisiblePosition() + "]" );
			
			// A last visible row past messages.length means the footer is on screen.
			if( lv.getLastVisiblePosition()>appState.selectedThread.messages.length )
			{
				DBG.write( "******** FOOTER *********" );
			}
		}
	};
	
	private Handler animHandler = new Handler()
	{
		View v;
		float dx;
		float dy;
		
		@SuppressLint("NewApi")
		@Override public void handleMessage( Message msg )
		{
			if( visible )
			{
				v.setTranslationX( dx );
				v.setTranslationY( dy );
			}
		}
	};	
	
	/**
	 * Result handler for the animated send path: what == 0 means success. The result is passed to
	 * the "sendingReplyTransition" state looked up by name, and the sent count is raised only on
	 * success.
	 */
	private Handler sendResultHandler = new Handler()
	{
		@Override public void handleMessage( Message msg )
		{
			boolean success = msg.what==0 ? true : false;
			
			GuiPaperSendingReplyTransitionState srt = (GuiPaperSendingReplyTransitionState)appState.launchActivity.getGuiState( "sendingReplyTransition" );
			if( success )
			{
				CohortUtil.updateMsgsSent( appState, 1 );
				srt.setSendResult( true );
			}
			else
			{
				srt.setSendResult( false );
			}
		}
	};

	/**
	 * Fired once the nameplate hide started in sendHandler finishes, and then starts the send
	 * transition.
	 */
	private Handler transitionToSendHandler = new Handler()
	{
		@Override public void handleMessage( Message msg )
		{
			uism.vsmSend.inject();
		}
	};
	
	/**
	 * Result handler for the reduced-animations path. On success it counts the message, clears the
	 * draft and empties the box if still visible. It always dismisses the progress dialog, then
	 * reports the outcome with a dialog when visible or a toast otherwise.
	 */
	private Handler sendQuickResultHandler = new Handler()
	{
		@Override public void handleMessage( Message msg )
		{
			boolean success = msg.what==0 ? true : false;
			if( success )
			{
				CohortUtil.updateMsgsSent( appState, 1 );
				checkMsgCountDown();
				
				// fetching the draft this way clears it from the database
				appState.draftDB.getDraftMessage( appState.selectedThread.correspondent.name );  // just to flush draft
				if( visible )
				{
					replyEditText.setText( "" );
					addSentFromTag();
				}
			}
			
			if( sendingProgress != null && sendingProgress.isShowing() )
				sendingProgress.dismiss();

			sendingProgress = null;
			if( !success )
			{
				if( visible )
				{
					showSendingFailed();
				}
				else
				{
					Toast.makeText( activity, "Message Sending Failed", Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( activity, "Message Sent", Toast.LENGTH_LONG ).show();
			}
		}
	};
	
	/**
	 * Can run many times from kbTimer. The notice check comes first and stops polling. Otherwise
	 * nothing happens until the list is back at lvMaxSize, and sendPending limits each click to
	 * one send.
	 */
	private Handler sendHandler = new Handler()
	{
		private View sFocusView;

		@Override public void handleMessage( Message msg )
		{
			if( visible )
			{
				if( CohortUtil.displayNotice( appState ) )
				{
					synchronized( syncObj )
					{
						if( kbTimer != null )
						{
							kbTimer.cancel();
							kbTimer = null;
						}
					}
					showMsgLimitScreen( uism );
				}
				else
				{
					if( listView.getHeight() >= lvMaxSize )
					{
						synchronized( syncObj )
						{
							if( kbTimer != null )
							{
								kbTimer.cancel();
								kbTimer = null;
							}
						}
						if( sendPending )
						{
							sendPending = false;
							paperThreadView.setDetailVisibility( true, false );
							// The text is saved as a draft before sending so it survives a
							// failure; refresh later drops that draft once it matches the newest
							// sent message.
							appState.draftDB.saveDraftMessage( appState.selectedThread.correspondent.name, replyEditText.getText().toString().trim() );
							final long minTimestamp = appState.inbox.timestamp;
							appState.msgToSend = replyEditText.getText().toString().trim();
							SmsSyncer smsSyncer = TabletController.getSmsSyncer();
							smsSyncer.sendMessage( appState.selectedThread.getNumberToUse(), appState.msgToSend, minTimestamp, appState.reducedAnimations ? sendQuickResultHandler : sendResultHandler );
							if( appState.reducedAnimations )
								sendingProgress = ProgressDialog.show( activity, "", "Sending. Please wait...", true );
							else
							{
								DBG.write("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX SEND" );
								nameplateRevealer.hide( appState.threadNameplateVg, null, 400, transitionToSendHandler );
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Picking another thread in the inbox list replaces selectedThread and then injects the
	 * thread-switch transition.
	 */
	private InboxAdapterWatcher inboxWatcher = new InboxAdapterWatcher()
	{
		@SuppressLint("NewApi")
		@Override public void threadSelected(ShortMessageThread thread, int selIndex, int selOffset)
		{
			DBG.write( "Should switch to " + thread.correspondent.name );
			appState.selectedThread = thread;

			uism.vsmSwitchThread.inject();
		}
	};
	
	/**
	 * Must be called before any transition is injected; the cast means only a
	 * PaperTabletUIStateMachine is accepted, and another type throws ClassCastException.
	 */
	@Override public void setUIStateMachine( UIStateMachine uism )
	{
		this.uism = (PaperTabletUIStateMachine)uism;
	}
}
