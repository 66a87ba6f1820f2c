/*
 * Shows the pairing screen and waits until Google+ sign-in yields a known current person, then
 * stores that person's id and moves the UI state machine on with gPlusIdKnown. display sets the
 * layout, starts a 500 ms timer and wires the proceed button. Each timer tick posts to
 * refreshHandler, so refresh runs on that handler's looper thread rather than on the timer thread.
 * The visible flag gates both the tick and refresh, and discard clears it and stops the timer.
 * setUIStateMachine must be called before the first tick or click, since both paths call uism.
 */
package com.zalmerix.android.elsalin.paper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPaperWaitForTabState implements GuiState
{
	private AppState appState;
	private UIStateMachine uism;
	private String name;
	private Activity activity;
	private Object syncObj = new Object();
	private Timer refreshTimer;
	/**
	 * Created in the field initializer, so it delivers to the looper of the thread that constructs
	 * this state; it passes the activity field to refresh.
	 */
	private Handler refreshHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			refresh (activity);
		}
	};
	private boolean visible;
	private View sFocusView;
	
	private void DBG (String s) { DBG.write (s); }
	
	public GuiPaperWaitForTabState (AppState a, String n)
	{
		appState = a;
		name = n;
		activity = appState.activity;
	}
	
	@Override public String getName() { return name; }
	@Override public void helpPressed() {}
	
	@Override
	public boolean backPressed (Activity activity)
	{
		// Consumes the back key by starting Google+ sign-out instead of leaving the screen.
		appState.launchActivity.startGPlusSignOut();
		return true;
	}

	@Override
	public void preDisplay (Activity activity) {}

	@Override
	public RelativeLayout display (Activity activity)
	{
		activity.setContentView(R.layout.phone_pair);
		visible = true;

		RelativeLayout root = (RelativeLayout) activity.findViewById (R.id.rootLayout);
		sFocusView = root.findViewById(R.id.sfocusBgView);
		// Posted so it runs after layout, when getWidth is known. The height keeps a 720:395
		// ratio, multiplying before dividing, so a width of 1080 gives 1080*395/720 = 592 pixels.
		sFocusView.post(new Runnable()
		{
			public void run()
			{
				DBG.write ("sFocuseView is " + sFocusView.getWidth() + "x" + sFocusView.getHeight());
				int sfwidth = sFocusView.getWidth();
				int sfheight = sfwidth * 395/720;
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (sfwidth, sfheight);
				sFocusView.setLayoutParams (rlp);
			}
		});

		// Ticks at once and then every 500 ms; a new timer is made on each display, and discard is
		// where it is cancelled.
		refreshTimer = new Timer();
		refreshTimer.schedule (new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized (syncObj)
				{
					if (visible)
					{
						refreshHandler.sendEmptyMessage (0);
					}
				}
			}
		},
		0, 500);

		Button button = (Button) root.findViewById(R.id.proceedButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View active_view)
			{
				// If not signed in, the click does nothing. If signed in with a known person, it
				// records the id as refresh does, but without the stored-password check. If the
				// person is unknown, it reconnects when a network is active and otherwise asks the
				// launch activity passed to display to show its no-connectivity dialog.
				if (appState.gPlusService.isSignedInToGPlus()==true)
				{
					if (appState.gPlusService.getGPlusClient().getCurrentPerson() != null)
					{
						DinamoCoreActivity.setGPlusId(appState.activity, appState.gPlusService.getGPlusClient().getCurrentPerson().getId());
						uism.gPlusIdKnown();
					} else
					{
						if (isNetworkConnected())
						{
							appState.gPlusService.gPlusReconnect();
							Toast.makeText(activity, "Connection re-established.", Toast.LENGTH_SHORT).show();
						} else
						{
							LaunchActivity launchActivity = (LaunchActivity) activity;
							launchActivity.showNoInternetConnectivityDialog();
						}
					}
				}
			}
		});

		return root;
	}

	@Override
	public void refresh (Activity activity)
	{
		if (visible)
		{
			DBG.write ("refresh");
			// A sign-out noticed while visible sends the state machine back through
			// signedOutOfGPlus.
			if (appState.gPlusService.isSignedInToGPlus()==false)
			{
				uism.signedOutOfGPlus();
			} else
			{
				DBG.write ("signed in");
				String pp = DinamoCoreActivity.getStoredPlainPassword (activity);
				// An empty stored password keeps this state waiting; any non-empty one records the
				// G+ id and advances once the current person is known.
				if (pp.length() > 0 && appState.gPlusService.getGPlusClient().getCurrentPerson() != null)
				{
					DBG.write ("Yay length");
					DinamoCoreActivity.setGPlusId (activity, appState.gPlusService.getGPlusClient().getCurrentPerson().getId());
					uism.gPlusIdKnown();
				}
			}
		}
	}

	@Override
	public void discard (Activity activity)
	{
		// Clearing visible first makes any later tick or already queued refresh message do
		// nothing.
		visible = false;
		refreshTimer.cancel();
		refreshTimer = null;
	}

	@Override
	public void postDiscard(Activity activity) {}

	@Override
	public void setUIStateMachine (UIStateMachine uism)
	{
		this.uism = uism;
	}
	
	private boolean isNetworkConnected() 
	{
	  ConnectivityManager cm = (ConnectivityManager) appState.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

	  NetworkInfo ni = cm.getActiveNetworkInfo();
	  if (ni == null) 
	  {
	    // There are no active networks.
	    return false;
	  } else
	    return true;
	}
}
