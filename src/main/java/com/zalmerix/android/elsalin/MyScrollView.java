/*
 * A ScrollView that keeps a bitmap of its visible area, retaken once scrolling has been idle for
 * 100 ms. Each scroll change stamps lastScroll and calls snap(). If 100 ms have already passed, it
 * posts to snapHandler at once; otherwise a Timer checks every 100 ms until scrolling stops and
 * then posts. snapHandler draws the view into lastBm on the handler's thread, and a non-null
 * snapTimer marks a pending snap, so further scroll events don't start more timers. atBottom()
 * tells whether the scroll has reached the end of the first child.
 */
package com.zalmerix.android.elsalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.melviza.common.DBG;

import java.util.Timer;
import java.util.TimerTask;

public class MyScrollView extends ScrollView {

    private static void DBG(String message) {
        DBG.write(message);
    }

    Handler snapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            lastBm = Bitmap.createBitmap(
                    getWidth(), getHeight(), Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(lastBm);
            // Shifting the canvas by -scrollY cancels the scroll offset applied while drawing, so
            // the bitmap holds what is on screen now.
            canvas.translate(0, -getScrollY());
            draw(canvas);
            DBG("Snapped image");
        }
    };

    Bitmap lastBm;
    volatile Timer snapTimer;
    /**
     * Volatile because the timer thread reads lastScroll and snapTimer while the UI thread writes
     * them.
     */
    volatile long lastScroll;
    boolean showingImage;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void snap() {
        if (snapTimer == null) {
            // Waits only for the rest of the 100 ms idle window; example: a scroll 30 ms ago gives
            // a first check after 70 ms and then every 100 ms.
            long iDelay = 100L - (System.currentTimeMillis() - lastScroll);
            if (iDelay <= 0L) {
                snapHandler.sendEmptyMessage(0);
            }
            else {
                snapTimer = new Timer();
                snapTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Checks again on each tick because scrolling may have resumed since the
                        // timer was scheduled; nothing is posted until 100 ms pass without a
                        // scroll change.
                        if (System.currentTimeMillis() - lastScroll > 100L) {
                            snapHandler.sendEmptyMessage(0);

                            this.cancel();
                            snapTimer.cancel();
                            snapTimer = null;
                        }
                    }
                }, iDelay, 100L);
            }
        }
    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        DBG("Scroll Change: " + x + " " + y + " " + oldX + " " + oldY);
        DBG("Scroll position: " + getScrollY() + "," + getHeight() + "," + getChildAt(0).getHeight());
        lastScroll = System.currentTimeMillis();
        snap();
    }

    public boolean atBottom() {
        int y1 = getScrollY() + getHeight();
        int y2 = getChildAt(0).getHeight();

		// Example: scrollY 400 with height 800 reaches 1200, so a 1200 px child counts as at the
		// bottom.
		return y1 >= y2;
    }
}
