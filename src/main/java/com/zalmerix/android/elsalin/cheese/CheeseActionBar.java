/*
 * Inflates the cheese_action_bar layout into the given RelativeLayout and returns its flaps area
 * after adding the custom options button to it. The help button starts hidden; it and a
 * new-message indicator can later be shown or hidden by looking them up in the view passed in. A
 * hidden touch area counts rapid taps to switch on internet debug for the phone or tablet
 * controller, keeping its timing in three fields shared across touches. Typeface and activity
 * access go through the AppState given to the constructor.
 */
package com.zalmerix.android.elsalin.cheese;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elsalin.core.ui.UIActionBar;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.PhoneController;
import com.zalmerix.android.elsalin.R;
import com.zalmerix.android.elsalin.TabletController;

public class CheeseActionBar implements UIActionBar {

    private AppState appState;

    @Override
    public void setTypeface(ViewGroup root) {
        appState.setTypeface(root);
    }

    public CheeseActionBar( AppState appState )
    {
        this.appState = appState;
    }

    @Override
    public void enableHelp(View flaps) {
        Button helpButton = (Button)flaps.findViewById( R.id.helpButton );
        if( helpButton != null ) {
            helpButton.setVisibility(View.VISIBLE);
            DBG.write( "Enable HELP in actionBar within: " + flaps );
        }
    }

    @Override
    public void disableHelp(View flaps) {
        Button helpButton = (Button)flaps.findViewById( R.id.helpButton );
        if( helpButton != null ) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so hiding it does
            // not shift neighbouring views.
            helpButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideNewMsg(View flaps) {
        final ViewGroup rl = (ViewGroup) flaps.findViewById( R.id.newMsgLayout );
        rl.setVisibility( View.INVISIBLE );
    }

    @Override
    public void showNewMsg(View flaps) {
        final ViewGroup rl = (ViewGroup) flaps.findViewById( R.id.newMsgLayout );
        rl.setVisibility( View.VISIBLE );
    }

    private View.OnClickListener helpPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appState.launchActivity.helpPressed();
        }
    };

    /**
     * Times are in milliseconds; lastPressTime starting at 0 makes the first tap count as slow.
     */
    private long lastPressTime = 0;
    private long fastPressCount = 0;
    private long lastFastPressTime = 0;
    // two quick presses, 3 to 10 seconds after the previous pair, enable internet debug
    private View.OnTouchListener debugTouchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if( event.getAction() == MotionEvent.ACTION_DOWN )
            {
                DBG.write( "DebugTouch Pressed" );
                long now = System.currentTimeMillis();
                long diff = now - lastPressTime;
                DBG.write( "Menu Diff: " + diff );

                // Taps under 2000 ms apart raise the count, and a slower tap resets it, so the
                // count reaches 2 on the third tap of a quick run.
                if( diff < 2000 )
                {
                    fastPressCount++;
                    DBG.write( "Fast Press Count: " + fastPressCount );

                    // The check runs only at exactly 2, so more quick taps in the same run do
                    // nothing. Example: taps at t, t+1000 and t+1500 reach 2 and record t+1500. A
                    // tap at t+5000 resets the count. Taps at t+5500 and t+6000 reach 2 again, and
                    // 4500 ms lies between 3000 and 10000, so debug is enabled.
                    if( fastPressCount == 2 )
                    {
                        diff = now - lastFastPressTime;
                        DBG.write( "FastPress Diff: " + diff );

                        if( diff > 3000 && diff < 10000 )
                        {
                            DBG.write( "************************************" );
                            DBG.write( "***** INTERNET DEBUG ENABLEMENT ****" );
                            DBG.write( "************************************" );

                            LaunchActivity.playNotification(appState.activity);

                            if( appState.isPhone )
                                PhoneController.enableInternetDebug();
                            else
                                TabletController.enableInternetDebug();
                        }

                        lastFastPressTime = now;
                    }
                }
                else
                {
                    fastPressCount = 0;
                }

                lastPressTime = now;
            }
            // Returning false leaves the event unconsumed, so other touch handling on the view
            // still runs.
            return false;
        }
    };

    @Override
    public View add(RelativeLayout root) {
        int id = R.layout.cheese_action_bar;
        // With attachToRoot true, inflate returns root itself, so the lookups below search the
        // whole root.
        RelativeLayout vg = (RelativeLayout) appState.layoutInflater.inflate(id, root, true );
        setTypeface( vg );

        View debugTouchView = vg.findViewById( R.id.debugTouchView );
        debugTouchView.setOnTouchListener( debugTouchListener );

        Button helpButton = (Button)vg.findViewById( R.id.helpButton );
        helpButton.setOnClickListener( helpPressed );
        // Stays hidden until enableHelp is called.
        helpButton.setVisibility( View.INVISIBLE );

        RelativeLayout flaps = (RelativeLayout)vg.findViewById( R.id.flapsLayout );
        appState.customOptionsButton.addToView(flaps);

        return flaps;
    }
}
