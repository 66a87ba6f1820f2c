/*
 * Shows a banner ad in the layout's adViewLL container and fades it out after a fixed delay.
 * postDisplay first stops any earlier fader, then builds an AdFader that creates the ad view,
 * loads a request for the emulator test device, and starts a timer. The timer runs on its own
 * background thread and only posts an empty message to a Handler, so the alpha changes run on the
 * thread that built the fader. The tick handler and shutdown both lock syncObj, which every fader
 * of one server shares.
 */
package com.zalmerix.android.elsalin;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class AdServer
{
	private AppState  appState;
	private Object    syncObj = new Object();
	private AdFader   currentFader;
	
	AdServer(AppState appState)
	{
		this.appState = appState;		
	}
	
	public void shutdown()
	{
		if (currentFader != null)
		{
			currentFader.shutdown();
			currentFader = null;
		}
	}

	@SuppressLint("NewApi")
	void postDisplay(ViewGroup rootLayout)
	{
		// Stopping the previous fader first keeps one active fader per server; if the root has no
		// adViewLL, currentFader stays null and nothing is shown.
		shutdown();
		LinearLayout ll = (LinearLayout) rootLayout.findViewById(R.id.adViewLL);
		if (ll != null)
		{
			currentFader = new AdFader(ll);
		}
	}

	private class AdFader
	{
		private AdView     adView;
		private long       displayStart;
		private Timer      fadeoutTimer;
		private long       fadeoutTime1 = 10000;   //// Start fading after this long
		private long       fadeoutTime2 = 2000;    //// Fade takes this long to go from opaque to invisible
		
		@SuppressLint("NewApi")
		AdFader(LinearLayout ll)
		{
			adView = new AdView(appState.activity);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);

			// The handler measures elapsed time from this instant, not from the first timer tick.
			displayStart = System.currentTimeMillis();
			ll.removeAllViews();
			ll.addView(adView);
			ll.setVisibility(View.VISIBLE);
			fadeoutTimer = new Timer();
			// The first tick comes after fadeoutTime1 (10 s) and then every 40 ms until the timer
			// is cancelled.
			fadeoutTimer.schedule(new TimerTask() { public void run() { handler.sendEmptyMessage(0); } }, fadeoutTime1, 40);
		}


		private Handler handler = new Handler()
		{
			@SuppressLint("NewApi") @Override public void handleMessage(Message msg) 
			{
				synchronized(syncObj)
				{
					// Messages already queued when the timer was cancelled still arrive; the null
					// check makes them do nothing.
					if (fadeoutTimer != null)
					{
						long now = System.currentTimeMillis();
						long delta = now - displayStart;
						if (delta > fadeoutTime1)
						{
							// Worked example: at delta 11000, alpha = 1 - 1000/2000 = 0.5; from
							// delta 12000 onward alpha is 0 or below and the else branch ends the
							// fade.
							float alpha = (1.0f - (float) (delta - fadeoutTime1) / (float) fadeoutTime2);
							if (alpha > 0)
							{
								adView.setAlpha(alpha);
							}
							else
							{
								// Nulling fadeoutTimer and adView marks the fade as finished, so
								// later messages and a later shutdown skip their work.
								adView.setAlpha(0);
								fadeoutTimer.cancel();
								fadeoutTimer = null;
								ViewGroup parent = (ViewGroup) adView.getParent();
								if (parent != null)
								{
									parent.removeView(adView);
									parent.setVisibility(View.INVISIBLE);
								}
								adView = null;
							}
						}
					}
				}
			}
		};
		
		@SuppressLint("NewApi")
		private void shutdown()
		{
			synchronized (syncObj)
			{
				// Checking adView rather than the timer means a finished fade, where adView is
				// already null, never touches the cancelled timer again.
				if (adView != null)
				{				
					adView.setAlpha(0);
					fadeoutTimer.cancel();
					fadeoutTimer = null;
				}
			}
		}		
	}	
}
