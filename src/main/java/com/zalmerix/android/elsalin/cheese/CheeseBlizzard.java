/*
 * Draws an animated snowfall of three flake bitmaps over a scaled background on a SurfaceView. The
 * constructor shows the view and registers a surface callback. When the surface is created, its
 * size is read by locking a canvas once. startSnow then decodes the bitmaps, seeds 100 flakes and
 * schedules a Timer that redraws and advances every flake every 20 ms on the timer's own thread.
 * Surface destruction or stop() calls stopSnow, which cancels the timer and nulls the shared
 * state; syncObj guards the fields shared between the callback thread and the timer thread.
 */
package com.zalmerix.android.elsalin.cheese;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;
import java.util.TimerTask;

public class CheeseBlizzard {
    private AppState appState;

    /**
     * Lock shared by the surface callbacks, startSnow, stopSnow and the timer task; it guards
     * snowTimer, flakes and bgBitmap, and the timer task holds it only while copying those
     * references.
     */
    private Object syncObj = new Object();
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private int bgId;
    private Timer snowTimer;
    private SnowFlake[] flakes;
    private Bitmap bgBitmap;
    private Bitmap smallFlakeBitmap;
    private Bitmap mediumFlakeBitmap;
    private Bitmap largeFlakeBitmap;
    /**
     * Surface size in pixels, read once in surfaceCreated; flakes are seeded inside it and wrap
     * around it.
     */
    private float screenW, screenH;

    /**
     * One falling flake: position in pixels, per-tick step dx/dy, the bitmap drawn, and a boost
     * multiplier that scales the step between 0.5 and 1.5.
     */
    private class SnowFlake {
        float x, y;
        float dx, dy;
        Bitmap bitmap;
        float boost;
    }

    private Paint clearPaint = new Paint();

    private SurfaceHolder.Callback surfaceViewCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            stopSnow();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            synchronized (syncObj) {
                // The canvas is locked only to read the surface size, which startSnow needs before
                // it seeds positions; it is posted straight back unchanged.
                Canvas c = holder.lockCanvas();
                DBG.write("Canvas locking using: " + syncObj);
                DBG.write("Canvas locked: " + c);
                screenW = c.getWidth();
                screenH = c.getHeight();
                DBG.write("Go for unlock");
                holder.unlockCanvasAndPost(c);
                DBG.write("unlock OK");
            }
            // Called outside the synchronized block; startSnow takes syncObj itself.
            startSnow();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    // ------------------------------------------------------------------------

    CheeseBlizzard(AppState appState, SurfaceView surfaceView, int bgId) {
        this.appState = appState;
        this.surfaceView = surfaceView;
        this.bgId = bgId;
        surfaceView.setVisibility(View.VISIBLE);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
        // Snow starts only from surfaceCreated, so nothing is drawn until the surface exists.
        surfaceHolder.addCallback(surfaceViewCallback);
    }

    // ------------------------------------------------------------------------

