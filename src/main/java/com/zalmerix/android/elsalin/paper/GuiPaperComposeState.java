/*
 * Runs the paper-style compose screen: it shows each chosen contact as a tilted, taped photo,
 * keeps the paper behind the reply box as tall as the text, and lets a left-to-right swipe slide a
 * snapshot of the inbox in from the left. display() finds the views that every later handler uses,
 * so it must run before any send, swipe or layout callback, and postDiscard() undoes its layout
 * listener and swipe offset. When animations are on, a send starts a Timer whose task only posts
 * messages to AnimatedLaunchHandler. That handler moves the reply page and action bar for one
 * second, then sends to every number and hands control to the state machine. Send results come
 * back per number through sendResultHandler and are gathered in a MultiSendState.
 */
package com.zalmerix.android.elsalin.paper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.tablet.SmsSyncer;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.melviza.common.ui.HSwipeManager;
import com.melviza.common.ui.ImageScaler;
import com.zalmerix.android.elsalin.AntiqueAnonPhotoFactory;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.CohortUtil;
import com.zalmerix.android.elsalin.GuiGenericComposeState;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.TabletController;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPaperComposeState extends GuiGenericComposeState {

    private ImageView bgImageView;

    /**
     * Lock taken when launchTimer is cleared, so a cancel takes effect once even if called twice.
     */
    private Object syncObj = new Object();
    /**
     * Non-null only while the send animation runs; handleMessage treats null as the stop signal.
     */
    private Timer launchTimer;
    /**
     * Wall-clock milliseconds when the current send animation began; the basis for every animation
     * frame's progress.
     */
    private long launchStart;

    private RelativeLayout rootLayout;
    private ImageView replyPaperImageView;
    private View swipeLayout;
    private PaperTabletUIStateMachine uism;
    private View planeView;
    private ImageView inboxImage;
    /**
     * Makes the one-time FitX of the reply paper happen on the first display only.
     */
    private boolean first = true;


    private View sFocusView;
    private View touchView;
    private AppState appState;
    /**
     * Ten dp in pixels, computed once here and used as the reply paper's left margin in the layout
     * listener.
     */
    private int tenDp;
    
    public GuiPaperComposeState(AppState appState, String name) {
        super(appState, name);

        // Contacts and keypad toggle images, on and off, given to the generic compose screen.
        super.setupToggleImagery(R.drawable.paper_toggle_contacts_on,
                R.drawable.paper_toggle_contacts_off,
                R.drawable.paper_toggle_keypad_on,
                R.drawable.paper_toggle_keypad_off);

        this.appState = appState;

        tenDp = DisplaySize.dpToPixelsX(appState.displayMetrics, 10);
    }

    @Override
    public int getFilterEntryId(AppState appState) {
        return R.layout.paper_compose_filter_entry;
    }

    @Override
    public int getLayoutId(AppState appState) {
        return R.layout.paper_compose;
    }

    @Override
    public int getSendButtonId(AppState appState) {
        return R.drawable.paper_btn_no_txt;
    }

    @Override
    public int getSendButtonPressedId(AppState appState) {
        return R.drawable.paper_btn_no_txt_pressed;
    }

    @Override
    public int getSendButtonDisabledId(AppState appState) {
        return R.drawable.paper_btn_no_txt_disabled;
    }

    public void preDisplay(Activity activity) {
        super.preDisplay(activity);

        DBG.write("Entering Compose State from '" + appState.currentGuiState.getName() + "'");

        // compareTo returning 0 means the names are equal, so this flags whether the screen was
        // reached from the sending transition.
        if(appState.currentGuiState.getName().compareTo("sendingNewTransition") == 0) {
            setFromSend(true);
        } else {
            setFromSend(false);
        }
    }

    /**
     * Builds the view for one chosen contact. name must be non-empty because its first character
     * picks the tilt, and a missing photo is replaced with a generated anonymous one.
     */
    @SuppressLint("NewApi")
    public SelectedContact createSelectedContact(Bitmap photo, String name, String number) {
        View entryView = appState.layoutInflater.inflate(R.layout.paper_compose_contact_entry, null, false);

        ImageView photoImageView = (ImageView)entryView.findViewById(R.id.photoImageView);

        // Tape strip holding the photo
        ImageView sellotapeImageView= (ImageView)entryView.findViewById(R.id.sellotapeView);

        if(photo == null) {
            photo = AntiqueAnonPhotoFactory.genAnonPhoto(appState, name);
        }

        // Pick a tilt of -4, -2, +2 or +4 degrees from the first letter of the name
        int rot = name.charAt(0) % 4;
        // Worked example: 'A' is 65, 65 % 4 = 1, 1 - 2 = -1, which stays -1, so the photo turns -2
        // degrees and the tape +2.
        rot -= 2;
        // Shifts 0 and 1 up to 1 and 2, so the values are -2, -1, 1, 2 and no entry is left
        // untilted.
        if(rot >= 0) {
            rot += 1;
        }

        final int photoWidthDp = 100;
        // Pivot at the top centre of the 100dp photo, so it swings about the point where the tape
        // sits.
        photoImageView.setPivotY(0.0f);
        photoImageView.setPivotX(DisplaySize.dpToPixelsX(appState.displayMetrics, photoWidthDp) / 2.0f);
        photoImageView.setRotation(2.0f * (float)rot);

        final int sellotapeWidthDp = 42;
        sellotapeImageView.setPivotY(0.0f);
        sellotapeImageView.setPivotX(DisplaySize.dpToPixelsX(appState.displayMetrics, sellotapeWidthDp) / 2.0f);
        // The tape turns the opposite way to the photo, so it looks stuck on at a crossing angle.
        sellotapeImageView.setRotation(-2.0f * (float)rot);

        photoImageView.setImageBitmap(photo);

        TextView tv = (TextView)entryView.findViewById(R.id.nameTextView);
        tv.setText(name);

        View coverView = entryView.findViewById(R.id.coverView);
        // The cover stores its whole entry view as its tag, so a handler given only the cover can
        // reach the entry.
        coverView.setTag(entryView);

        ImageView deleteBadge = (ImageView)entryView.findViewById(R.id.deleteBadge);
        deleteBadge.setVisibility(View.VISIBLE);

        SelectedContact selectedContact =
                new SelectedContact(entryView, coverView, photo, name, number);

        return selectedContact;
    }

    /**
     * Stops the send animation and gives input back; a second call does nothing because
     * launchTimer is already null.
     */
    private void cancelLaunchAnim() {
        synchronized (syncObj) {
            if(launchTimer != null) {
                launchTimer.cancel();
                launchTimer = null;
                enableInput();
            }
        }
    }

    /**
     * Runs on the thread that created this state when it was built, and does each frame of the
     * send animation, then the send itself.
     */
    private class AnimatedLaunchHandler extends Handler {
        private String[] nums;
        private String text;
        private boolean resized;
        private int completeCount;
        private MultiSendState mss;
        private int pageY;
        private int prevStage = 0;
        private int tapeIdx;

        /**
         * Keeps its own copy of the numbers and starts each send with fresh counters and a new
         * MultiSendState.
         */
        public void setParams(String[] nums, String text) {
            this.nums = new String[nums.length];
            System.arraycopy(nums, 0, this.nums, 0, nums.length);

            this.text = text;

            resized = false;
            pageY = 0;
            completeCount = 0;
            mss = new MultiSendState(nums);
        }

        /**
         * Measures and lays out the spacer at once, rather than waiting for the next layout pass,
         * so the new height shows in this same frame.
         */
        void setSpacerHeight(int height) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    spacerView.getWidth(),
                    height);
            int width = View.MeasureSpec.makeMeasureSpec(spacerView.getWidth(),
                    View.MeasureSpec.EXACTLY);
            int he = View.MeasureSpec.makeMeasureSpec(height,
                    View.MeasureSpec.EXACTLY);
            spacerView.measure(width, he);
            spacerView.setLayoutParams(layoutParams);
            spacerView.layout(0, 0, spacerView.getMeasuredWidth(),
                    spacerView.getMeasuredHeight());
            replyLayout.invalidate();
        }

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message message) {

            // Do nothing if the timer has been cancelled.
            if(launchTimer == null) {
                return;
            }

            // Length of the launch effect; the messages go out once this much time has passed
            // since launchStart.
            final long effectStartMs = 1000;

            long now = System.currentTimeMillis();
            // Negative while the animation runs; the first tick arrives about 200ms after start,
            // when threshold is about -800.
            long threshold = now - launchStart - effectStartMs;

            if(threshold >= 0) {
                TabletController tabletController = appState.tabletController;
                SmsSyncer smsSyncer = tabletController.getSmsSyncer();

                // Each number gets its own send with the same text, and each result comes back
                // separately to sendResultHandler.
                for(int i = 0; i < nums.length; i++) {
                    String num = nums[i];
                    DBG.write("Send to number: '" + num + "'");

                    smsSyncer.sendMessage(num, text, 0, sendResultHandler);
                }

                uism.send();

                // Reset UI state
                cancelLaunchAnim();
                setSpacerHeight(0);
                replyLayout.setTranslationY((float)0);
                actionBar.setTranslationX(0.0f);
                actionBar.setTranslationY(0.0f);
            } else {
                // Fraction of the effect done: at 500ms, threshold is -500, so lambda = 500 / 1000
                // = 0.5.
                float lambda = (float)(threshold + effectStartMs);
                lambda /= (float)effectStartMs;

                int offset = replyLayout.getTop();
                // Any non-zero top is added to pageY and to the spacer height, and the translation
                // below starts from that total.
                if(offset != 0) {
                    pageY += offset;
                    offset += spacerView.getHeight();
                    setSpacerHeight(offset);
                }
                // At lambda 0.5 the page sits at half of pageY and the action bar has moved half
                // its width right and half its height up; at 1 the page reaches 0.
                replyLayout.setTranslationY((float)pageY * (1.0f - lambda));
                actionBar.setTranslationX(actionBar.getWidth() * lambda);
                actionBar.setTranslationY(-(float)actionBar.getHeight() * lambda);
            }
        }

        /**
         * Turns each per-number result into a success flag and reports the whole batch to the
         * sending transition state once mss.processResult returns true.
         */
        private Handler sendResultHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();

                boolean success = true;

                switch(msg.what) {
                    case 0 : success = true; break;

                    default :
                    // What 0 means success; any other value falls through to case 1 and counts as
                    // a failure.
                    case 1 : success = false;
                }

                try {
                    GuiPaperSendingNewTransitionState sendingNewTransitionState =
                            (GuiPaperSendingNewTransitionState)
                                    appState.launchActivity.getGuiState("sendingNewTransition");

                    DBG.write("sendResultHandler(): " + msg.what);

                    if(mss.processResult(success, data)) {
                        if(mss.hadFailures()) {  
                            sendingNewTransitionState.setSendResult(false);
                        } else {
                            // Adds one to the sent count per successful batch, however many
                            // numbers it had.
                            CohortUtil.updateMsgsSent(appState, 1);
                            sendingNewTransitionState.setSendResult(true);
                        }
                    }

                } catch(Exception e) {
                    // A failure while reporting is only logged, and the sending state then gets no
                    // result for this batch.
                    e.printStackTrace();
                    DBG.write("Exception thrown, sending message (possibly long text), reset phone and try again...");
                }
            }
        };
    }

    /**
     * One handler instance is reused for every send; setParams resets it each time.
     */
    private AnimatedLaunchHandler animatedLaunchHandler = new AnimatedLaunchHandler();

    @SuppressLint("NewApi")
    @Override
    public void sendMessageToNums(String[] nums, String text) {

        // With reduced animations the messages go straight out through the basic path and no timer
        // is started.
        if(appState.reducedAnimations) {
            sendMessageToNumsBasic(nums, text);

        } else {

            animatedLaunchHandler.setParams(nums, text);

            launchStart = System.currentTimeMillis();

            DBG.write("Repy Layout Top: " + replyLayout.getY());

            // Do our best to update at ~50FPS (20ms per frame)
            launchTimer = new Timer();
            final long frameInterval = 20;
            // The first tick fires after 200ms, then every 20ms; the task only posts a message, so
            // all view changes happen in handleMessage.
            launchTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    DBG.write("Repy Layout Top: " + replyLayout.getY());
                    animatedLaunchHandler.sendEmptyMessage(0);
                }
            }, frameInterval * 10, frameInterval);
        }
    }

    @Override
    public void setUIStateMachine(UIStateMachine uism) {
        super.setUIStateMachine(uism);

        // The state machine must be a PaperTabletUIStateMachine, or this cast throws
        // ClassCastException.
        this.uism = (PaperTabletUIStateMachine)uism;
    }

    @Override
    public boolean backPressed(Activity activity) {

        // Goes straight back when animations are reduced or the inbox has never been shown.
        // Otherwise a phantom swipe plays the slide to the inbox, and back is always consumed.
        if(appState.reducedAnimations || !appState.beenToInbox) {
            // Back to last state
            uism.cancel();

        } else {
            swipeMgr.injectPhantomSwipe();
        }
        return true;
    }

    private ViewGroup replyLayout; 
    private View spacerView;

    @SuppressLint("NewApi")
    public void postDiscard(Activity activity) {
        super.postDiscard(activity);
        // Puts the compose layout back at zero offset and hides the inbox snapshot for the next
        // display.
        swipeLayout.setTranslationX(0);
        inboxImage.setVisibility(View.INVISIBLE);

        // Removes the listener that display() adds, so displays repeated over time do not stack
        // listeners.
        replyEditText.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
    }

    /**
     * Turns the drawable 90 degrees and scales it so its rotated width fills the view. For
     * example, iw=800, ih=600 and w=1200 give scale 2, so the turned 600-wide image becomes 1200
     * wide.
     */
    private void magicFit(ImageView imageView) {

        // Rotate the image in case the device is held in landscape mode. 
        int w = imageView.getWidth();
        int h = imageView.getHeight();

        Drawable d = imageView.getDrawable();
        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(-iw/2.0f, -ih/2.0f);
        matrix.postRotate(90);

        // After the turn the image is ih wide and iw tall, so moving by half of each puts its
        // top-left corner at the origin.
        matrix.postTranslate(ih/2.0f, iw/2.0f);

        float scaleFactor = (float)w / (float)ih;
        matrix.postScale(scaleFactor, scaleFactor);

        imageView.setImageMatrix(matrix);
    }

    /**
     * Keeps the reply paper 30dp taller than the edit text whenever layout changes, but only while
     * the screen is visible.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(visible) {
                        DBG.write("EditText is now: (" +
                                replyEditTextLayout.getWidth() + "x" +
                                replyEditTextLayout.getHeight() + ")");

                        int desiredHeight = replyEditTextLayout.getHeight() +
                                DisplaySize.dpToPixels(appState.displayMetrics, 30);

                        DBG.write("Desired height: " + desiredHeight);
                        DBG.write("Actual height: " + replyPaperImageView.getHeight());

                        // The paper is laid out again only when its height is wrong; once it
                        // matches, the next layout pass changes nothing.
                        if(desiredHeight != replyPaperImageView.getHeight()) {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    replyPaperImageView.getWidth(),
                                    desiredHeight);

                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.setMargins(tenDp, 0, 0, 0);

                            int width = View.MeasureSpec.makeMeasureSpec(replyPaperImageView.getWidth(),
                                    View.MeasureSpec.EXACTLY);
                            int he = View.MeasureSpec.makeMeasureSpec(desiredHeight,
                                    View.MeasureSpec.EXACTLY);
                            replyPaperImageView.measure(width, he);
                            replyPaperImageView.setLayoutParams(layoutParams);
                            replyPaperImageView.layout(0, 0, replyPaperImageView.getMeasuredWidth(),
                                    replyPaperImageView.getMeasuredHeight());
                        }
                    }
                }
            };

    @SuppressLint("NewApi")
    @Override
    public RelativeLayout display(Activity activity) {

        // The superclass inflates the layout; every view lookup below depends on it.
        rootLayout = super.display(activity);

        swipeLayout = rootLayout.findViewById(R.id.swipeLayout);
        swipeLayout.setTranslationX(0);

        inboxImage = (ImageView)rootLayout.findViewById(R.id.inboxImage);
        inboxImage.setVisibility(View.INVISIBLE);

        replyLayout = (ViewGroup)rootLayout.findViewById(R.id.replyLayout);

        ViewGroup inboxVG = appState.paperInboxView.getRootViewGroup();

        // The inbox is snapshotted only when it exists and has been laid out, since a zero width
        // would give an empty bitmap.
        if(inboxVG != null && inboxVG.getWidth() > 0) {
            Bitmap bmp = appState.launchActivity.snapView(inboxVG);
            inboxImage.setImageBitmap(bmp);
        }

        planeView = rootLayout.findViewById(R.id.planeView);
        planeView.setVisibility(View.INVISIBLE);

        spacerView = rootLayout.findViewById(R.id.spacerView);

        // Posted so rootLayout has its width, then the snapshot is parked one screen width to the
        // left, ready to be swiped in.
        inboxImage.post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                inboxImage.setTranslationX(-(float)rootLayout.getWidth());
                inboxImage.setVisibility(View.VISIBLE);
            }
        });

        bgImageView = (ImageView)rootLayout.findViewById(R.id.brownPaperImageView);

        if(bgImageView != null) {
            // Fitted after layout, when the view has a size; landscape uses the rotating fit.
            bgImageView.post(new Runnable() {
                @Override
                public void run() {
                    if(visible) {
                        if(appState.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            magicFit(bgImageView);
                        } else {
                            ImageScaler.FitX(bgImageView);
                        }
                    }
                }
            });
        }

        replyPaperImageView = (ImageView)rootLayout.findViewById(R.id.replyPaperImageView);

        touchView = rootLayout.findViewById(R.id.touchView);
        // Swiping is switched off until the inbox has been visited, matching the direct cancel in
        // backPressed.
        swipeMgr = HSwipeManager.createLeftToRight(swipeUser, touchView);
        swipeMgr.setEnabled(true);
        swipeMgr.setCatchAll();

        if(!appState.beenToInbox) {
            swipeMgr.setEnabled(false);
        }

        if(first) {
            first = false;
            ImageScaler.FitX(replyPaperImageView);
        }

        // Paired with the removal in postDiscard.
        replyEditText.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        return rootLayout;
    }

    /**
     * Moves the compose layout and inbox snapshot together, so the snapshot always stays just to
     * the left. With width 1080 and offset 300, the snapshot sits at -780.
     */
    HSwipeManager.User swipeUser = new HSwipeManager.User() {

        @SuppressLint("NewApi")
        @Override
        public void applyOffset(float newOffset) {

            // Hide the keyboard whenever a swipe occurs
            if(newOffset != 0.0f) {
                hideKeyboard(rootLayout);
            }

            swipeLayout.setTranslationX(newOffset);
            inboxImage.setTranslationX(newOffset - (float)rootLayout.getWidth());
            float x = (float)rootLayout.getWidth() + newOffset;
            DBG.write("Set offset: " + newOffset + " composeLayout: " + x);
        }

        @Override
        public void cancelClick() {
        }

        @Override
        public void enactClick() {
        }

        @Override
        public void startClick(int position) {
        }

        @Override
        public void performTransition() {
            // A completed swipe leaves the screen through the state machine's cancel, the same as
            // a plain back press.
            uism.cancel();
        }
    };
}
