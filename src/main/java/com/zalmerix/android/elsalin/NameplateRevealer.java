/*
 * Slides a contact nameplate banner in or out over a thread view while sliding an action bar the
 * opposite way, driven by a Timer that ticks every 20 ms. addNameplate inflates or reuses the
 * shared banner and attaches it. Unless asked to show the banner at once, it posts a step that
 * reloads the correspondent and calls reveal after layout. reveal and hide set a progress value t
 * and a per-tick step, and calcDeltas measures the views. Each tick on the timer thread turns t
 * into offsets that animHandler applies on the UI thread, with cancel and animHandler sharing this
 * object's lock. addNameplate must run before reload, which uses the views it caches.
 */
package com.zalmerix.android.elsalin;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessageThread;
import com.melviza.common.DBG;

import java.util.Timer;
import java.util.TimerTask;

public class NameplateRevealer {
    /**
     * Written on the timer thread and read in animHandler; equals npDxMax times progress clamped
     * to 0..1.
     */
    private float npDx; // nameplate x offset
    private float npDy;

    private Timer timer; // animation timer
    private View nameplateView;
    private View actionBar;
    private int delayMs; // delay before animation
    private int durationMs; // animation duration

    // Current fraction (0 to 1) of the animation; values outside 0..1 act as the start delay
    private float t;
    // adjust t by this value to make a duration-length animation
    private float tAdj;
    // notified when the animation finishes
    private Handler completionHandler;

    /**
     * Full slide distances from calcDeltas: the nameplate moves left and up by its own width and
     * height, so at progress 1 it sits wholly off its origin.
     */
    private float npDxMax; // nameplate x offset max
    private float npDyMax;
    /**
     * Action bar offsets run inverse to the nameplate's, abDxMax*(1-t0), so the bar is in place at
     * progress 1 and pushed right and up by its own size at 0.
     */
    private float abDx; // action bar x offset
    private float abDy;
    private float abDxMax; // action bar x offset max
    private float abDyMax;
    private ImageView npImg; // portrait image in nameplate
    private TextView npName; // Person name
    private ImageView tapeImg; // tape part of nameplate

    private AppState appState;
    private int bannerLayoutId;

    @SuppressLint("NewApi")
    public void reload(ShortMessageThread thread) {
        if (!appState.vanillaUi) {
            // Pivot at the horizontal centre; addNameplate sets the vertical pivot to the top, so
            // both images swing about their top centre.
            npImg.setPivotX(npImg.getWidth()/2);
            tapeImg.setPivotX(tapeImg.getWidth()/2);
            // Tilt is chosen from the first character of the name: code%4 - 2 gives -2..1, and the
            // step below turns it into -2, -1, 1 or 2, so each name gets a nonzero tilt of 2 or 4
            // degrees. For 'A' (65), 65%4=1 gives -1, so the portrait turns -2 degrees and the
            // tape +2.
            int rot = (thread.correspondent.name.charAt(0) % 4) - 2;
            if (rot >= 0) rot++; // remove zero angle
            npImg.setRotation(rot*2);
            tapeImg.setRotation(rot*-2);
        }

        npImg.setImageBitmap(thread.correspondent.photo);
        npName.setText(thread.correspondent.name);
    }

    public NameplateRevealer(AppState appState, int bannerLayoutId) {
        this.appState = appState;
        this.bannerLayoutId = bannerLayoutId;
    }
    /**
     * Picks the vanilla or paper banner layout from the same UI flag that decides whether tilt and
     * tape are used.
     */
    public NameplateRevealer(AppState appState) {
        this(appState, appState.vanillaUi ? R.layout.vanilla_thread_banner : R.layout.paper_thread_banner);
    }

