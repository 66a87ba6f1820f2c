/*
 * Runs the GL send animation for either a thread reply or a newly composed message, as the
 * forReply and forCompose flags choose. display draws the views being sent into bitmaps and passes
 * them, with a paper background, to a SendMessageRenderer inside a fresh OurGLSurfaceView, along
 * with startedHandler and completionHandler. A message to startedHandler hides the real views
 * behind the GL frame. A message to completionHandler, whose what is nonzero on success, restores
 * those views and then injects uism.vsmTransitionComplete. setSendResult gives the outcome to the
 * renderer while the state is visible, or parks it in sendResult so display can replay it; discard
 * restores the views and tears the GL layer down.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.gl.OurGLSurfaceView;
import com.zalmerix.android.elsalin.gl.SendMessageRenderer;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPaperSendingSomethingTransitionState implements GuiState {

    /**
     * Pending outcome of a send: resultSet says whether successful holds a real value yet.
     */
    static class SendResult
    {
        boolean resultSet;
        boolean successful;
        public boolean isResultSet() {
            return resultSet;
        }
        public void setResultSet(boolean resultSet) {
            this.resultSet = resultSet;
        }
        public boolean isSuccessful() {
            return successful;
        }
        public void setSuccessful(boolean result) {
            this.successful = result;
        }
    }

    private Object syncObj = new Object();
    private AppState appState;
    private Activity activity;
    private RelativeLayout rootLayout;
    private String name;
    private PaperTabletUIStateMachine uism;
    private boolean visible;
    private boolean forReply;
    private boolean forCompose;
    /**
     * Paper background decoded once in the constructor and handed to the renderer built by both
     * display paths.
     */
    private Bitmap bgBm;
    private Timer slideTimer;
    private FrameLayout glFl;
    /**
     * Drives the rotate-back steps after a successful reply; it is set to null once the angle
     * reaches 0, and queued steps then stop rotating.
     */
    private Timer rotBackInTimer;
    private PaperThreadView paperThreadView;
    private ListView listView;
    /**
     * Current GL view; nukeGlLayout pauses it and clears the reference, so a second teardown skips
     * onPause.
     */
    private OurGLSurfaceView oglsv;
    // Holds a send result that arrived while this state was not visible
    private SendResult sendResult = new SendResult();

    /**
     * Both flags may be true; display and discard then run both branches, and display returns the
     * compose layout because that branch runs last.
     */
    public GuiPaperSendingSomethingTransitionState(AppState appState, String name, boolean forReply, boolean forCompose)
    {
        this.appState = appState;
        this.name = name;
        activity = appState.activity;
        this.forReply = forReply;
        this.forCompose = forCompose;
        bgBm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.paper_white_paper_sharp);
        sendResult.setResultSet(false);
    }

    /**
     * Renderer for the current display; setSendResult clears it after passing the outcome on, so
     * the same renderer never gets a result twice.
     */
    private SendMessageRenderer renderer;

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

    }

    /**
     * Shows the GL frame and hides the real views it copies, so only the GL version of them is on
     * screen while the animation plays.
     */
    private Handler startedHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message m) {
            glFl.setVisibility(View.VISIBLE);
            if(forReply)
            {
                // Pivot at the list's left edge and twice its height below its top, e.g. y 800 for
                // a 400-pixel list; turning 90 degrees about it swings the list aside, and
                // startRotBackIn later turns it from 90 back to 0.
                listView.setPivotX(0);
                listView.setPivotY(listView.getHeight() * 2.0f);
                listView.setRotation(90);
                paperThreadView.getInboxListView().setVisibility(View.INVISIBLE);
            }
            if(forCompose)
            {
                View v = rootLayout.findViewById(R.id.viewForBackdrop);
                v.setVisibility(View.INVISIBLE);
                v = rootLayout.findViewById(R.id.planeView);
                v.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Tears down the GL view 100 ms later on glFl's thread: it hides the frame, pauses and drops
     * the surface view, then removes all children. Both the rotate-back and discard call it, and
     * the oglsv null check keeps a second run from pausing again.
     */
    private void nukeGlLayout()
    {
        glFl.postDelayed(new Runnable() {
            @Override
            public void run() {
                glFl.setVisibility(View.INVISIBLE);
                if(oglsv != null) {
                    oglsv.onPause();
                    oglsv = null;
                }
                glFl.removeAllViews();
            }
        }, 100);
    }

    /**
     * On failure the list snaps back to 0 degrees and completion is injected through a post. On
     * success the thread view is refreshed and a timer turns the list from 90 degrees toward 0.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startRotBackIn(boolean success)
    {
        if(!success)
        {
            listView.setRotation(0);
            listView.post(new Runnable() {
                @Override
                public void run() {
                    uism.vsmTransitionComplete.inject();
                }
            });
        }
        else {
            paperThreadView.refresh();
            rotBackInTimer = new Timer();
            // Every 20 ms the timer thread only sends a message to h, so all view changes happen
            // on h's thread. At 3 degrees a step, 90 degrees takes 30 steps, about 600 ms.
            rotBackInTimer.schedule(new TimerTask() {
                private boolean needNuke = true;
                private float theta = 90.0f;
                private float thetaInc = -3.0f;
                private Handler h = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg) {
                        // Messages still queued after the timer is cancelled find rotBackInTimer
                        // null and skip the rotation step.
                        if(rotBackInTimer != null)
                        {
                            theta += thetaInc;
                            // Clamping to 0 stops the last step from overshooting. The timer is
                            // cancelled and cleared before inject, so completion is injected once.
                            if(theta <= 0)
                            {
                                theta = 0;
                                rotBackInTimer.cancel();
                                rotBackInTimer = null;
                            }
                            listView.setRotation(theta);
                            if(theta <= 0)
                            {
                                uism.vsmTransitionComplete.inject();
                            }
                        }
                        // needNuke belongs to this task, so only its first message schedules the
                        // GL teardown, just as the list starts turning back.
                        if(needNuke)
                        {
                            needNuke = false;
                            nukeGlLayout();
                        }
                    }
                };
                @Override
                public void run() {
                    h.sendEmptyMessage(0);
                }
            }, 20, 20);
        }
    }

    /**
     * A nonzero m.what means success. In reply mode the inbox list is shown again and the
     * rotate-back starts. In compose mode the backdrop and plane views are shown again, and
     * completion is injected through a post on the plane view.
     */
    private Handler completionHandler = new Handler()
    {
        @Override
        public void handleMessage(Message m) {
            boolean success = (m.what != 0);
            if(forReply)
            {
                paperThreadView.getInboxListView().setVisibility(View.VISIBLE);
                startRotBackIn(success);
            }
            if(forCompose)
            {
                View v = rootLayout.findViewById(R.id.viewForBackdrop);
                v.setVisibility(View.VISIBLE);
                v = rootLayout.findViewById(R.id.planeView);
                v.setVisibility(View.VISIBLE);
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        uism.vsmTransitionComplete.inject();
                    }
                });
            }
        }
    };

    /**
     * visible is set before the layout is built, so a stored result replayed at the end reaches
     * setSendResult's visible branch and the renderer that was just created.
     */
    @Override
    public RelativeLayout display(Activity activity)
    {
        RelativeLayout rootLayout = null;

        visible = true;

        if(forReply)
        {
            rootLayout = displayForReply(activity);
        }
        if(forCompose)
        {
            rootLayout = displayForCompose(activity);
        }

        // Apply a result that arrived before this state became visible
        if(sendResult.isResultSet())
        {
            setSendResult(sendResult.isSuccessful());
        }

        return rootLayout;
    }

    /**
     * Draws the inbox list and the thread list into ARGB_8888 bitmaps of their current sizes, so
     * both must already be laid out; a zero width or height makes createBitmap throw.
     */
    private RelativeLayout displayForReply(Activity activity)
    {
        paperThreadView = appState.paperThreadView;
        rootLayout = paperThreadView.getRootViewGroup();
        listView = paperThreadView.getThreadListView();
        rootLayout.findViewById(R.id.flapsLayout).setVisibility(View.INVISIBLE);

        View v = (View)paperThreadView.getInboxListView();
        Bitmap inboxBm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(inboxBm);
        v.draw(c);

        Bitmap fgBm = Bitmap.createBitmap(listView.getWidth(), listView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c2 = new Canvas(fgBm);
        listView.draw(c2);

        glFl = (FrameLayout)rootLayout.findViewById(R.id.glFrameLayout);
        // Clearing the frame first leaves the new surface view as its only child.
        glFl.removeAllViews();
        renderer = new SendMessageRenderer(activity, inboxBm, fgBm, bgBm, startedHandler, completionHandler);
        oglsv = new OurGLSurfaceView(activity, renderer);
        glFl.addView(oglsv);

        return rootLayout;
    }

    /**
     * When visible, passes the outcome to the current renderer once. On success it calls
     * draftDB.getDraftMessage, keyed by the correspondent's name for a reply or by the
     * DRAFT_DEST_LIST preference otherwise, and skips that call when the preference is absent.
     * When not visible, it stores the outcome for display to replay.
     */
    void setSendResult(boolean result)
    {
        if(visible)
        {
            DBG.write("REM visible");
            if (renderer != null) {
                renderer.setSendResult(result);
                renderer = null;
            }

            if (result && forReply)
            {
                appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name);
            }
            else if (result)
            {
                String draftees = PreferenceManager.getDefaultSharedPreferences(appState.activity)
                        .getString("DRAFT_DEST_LIST", null);
                if (draftees != null) {
                    DBG.write("Removing from draft DB key is :" + draftees);
                    appState.draftDB.getDraftMessage(draftees);
                }
            }
        }
        else {
            DBG.write("REM not visible setting result");
            sendResult.setResultSet(true);
            sendResult.setSuccessful(result);
        }
    }

    /**
     * Draws the backdrop view and the folding view into bitmaps of their laid-out sizes and builds
     * the renderer from them; only this path calls setInboxRepeat(1).
     */
    private RelativeLayout displayForCompose(Activity activity)
    {
        rootLayout = (RelativeLayout)appState.composeViewGroup;
        rootLayout.findViewById(R.id.flapsLayout);

        View v = rootLayout.findViewById(R.id.viewForBackdrop);
        Bitmap backdropBm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(backdropBm);
        v.draw(c);

        v = rootLayout.findViewById(R.id.viewForFolding);

        Bitmap fgBm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c2 = new Canvas(fgBm);
        v.draw(c2);

        glFl = (FrameLayout)rootLayout.findViewById(R.id.glFrameLayout);
        glFl.removeAllViews();
        renderer = new SendMessageRenderer(activity, backdropBm, fgBm, bgBm, startedHandler, completionHandler);
        renderer.setInboxRepeat(1);
        oglsv = new OurGLSurfaceView(activity, renderer);
        glFl.addView(oglsv);

        return rootLayout;
    }

    @Override
    public void refresh(Activity activity)
    {

    }

    /**
     * Clearing visible first makes later results get stored instead of sent to a renderer.
     * Dropping the stored result last means it is not replayed on the next display.
     */
    @Override
    public void discard(Activity activity)
    {
        visible = false;
        if(forReply)
        {
            discardForReply(activity);
        }
        if(forCompose)
        {
            discardForCompose(activity);
        }
        nukeGlLayout();

        sendResult.setResultSet(false);
    }

    /**
     * Shows the inbox list again and turns the thread list back to 0 degrees about the same pivot
     * startedHandler used, so an animation cut short leaves no rotated list behind.
     */
    @SuppressLint("NewApi")
    private void discardForReply(Activity activity)
    {
        paperThreadView.getInboxListView().setVisibility(View.VISIBLE);
        listView.setPivotX(0);
        listView.setPivotY(listView.getHeight() * 2.0f);
        listView.setRotation(0);
    }

    private void discardForCompose(Activity activity)
    {
        View v = rootLayout.findViewById(R.id.viewForBackdrop);
        v.setVisibility(View.VISIBLE);
        v = rootLayout.findViewById(R.id.planeView);
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void postDiscard(Activity activity)
    {

    }

    /**
     * The cast needs a PaperTabletUIStateMachine, and any other type throws ClassCastException.
     * The handlers inject through uism, so it must be set before the animation ends.
     */
    @Override
    public void setUIStateMachine(UIStateMachine uism)
    {
        this.uism = (PaperTabletUIStateMachine)uism;
    }
}
