package com.melviza.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.melviza.common.DBG;

@SuppressLint("NewApi")
public class DisplaySize {

	/**
	 * These are 0 until worker runs, and the conversions use the metrics' own xdpi/ydpi until
	 * then. After that they use the corrected values from the last run.
	 */
	private static float _xDpi = (float) 0.0;
	private static float _yDpi = (float) 0.0;

	private static void DBG(String message) {
		DBG.write(message);
	}

	/**
	 * This uses the density scale and truncates: 48 dp at density 1.5 gives 72 px.
	 */
	public static int dpToPixels(DisplayMetrics displayMetrics, int dp) {
		final float scale = displayMetrics.density;
		final int pixels = (int) (dp * scale);
		return pixels;
	}

	/**
	 * 160 dp make one inch, so 100 dp at 240 dpi is 0.625 in, or 150 px. The result is truncated.
	 */
	public static int dpToPixelsX(DisplayMetrics displayMetrics, int dp) {
		final float inches = dp / (float) 160.0;
		final float pixels = inches
				* ((_xDpi == 0) ? displayMetrics.xdpi : _xDpi);
		return (int) pixels;
	}

	public static int dpToPixelsY(DisplayMetrics displayMetrics, int dp) {
		final float inches = dp / (float) 160.0;
		final float pixels = inches
				* ((_yDpi == 0) ? displayMetrics.ydpi : _yDpi);
		return (int) pixels;
	}

	/**
	 * This is the inverse of dpToPixelsX, truncated: 150 px at 240 dpi gives 100 dp.
	 */
	public static int pixelsToDpX(DisplayMetrics displayMetrics, int pixels) {
		final double dp = (double) pixels * 160.0
				/ ((_xDpi == 0) ? displayMetrics.xdpi : _xDpi);
		return (int) dp;
	}

	public static int pixelsToDpY(DisplayMetrics displayMetrics, int pixels) {
		final double dp = (double) pixels * 160.0
				/ ((_yDpi == 0) ? displayMetrics.ydpi : _yDpi);
		return (int) dp;
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return metrics;
	}

	/**
	 * The reported dpi is kept unless the standard density nearest to it differs from densityDpi
	 * and densityDpi is larger; then densityDpi is used. With xdpi 96 and densityDpi 160, the
	 * nearest is 120, not 160, and 160 > 96, so 160 results. With xdpi 254 and densityDpi 240, the
	 * nearest is 240, so 254 is kept. The nearest density is only logged.
	 */
	private static float fixupDpi(DisplayMetrics metrics, float dpi) {
		final int StandardDensities[] = {
			DisplayMetrics.DENSITY_LOW,
			DisplayMetrics.DENSITY_DEFAULT, // aka DENSITY_MEDIUM
			DisplayMetrics.DENSITY_TV,
			DisplayMetrics.DENSITY_HIGH,
			DisplayMetrics.DENSITY_XHIGH
		};
		int differences, bestDensity=DisplayMetrics.DENSITY_DEFAULT;
		int smallestDifferences = (int)dpi;

		// Try to determine the 'real' dpi by comparing the value sent with
		// standard values
		for (int i=0; i<StandardDensities.length; i++) {
			differences = StandardDensities[i] - (int)dpi;
			if (differences<0)
				differences = -differences;
			// i == 0 seeds the minimum, and a tie keeps the earlier, smaller density.
			if ((i == 0) || differences < smallestDifferences) {
				smallestDifferences = differences;
				bestDensity = StandardDensities[i];
			}
		}
		DBG("Guessed Density: "+bestDensity);
		DBG("Reported Density: "+metrics.densityDpi);

		// If the 'best density' isn't what the (OS reported) density
		// is, then accept the OS reported density when it is larger
		if ((bestDensity != metrics.densityDpi) && (metrics.densityDpi > dpi))
			dpi = metrics.densityDpi;

		return dpi;
	}

	private static float getXDpi (DisplayMetrics metrics) {
		return fixupDpi (metrics, metrics.xdpi);
	}

	private static float getYDpi (DisplayMetrics metrics) {
		return fixupDpi (metrics, metrics.ydpi);
	}

	private static float _widthInInches, _heightInInches, _sizeInInches,
			_widthInDp, _heightInDp;

	private static int _width, _height;

	/**
	 * Every cached size is recomputed on each call, so each getter reflects the current display
	 * and also updates the dpi used by the conversions. For example, 480x800 px at 240 dpi is 2 x
	 * 3.33 in with a diagonal of about 3.89 in.
	 */
	private static void worker(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// getSize needs API 13, so older levels use the deprecated getters.
		if (Build.VERSION.SDK_INT >= 13) {
			Point p = new Point();
			display.getSize(p);
			_width = p.x;
			_height = p.y;
		} else {
			_width = display.getWidth(); // deprecated
			_height = display.getHeight(); // deprecated
		}

		DBG("  Width: " + _width);
		DBG(" Height: " + _height);

		DBG("Density: " + metrics.density + "/" + metrics.densityDpi);

		_xDpi = getXDpi (metrics);
		_yDpi = getYDpi (metrics);

		_widthInInches = (float) _width / _xDpi;
		_heightInInches = (float) _height / _yDpi;

		DBG("  Width: " + _widthInInches + " inches");
		DBG(" Height: " + _heightInInches + " inches");

		_widthInDp = _widthInInches * (float) 160.0;
		_heightInDp = _heightInInches * (float) 160.0;

		DBG("  Width: " + _widthInDp + " dP");
		DBG(" Height: " + _heightInDp + " dP");

		_sizeInInches = (float) Math.sqrt(_widthInInches * _widthInInches
				+ _heightInInches * _heightInInches);
		DBG("   Size: " + _sizeInInches + " inches");

		DBG("Density(1): " + metrics.xdpi + ":" + metrics.ydpi);
		DBG("Density(2): " + _xDpi  + ":" + _yDpi);
	}

