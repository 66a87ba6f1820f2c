/*
 * Drives the thread screen of the vanilla UI: it shows one conversation, keeps the reply box and
 * send button in step, sends replies and handles the swipe-right gesture that leaves the screen.
 * preDisplay snapshots the previous screen, display builds and wires the cached VanillaThreadView
 * around that snapshot, refresh reloads messages while shown, and discard unhooks listeners, saves
 * the draft and drops view references. The visible flag, set only by display and cleared by
 * discard, gates nearly every callback so late events after discard do nothing. Sending is split
 * across a click listener, a polling Timer, sendHandler and sendQuickResultHandler, sharing
 * sendPending and kbTimer (guarded by syncObj).
 */
package com.zalmerix.android.elsalin.vanilla;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.tablet.SmsSyncer;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.ui.DisplaySize;
import com.melviza.common.ui.HSwipeManager;
import com.melviza.common.ui.TriggeredListViewWatcher;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.CohortUtil;
import com.zalmerix.android.elsalin.GenericThreadState;
import com.zalmerix.android.elsalin.GuiState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.NameplateRevealer;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.TabletController;

import java.util.Timer;
import java.util.TimerTask;

public class GuiVanillaThreadState extends GenericThreadState implements GuiState {

    /**
     * Lock for kbTimer, which is created and cancelled both on the UI thread and from the timer's
     * own thread.
     */
    private Object syncObj = new Object();

    private String name;

    private Activity activity;

    /**
     * Snapshot taken in preDisplay and consumed once by display, where it becomes the swipe image
     * background and is then released.
     */
    private Bitmap rootImg;
    private View actionBar;

    private VanillaThreadView threadView;

    private View swipeTouchView;
    private View swipeImageView;

    private boolean visible;

    private HSwipeManager swipeRightMgr;

    private ListView listView;
    private RelativeLayout rootLayout;

    /**
     * Largest list height seen so far; it is never reset, so a smaller current height means the
     * soft keyboard is up. For example, with a 1600px maximum and the keyboard showing at 900px,
     * the checks against lvMaxSize read "keyboard still up".
     */
    private int lvMaxSize;

    private Timer hideTimer;
    private NameplateRevealer nameplateRevealer;

    private Timer revealTimer;
    private float revealStage = 0;

    private View threadFooterTouchView;
    private boolean backPressed;

    private Bitmap smallBmFg1;
    private Bitmap smallBmFg2;
    private Bitmap smallBmBg;
    private Bitmap bigBmFg;
    private Bitmap bigBmBg;

    private int tenDp;
    /**
     * X translation of the swipe image at rest, set in display to minus the screen width plus
     * 10dp, so only a 10dp strip stays on screen.
     */
    private int swipeImgBaseX;

    private Timer kbTimer;

    /**
     * Caches which send button image is applied so maybeDisableSend only swaps drawables when the
     * enabled state flips.
     */
    private boolean sendDisabled;
    /**
     * Set by the send click and cleared by sendHandler, so a send started while the keyboard
     * closes runs once however many timer ticks arrive.
     */
    private boolean sendPending;

    private UIStateMachine uism;

    /**
     * Selects the position past the last message, which the scroll watcher treats as footer, and
     * places its top FOOT_SCROLL_OFFSET above the list's bottom edge. For example, with 5 messages
     * it selects position 6.
     */
    private void scrollToInitialPos() {
        if (visible) {
            listView.setSelectionFromTop(appState.selectedThread.messages.length + 1,
                    listView.getHeight() - threadView.FOOT_SCROLL_OFFSET);
        }
    }

    private ProgressDialog sendingProgress;

