/*
 * Runs a two-phase switching animation over the thread view. In phase one, over 200 ms, the
 * nameplate slides up off screen and the swipe image rotates to 35 degrees. The thread list is
 * then drawn into a bitmap that becomes the swipe image's background, and in phase two, over 400
 * ms, the nameplate and the rotation both return to zero. display() records the start values and
 * starts a Timer whose task posts to m_animHandler every 20 ms. The handler works out progress
 * from elapsed wall-clock time, so late ticks don't stretch the animation. When both phases end it
 * cancels the timer and calls m_uism.transitionComplete(), so setUIStateMachine must run before
 * display.
 */
package com.zalmerix.android.elsalin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;

import java.util.Timer;
import java.util.TimerTask;

public class GuiGenericSwitchingThreadTransitionState implements GuiState
{
    private AppState m_appState;
    private Activity m_activity;
    private String m_name;
    private UIStateMachine m_uism;
    private Timer m_animTimer;
    private Object m_syncObj = new Object();  // sync on this before changing m_animTimer
    private boolean m_visible;
    /**
     * Phase durations in milliseconds; phase two is timed from the 200 ms mark, so the whole
     * transition lasts about 600 ms.
     */
    private static final long m_Phase1Duration = 200L;
    private static final long m_Phase2Duration = 400L;
    private long m_startTime;
    /**
     * While animating, exactly one of m_phase1 and m_phase2 is true; m_phasesComplete is true only
     * on the tick that finishes, which triggers the timer cancel and the state machine
     * notification.
     */
    private boolean m_phase1, m_phase2, m_phasesComplete;
    private View m_swipeImageView;
    private ViewGroup m_nameplateVg;
    /**
     * Each animated value is base + extra * factor, with factor running from 0 to 1 within a
     * phase, so extra is the total change over that phase.
     */
    private float m_npTransYBase = 0.0f;
    private float m_npTransYExtra = 0.0f;
    private float m_swipeRotBase = 0.0f;
    private float m_swipeRotExtra = 0.0f;
    private NameplateRevealer m_nameplateRevealer;

