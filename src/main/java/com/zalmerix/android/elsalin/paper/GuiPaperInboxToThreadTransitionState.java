/*
 * Animates a page fold between the tablet inbox and thread screens, forward or in reverse
 * depending on the constructor flag. display() snapshots a list screen as the background, installs
 * the transition layout and nameplate, and sets the image on the back of the left leaf. The fold
 * starts in renderComplete, which copies the thread list into the two leaf content views and
 * starts a 20 ms timer. Each tick moves theta by thetaInc on the timer thread and posts the new
 * value to setRotationHandler. When theta leaves [-90, 0] the timer stops, and
 * transitionMaybeComplete tells the state machine once the fold, and in reverse also the nameplate
 * hide, have finished while the state is still shown.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.NameplateRevealer;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPaperInboxToThreadTransitionState implements GuiState {
	private PaperTabletUIStateMachine uism;
	private AppState appState;
	private String name;
	private View actionBar;
	private Bitmap bg;
	private View leftLeafView;
	private View lhsContentView;
	/**
	 * Fallback image for the back of the left leaf, decoded once in the constructor; shown when no
	 * mirrored snapshot is stored, and swapped in partway through a forward fold.
	 */
	private Bitmap lhsDefaultRevImg;
	/**
	 * Mirrored snapshot on the back of the left leaf; set to null when the forward fold swaps in
	 * the default image, so that swap happens only once.
	 */
	private Bitmap lhsRevImg;
	private View rightLeafView;
	private View rhsContentView;
	/**
	 * Fold progress in degrees, from 0 down to -90 going forward or from -90 up to 0 in reverse;
	 * written only by the timer thread under syncObj.
	 */
	private float theta;
	private float thetaInc;
	private float thetaSteps;
	private float thetaStepsMax;
	/**
	 * Guarded by syncObj because the timer thread clears it when the fold ends and discard()
	 * clears it from the UI side.
	 */
	private Timer hkTimer;
	private boolean first;
	private NameplateRevealer nameplateRevealer;
	/**
	 * True between display() and discard(); the handlers check it so messages still queued after
	 * discard() neither touch released views nor finish the transition.
	 */
	private boolean visible;

	/**
	 * Both flags are reset in display(); revealComplete is set only after the nameplate hide in
	 * the reverse direction.
	 */
	private boolean foldComplete;
	private boolean revealComplete;
	private Object syncObj = new Object();
	
	// handlers

	Handler foldingEndedHandler = new Handler() {
		// Runs after the timer has cancelled itself. In reverse the nameplate is then hidden over
		// 200 ms, and hideCompleteHandler makes the second completion check.
		public void handleMessage(Message message) {
			foldComplete = true;
			transitionMaybeComplete();
			if (!forward) {
				nameplateRevealer.hide(appState.threadNameplateVg, actionBar, 200, hideCompleteHandler);
			}
		}
	};
	
	private Handler setRotationHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
		public void handleMessage(Message message) {
        	float angle = 0;
        	// This local shadows the field and holds the value captured when the tick was posted,
        	// so later ticks cannot change the angle drawn here.
        	float theta = (Float) message.obj;

        	if(first) {
        		first = false;
        		DBG.write("***************************************** We're off to the races");
        	}

        	if (visible) {
            	rightLeafView.setPivotX(0);
            	rightLeafView.setPivotY(rightLeafView.getHeight() * 2);
				rightLeafView.setVisibility(View.VISIBLE);

        		// With the values display() sets, only the reverse run reaches theta 0, on its
        		// last frame; the forward run ends after -90.
        		if (theta >= 0) {
        			// just content view

        			if (forward) {
        				rhsContentView.setVisibility(View.INVISIBLE);
        				leftLeafView.setVisibility(View.INVISIBLE);
        			}
        			
        			DBG.write("Theta: DONE");
        		}
        		else if (theta >= -90) {
        			rhsContentView.setVisibility(View.VISIBLE);
           			// Pivot on the right edge at mid height, so setRotationY swings the left leaf
           			// about that edge.
           			leftLeafView.setPivotX(leftLeafView.getWidth());
                	leftLeafView.setPivotY(leftLeafView.getHeight() / 2.0f);

        			// start with 180 and go back
        			angle = theta >= -90.0f ? 180.0f  + theta * 2 : 0.0f;
        			DBG.write("Theta: " + angle);

        			if (forward) {
	        			// Below 90 degrees, which is theta below -45, the left content view is
	        			// shown; above 90 it stays hidden.
	        			if (angle < 90) {
	        				// side facing...
	        				lhsContentView.setVisibility(View.VISIBLE);
	        				
	        				if (lhsRevImg != null) {
	        					lhsRevImg = null;
	        					leftLeafView.setBackgroundDrawable(
	        							new BitmapDrawable(appState.activity.getResources(),
	        					                lhsDefaultRevImg));
	        				}
	        			}
	        			else
	        				lhsContentView.setVisibility(View.INVISIBLE);
        			}
        			else {
	        			if (angle < 90) {
	        				lhsContentView.setVisibility(View.VISIBLE);
	        			}
	        			else
	        				lhsContentView.setVisibility(View.INVISIBLE);
        			}
        			
        			leftLeafView.setCameraDistance(10000);
        			leftLeafView.setRotationY(angle);
        			
					leftLeafView.setVisibility(View.VISIBLE);
					
        		}
        		else {
        			rhsContentView.setVisibility(View.VISIBLE);
					leftLeafView.setVisibility(View.VISIBLE);
        		}
        	}
    	}
    };

	/**
	 * Forward, this runs after the nameplate reveal through revealCompleteHandler; in reverse,
	 * display() calls it directly.
	 */
	Runnable renderComplete = new Runnable() {
		public void run() {
			if (visible) {
				PaperThreadView paperThreadView = appState.paperThreadView;
				ListView listView = paperThreadView.getThreadListView();
				
				// Screen shot the render...
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				// An ARGB_8888 bitmap the size of the list view, into which draw() renders the
				// list.
				Bitmap bm = Bitmap.createBitmap(
						listView.getWidth(), listView.getHeight(), conf);
				DBG.write("Bitmap Captured: ListView size: " + 
						listView.getWidth() + "x" + listView.getHeight());
				Canvas c = new Canvas(bm);
				listView.draw(c);
				
				// now crop
				int x = bm.getWidth() / 2;
				// The crops skip the top getTopEdgeOffset() pixels; e.g. a 1200x800 list with
				// offset 100 gives bm1 from x 600, y 100, sized 600x700 (right half), and bm2 the
				// same size from x 0 (left half).
				int y = paperThreadView.getTopEdgeOffset();
				int w = x;
				int h = bm.getHeight() - y;
				
				Bitmap bm1 = Bitmap.createBitmap(bm, x, y, w, h);
				Bitmap bm2 = Bitmap.createBitmap(bm, 0, y, w, h);

				rhsContentView.setBackgroundDrawable(
						new BitmapDrawable(appState.activity.getResources(),
				                bm1));
				lhsContentView.setBackgroundDrawable(
						new BitmapDrawable(appState.activity.getResources(),
				                bm2));
	
				// Ticks every 20 ms after a 20 ms delay on the timer's own thread, so view changes
				// are posted to handlers instead of made here.
				hkTimer = new Timer();
				hkTimer.schedule(new TimerTask() {
					public void run() {
						synchronized (syncObj) {
							// Null means discard() or an earlier tick has already stopped the
							// fold, so a tick already in progress does nothing.
							if (hkTimer != null) {
								thetaSteps++;
								theta += thetaInc;
								
								// Forward: -5 to -90 gives 18 frames, and the tick that reaches
								// -95 ends the fold. Reverse: -85 up to 0, ending at 5.
								if (theta < -90 || theta > 0) {
									hkTimer.cancel();
									hkTimer = null;

									foldingEndedHandler.sendEmptyMessage(0);
								}
								else
									setRotationHandler.sendMessage(
											setRotationHandler.obtainMessage(0, Float.valueOf(theta)));
							}
						}
					}
				}, 20, 20);
			}
		}
	};

	/**
	 * Reverse only: the nameplate hide has finished, the second condition transitionMaybeComplete
	 * needs.
	 */
	private Handler hideCompleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			revealComplete = true;
			transitionMaybeComplete();
		}
	};

	/**
	 * Forward only: the nameplate reveal has finished, so the fold can start.
	 */
	private Handler revealCompleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			renderComplete.run();
		}
	};

	/**
	 * True for inbox to thread, false for the reverse; the two-argument constructor passes true.
	 */
	boolean forward;
	
	public GuiPaperInboxToThreadTransitionState(AppState appState, String name, boolean forward) {
		this.appState = appState;
		this.name = name;
		this.forward = forward;
		lhsDefaultRevImg = 
				BitmapFactory.decodeResource(appState.resources, R.drawable.paper_white_paper_l);
		nameplateRevealer = new NameplateRevealer(appState);
	}

	public GuiPaperInboxToThreadTransitionState(AppState appState, String name) {
		this(appState, name, true);
	}

	@Override
	public void helpPressed() {
		
	}

	/**
	 * Either completion handler can call this, so every condition is checked each time; in
	 * reverse, whichever of the fold and the nameplate hide finishes last injects the event.
	 */
	private void transitionMaybeComplete() {
		if (forward) {
			if (foldComplete && visible)
				uism.vsmTransitionComplete.inject();
		}
		else {
			if (revealComplete && foldComplete && visible)
				uism.vsmTransitionComplete.inject();
		}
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
	public void preDisplay(Activity activity) {
	}

	@SuppressLint("NewApi")
	@Override
	public RelativeLayout display(Activity activity) {
		// Reset on each display() so the state can be shown again.
		first = true;
		
		DBG.write("display() for inbox transition");

		revealComplete = false;
		foldComplete = false;
		
    	PaperThreadView paperThreadView = appState.paperThreadView;
    	
    	// bg becomes the background behind the leaves: the inbox root view going forward, the
    	// inbox list view drawn to a bitmap in reverse.
    	if (forward) {
	    	// Make thread detail visible
			paperThreadView.setDetailVisibility(true, false);
	
			// Take a snapshot of the inbox screen
			bg = appState.launchActivity.snapView(appState.paperInboxView.getRootViewGroup());
    	}
    	else {
    		// make sure the detail is visible
			paperThreadView.setDetailVisibility(true, false);
	
			// Take a snapshot of the list view
			ListView listView = paperThreadView.getInboxListView();
			
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			bg = Bitmap.createBitmap(
					listView.getWidth(), listView.getHeight(), conf);
			DBG.write("Bitmap Captured: ListView size: " + 
					listView.getWidth() + "x" + listView.getHeight());
			Canvas c = new Canvas(bg);
			listView.draw(c);

			// make the detail visible and draw the list view again
			paperThreadView.setDetailVisibility(true, true);
			Bitmap bm1 = Bitmap.createBitmap(
					listView.getWidth(), listView.getHeight(), conf);
			c = new Canvas(bm1);
			listView.draw(c);
    	}
		
		DBG.write("setContentView for inbox transition");

		// Replacing the content view discards the screens just captured, so the snapshots must be
		// taken first.
		activity.setContentView(R.layout.tablet_inbox_to_thread_transition);
		visible = true;

		RelativeLayout rootLayout = 
				(RelativeLayout) activity.findViewById(R.id.rootLayout);
		
		actionBar = appState.ourActionBar.add(rootLayout);
		appState.ourActionBar.setTypeface(rootLayout);
		
		// Forward, the reveal calls revealCompleteHandler when done, which starts the fold; in
		// reverse the fold is started directly further down.
		if (forward)
			nameplateRevealer.addNameplate(rootLayout, actionBar, revealCompleteHandler, 200);
		else
			nameplateRevealer.addNameplate(rootLayout, actionBar, true);

		rootLayout.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bg));

		DBG.write("AAAAA");

		leftLeafView = activity.findViewById(R.id.leftLeafView);		
		lhsContentView = activity.findViewById(R.id.lhsContentView);

		DBG.write("BBBB");

		rightLeafView = activity.findViewById(R.id.rightLeafView);
		rhsContentView = activity.findViewById(R.id.rhsContentView);
		
		// Work out offscreen gap and create left side image
		
		int tGap = DisplaySize.dpToPixelsY(appState.displayMetrics, 100);
		int rGap = DisplaySize.dpToPixelsX(appState.displayMetrics, 10);
		// Horizontal flip for the crop below.
		Matrix m = new Matrix();
		m.setScale(-1, 1);
		
		DBG.write("CCCC");

		if (forward) {
			// The right half of bg, less tGap at the top and rGap at the right, mirrored; e.g.
			// width 1280, tGap 200, rGap 20 takes x 640, y 200, 620 wide and height minus 200.
			lhsRevImg = Bitmap.createBitmap(bg, 
					bg.getWidth() / 2, tGap,
					bg.getWidth() / 2 - rGap, bg.getHeight() - tGap,
					m, false);    		
			// Kept in AppState for the reverse transition, which takes it and clears the field, so
			// it is used once.
			appState.threadToInboxRevImg = lhsRevImg;
		}
		else {
			lhsRevImg = appState.threadToInboxRevImg;
			appState.threadToInboxRevImg = null;
		}
		
		// Falls back to the default image when nothing is stored, e.g. a reverse run with no
		// earlier forward one.
		if (lhsRevImg != null)
			leftLeafView.setBackgroundDrawable(
					new BitmapDrawable(appState.activity.getResources(),
							lhsRevImg));
		else
			leftLeafView.setBackgroundDrawable(
					new BitmapDrawable(appState.activity.getResources(),
							lhsDefaultRevImg));
		
		DBG.write("DDDD");

		// Start flipping...
        if (forward) {
			// Forward starts with every leaf hidden; setRotationHandler shows them frame by frame.
			rightLeafView.setVisibility(RelativeLayout.INVISIBLE);
			leftLeafView.setVisibility(RelativeLayout.INVISIBLE);
		
			rhsContentView.setVisibility(RelativeLayout.INVISIBLE);
			lhsContentView.setVisibility(RelativeLayout.INVISIBLE);

	        theta = 0.0f;
	        thetaInc = -5.0f;
	
			thetaSteps = 0;
			// -90 / -5 gives 18 steps.
			thetaStepsMax = -90.0f / thetaInc;
			
			FrameLayout fl = (FrameLayout) activity.findViewById(R.id.offScreenFrameLayout);
			// The frame is shifted 1500 px along x and the thread view is laid out inside it,
			// giving renderComplete a rendered list to capture.
			fl.setTranslationX(1500.0f);
			paperThreadView = appState.paperThreadView;
			paperThreadView.refresh();
			paperThreadView.layoutOffScreen(fl);
        }
        else {
        	// Back to inbox
        	
			rightLeafView.setVisibility(View.VISIBLE);
			leftLeafView.setVisibility(View.VISIBLE);
		
			rhsContentView.setVisibility(RelativeLayout.VISIBLE);
			lhsContentView.setVisibility(RelativeLayout.VISIBLE);

			// Reverse starts fully folded, with all views visible, and unfolds towards theta 0.
			theta = -90.0f;
			thetaInc = 5.0f;
			
			thetaSteps = 0;
			thetaStepsMax = 90.0f / thetaInc;

			leftLeafView.setCameraDistance(10000);
			leftLeafView.setRotationY(0);
			leftLeafView.setPivotY(500);
			
			// Reverse has no nameplate reveal to wait for, so the fold starts at once.
			renderComplete.run();
        }
        
		DBG.write("display() finished");

		return rootLayout;
	}

	@Override
	public void refresh(Activity activity) {
	}

	@Override
	public void discard(Activity activity) {
		// Clearing visible first makes queued handler messages do nothing; the timer is cancelled
		// under the lock so a running tick cannot post new work after the views are released.
		visible = false;
		
		synchronized (syncObj) {
			if (hkTimer != null) {
				hkTimer.cancel();
				hkTimer = null;
			}
		}
		
		bg = null;
		leftLeafView = null;
		lhsContentView = null;
		rightLeafView = null;
		rhsContentView = null;
	}

	@Override
	public void postDiscard(Activity activity) {
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism) {
		this.uism = (PaperTabletUIStateMachine) uism;
	}
}