    @Override
    public void helpPressed() {
        // Only acts while shown. If the list is shorter than its maximum the keyboard is open, so
        // it is hidden first and the scroll waits 400ms for the list to grow back, otherwise the
        // offset would be measured against the shrunken height.
        if (visible) {
            if (listView.getHeight() < lvMaxSize) {
                // We need to snap back as the keyboard is still up.
                hideKeyboard(replyEditText);

                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToInitialPos();
                    }
                }, 400);

            } else {
                // Don't need to watch size of listView is already full size.
                scrollToInitialPos();
            }
        }
    }

    /**
     * Every instance shares one NameplateRevealer stored in appState, created by whichever
     * instance is built first; the 10dp pixel size is fixed here from the display metrics.
     */
    public GuiVanillaThreadState(AppState appState, String name) {
        this.appState = appState;
        this.name = name;
        this.activity = appState.activity;

        if (appState.threadNameplateRevealer == null)
            appState.threadNameplateRevealer = new NameplateRevealer(appState);

        nameplateRevealer = appState.threadNameplateRevealer;

        tenDp = DisplaySize.dpToPixels(appState.displayMetrics, 10);
    }

    /**
     * Also makes the nameplate visible again, since scrollStopped hides it in landscape while the
     * keyboard shrinks the list.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        appState.threadNameplateVg.setVisibility(View.VISIBLE);
    }

    private void startReplyTransition() {
        uism.replyPressed();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean backPressed(Activity activity) {
        // Only the first back press acts until display or discard resets the flag, so repeated
        // presses during the exit animation do not start it twice. With reduced animations, or if
        // the inbox was never shown, the state machine is cancelled at once; otherwise the swipe
        // manager injects a phantom swipe. Always reports the press as handled.
        if (!backPressed) {
            backPressed = true;

            if (appState.reducedAnimations || !appState.beenToInbox) {
                uism.cancel();
            } else {
                swipeRightMgr.injectPhantomSwipe();
            }
        }

        return true;
    }

    @Override
    public void preDisplay(Activity activity) {
        // Must run before display, which reads the snapshot's width and would fail on a null
        // bitmap.
        rootImg = appState.launchActivity.snapRoot();
    }

    private void showSendingFailed() {
        // Let the user know that the message sending failed.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder
                .setMessage("Sending the message failed")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alert = builder.create();

        // show it
        alert.show();
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds this object. msg.what of zero is success. The progress dialog is dismissed on
     * both outcomes; failure shows a dialog when the screen is still up and only a toast when it
     * is not, since a dialog needs the visible window.
     */
    private Handler sendQuickResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Anything other than zero means there has been an error.
            final boolean success = (msg.what == 0);

            if (success) {
                // Delete the draft.
                appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name);

                // If we are still visible we can update the UI
                if (visible) {
                    replyEditText.setText("");
                    addSentFromTag();
                }

                // Counts one sent message and then rechecks the message countdown.
                CohortUtil.updateMsgsSent(appState, 1);
                checkMsgCountDown();
            }

            if (sendingProgress != null && sendingProgress.isShowing())
                sendingProgress.dismiss();

            sendingProgress = null;

            if (!success) {
                if (visible)
                    showSendingFailed();
                else
                    Toast.makeText(activity, "Message Sending Failed", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(activity, "Message Sent", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Called either directly from the send click or every 20ms by kbTimer while the keyboard
     * closes. If a notice is due, polling stops and the message limit screen is shown instead of
     * sending; otherwise nothing happens until the list is back to full height, so the scroll done
     * before sending is applied with the keyboard gone.
     */
    private Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (visible) {
                if (CohortUtil.displayNotice(appState)) {
                    synchronized (syncObj) {
                        if (kbTimer != null) {
                            kbTimer.cancel();
                            kbTimer = null;
                        }
                    }

                    showMsgLimitScreen(uism);
                } else if (listView.getHeight() >= lvMaxSize) {
                    synchronized (syncObj) {
                        if (kbTimer != null) {
                            kbTimer.cancel();
                            kbTimer = null;
                        }
                    }

                    if (sendPending) {
                        sendPending = false;

                        threadView.setDetailVisibility(true, false);

                        // The trimmed text is saved as a draft before sending, so it survives if
                        // the screen is left before the result arrives.
                        appState.draftDB.saveDraftMessage(appState.selectedThread.correspondent.name, replyEditText.getText().toString().trim());

                        // The inbox timestamp at send time goes to the syncer as the minimum
                        // timestamp for this send.
                        long minTimestamp = appState.inbox.timestamp;

                        appState.msgToSend = replyEditText.getText().toString().trim();

                        SmsSyncer smsSyncer = TabletController.getSmsSyncer();
                        smsSyncer.sendMessage(appState.selectedThread.getNumberToUse(),
                                appState.msgToSend, minTimestamp, sendQuickResultHandler);

                        sendingProgress = ProgressDialog.show(activity, "", "Sending. Please wait...", true);
                    }
                }
            }
        }
    };

    private void commonStartClick(HSwipeManager swipeMgr) {
    }

    @SuppressLint("NewApi")
    private void commonApplyOffset(HSwipeManager swipeMgr, float offset) {
        DBG.write("Apply Offset: " + offset);

        // Any non-zero drag closes the keyboard, so the reply box does not stay open while the
        // screen slides away.
        if (offset != 0)
            hideKeyboard(rootLayout);  // Might be overkill

        appState.threadNameplateVg.setTranslationX(offset);

        listView.setTranslationX(offset);

        // The swipe image follows the drag but is clamped at zero so it never moves past the left
        // edge. With width 1080 and 10dp = 30px the base is -1050: an offset of 600 gives -450,
        // and an offset of 1200 gives 150, clamped to 0.
        float fTmp = swipeImgBaseX + offset;

        if (fTmp > 0)
            fTmp = 0;

        swipeImageView.setTranslationX(fTmp);
    }

    /**
     * Bridges the left-to-right swipe manager to the thread adapter: taps pass through as start,
     * cancel and enact clicks, drags move the views, and a finished swipe leaves the screen.
     */
    HSwipeManager.User swipeRightUser = new HSwipeManager.User() {
        @Override
        public void startClick(int y) {
            if (visible) {
                threadView.getThreadAdapter().startClick(y);
                commonStartClick(swipeRightMgr);
            }
        }

        @Override
        public void cancelClick() {
            if (visible) {
                DBG.write("cancelClick");

                threadView.getThreadAdapter().cancelClick();
            }
        }

        @Override
        public void enactClick() {
            if (visible) {
                DBG.write("GuiVanillaThreadState - enactClick");

                threadView.getThreadAdapter().enactClick();
            }
        }

        @Override
        public void applyOffset(float offset) {
            if (visible)
                commonApplyOffset(swipeRightMgr, offset);
        }

        @Override
        public void performTransition() {
            if (visible) {
                DBG.write("Perform Transiton on swipeRight");

                // The cancel is posted rather than called so it runs after the swipe manager's
                // callback returns, not in the middle of it.
                rootLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        uism.cancel();
                    }
                });
            }
        }
    };

    /**
     * A reply counts only if the text is non-empty after trimming, so whitespace alone keeps the
     * send button disabled.
     */
    private boolean isReplyPossible() {
        if (visible) {
            String s = replyEditText.getText().toString().trim();
            return s.length() != 0;
        }

        return false;
    }

    private void maybeDisableSend() {
        if (visible) {
            if (isReplyPossible()) {
                // The enabled image comes from the theme's btn_no_txtImg attribute; the disabled
                // image is picked by whether the original vanilla theme is active.
                if (sendDisabled) {
                    sendDisabled = false;

                    // Take the enabled send button image from the current theme.
                    int[] attrs = { R.attr.btn_no_txtImg};
                    TypedArray ta = appState.activity.obtainStyledAttributes(attrs);

                    Drawable drawableFromTheme = ta.getDrawable(0);
                    ta.recycle();

                    sendButton.setBackgroundDrawable(drawableFromTheme);
                }
            } else {
                if (!sendDisabled) {
                    sendDisabled = true;

                    if (LaunchActivity.currentThemeIsOriginalVanilla(appState.launchActivity))
                        sendButton.setBackgroundResource(R.drawable.vanilla_btn_no_txt_disabled);
                    else
                        sendButton.setBackgroundResource(R.drawable.vanilla_colours_btn_no_txt_disabled);
                }
            }
        }
    }

    private Button sendButton;

    /**
     * Watches the thread list so scrolling marks the thread read and the nameplate reacts to the
     * keyboard in landscape.
     */
    private TriggeredListViewWatcher threadScrollWatcher = new TriggeredListViewWatcher() {
        @Override
        public void scrollStarted() {
            final ListView lv = threadView.getThreadListView();

            DBG.write("ThreadScroll started: [" + lv.getFirstVisiblePosition() + "-->" + lv.getLastVisiblePosition() + "]");
            // Scrolls within a second of a refresh are taken as layout moves from the reload and
            // do not mark anything read. For example, a refresh at t and a scroll at t+600ms is
            // skipped, while one at t+1500ms marks the thread.
            if (System.currentTimeMillis() - lastRefreshTime > 1000) {
                markThreadAsRead(appState.selectedThread);
            } else {
                DBG.write("Not marking anything as read, too soon since refresh");
            }

            threadView.getThreadAdapter().clearFwdDel();
        }

        @Override
        public void scrollStopped() {
            final ListView lv = threadView.getThreadListView();

            DBG.write("ThreadScroll stopped: [" + lv.getFirstVisiblePosition() + "-->" + lv.getLastVisiblePosition() + "]");
            if (lv.getLastVisiblePosition() > appState.selectedThread.messages.length) {
                DBG.write("******** FOOTER *********: ");
            }

            // In landscape a shrunken list means the keyboard is up, so the nameplate is hidden to
            // leave room and shown again at full height.
            if (appState.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (listView.getHeight() < lvMaxSize)
                    appState.threadNameplateVg.setVisibility(View.INVISIBLE);
                else
                    appState.threadNameplateVg.setVisibility(View.VISIBLE);
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public RelativeLayout display(final Activity activity) {
        // ADJUST_RESIZE makes the window shrink the list when the keyboard opens, which the
        // lvMaxSize height checks depend on; discard switches back to ADJUST_NOTHING.
        appState.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        backPressed = false;

        // The VanillaThreadView is cached in appState and reused across displays.
        if ((threadView = appState.vanillaThreadView) == null)
            threadView = appState.vanillaThreadView = new VanillaThreadView(appState);

        threadView.refresh();

        // If there are any un read messages then mark it as read.
        if (appState.selectedThread != null && appState.selectedThread.hasUnreadMessages)
            markThreadAsRead(appState.selectedThread);

        rootLayout = threadView.getRootViewGroup();

        swipeImgBaseX = -appState.displayMetrics.widthPixels + tenDp;

        // The cached root may still belong to an earlier content view, and a view can have only
        // one parent, so it is detached before setContentView.
        ViewGroup parent = (ViewGroup)rootLayout.getParent();
        if (parent != null)
            parent.removeView(rootLayout);

        activity.setContentView(rootLayout);

        checkMsgCountDown();

        visible = true;

        actionBar = rootLayout.findViewById(R.id.flapsLayout);
        actionBar.setVisibility(View.INVISIBLE);

        nameplateRevealer.addNameplate(rootLayout, null, true);

        threadView.getThreadListView().setScrollWatcher(threadScrollWatcher);

        // Posted so it runs after layout; threadView is checked because discard may have cleared
        // it before the runnable runs.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                if (threadView != null)
                    threadView.setDetailVisibility(false, false);
                else
                    DBG.write("rotation NULL pointer problem");
            }
        });

        listView = threadView.getThreadListView();

        listView.setVisibility(View.VISIBLE);

        listView.setTranslationX(0);

        swipeImageView = threadView.getSwipeImageView();

        swipeImageView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), rootImg));

        // The snapshot width becomes the swipe distance given to the swipe manager, and the bitmap
        // reference is dropped once the drawable holds it.
        float fsd = rootImg.getWidth();
        rootImg = null;

        swipeImageView.setTranslationX(swipeImgBaseX);
        swipeImageView.setVisibility(View.VISIBLE);

        swipeTouchView = threadView.getSwipeTouchView();
        swipeTouchView.setVisibility(View.INVISIBLE);

        ViewGroup vg = threadView.getThreadFooterView();
        threadFooterTouchView = vg.findViewById(R.id.replyRevealTouchView);
        replyEditText = (EditText)vg.findViewById(R.id.replyEditText);

        // The swipe is driven by touches on both the list and the reply box.
        swipeRightMgr = HSwipeManager.createLeftToRight(swipeRightUser, listView, replyEditText);

        swipeRightMgr.setEnabled(true);
        swipeRightMgr.setViewDoesntMove(false);
        swipeRightMgr.setFSD(fsd);
        swipeRightMgr.disableBounce();

        // With full animations a reverse swipe is injected when the screen is shown.
        if (!appState.reducedAnimations)
            swipeRightMgr.injectReverseSwipe();

        // Restores any saved draft for this correspondent; with none, the box is cleared of text
        // left from an earlier thread.
        if (!appState.draftDB.hasDraftMessage(appState.selectedThread.correspondent.name))
            replyEditText.setText("");
        else {
            String msg = appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name);

            replyEditText.setText(msg);
        }

        addSentFromTag();

        sendButton = (Button)vg.findViewById(R.id.sendButton);

        // Switch the send button image by hand between pressed, enabled and disabled.
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                String s = replyEditText.getText().toString().trim();

                // Only a non-empty reply shows the pressed image on down or move; the pressed
                // image is chosen by whether the UI flavour string equals "0". Any other action
                // restores the enabled or disabled image.
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) &&
                        s.length() != 0) {

                    if (LaunchActivity.getUIFlavour(appState.launchActivity.getBaseContext()).compareTo("0") == 0)
                        v.setBackgroundResource(R.drawable.vanilla_btn_no_txt_pressed);
                    else
                        v.setBackgroundResource(R.drawable.vanilla_colours_btn_no_txt_pressed);
                } else {
                    if (isReplyPossible()) {

                        int[] attrs = { R.attr.btn_no_txtImg};
                        TypedArray ta = appState.activity.obtainStyledAttributes(attrs);

                        Drawable drawableFromTheme = ta.getDrawable(0);
                        ta.recycle();

                        v.setBackgroundDrawable(drawableFromTheme);
                    } else {
                        if (LaunchActivity.currentThemeIsOriginalVanilla(appState.launchActivity))
                            v.setBackgroundResource(R.drawable.vanilla_btn_no_txt_disabled);
                        else
                            v.setBackgroundResource(R.drawable.vanilla_colours_btn_no_txt_disabled);
                    }
                }

                // Let the click listener still get the event.
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty trimmed reply starts a send.
                String s = replyEditText.getText().toString().trim();

                if (s.length() > 0) {
                    // Remove focus from reply txt.  We don't want a rush of the keyboard on return.
                    replyEditText.clearFocus();

                    listView = threadView.getThreadListView();

                    // Force scroll of list to bottom BEFORE we send the message.
                    DBG.write("******************* SEND ****************: " + listView.getHeight() +
                            " (" + lvMaxSize + ")");
                    // The list is moved to the footer and sendPending set before deciding how to
                    // send, so sendHandler can act once the list is back to full height.
                    sendPending = true;

                    listView.setSelection(appState.selectedThread.messages.length + 1);

                    // With the keyboard up the send waits: the keyboard is hidden and a timer
                    // posts to sendHandler every 20ms, after a 20ms delay, until sendHandler finds
                    // the list at full height and cancels it. If the screen goes away first, the
                    // timer task cancels itself.
                    if (listView.getHeight() < lvMaxSize) {
                        hideKeyboard(v);

                        synchronized (syncObj) {
                        if (kbTimer != null)
                            kbTimer.cancel();

                        kbTimer = new Timer();

                        // Keep poking the send handler until the keyboard has gone.
                        kbTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (visible)
                                    sendHandler.sendEmptyMessage(0);
                                else {
                                    synchronized (syncObj) {
                                        if (kbTimer != null) {
                                            kbTimer.cancel();
                                            kbTimer = null;
                                        }

                                    }
                                }
                            }
                        }, 20, 20);
                        }

                    } else {
                        // We don't rush the keyboard in!.
                        sendHandler.sendEmptyMessage(0);
                    }

                }
            }
        });

        // Touching the footer scrolls to the end, focuses the reply box and asks for the keyboard,
        // consuming the touch.
        threadFooterTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.smoothScrollToPosition(appState.selectedThread.messages.length + 2);
                replyEditText.requestFocus();

                final InputMethodManager imm = (InputMethodManager)appState.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(replyEditText, InputMethodManager.SHOW_IMPLICIT);
                return true;
            }
        });

        // Runs after layout so the height is real; lvMaxSize only grows, and the initial scroll
        // uses that measured height.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    int h = listView.getHeight();

                    if (h > lvMaxSize)
                        lvMaxSize = h;

                    scrollToInitialPos();
                }
            }
        });

        DBG.write("REM adding global listener");

        replyEditText.addTextChangedListener(msgTextChanged);

        // Sets the send button to match the reply text restored above.
        maybeDisableSend();

        return rootLayout;
    }

    private long lastRefreshTime;

    private TextWatcher msgTextChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            maybeDisableSend();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // This is needed if new messages are retrieved while displaying the thread screen.
    @Override
    public void refresh(Activity activity) {
        if (visible) {
            // Recorded so scrollStarted can ignore scrolls caused by this reload.
            lastRefreshTime = System.currentTimeMillis();

            threadView.getThreadAdapter().reload(appState.selectedThread);

            // We want to show the most recent sent message at the end of the list.  Not some
            // stale message received from the end...
            DBG.write("There are " + appState.selectedThread.messages.length + " Messages");

            int visIdx = listView.getLastVisiblePosition();
            int wantIdx = appState.selectedThread.messages.length + 1;
            DBG.write("visIdx: " + visIdx + " wantIdx: " + wantIdx);
            // Jumps only if the end is not already in view, so a user already at the bottom is not
            // moved.
            if (visIdx < wantIdx) {
                // Set the selected position to the end of the list...
                DBG.write("Do update");

                // If there is any draft text then we really want to keep the last message above the
                // text input.
                String s = replyEditText.getText().toString().trim();
                // With draft text present the footer is simply selected, so the last message stays
                // just above the reply box, rather than using the bottom-offset placement of
                // scrollToInitialPos.
                if (s.length() != 0)
                    listView.setSelection(appState.selectedThread.messages.length + 1);
                else
                    scrollToInitialPos();
            } else
                DBG.write("Nothing to do");
        }

        // If the message has _that_ draft message as the last one then remove it again.
        String str = appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name, false);
        DBG.write("Has Draft: '" + str + "'");

        boolean stopLooking = false;
        // Walks back from the newest message and stops at the first sent one, since only the
        // latest sent message can match the draft. If it equals the draft text, the reply box is
        // cleared; runs whether or not the screen is shown.
        for (int count = appState.selectedThread.messages.length - 1; count >= 0 && !stopLooking; --count) {
            ShortMessage sms = appState.selectedThread.messages[count];

            if (sms.sent) {
                // This is the last (in time) sent message.  We can only ever have clashing
                // draft content if this matches.
                if (sms.text.equals(str)) {
                    // Remove the draft.
                    appState.draftDB.getDraftMessage(appState.selectedThread.correspondent.name);

                    if (visible) {
                        replyEditText.setText("");
                        addSentFromTag();
                    }

                    DBG.write("REM Draft is same as last message ");
                }

                stopLooking = true;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void discard(Activity activity) {
        // Does nothing unless the screen is shown, so a second discard is harmless. visible is
        // cleared before the timer is cancelled so a tick already running stops itself instead of
        // posting another send.
        if (visible) {
            appState.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            backPressed = false;

            replyEditText.removeTextChangedListener(msgTextChanged);

            visible = false;

            // If there has been any modifications then save a draft message.
            saveDraft();

            synchronized (syncObj) {
                if (kbTimer != null) {
                    kbTimer.cancel();
                    kbTimer = null;
                }
            }

            if (nameplateRevealer != null)
                nameplateRevealer.cancel();

            // some cleanup
            if (threadView != null)
                threadView.getThreadListView().clrScrollWatcher();

            if (listView != null)
                listView.setOnTouchListener(null);

            if (threadFooterTouchView != null)
                threadFooterTouchView.setOnTouchListener(null);

            if (replyEditText != null) {
                // The text is cleared only after the draft has been saved above, so the draft
                // keeps the typed reply.
                replyEditText.setText(null);


                DBG.write("REM removing global listener");
                replyEditText.setOnTouchListener(null);

                replyEditText = null;
            }

            threadView.getThreadListView().setScrollWatcher(null);

            threadView = null;

            listView = null;

            sendButton.setOnClickListener(null);
            sendButton.setOnTouchListener(null);

            // Any sending dialog is closed here, and the result handler's later dismiss then finds
            // no dialog.
            if (sendingProgress != null && sendingProgress.isShowing())
                sendingProgress.dismiss();

            sendingProgress = null;
        }
    }

    @Override
    public void postDiscard(Activity activity) {
    }

    @Override
    public void setUIStateMachine(UIStateMachine uism) {
        // Must be set before display, since back presses, the reply transition and swipes all call
        // into the state machine.
        this.uism = uism;
    }
}
