/*
 * Plays a leaf-turn animation over a snapshot of the tablet screen, forward or in reverse. Going
 * forward, display() snapshots the root view into AppState; the reverse run reuses that image and
 * discard() then clears it. A 20 ms timer moves the shared theta field and posts empty messages.
 * setRotationHandler reads theta, first turning the right leaf with a 2D rotation, then swinging
 * the left leaf in 3D. When theta leaves [-180, 90] the timer stops and transitionEndedHandler
 * informs the state machine if the state is still shown.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.ui.ImageScaler;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPaperPhoneAppearedTransitionState implements GuiState {
	private PaperTabletUIStateMachine uism;
	private AppState appState;
	private String name;
	private View leftLeafView;
	private View lhsContentView;
	private View rightLeafView;
	private View rhsContentView;
	/**
	 * Written by the timer thread under syncObj but read by setRotationHandler without the lock
	 * when the message is handled, so a frame may draw a value newer than the one that posted it.
	 */
	private float theta;
	private float thetaInc;
	private Timer hkTimer;
	private boolean visible;

	private Object syncObj = new Object();
	private Activity activity;

	// handlers

	private Handler setRotationHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
		public void handleMessage(Message message) {
        	if (visible) {
            	// Pivot at the left edge, twice the height down, so setRotation swings the right
            	// leaf around a point below it.
            	rightLeafView.setPivotX(0);
            	rightLeafView.setPivotY(rightLeafView.getHeight() * 2);
				rightLeafView.setVisibility(View.VISIBLE);
				// Forward, theta falls from 90 to 0 and rotates the right leaf down to 0; below 0
				// it stays there.
				rightLeafView.setRotation(theta >= 0 ? theta : 0);
        		if (theta >= 0) {
        			// just content view
        			rhsContentView.setVisibility(View.INVISIBLE);
        			leftLeafView.setVisibility(View.INVISIBLE);
        		}
        		else if (theta >= -90) {
        			rhsContentView.setVisibility(View.VISIBLE);
        			
        			leftLeafView.setPivotX(leftLeafView.getWidth());
        			leftLeafView.setPivotY(leftLeafView.getHeight() / 2.0f);
        			// E.g. theta -10 gives 160 and -45 gives 90, so the left content is shown from
        			// theta -45 down to -90, where the leaf reaches 0.
        			float angle =theta >= -90 ? 180  + theta * 2 : 0;

        			if (angle <= 90)
        				lhsContentView.setVisibility(View.VISIBLE);
        			else
        				lhsContentView.setVisibility(View.INVISIBLE);
        			
        			leftLeafView.setRotationY(angle);
        			leftLeafView.setCameraDistance(leftLeafView.getHeight() * 10);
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
	 * Runs after the timer has stopped; visible blocks the injection once discard() has run.
	 */
	private Handler transitionEndedHandler = new Handler() {
		public void handleMessage(Message message) {
			if (visible)
				uism.vsmTransitionComplete.inject();
		}
	};

	private boolean forward;

	public GuiPaperPhoneAppearedTransitionState(AppState appState, String name, boolean forward) {
		this.appState = appState;
		this.name = name;
		this.activity = appState.activity;
		this.forward = forward;
	}

	public GuiPaperPhoneAppearedTransitionState(AppState appState, String name) {
		this(appState, name, true);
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
		Bitmap bg;

		// The reverse run depends on an earlier forward run having stored the snapshot.
		if (forward)
			appState.waitForPhoneSnapshot = appState.launchActivity.snapRoot();
		
		bg = appState.waitForPhoneSnapshot;

		activity.setContentView(R.layout.tablet_phone_appeared_transition);
		visible = true;

		RelativeLayout rootLayout = 
				(RelativeLayout) activity.findViewById(R.id.rootLayout);
		appState.ourActionBar.setTypeface(rootLayout);

		rootLayout.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bg));

		leftLeafView = activity.findViewById(R.id.leftLeafView);		
		lhsContentView = activity.findViewById(R.id.lhsContentView);

		rightLeafView = activity.findViewById(R.id.rightLeafView);
		rhsContentView = activity.findViewById(R.id.rhsContentView);
	
		// Scale the phone images correctly...
		ImageView iv = (ImageView) rootLayout.findViewById(R.id.imageView1);
		ImageScaler.FitX(iv);

		iv = (ImageView) rootLayout.findViewById(R.id.imageView2);
		ImageScaler.FitX(iv);

		if (forward) {
			rightLeafView.setVisibility(View.INVISIBLE);
			leftLeafView.setVisibility(View.INVISIBLE);
			rhsContentView.setVisibility(View.INVISIBLE);
			lhsContentView.setVisibility(View.INVISIBLE);
	
			// Forward goes from 90 down to -180 at 2 per 20 ms tick, 135 frames or about 2.7 s,
			// ending at -182; reverse goes from -90 up to 90, ending at 92.
			theta = 90.0f;
			thetaInc = -2.0f;
		}
		else {
			rightLeafView.setVisibility(View.VISIBLE);
			leftLeafView.setVisibility(View.VISIBLE);
			rhsContentView.setVisibility(View.VISIBLE);
			lhsContentView.setVisibility(View.VISIBLE);

			theta = -90.0f;
			thetaInc = 2.0f;
		}
    	
        hkTimer = new Timer();
        hkTimer.schedule(new TimerTask() {
             public void run() {
            	 synchronized (syncObj) {
	            	 if (hkTimer != null) {
		                 theta += thetaInc;
		                 // The end message is sent before cancelling, and hkTimer is cleared under
		                 // the lock so discard() sees the timer already gone.
		                 if (theta < -180 || theta > 90) {
		                	 transitionEndedHandler.sendEmptyMessage(0);
	            			 hkTimer.cancel();
	            			 hkTimer = null;
		                 }
		                 else {
		                	 setRotationHandler.sendEmptyMessage(0);
		                 }
	            	 }
            	 }
              }
        }, 20, 20);
		
		return rootLayout;
	}

	@Override
	public void refresh(Activity activity) {
	}

	@Override
	public void discard(Activity activity) {
		// Cleared first so queued rotation and end messages do nothing.
		visible = false;

		synchronized (syncObj) {
			if (hkTimer != null) {
				hkTimer.cancel();
				hkTimer = null;
			}			
		}
		
		leftLeafView = null;
		rightLeafView = null;
		
		// The reverse run is the last user of the snapshot taken going forward.
		if (!forward)
			appState.waitForPhoneSnapshot = null;
	}

	@Override
	public void postDiscard(Activity activity) {
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism) {
		this.uism = (PaperTabletUIStateMachine) uism;
	}
}
