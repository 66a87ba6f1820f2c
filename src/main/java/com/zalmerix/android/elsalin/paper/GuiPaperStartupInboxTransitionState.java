/*
 * Plays a 500 ms slide from the launch screen to the inbox. preDisplay captures the launch
 * activity's root as a bitmap, and display shows it in oldView beside a frame holding the inbox
 * view. After a post, a Timer fires every 20 ms and turns elapsed time into animIndex from 0 to 1.
 * animHandler then shifts both views by that fraction of oldView's width. syncObj guards the
 * timer, so only one of the final step and discard cancels it, and completion is injected only if
 * the final step got there first.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPaperStartupInboxTransitionState implements GuiState{

    private Object syncObj;
    private AppState appState;
    private Activity activity;
    private String name;
    private PaperTabletUIStateMachine uism;
    /**
     * Snapshot from preDisplay, which must run before display for the old screen to appear.
     */
    private Bitmap oldBm;
    private View oldView;
    private View newView;
    private boolean visible;
    /**
     * Slide progress from 0 to 1, written by the timer thread inside syncObj.
     */
    private float animIndex = 0;
    private long startTime;
    private Timer timer;

    public GuiPaperStartupInboxTransitionState(AppState appState, String name)
    {
        syncObj = new Object();
        this.appState = appState;
        this.name = name;
        activity = appState.activity;
    }

    @Override
    public void helpPressed()
    {

    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean backPressed(Activity activity) {
        return false;
    }

    @Override
    public void preDisplay(Activity activity)
    {
        oldBm = appState.launchActivity.snapRoot();
    }

    // Slides the old snapshot out to the left and the inbox in from the right
    Handler animHandler = new Handler()
    {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // At animIndex 0.25 with an 800-pixel width, oldView moves to -200 and newView to 600,
            // so the two stay edge to edge.
            float lastF = 1.0f - animIndex;

            // discard nulls both views, and this check skips the move after that.
            if (visible) {
                oldView.setTranslationX((int)(-animIndex * oldView.getWidth()));
                newView.setTranslationX((int)(lastF * oldView.getWidth()));
            }
            if(animIndex >= 1)
            {
                // Only the first message that sees progress 1 with a live timer injects; later
                // queued messages, or a discard that already cancelled, find timer null.
                synchronized (syncObj) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        uism.vsmTransitionComplete.inject();
                    }
                }
            }
        }
    };

    @Override
    public RelativeLayout display(Activity activity)
    {
        // Replaces the whole content view, then moves the inbox root into newViewFrame; addView
        // throws if that root still has a parent.
        activity.setContentView(R.layout.paper_startup_inbox_transition);
        RelativeLayout rootLayout = (RelativeLayout)activity.findViewById(R.id.rootLayout);

        oldView = activity.findViewById(R.id.oldView);
        oldView.setBackgroundDrawable(new BitmapDrawable(appState.activity.getResources(), oldBm));

        PaperInboxView piv = appState.paperInboxView;
        FrameLayout fl = (FrameLayout)activity.findViewById(R.id.newViewFrame);
        fl.addView(piv.getRootViewGroup());
        newView = fl;

        visible = true;

        // Deferring the start through post lets the new views finish their pending work first; the
        // visible check skips it if discard has already run.
        newView.post(new Runnable() {
            @Override
            public void run() {
                if(visible) {
                    startTime = System.currentTimeMillis();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (syncObj) {
                                long t = System.currentTimeMillis();
                                long diff = t - startTime;
                                // Elapsed milliseconds over 500 gives the fraction, capped at 1:
                                // 250 ms gives 0.5, and about 25 ticks reach 1.
                                float tmp = ((float) (diff)) / ((float) 500.0);
                                if (tmp > 1.0f) {
                                    tmp = 1.0f;
                                }
                                animIndex = tmp;
                                animHandler.sendEmptyMessage(0);
                            }
                        }
                    }, 20, 20);
                }
            }
        });

        return rootLayout;
    }

    @Override
    public void refresh(Activity activity)
    {

    }

    /**
     * Cancels the timer inside syncObj, so a tick already in progress finishes first, then drops
     * the bitmap and view references.
     */
    @Override
    public void discard(Activity activity)
    {
        visible = false;
        synchronized (syncObj) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        oldBm = null;
        oldView = null;
        newView = null;
    }

    @Override
    public void postDiscard(Activity activity)
    {

    }

    /**
     * The cast needs a PaperTabletUIStateMachine, and animHandler needs it set before the slide
     * ends.
     */
    @Override
    public void setUIStateMachine(UIStateMachine uism)
    {
        this.uism = (PaperTabletUIStateMachine)uism;
    }
}
