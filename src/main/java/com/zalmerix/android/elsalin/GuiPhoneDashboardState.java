/*
 * Shows the phone dashboard and keeps it current. display() inflates phone_launch and sizes the
 * focus background to a fixed aspect ratio. It may show a one-time congratulations splash,
 * attaches the action bar, looks up the status views and wires the disconnect-browsers button. A
 * one-second Timer posts to refreshHandler, and refresh() reads connection age, cloud link, tablet
 * transport, web session count and message-restore progress from PhoneController, then updates the
 * icons, texts and visibility. The view fields are set only by display(), so refresh() depends on
 * it having run, and discard() dismisses the splash and stops the timer.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.phone.SmsInfoServer;
import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.melviza.common.DataLogger;

import java.util.Timer;
import java.util.TimerTask;

public class GuiPhoneDashboardState implements GuiState
{
    private AppState appState;
    private Activity activity;
    private String name;
    private boolean linkConnected;
    private boolean serviceRunning;
    private View sFocusView;
    private TextView transportTv, ageTv;
    private TextView webCountTv;
    private ImageView cloudStatus, tabletStatus, webStatus;

    private TextView restoreTv;
    private ProgressBar restoreProgress;

    private TextView urlPreRollTv;
    private TextView urlTv;
    private Button buyAdvButton;
    private Button discoBrowserButton;
    private Timer refreshTimer;
    private boolean visible;

    private AlertDialog splashDialog;

    public GuiPhoneDashboardState(AppState appState, String name) {
        this.appState = appState;
        this.name = name;
        this.activity = appState.activity;
    }

    @Override
    public void helpPressed() {

    }

    /**
     * Formats milliseconds as HH:MM:SS with zero-padded fields, or a dashed placeholder for
     * negative input; example: 3,725,000 ms is 3725 s, which gives "01:02:05". Hours are not
     * wrapped, so 100 hours gives "100:00:00".
     */
    private void setTextTime(TextView tv, long t) {
        if (tv != null) {
            StringBuffer sb = new StringBuffer();
            if (t < 0) {
                sb.append("--:--:--");
            }
            else {
                long l = t / 1000;
                long v = l / 3600;
                if (v < 10) {
                    sb.append("0");
                }
                sb.append(v + ":");
                v = (l % 3600) / 60;
                if (v < 10) {
                    sb.append("0");
                }
                sb.append(v + ":");
                v = l % 60;
                if (v < 10) {
                    sb.append("0");
                }
                sb.append("" + v);
            }
            tv.setText(sb.toString());
        }
    }

    @Override
    public void preDisplay(Activity activity) {

    }

    @Override
    public boolean backPressed(Activity activity) {
        return false;  // no overriding of way back.
    }

    @Override
    public String getName() {
        return name;
    }

    private void showCongratsDialog() {
        DataLogger.log("SIGNINSPLASH", "1");
        DBG.write("showCongrats dialog appears");
        // The handler reads the dialog's don't-show-again checkbox and stores its state with
        // setSignInSplashShown, which is the flag display() checks before showing the splash
        // again.
        splashDialog = appState.launchActivity.showCustomDialog("Congratulations", null, null, "Ok", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                CheckBox cb = (CheckBox) splashDialog.findViewById(R.id.dontShowAgainCheckBox);
                if (cb != null) {
                    DBG.write("Dont Show Again: " + cb.isChecked());
                    DinamoCoreActivity.setSignInSplashShown(appState.activity, cb.isChecked());
                }
            }
        },
                R.layout.custom_splash_alert);
    }

    @Override
    public RelativeLayout display(Activity activity) {
        activity.setContentView(R.layout.phone_launch);
        RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.rootLayout);

        sFocusView = rootLayout.findViewById(R.id.sfocusBgView);
        // Posting defers the sizing until after layout, so getWidth is real; the height keeps a
        // 720:395 ratio, so with integer division a width of 1080 gives 1080 * 395 / 720 = 592.
        sFocusView.post(new Runnable() {
            @Override
            public void run() {
                DBG.write("sFocuseView is " + sFocusView.getWidth() + "x" + sFocusView.getHeight());
                int w = sFocusView.getWidth();
                int h = w * 395 / 720;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                sFocusView.setLayoutParams(lp);
            }
        });

        // The splash appears only when the feature is on and the shown flag has not been stored as
        // true.
        if (FeatureLogic.getsSignInSplash(appState.activity)
                && !DinamoCoreActivity.getSignInSplashShown(appState.activity)
                ) {
            showCongratsDialog();
        }

        View actionBarView = appState.ourActionBar.add(rootLayout);
        appState.ourActionBar.setTypeface(rootLayout);
        appState.ourActionBar.hideNewMsg(actionBarView);
        DBG.write("Added actionBar to dashboard: " + actionBarView);

        transportTv = (TextView) rootLayout.findViewById(R.id.transportTextView);
        ageTv = (TextView) rootLayout.findViewById(R.id.connTimeTextView);
        // The age field is hidden outside developer debug but still filled by refresh().
        if (!DBG.devDebugEnabled()) {
            ageTv.setVisibility(View.INVISIBLE);
        }
        restoreProgress = (ProgressBar) rootLayout.findViewById(R.id.restoreProgress);
        restoreTv = (TextView) rootLayout.findViewById(R.id.restoreTextView);
        ageTv.setText("");

        cloudStatus = (ImageView) rootLayout.findViewById(R.id.cloudStatus);
        tabletStatus = (ImageView) rootLayout.findViewById(R.id.tabletStatus);
        webCountTv = (TextView) rootLayout.findViewById(R.id.webCountTextView);
        webCountTv.setText("");
        webStatus = (ImageView) rootLayout.findViewById(R.id.webStatus);
        urlPreRollTv = (TextView) rootLayout.findViewById(R.id.urlPreRollTextView);
        urlTv = (TextView) rootLayout.findViewById(R.id.urlTextView);

        buyAdvButton = (Button) rootLayout.findViewById(R.id.buyAdvButton);
        if (buyAdvButton != null) {
            buyAdvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appState.launchActivity.showBuyAdvFreeDialog();
                }
            });
        }

        discoBrowserButton = (Button) rootLayout.findViewById(R.id.discoBrowserButton);
        // Swaps the background between pressed and normal drawables; returning false leaves the
        // event unconsumed, so the click listener below still fires.
        discoBrowserButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    discoBrowserButton.setBackgroundResource(R.drawable.disconnect_browsers_pressed2);
                }
                else {
                    discoBrowserButton.setBackgroundResource(R.drawable.disconnect_browsers2);
                }
                return false;
            }
        });

        discoBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DBG.write("disconnect browsers");
                PhoneController.killBrowsers();
            }
        });

        refreshTimer = new Timer();
        // The first tick runs at once and then every 1000 ms; the timer thread only posts to
        // refreshHandler, and the views are updated where that handler runs.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshHandler.sendEmptyMessage(0);
            }
        }, 0, 1000L);

        // Fills the views before returning rather than waiting for the first timer message.
        refresh(appState.activity);

        return rootLayout;
    }

    private void refresh() {
        String ageStr = "";
        // Treats the age as seconds, and a negative value leaves the field empty; example: 90061
        // is over one day, so it appends "1-", leaves 3661, and the loop adds "01:01:01" to give "
        // 1-01:01:01".
        int cta = PhoneController.getCurrentTransportAge();
        if (cta >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(" ");
            if (cta > (24 * 3600)) {
                sb.append((cta / (24 * 3600)) + "-");
                cta = cta % (24 * 3600);
            }
            int div = 60 * 60;
            for (int i = 0; i < 3; i += 1) {
                if (i != 0) {
                    sb.append(":");
                }
                // div goes 3600, 60, 1 to produce hours, minutes and seconds, each reduced modulo
                // 60 and padded to two digits.
                int item = (cta / div) % 60;
                if (item < 10) {
                    sb.append('0');
                }
                sb.append("" + item);
                div /= 60;
            }

            ageStr = sb.toString();
        }
        ageTv.setText(ageStr);

        boolean isCloud = PhoneController.isConnectedToCloud();

        if (isCloud) {
            cloudStatus.setImageResource(R.drawable.green_tick);
        }
        else {
            cloudStatus.setImageResource(R.drawable.red_x);
        }

        String transportName = PhoneController.getCurrentTransportName();
        // A non-empty transport name means the tablet is connected; otherwise an empty stored
        // password shows "No Tablet Linked" with the icon hidden, and a stored one shows "No
        // Tablet" with a red X.
        if (transportName.length() != 0) {
            transportTv.setText("Tablet (using " + transportName + ")");
            tabletStatus.setImageResource(R.drawable.green_tick);
            tabletStatus.setVisibility(View.VISIBLE);
        }
        else {
            if (LaunchActivity.getStoredPlainPassword(activity).length() == 0) {
                transportTv.setText("No Tablet Linked");
                tabletStatus.setVisibility(View.GONE);
            }
            else {
                transportTv.setText("No Tablet");
                tabletStatus.setImageResource(R.drawable.red_x);
                tabletStatus.setVisibility(View.VISIBLE);
            }
        }

        int c = PhoneController.getWebCount();
        if (c > 0) {
            webStatus.setImageResource(R.drawable.green_tick);
            // Plurals follow the count; example: c = 2 gives "Web Browsers, 2 sessions".
            webCountTv.setText("Web Browser" + (c > 1 ? "s":"") + ", " + c + " session" + (c > 1 ? "s" : ""));
            discoBrowserButton.setVisibility(View.VISIBLE);
            urlTv.setVisibility(View.GONE);
            urlPreRollTv.setVisibility(View.GONE);
        }
        else {
            webStatus.setImageResource(R.drawable.red_x);
            webCountTv.setText("No Web Browsers");
            discoBrowserButton.setVisibility(View.GONE);
            urlTv.setVisibility(View.VISIBLE);
            urlPreRollTv.setVisibility(View.VISIBLE);
        }

        SmsInfoServer.RestoreProgress progress = PhoneController.getRestoreProgress();
        // pc stays at 100, meaning nothing to show, when there is no progress object, the restore
        // is not running, or the total is zero; the zero check also prevents division by zero.
        // Example: count 30 of total 120 gives 25.
        int pc = 100;

        if (progress == null) {
            pc = 100;
        }
        else if (!progress.running) {
            pc = 100;
        }
        else if (progress.total == 0) {
            pc = 100;
        }
        else {
            pc = (progress.count * 100) / progress.total;
        }

        if (pc >= 100) {
            if (restoreProgress != null) {
                restoreProgress.setVisibility(View.INVISIBLE);
            }
            if (restoreTv != null) {
                restoreTv.setVisibility(View.INVISIBLE);
            }
        }
        else {
            if (restoreProgress != null) {
                restoreProgress.setMax(100);
                restoreProgress.setProgress(pc);
                restoreProgress.setVisibility(View.VISIBLE);
            }
            if (restoreTv != null) {
                // progress is non-null here, because pc below 100 is reached only through the
                // final else branch.
                restoreTv.setText("Restoring Messages " + progress.count + "/" + progress.total);
                restoreTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The Handler is bound to the looper of the thread that constructs this state, and it runs
     * refresh() for each timer tick.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refresh();
        }
    };

    @Override
    public void refresh(Activity activity) {
        refresh();
    }

    @Override
    public void discard(Activity activity) {
        // Dismisses the splash so it does not outlive the dashboard, and cancels the timer so no
        // new refresh ticks are posted.
        if (splashDialog != null) {
            if (splashDialog.isShowing()) {
                splashDialog.dismiss();
            }
            splashDialog = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void postDiscard(Activity activity) {

    }

    @Override
    public void setUIStateMachine(UIStateMachine uism) {
        // not needed for normal gui states
    }
}