    private void startSnow() {
        synchronized (syncObj) {
            smallFlakeBitmap = BitmapFactory.decodeResource(this.appState.activity.getResources(),
                    R.drawable.cheese_xmas_flake_1);

            mediumFlakeBitmap = BitmapFactory.decodeResource(this.appState.activity.getResources(),
                    R.drawable.cheese_xmas_flake_2);

            largeFlakeBitmap = BitmapFactory.decodeResource(this.appState.activity.getResources(),
                    R.drawable.cheese_xmas_flake_3);

            // Each flake gets a random position and a speed from 2 to 5. Above 4 it uses the large
            // bitmap, above 3 the medium one, else the small, so bigger flakes fall faster. The
            // speed is then halved, e.g. 4.4 gives a large flake moving 2.2 px per tick.
            flakes = new SnowFlake[100];
            final float tenDegs = (float) ((10.0 * Math.PI) / 180.0);
            for (int i = 0; i < flakes.length; i++) {
                flakes[i] = new SnowFlake();
                flakes[i].x = (int) (Math.random() * screenW);
                flakes[i].y = (int) (Math.random() * screenH);

                float velocity = 2.0f + (float) (Math.random() * 3.0);
                if (velocity > 4.0) {
                    flakes[i].bitmap = largeFlakeBitmap;
                } else if (velocity > 3.0) {
                    flakes[i].bitmap = mediumFlakeBitmap;
                } else {
                    flakes[i].bitmap = smallFlakeBitmap;
                }
                velocity /= 2.0f;

                // The angle is 10 to 30 degrees, negated, so sin gives a negative dx and cos a
                // positive dy and flakes drift left while falling. E.g. theta -20 degrees at speed
                // 2.2 gives dx about -0.75 and dy about 2.07.
                float theta = (float) (Math.random() * tenDegs * 2.0) + tenDegs;
                theta = -theta;

                flakes[i].dx = (float) (Math.sin(theta) * velocity);
                flakes[i].dy = (float) (Math.cos(theta) * velocity);

                flakes[i].boost = 1.0f;
            }

            // The background is stretched to the view's current size without filtering, ignoring
            // aspect ratio, and drawn at 0,0 each tick to cover the previous frame.
            bgBitmap = BitmapFactory.decodeResource(this.appState.activity.getResources(), bgId);
            bgBitmap = Bitmap.createScaledBitmap(bgBitmap,
                    surfaceView.getWidth(),
                    surfaceView.getHeight(),
                    false
            );

            snowTimer = new Timer();
            // Fires first after 20 ms and then every 20 ms, about 50 frames a second.
            snowTimer.schedule(new TimerTask() {
                private int tickCount = 0;

                @Override
                public void run() {
                    Bitmap _bgBitmap;
                    SnowFlake[] _flakes;

                    // Only the references are copied under the lock; drawing happens outside it.
                    // Once stopSnow has nulled snowTimer, both copies are null and the tick draws
                    // nothing.
                    synchronized (syncObj) {
                        if (snowTimer != null) {
                            _bgBitmap = bgBitmap;
                            _flakes = flakes;
                        } else {
                            _bgBitmap = null;
                            _flakes = null;
                        }
                    }

                    // The canvas is locked even when there is nothing to draw; the null check on c
                    // covers a surface that is gone, and unlockCanvasAndPost runs only for a
                    // canvas actually obtained.
                    Canvas c = surfaceHolder.lockCanvas();
                    if ((_bgBitmap != null) &&
                            (_flakes != null) &&
                            (c != null)) {

                        c.drawBitmap(_bgBitmap, 0, 0, null);

                        for (int i = 0; i < _flakes.length; i++) {
                            SnowFlake sf = _flakes[i];
                            Bitmap bitmap = sf.bitmap;
                            float x = sf.x;
                            float y = sf.y;
                            c.drawBitmap(bitmap, x, y, null);

                            // Flake state is changed outside syncObj, on this thread only; the
                            // local copy of flakes keeps this tick valid even if stopSnow clears
                            // the field meanwhile.
                            x = x + (sf.dx * sf.boost);
                            y = y + (sf.dy * sf.boost);
                            // Boost takes a random step of up to 0.05 either way each tick and is
                            // clamped to 0.5..1.5, so a flake's speed wanders but it never stops
                            // or reverses.
                            sf.boost += ((float) ((Math.random() * 0.10f)) - 0.05f);
                            if (sf.boost > 1.5f) {
                                sf.boost = 1.5f;
                            } else if (sf.boost < 0.5f) {
                                sf.boost = 0.5f;
                            }

                            // x wraps in both directions; y wraps only past the bottom because dy
                            // is always positive. E.g. with screenW 1080, x -3 becomes 1077.
                            if (x > screenW) {
                                x -= screenW;
                            } else if (x < 0) {
                                x += screenW;
                            }

                            if (y > screenH) {
                                y -= screenH;
                            }

                            sf.x = x;
                            sf.y = y;
                        }

                        tickCount++;
                    }
                    if (c != null) {
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                }

            }, 20, 20);
        }
    }

    // ------------------------------------------------------------------------

    private void stopSnow() {
        synchronized (syncObj) {
            // The null check makes repeated calls harmless, since both surfaceDestroyed and stop()
            // call this.
            if (snowTimer != null) {
                snowTimer.cancel();
                snowTimer = null;
                flakes = null;
                bgBitmap = null;
            }
        }
    }

    // ------------------------------------------------------------------------

    public void stop() {
        DBG.write("Blizzard.stop() called");
        stopSnow();
        DBG.write("A");
        surfaceView.setVisibility(View.INVISIBLE);
        DBG.write("B");
        // Removing the callback keeps a later surface creation from restarting the snow.
        surfaceView.getHolder().removeCallback(surfaceViewCallback);
        DBG.write("Blizzard.stop() complete");
    }

}
