/*
 * Shows the cheese splash layout and either skips straight to completion or plays its video, then
 * injects vsmSplashComplete into the state machine. The skip happens only when the tablet
 * controller is ready and connected to a phone and the force-splash preference is unset. The
 * visible flag stops a video completion that arrives after discard from advancing the state
 * machine. setUIStateMachine must be called before display, with a CheeseTabletUIStateMachine, or
 * the cast fails.
 */
package com.zalmerix.android.elsalin.cheese;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.elsalin.core.tablet.TabletController;
import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

public class GuiCheeseSplashState implements GuiState
{

	private AppState appState;
    private CheeseTabletUIStateMachine uism;
    private Activity activity;
    private String name;
	private VideoView videoView;
	private boolean visible;
	private Object syncObj = new Object();

	public GuiCheeseSplashState(final AppState appState, final String name)
	{
		this.appState = appState;
		this.name = name;
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public void helpPressed()
	{
	}

	@Override
	public boolean backPressed(final Activity activity)
	{
		return false;
	}

	@Override
	public void preDisplay(final Activity activity)
	{
	}

	@Override
	public RelativeLayout display(final Activity activity)
	{
        boolean forceSplash =
            appState.prefsMgr.getPrefBoolean("XMAS_CHEESE_FORCE_SPLASH");
        visible = true;
		RelativeLayout root = (RelativeLayout)appState.layoutInflater.inflate(
			R.layout.cheese_splash, null, false);
		activity.setContentView(root);
		// On this path completion is injected at once, and videoView stays null so discard has
		// nothing to stop.
		if (TabletController.isReady() && TabletController.isConnectedToPhone()
		    && !forceSplash)
		{
            videoView = null;
			uism.vsmSplashComplete.inject();
		}
		else
		{
            // The force flag is cleared before playing, so forcing the splash applies to one
            // display only.
            appState.prefsMgr.setPrefBoolean("XMAS_CHEESE_FORCE_SPLASH", false);
            videoView = (VideoView) root.findViewById(R.id.videoView1);
            videoView.setOnCompletionListener(
				new MediaPlayer.OnCompletionListener()
		    	{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
                        if (visible)
                            uism.vsmSplashComplete.inject();
					}
		    	});
		    videoView.start();
		}
		return root;
	}

	@Override
	public void refresh(final Activity activity)
	{
	}

	@Override
	public void discard(final Activity activity)
	{
		visible = false;
		if (videoView != null)
		{
            if (videoView.isPlaying())
            {
                videoView.stopPlayback();
                videoView = null;
            }
		}
	}

	@Override
	public void postDiscard(final Activity activity)
	{
	}

	@Override
	public void setUIStateMachine(final UIStateMachine uism)
	{
		this.uism = (CheeseTabletUIStateMachine) uism;
	}
}
