/*
 * Shows a waiting screen while the tablet links up with the phone and its message store fills,
 * then builds the inbox data and hands off to a subclass. display() inflates the layout and starts
 * a timer that posts a tick every 100 ms to a handler made on the calling thread. The handler
 * updates the fill bar and creates or removes the GL view as the phone connects or drops. Once the
 * controller reports ready, it starts a background task whose completion calls inboxReady(). The
 * visible and ready flags gate every tick, and discard() stops the timer and releases the views.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.tablet.RawMsgDb;
import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.gl.BuildInboxRenderer;
import com.zalmerix.android.elsalin.gl.OurGLSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public abstract class GuiGenericBuildInboxState implements GuiState {

	private AppState appState;
	private UIStateMachine uism;
	private Activity activity;
	private boolean visible;
	private Timer animTimer;
	private Handler animHandler;
	private FrameLayout glFl;
	private OurGLSurfaceView oglsv;
	private TextView statusTv;
	private boolean ready;
	private boolean forceHandwriting;
	private View pbFillingView;
	private Bitmap fillingBm;
	private String name;
	private int paperId;
	private int buildInboxViewId;
	
	private Object syncObj=new Object();
	
	public GuiGenericBuildInboxState(AppState appState,String name,int buildInboxViewId,int progressBarDrawableId,int paperId) {
		this.appState=appState;
		this.name=name;
		this.activity=appState.activity;
		this.buildInboxViewId=buildInboxViewId;
		this.paperId=paperId;
		
		// The fill image comes from the theme attribute and is assumed to be a BitmapDrawable; the
		// cast fails if the theme supplies another drawable type.
		int attrs[] = new int[] { R.attr.progress_fillingBg };
		TypedArray ta = appState.activity.obtainStyledAttributes(attrs);
		Drawable dw = ta.getDrawable(0);
		ta.recycle();
		fillingBm=((BitmapDrawable)dw).getBitmap();
	}
	
	public GuiGenericBuildInboxState(AppState appState,String name,int buildInboxViewId,int progressBarDrawableId) {
		// Delegates with the brown paper background as the GL renderer's paper.
		this(appState,name,buildInboxViewId,0,R.drawable.paper_brown_bg);
	}

	public void forceHandwriting() {
		forceHandwriting=true;	
	}
	
	@Override
	public void helpPressed() {
	}

	/**
	 * Builds a fresh transparent bitmap the size of the fill image and copies only its left pc
	 * percent of columns. For example, with w=200 and pc=35 the copied rect is 0..70. Multiplying
	 * before dividing keeps small percentages from rounding to zero.
	 */
	private void setProgress(int pc) {
		int w=fillingBm.getWidth();
		int h=fillingBm.getHeight();
		Bitmap bg=Bitmap.createBitmap(w, h, fillingBm.getConfig());
		Canvas c=new Canvas(bg);
		c.drawARGB(0, 0, 0, 0);
		Rect r=new Rect(0,0,w*pc/100,fillingBm.getHeight());
		c.drawBitmap(fillingBm, r, r, null);
		pbFillingView.setBackgroundDrawable(new BitmapDrawable(appState.activity.getResources(),bg));
	}
	
	private void createAnimHandler() {
		// Created inside display(), so the handler runs on that thread and may touch views. The
		// visible and ready flags make each tick a no-op after discard or after the hand-off has
		// started.
		animHandler=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (visible&&!ready) {
					RawMsgDb rdb=TabletController.getRawMsgDb();
					if (pbFillingView!=null&&rdb!=null&&TabletController.isConnectedToPhone()) {
						setProgress(rdb.getReadiness());
					}
					
					// Setting ready here means the background task starts at most once per
					// display(), and the later checks in this tick and all later ticks are
					// skipped.
					if (TabletController.isReady()&&TabletController.isConnectedToPhone()&&!ready) {
						ready=true;
						if (oglsv!=null) {
							oglsv.onPause();
						}
						
						statusTv.setText("Wait");
						new LongOperation().execute("");
					}					
					
					// While not ready, the GL view exists only while the phone is connected: it is
					// created once on connect and torn down, with the status reset, on disconnect.
					if (!ready) {
						if (TabletController.isConnectedToPhone()) {
							if (oglsv==null) {
								glFl.removeAllViews();
								BuildInboxRenderer renderer=new BuildInboxRenderer(activity,paperId);
								oglsv=new OurGLSurfaceView(activity, renderer);
								glFl.addView(oglsv);
								statusTv.setText("Loading");
							}
						} else {
							if (oglsv!=null) {
								oglsv.onPause();
								glFl.removeAllViews();
								oglsv=null;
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
		if (appState.vanillaUi) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The flags are reset on every display, so a redisplayed state waits for readiness again.
		activity.setContentView(buildInboxViewId);
		visible=true;
		ready=false;
		RelativeLayout rootLayout=(RelativeLayout)activity.findViewById(R.id.rootLayout);
		View actionBar=appState.ourActionBar.add(rootLayout);
		appState.ourActionBar.disableHelp(actionBar);
		ViewGroup newMsgLayout=(ViewGroup)actionBar.findViewById(R.id.newMsgLayout);
		newMsgLayout.setVisibility(View.INVISIBLE);
		pbFillingView=activity.findViewById(R.id.pbFillingView);
		statusTv=(TextView)activity.findViewById(R.id.loadingTextView);
		statusTv.setText("Searching");
		if (forceHandwriting) {
			appState.setTypeface(rootLayout,true);
		}
		glFl=(FrameLayout)activity.findViewById(R.id.glFrameLayout);
		
		// Cancels any timer from an earlier display before a new handler is made, so only one tick
		// stream drives the views.
		if (animTimer!=null) {
			animTimer.cancel();
			animTimer.purge();
			animTimer=null;
		}
		createAnimHandler();
		animTimer=new Timer();
		animTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (animHandler!=null) {
					animHandler.sendEmptyMessage(0);
				}
			}
		}, 20, 100);
		
		return rootLayout;
	}
		
	/**
	 * onPreExecute fills the bar to 100 on the UI thread, doInBackground builds the message data
	 * off it, and onPostExecute calls inboxReady() only if the state is still shown.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
		
		@Override
        protected String doInBackground(String... params) {
        	appState.launchActivity.createMessageData();        		
        	return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	if (visible) {
        		inboxReady();
        	}
        }

        @Override
        protected void onPreExecute() {
        	if (visible) {
        		setProgress(100);
        	}
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
	
	/**
	 * Called on the UI thread once message data is built, if the state has not been discarded.
	 */
	public abstract void inboxReady();
	
	@Override
	public void preDisplay(Activity activity) {
	}

	@Override
	public void refresh(Activity activity) {
	}

	@Override
	public void discard(Activity activity) {
		// Clearing visible and the handler makes any tick already scheduled do nothing. The GL
		// view is paused before its container is emptied.
		visible=false;
		if (animTimer!=null) {
			animTimer.cancel();
			animTimer.purge();
		}
		animHandler=null;
		animTimer=null;
		if (oglsv!=null) {
			oglsv.onPause();
			glFl.removeAllViews();
		}
		glFl=null;
		oglsv=null;
		statusTv=null;
	}

	@Override
	public void postDiscard(Activity activity) {
	}

	@Override
	public void setUIStateMachine(UIStateMachine uism) {
		this.uism=uism;
	}		
}