	public static int getWidth(Activity activity) {
		worker(activity);
		return _width;
	}

	public static int getHeight(Activity activity) {
		worker(activity);
		return _height;
	}

	public static float getWidthInInches(Activity activity) {
		worker(activity);
		return _widthInInches;
	}

	public static float getHeightInInches(Activity activity) {
		worker(activity);
		return _heightInInches;
	}

	public static float getSizeInInches(Activity activity) {
		worker(activity);
		return _sizeInInches;
	}

	static MotionEvent.PointerProperties[] pointerProperties;

	static MotionEvent.PointerCoords[] pointerCoords;

	// Probes rows of the view with synthetic taps on a background thread to
	// find where the soft keyboard starts; the resulting row is sent to the
	// handler. The return value is always 0.

	public static int getScreenSize(View v, final Handler handler, final int hint) {
		int size = 0;

		// These arrays are built once and shared by every call. The probe thread changes only x
		// and y.
		if (pointerProperties == null) {

			pointerProperties = new MotionEvent.PointerProperties[1];

			pointerProperties[0] = new MotionEvent.PointerProperties();

			pointerProperties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pointerProperties[0].id = 1;

		}

		if (pointerCoords == null) {
			pointerCoords = new MotionEvent.PointerCoords[1];

			pointerCoords[0] = new MotionEvent.PointerCoords();

			pointerCoords[0].orientation = 0.0f;
			pointerCoords[0].pressure = 0.2f;
			pointerCoords[0].size = 0.2f;

			pointerCoords[0].toolMajor = 10.0f;
			pointerCoords[0].toolMinor = 10.0f;
			pointerCoords[0].touchMajor = 10.0f;
			pointerCoords[0].touchMinor = 10.0f;
		}

		final View _v = v;
		// Instrumentation.sendPointerSync may not be called from the main thread, so the probe
		// runs on its own thread.
		Thread th = new Thread() {
			public void run() {
				Instrumentation inst = new Instrumentation();
				// x is one pixel in from the view's left edge. yMax is the view's last row
				// measured from the view's top, as y is until coords are added.
				int y, yMax = _v.getHeight() - 1, x = 1;
				int prevY = -1;
				int[] coords = new int[2];
				_v.getLocationOnScreen(coords);
				
				// hint is a row relative to the view, and 0 or less starts at the bottom row.
				y = (hint>0) ? hint : yMax;
				
				x += coords[0];
				y += coords[1];
				
				for (;;) {

					pointerCoords[0].x = x;
					pointerCoords[0].y = y;

					// Each probe is a real down and up at (x, y) on screen, so it taps whatever
					// lies there.
					MotionEvent m0 = MotionEvent.obtain(// event time
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							// press event
							MotionEvent.ACTION_DOWN,
							// one pointer
							1,
							// information about individual pointers
							pointerProperties, pointerCoords,
							// meta state
							0,
							// button state
							0,
							// The setting of this to 1.0 allows the x/y
							// coordinates to be in the same
							// units are screen pixels
							1.0f,
							// See above
							1.0f,
							0, 0,
							16, 0);

					MotionEvent m1 = MotionEvent.obtain(// event time
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							// release event
							MotionEvent.ACTION_UP,
							// one pointer
							1,
							// information about individual pointers
							pointerProperties, pointerCoords,
							// meta state
							0,
							// button state
							0,
							// The setting of this to 1.0 allows the x/y
							// coordinates to be in the same
							// units are screen pixels
							1.0f,
							// See above
							1.0f,
							0, 0,
							16, 0);

					MotionEvent motionEvent0 = MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
							x, y, 123);

					MotionEvent motionEvent1 = MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
							x, y, 123);

					boolean pointer_on_softkeyboard = false;

					try {
						// When the pointer is positioned on the soft
						// keyboard an exception is thrown
						inst.sendPointerSync(m0);
						inst.sendPointerSync(m1);
					} catch (java.lang.SecurityException sex) {
						pointer_on_softkeyboard = true;
					}

					// Off the keyboard, the probe moves down one row while it is below yMax and
					// not climbing, and after climbing the first row off the keyboard ends the
					// search. On the keyboard, a previous row that was off it is the answer;
					// otherwise the probe moves up, stopping at the screen's top.
					if (!pointer_on_softkeyboard) {
						if (y - coords[1] != yMax // already at edge
								&& prevY <= y) { // did it get larger?
							prevY = y;
							// Yes, check the next row
							y++;
							continue;
						}
						break;
					} else if (prevY > 0 // not done already?
							&& prevY < y) { // size increased recently?
						// The last row off the keyboard is the answer
						y = prevY;
						break;
					} else {
						prevY = y;
						// Try the next row up
						if (--y == 0) {
							// We hit the top of the screen
							break;
						}
					}
				}
				// The row is turned back into one relative to the view, so yMax is sent if going
				// down never met the keyboard.
				y -= coords[1];
				handler.sendEmptyMessage(y);
			}
		};
		th.start();
		return size;
	}
}
