/*
 * Shows a loading screen while the tablet waits for a phone connection and for its message
 * database to become ready. display() starts a Timer that posts to a Handler every 100 ms. Each
 * tick redraws the progress bar from the database readiness and adds or removes a GL animation as
 * the connection comes and goes. Once ready, a background task builds the message data and inbox
 * view, then injects the inbox-ready event. setUIStateMachine must run before that event fires,
 * and discard() stops the timer and tears down the views.
 */
package com.zalmerix.android.elsalin.paper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.tablet.RawMsgDb;
import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.TabletController;
import com.zalmerix.android.elsalin.gl.BuildInboxRenderer;
import com.zalmerix.android.elsalin.gl.OurGLSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPaperBuildInboxState implements GuiState {
	private Object syncObj = new Object();
	private AppState appState;
	/**
	 * visible is true between display() and discard(). Ticks and the finished task do nothing
	 * while it is false.
	 */
	private boolean visible;
	/**
	 * Set once per display when the background build starts, so later ticks stop touching the
	 * views.
	 */
	private boolean ready;
	private String name;
	private View pbFillingView;
	private TextView statusTv;
	private Activity activity;
	private Bitmap fillingBm;
	private OurGLSurfaceView oglsv;
	private FrameLayout glFl;
	private PaperTabletUIStateMachine uism;
	private Handler animHandler;
	private Timer animTimer;
	
	public GuiPaperBuildInboxState(AppState appState, String name) {
		this.appState = appState;
		this.name = name;
		this.activity = appState.activity;
		
		// Decoded once. setProgress copies a left-hand slice of it on every call.
		this.fillingBm = BitmapFactory.decodeResource(appState.resources, R.drawable.paper_progress_filling);
	}
	
	/**
	 * Runs the inbox build off the UI thread. The result is only acted on if the screen is still
	 * shown, so a discard during the build does not advance the state machine.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
        	appState.launchActivity.createMessageData();
        	appState.paperInboxView = new PaperInboxView(appState);  // Prepare everything
			return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	if (visible)
        		uism.vsmInboxReady.inject();  // Finished, we can go to next state now
        }
        
        @Override
        protected void onPreExecute() {
        	if (visible)
        		setProgress(100);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
	}
	
	/**
	 * pc is a percentage of the filling bitmap's width. Because of integer math, width 400 and pc
	 * 25 gives a 100-pixel slice. A fresh bitmap is allocated on every call.
	 */
	private void setProgress (int pc) {
		int w = fillingBm.getWidth();
		int h = fillingBm.getHeight();
		Bitmap bg = Bitmap.createBitmap(w, h, fillingBm.getConfig());
		Canvas c = new Canvas (bg);
		// Clears to fully transparent so the part right of the slice shows nothing.
		c.drawARGB(0, 0, 0, 0);
		Rect r = new Rect(0, 0, w * pc / 100, fillingBm.getHeight());
		c.drawBitmap(fillingBm, r, r, null);
		pbFillingView.setBackgroundDrawable(new BitmapDrawable(appState.activity.getResources(), bg));
	}
	
	private void createAnimHandler () {
		// The handler belongs to the looper of the thread that calls display(), so timer ticks are
		// moved onto that thread before they touch views.
		this.animHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (visible && !ready) {
					RawMsgDb rdb = TabletController.getRawMsgDb();
					// Readiness is only shown while connected, so a stale value is not drawn
					// during searching.
					if (pbFillingView != null && rdb != null && TabletController.isConnectedToPhone()) {
						setProgress(rdb.getReadiness());
					}
					
					if (TabletController.isReady() && TabletController.isConnectedToPhone() && !ready) {
						// ready is set before the task starts, so the next tick cannot launch a
						// second one.
						ready = true;
						if (oglsv != null) oglsv.onPause();
						statusTv.setText("Wait");
						new LongOperation().execute("");
					}
					
					if (!ready) {
						if (TabletController.isConnectedToPhone()) {
							// The GL view is created once per connection and dropped on
							// disconnect, so a reconnect builds a fresh surface.
							if (oglsv == null) {
								glFl.removeAllViews();
								BuildInboxRenderer renderer = new BuildInboxRenderer(activity, R.drawable.paper_brown_bg);
								oglsv = new OurGLSurfaceView(activity, renderer);
								glFl.addView(oglsv);
								statusTv.setText("Loading");
							}
						} else {
							if (oglsv != null) {
								oglsv.onPause();
								glFl.removeAllViews();
								oglsv = null;
								statusTv.setText("Searching");
							}
						}
					}
				}
			}
		};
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
		activity.setContentView(R.layout.tablet_build_inbox);
		visible = true;
		ready = false;
		
		RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.rootLayout);
		appState.ourActionBar.add(rootLayout);
		
		pbFillingView = activity.findViewById(R.id.pbFillingView);
		statusTv = (TextView) activity.findViewById(R.id.loadingTextView);
		statusTv.setText("Searching");
		glFl = (FrameLayout) activity.findViewById(R.id.glFrameLayout);
		
		// Cancels any timer left over from an earlier display() that was not followed by
		// discard().
		if (animTimer != null) {
			animTimer.cancel();
			animTimer.purge();
			animTimer = null;
		}
			
		createAnimHandler();
		animTimer = new Timer();
		animTimer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		    	// discard() nulls the handler, but a tick already queued on the timer thread may
		    	// still run.
		    	if (animHandler != null)
			    	animHandler.sendEmptyMessage(0);
		    }
		}, 20L, 100L);
		
		return rootLayout;
	}

	@Override
	public void preDisplay(Activity activity) {
	}	

	@Override
	public void refresh(Activity activity) {
	}

	@Override
	public void discard(Activity activity) {
		visible = false;
		
		if (animTimer != null) {
			animTimer.cancel();
			animTimer.purge();
		}
		animHandler = null;
		animTimer = null;
		
		if (oglsv != null) {
			// The GL surface is paused before it is detached from the frame.
			oglsv.onPause();
			glFl.removeAllViews();
		}
		glFl = null;
		oglsv = null;
		statusTv = null;
	}

	@Override
	public void postDiscard(Activity activity) {
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism) {
		// The machine must be a PaperTabletUIStateMachine or the cast throws. The stored value
		// later supplies vsmInboxReady.
		this.uism = (PaperTabletUIStateMachine) uism;
	}

	@Override
	public void helpPressed() {
	}
}
