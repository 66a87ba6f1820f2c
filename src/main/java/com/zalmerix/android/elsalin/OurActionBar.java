/*
 * Builds the app's action bar for the shared core UI interface, choosing a phone, vanilla or paper
 * layout. It toggles the help button and new-message area by looking them up inside a given view.
 * It also wires the help and ad-free purchase buttons to the launch activity. A hidden tap
 * sequence switches on internet debugging in the phone or tablet controller.
 */
package com.zalmerix.android.elsalin;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalin.core.ui.UIActionBar;
import com.melviza.common.DBG;

public class OurActionBar implements UIActionBar {
    private AppState appState;

    OurActionBar(AppState appState) {
        this.appState = appState;
    }


    @Override
    public void setTypeface(ViewGroup root) {
        appState.setTypeface(root);
    }

    private View.OnClickListener helpPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appState.launchActivity.helpPressed();
        }
    };

    @Override
    public void enableHelp(View flaps) {
        // Views a layout lacks are skipped, so these toggles work on any of the three layouts.
        Button b = (Button) flaps.findViewById(R.id.helpButton);
        if (b != null) {
            b.setVisibility(View.VISIBLE);
            DBG.write("Enable HELP in actionBar within: " + flaps);
        }
    }

    @Override
    public void disableHelp(View flaps) {
        Button b = (Button) flaps.findViewById(R.id.helpButton);
        if (b != null) {
            b.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideNewMsg(View flaps) {
        ViewGroup vg = (ViewGroup) flaps.findViewById(R.id.newMsgLayout);
        if (vg != null) {
            vg.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void showNewMsg(View flaps) {
        ViewGroup vg = (ViewGroup) flaps.findViewById(R.id.newMsgLayout);
        if (vg != null) {
            vg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * fastPressCount counts taps each within 2 s of the one before; lastFastPressTime is when a
     * run last reached its third tap.
     */
    private long lastPressTime = 0;
    private long fastPressCount = 0;
    private long lastFastPressTime = 0;
    // Hidden gesture: repeated quick taps on the debug view enable internet debug.
    private View.OnTouchListener debugTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
            if((e.getAction() == MotionEvent.ACTION_DOWN)) {
                DBG.write("DebugTouch Pressed");
                long now = System.currentTimeMillis();
                long diff = now - lastPressTime;
                DBG.write("Menu Diff: " + diff);
                if (diff < 2000) {
                    ++fastPressCount;
                    DBG.write("Fast Press Count: " + fastPressCount);
                    // Equality fires once per run: later taps keep counting past 2 until a slower
                    // tap resets the count. Example: taps at 0, 0.5 and 1 s reach count 2 and
                    // record 1 s; a tap at 3.5 s resets, then taps at 4 and 4.5 s reach 2 again
                    // 3.5 s later, inside 3 to 10 s, so debugging is enabled.
                    if (fastPressCount == 2) {
                        diff = now - lastFastPressTime;
                        DBG.write("FastPress Diff: " + diff);
                        if (diff > 3000 && diff < 10000) {
                            DBG.write("************************************");
                            DBG.write("***** INTERNET DEBUG ENABLEMENT ****");
                            DBG.write("************************************");
                            LaunchActivity.playNotification(appState.activity);
                            if (appState.isPhone) {
                                PhoneController.enableInternetDebug();
                            } else {
                                TabletController.enableInternetDebug();
                            }
                        }

                        lastFastPressTime = now;
                    }
                } else {
                    fastPressCount = 0;
                }
                lastPressTime = now;
            }
            // Returning false leaves the event for the view's other handling.
            return false;
        }
    };
    @Override
    public View add(RelativeLayout root) {
        int layoutId = appState.isPhone ? R.layout.vanilla_phone_action_bar :
                (appState.vanillaUi ? R.layout.vanilla_action_bar : R.layout.paper_flaps);
        // With attachToRoot true, inflate returns root itself, so the lookups below search all of
        // root.
        RelativeLayout vg = (RelativeLayout) appState.layoutInflater.inflate(layoutId, root, true);
        setTypeface(vg);
        // App name is too big on a phone, make it smaller.
        if (appState.isPhone) {
            TextView tv = (TextView) vg.findViewById(R.id.appNameTextView);
            if (tv != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        View hiddenTouch = vg.findViewById(R.id.debugTouchView);
        hiddenTouch.setOnTouchListener(debugTouchListener);
        Button b = (Button) vg.findViewById(R.id.helpButton);
        if (b != null) {
            b.setOnClickListener(helpPressed);
            // Help starts hidden until enableHelp shows it.
            b.setVisibility(View.INVISIBLE);
        }
        b = (Button) vg.findViewById(R.id.buyAdvButton);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appState.launchActivity.showBuyAdvFreeDialog();
                }
            });
        }
        // The flaps layout receives the custom options button and is returned to the caller.
        RelativeLayout nvg = (RelativeLayout) vg.findViewById(R.id.flapsLayout);
        appState.customOptionsButton.addToView(nvg);
        return nvg;
    }
}