    // Stop if any animation currently in progress
    public void cancel() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // With timer null, animHandler skips any non-final frame still queued; the view and
            // completion handler are released too.
            nameplateView = null;
            completionHandler = null;
        }
    }

    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                t += tAdj;
                boolean finished = false;
                // Direction decides the end: counting up stops at 1, counting down stops at 0, and
                // the end value is pinned so the last frame lands exactly in place.
                if (tAdj > 0) {
                    if (t >= 1.0f) {
                        t = 1;
                        finished = true;
                    }
                } else if (t <= 0.0f) {
                    t = 0;
                    finished = true;
                }

                // During the delay t lies outside 0..1, so clamping holds the views at their start
                // position until t enters range.
                float t0 = t;
                if (t0 < 0.0f) t0 = 0.0f;
                else if (t0 > 1.0f) t0 = 1.0f;
                npDx = npDxMax * t0;
                npDy = npDyMax * t0;
                abDx = abDxMax * (1.0f - t0);
                abDy = abDyMax * (1.0f - t0);
                // View changes are handed to animHandler on the UI thread rather than made from
                // the timer thread.
                animHandler.sendEmptyMessage(finished ? 1 : 0);
                if (finished) {
                    // The task stops its own timer and drops the references right after sending
                    // the final frame.
                    cancel();
                }
            }
        }, 0, 20);
    }

    /**
     * Applies only to the next reveal or hide, which turns it into extra progress and then resets
     * it to 0.
     */
    public void setDelay(int delayMs) {
        this.delayMs = delayMs;
    }

    private void calcDeltas() {
        // Read when the animation starts, so the views must already be laid out; before layout
        // these sizes are 0 and nothing moves.
        npDxMax = -nameplateView.getWidth();
        npDyMax = -nameplateView.getHeight();
        if (actionBar != null) {
            abDxMax = actionBar.getWidth();
            abDyMax = -actionBar.getHeight();
        }
    }

    public void reveal(View nameplate, View actionBar, int durationMs, Handler completionHandler) {
        cancel();
        this.nameplateView = nameplate;
        this.actionBar = actionBar;
        this.completionHandler = completionHandler;
        // The delay becomes extra progress above 1: with durationMs 500 and delayMs 200, t starts
        // at 1.4 and the step is -0.04, so 10 ticks (200 ms) hold the nameplate off its origin,
        // then 25 ticks slide it in.
        t = 1.0f + ((float) delayMs / durationMs);
        delayMs = 0;
        // Step for each 20 ms timer tick, counting t down to 0.
        tAdj = -(1000.0f / durationMs) * 0.02f;
        calcDeltas();
        startTimer();
    }
    public void reveal(View nameplate, View actionBar, int durationMs) {
        reveal(nameplate, actionBar, durationMs, (Handler) null);
    }
    public void hide(View nameplate, View actionBar, int durationMs, Handler completionHandler) {
        cancel();
        this.nameplateView = nameplate;
        this.actionBar = actionBar;
        this.completionHandler = completionHandler;
        // The delay becomes negative progress: with durationMs 500 and delayMs 100, t starts at
        // -0.2 and rises 0.04 per tick, so 5 ticks pass before the nameplate starts to leave.
        t = -((float) delayMs / durationMs);
        delayMs = 0;
        // Step for each 20 ms timer tick, counting t up to 1.
        tAdj = (1000.0f / durationMs) * 0.02f;
        calcDeltas();
        startTimer();
    }
    public void hide(View nameplate, View actionBar, int durationMs) {
        hide(nameplate, actionBar, durationMs, (Handler) null);
    }

    public ViewGroup addNameplate(ViewGroup vg, View actionBar, Handler completionHandler, int durationMs) {
        return addNameplate(vg, actionBar, false, completionHandler, durationMs);
    }
    public ViewGroup addNameplate(ViewGroup vg, View actionBar, boolean immediately) {
        return addNameplate(vg, actionBar, immediately, (Handler) null, 0);
    }
    public ViewGroup addNameplate(ViewGroup vg, View actionBar, int durationMs) {
        return addNameplate(vg, actionBar, false, (Handler) null, durationMs);
    }
    @SuppressLint("NewApi")
    public ViewGroup addNameplate(ViewGroup vg, View actionBar, boolean immediately, Handler completionHandler, int durationMs) {
        // Stored for the posted reveal step, which reads actionBar, durationMs and
        // completionHandler from these fields.
        this.nameplateView = vg;
        this.actionBar = actionBar;
        this.durationMs = durationMs;
        // One banner is shared through appState; it is inflated once and later reattached.
        RelativeLayout nameplateVg = appState.threadNameplateVg;
        if (nameplateVg == null) {
            appState.threadNameplateVg = (RelativeLayout) appState.layoutInflater.inflate(bannerLayoutId, null);
            nameplateVg = appState.threadNameplateVg;
            appState.ourActionBar.setTypeface(nameplateVg);
            // The help button may not be part of this layout.
            Button helpButton = (Button) nameplateVg.findViewById(R.id.helpButton);
            if (helpButton != null) {
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appState.launchActivity.helpPressed();
                    }
                });
            }
        } else {
            // A view can have only one parent, so the shared banner is detached from its previous
            // container before addView below.
            ViewGroup parent = (ViewGroup) nameplateVg.getParent();
            if (parent != null) {
                parent.removeView(nameplateVg);
            }

        }
        // Child views are looked up once per revealer and cached for reload.
        if (npImg == null) {
            npImg = (ImageView) nameplateVg.findViewById(R.id.photoImageView);
            npName = (TextView) nameplateVg.findViewById(R.id.nameTextView);
            npImg.setPivotY(0f); // rotate portrait around its top edge
            if (!appState.vanillaUi) {
                tapeImg = (ImageView) nameplateVg.findViewById(R.id.sellotapeView);
                tapeImg.setPivotY(0f); // rotate tape around its top edge
            }
        }
        // Kept invisible until the first animation frame, which makes it visible already
        // translated.
        nameplateVg.setVisibility(View.INVISIBLE);
        npImg.setImageBitmap(appState.selectedThread.correspondent.photo);
        npName.setText(appState.selectedThread.correspondent.name);
        vg.addView(nameplateVg);
        appState.customOptionsButton.addToView(nameplateVg);
        // Immediate mode shows the banner in place, hides the action bar and reports completion at
        // once, with no timer.
        if (immediately) {
            calcDeltas();
            nameplateVg.setVisibility(View.VISIBLE);
            nameplateVg.setTranslationX(0);
            nameplateVg.setTranslationY(0);
            if (actionBar != null) {
                actionBar.setVisibility(View.INVISIBLE);
            }
            if (completionHandler != null) completionHandler.sendEmptyMessage(0);
        } else {
            this.completionHandler = completionHandler;
            // Posting defers the reveal until after the pending layout pass, when the banner has a
            // real size for calcDeltas.
            vg.post(addNameplateRunnable);
        }
        return nameplateVg;
    }

    private Runnable addNameplateRunnable = new Runnable() {
        @Override
        public void run() {
            DBG.write("The thread banner is " + appState.threadNameplateVg.getWidth() + "x" + appState.threadNameplateVg.getHeight());
            reload(appState.selectedThread);
            reveal(appState.threadNameplateVg, actionBar, durationMs, completionHandler);
        }
    };

    // Applies the current offsets on the UI thread; "what" is 1 on the final frame.
    private Handler animHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // Same lock as cancel, so a frame is not applied halfway through a cancel.
            synchronized (NameplateRevealer.this) {
                if (timer != null || msg.what != 0) { // if not cancelled, or final frame
                    nameplateView.setVisibility(View.VISIBLE);
                    nameplateView.setTranslationX(npDx);
                    nameplateView.setTranslationY(npDy);
                    if (actionBar != null) {
                        actionBar.setVisibility(View.VISIBLE);
                        actionBar.setTranslationX(abDx);
                        actionBar.setTranslationY(abDy);
                    }

                    // The completion handler is notified and then cleared, so a repeated final
                    // message cannot notify it twice.
                    if (msg.what != 0 && completionHandler != null) {
                        completionHandler.sendEmptyMessage(0);
                        completionHandler = null;
                    }
                }
            }
        }
    };
}