    public GuiGenericSwitchingThreadTransitionState(AppState appState, String name) {
        m_appState = appState;
        m_name = name;
        m_activity = m_appState.activity;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public void helpPressed() {
    }

    @Override
    public boolean backPressed(Activity activity) {
        return false;  // no overriding of way back.
    }

    @Override
    public void preDisplay(Activity activity) {
    }

    @Override
    @SuppressLint("NewApi")
    public RelativeLayout display(Activity activity) {
        m_visible = true;
        GenericThreadView genericThreadView = m_appState.genericThreadView;

        RelativeLayout rootLayout = genericThreadView.getRootViewGroup();

        m_swipeImageView = genericThreadView.getSwipeImageView();
        m_nameplateVg = m_appState.threadNameplateVg;
        m_nameplateRevealer = m_appState.threadNameplateRevealer;

        m_swipeRotBase = m_swipeImageView.getRotation();
        // Example: if the current rotation is 10, extra is 25, and factor 1 gives 10 + 25 = 35.
        m_swipeRotExtra = 35.0f - m_swipeRotBase;  // rotate to 35 degrees.

        m_npTransYBase = m_nameplateVg.getTranslationY();
        // Example: with a 120 px nameplate at translation 0, extra is -120, so phase one ends at
        // -120, which puts the nameplate's bottom at its original top edge.
        m_npTransYExtra = -m_nameplateVg.getHeight()-m_npTransYBase; // move up off screen.

        m_phase1 = true;
        m_phase2 = m_phasesComplete = false;
        m_startTime = System.currentTimeMillis();
        m_animTimer = new Timer();
        // The TimerTask runs on the Timer's own thread, so it only posts a message and the views
        // are changed in the handler; checking m_visible stops it from posting after discard().
        m_animTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (m_visible) {
                    m_animHandler.sendEmptyMessage(0);
                }
            }
        }, 1L, 20L); // 1ms delay 20 ms intervals

        // get thread list view ready off screen, it is captured when phase1 completes.

        View threadListView = m_appState.genericThreadView.getThreadListView();
        // Setting the list visible while it sits two screen widths to the right lets it lay out
        // with a real size, which the bitmap capture in phase one needs.
        threadListView.setTranslationX(m_appState.displayMetrics.widthPixels * 2.0f);
        threadListView.setVisibility(View.VISIBLE);
        m_appState.genericThreadView.refresh();

        return rootLayout;
    }

    // Handle message sent by timer task, code runs on the main thread of the activity.

    private Handler m_animHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {

            long cTime = System.currentTimeMillis();
            // Elapsed time since display(); both phases derive their factor from it rather than
            // counting ticks.
            long delTime = cTime - m_startTime;

            if (m_phase1) {
                float factor;
                // Example: at delTime 100 the factor is 0.5, so the nameplate is halfway up and
                // the rotation is halfway to its target.
                if (delTime <= m_Phase1Duration) {
                    factor = ((float) delTime) / ((float) m_Phase1Duration);
                }
                else {
                    // Past 200 ms the factor is clamped to 1 so the end pose is exact, and phase
                    // two starts in the same tick.
                    factor = 1.0f;
                    m_phase2 = true;
                    m_phase1 = false;
                    m_nameplateRevealer.reload(m_appState.selectedThread); // reveal nameplate.
                }

                float transY = m_npTransYBase + (m_npTransYExtra * factor);
                m_nameplateVg.setTranslationY(transY);

                float rot = m_swipeRotBase + (m_swipeRotExtra * factor);
                m_swipeImageView.setRotation(rot);

                if (m_phase2) {
                    // Rebases for phase two so that phase one's end pose becomes the new base and
                    // the new extra leads back to zero; example: base 0 and extra -120 become base
                    // -120 and extra 120.
                    m_npTransYBase = m_npTransYBase + m_npTransYExtra;
                    m_npTransYExtra = -m_npTransYBase;  // move down back to 0

                    m_swipeRotBase = m_swipeRotBase + m_swipeRotExtra;
                    m_swipeRotExtra = -m_swipeRotBase;   // rotate back to 0.

                    // capture view image for sweeping off screen.

                    View threadListView = m_appState.genericThreadView.getThreadListView();
                    // Draws the thread list into the bitmap at its full laid-out size; View.draw
                    // ignores the view's own translation, so the off-screen offset does not affect
                    // the capture.
                    Bitmap bm = Bitmap.createBitmap(threadListView.getWidth(), threadListView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    threadListView.draw(canvas);
                    m_swipeImageView.setBackgroundDrawable(new BitmapDrawable(m_activity.getResources(), bm));

                    // The live list is hidden and put back at x 0 once its image has been captured
                    // into the swipe view.
                    threadListView.setVisibility(View.INVISIBLE);
                    threadListView.setTranslationX(0.0f); // move back on screen
                }
            }

            if (m_phase2) {
                float factor;
                // Phase two measures time from the 200 ms mark; example: delTime 620 becomes 420,
                // which is over 400, so the factor is clamped to 1 and the phases end.
                delTime -= m_Phase1Duration;
                if (delTime <= m_Phase2Duration) {
                    factor = ((float) delTime) / ((float) m_Phase2Duration);
                }
                else {
                    factor = 1.0f;
                    m_phase2 = false;
                    m_phase1 = false;
                    m_phasesComplete = true;
                }

                float transY = m_npTransYBase + (m_npTransYExtra * factor);
                m_nameplateVg.setTranslationY(transY);

                float rot = m_swipeRotBase + (m_swipeRotExtra * factor);
                m_swipeImageView.setRotation(rot);
            }

            if (m_phasesComplete) {
                // The lock guards m_animTimer because discard() cancels it too; ticks already
                // queued after this find every phase flag false and do nothing.
                synchronized (m_syncObj) {
                    if (m_animTimer != null) {
                        m_animTimer.cancel();
                        m_animTimer = null;
                    }
                }
                // Clearing the flag after the call means transitionComplete is made only once per
                // display.
                m_uism.transitionComplete();
                m_phasesComplete = false;
            }
        }
    };

    @Override
    public void refresh(Activity activity) {
    }

    @Override
    public void discard(Activity activity) {
        // Clearing m_visible first stops the timer task from posting any more messages, even
        // before the timer has been cancelled.
        m_visible = false;
        synchronized (m_syncObj) {
            if (m_animTimer != null) {
                m_animTimer.cancel();
                m_animTimer = null;
            }
        }
    }

    @Override
    public void postDiscard(Activity activity) {
    }

    @Override
    public void setUIStateMachine(UIStateMachine uism) {
        m_uism = uism;
    }
}
