/*
 * Shows the live camera preview on this surface and runs every preview frame through a ZXing
 * reader. The first decoded text that starts with "DINAMO:" is handed to the ScanOutcome callback
 * with a high beep, and any other decoded code gives a low beep. Surface callbacks drive the flow:
 * surfaceCreated starts the preview, and surfaceChanged stops it, reads the preview size, sets the
 * rotation, installs the frame decoder, then restarts the preview with timed autofocus. syncObj
 * guards the autofocus flag and the timer, which the Timer thread shares with the caller's thread.
 * Once stop() sets stopped, later surface callbacks and timer ticks do nothing.
 */
package com.zalmerix.android.elsalin;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melviza.common.DBG;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class QRSCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Object			syncObj = new Object();
	private SurfaceHolder	mHolder;
	private Camera			mCamera;
	private Context			context;
	private MultiFormatReader multiFormatReader;
	private ScanOutcome		scanOutcome;
	private String			privateKey;
	private boolean			stopped;
	/**
	 * True from an autoFocus request until its callback runs, so a timer tick never starts a
	 * second focus while one is pending.
	 */
	private boolean			autoFocusInFlight;
	private Timer			focusTimer;
	/**
	 * Time in milliseconds of the last beep played; playBeep compares against it to allow at most
	 * one beep per second.
	 */
	private long			lastBeep;
	private Activity		activity;
	private static final int goodBeepHz = 800;
	private static final int badBeepHz = 200;
	private static final int sampleRate = 8000; // Hz
	private short[] 		goodBeepData;
	private short[]			badBeepData;
	private AudioTrack 		audioTrack;

	public interface ScanOutcome {
		public void scanSuccess(String privateKey);
	}
	
	private static void DBG(String s) {
		DBG.write(s);
	}
	
	/**
	 * Fills two 2000-sample square waves, which last 0.25 s each at 8000 Hz. The period is
	 * sampleRate / frequency in whole samples: 40 samples for the 200 Hz tone and 10 for the 800
	 * Hz tone. The first half of each period is at -20000 and the second half at +20000.
	 */
	private void generateBeepData() {
		goodBeepData = new short[2000];
		badBeepData = new short[2000];
		for (int i = 0; i < 2; ++i) {
			short[] buf = i == 0 ? badBeepData : goodBeepData;
			int freqOfTone = i == 0 ? badBeepHz : goodBeepHz;
			int samplePeriod = sampleRate / freqOfTone;
			for (int j = 0; j < buf.length; ++j) {
				int pos = j % samplePeriod;
				int mid = samplePeriod / 2;
				int halfAmp = 20000;
				if (pos < mid) {
					buf[j] = (short) -halfAmp;
				} else {
					buf[j] = (short) halfAmp;
				}
			}
		}
	}
	
	/**
	 * Beeps only if more than 1000 ms have passed since the last beep; otherwise the call does
	 * nothing. The previous track is released before a new static track is built. The track's
	 * buffer size is given in bytes, which is buf.length * 2 for 16-bit samples.
	 */
	private void playBeep(boolean good) {
		short[] buf = good ? goodBeepData : badBeepData;
		long now = System.currentTimeMillis();
		if ((now - lastBeep) > 1000) {
			lastBeep = now;
			if (audioTrack != null) {
				audioTrack.release();
			}
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, buf.length * 2, AudioTrack.MODE_STATIC);
			audioTrack.write(buf, 0, buf.length);
			audioTrack.play();
		}
	}
	
	/**
	 * The view is built on the application context, and the activity is kept only for reading the
	 * display rotation. The camera passed in is used as given, and this class never releases it.
	 */
	public QRSCameraPreview(Activity activity, Camera camera, ScanOutcome scanOutcome) {
		super(activity.getApplicationContext());
		this.activity = activity;
		context = activity.getApplicationContext();
		this.scanOutcome = scanOutcome;
		generateBeepData();

		mCamera = camera;

		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are what older Android releases need for a camera preview.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Maps the display rotation to degrees and sets the preview to (90 - degrees) mod 360:
	 * ROTATION_0 gives 90, ROTATION_90 gives 0, and ROTATION_270 gives -180, then +360, which is
	 * 180.
	 */
	private void setOrientation() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rot = display.getRotation();
		int degs = 0;
		switch (rot) {
		case Surface.ROTATION_0:	degs = 0; break;
		case Surface.ROTATION_90:	degs = 90; break;
		case Surface.ROTATION_180:	degs = 180; break;
		case Surface.ROTATION_270:	degs = 270; break;
		}
		DBG("Orientation: " + degs);
		degs = 90 - degs;
		if (degs < 0) {
			degs += 360;
		}
		mCamera.setDisplayOrientation(degs % 360);
	}
	
	/**
	 * Asks for auto focus mode and checks it by reading the mode back. Only if the mode holds does
	 * it schedule a focus request 500 ms later and then every 2000 ms. Any exception is swallowed,
	 * so the preview simply runs without the timer.
	 */
	private void maybeAutoFocus() {
		try {
			Camera.Parameters cp = mCamera.getParameters();
			cp.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(cp);
			if (cp.getFocusMode().compareTo(Camera.Parameters.FOCUS_MODE_AUTO) == 0) {
				synchronized (syncObj) {
					// Cancels any earlier timer, because surfaceCreated and surfaceChanged both
					// call this and only one timer should run.
					if (focusTimer != null) {
						focusTimer.cancel();
					}
					focusTimer = new Timer();
					focusTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							synchronized (syncObj) {
								if (!autoFocusInFlight && !stopped) {
									autoFocusInFlight = true;
									DBG("AutoFocus Go");
									mCamera.autoFocus(new AutoFocusCallback() {
										@Override
										public void onAutoFocus(boolean success,
												Camera camera) {
											// Lets the next timer tick start another focus cycle.
											autoFocusInFlight = false;
											QRSCameraPreview.DBG("AutoFocus: " + success);
										}
									});
								}
							}
						}
					}, 500, 2000);
				}
			}
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Cancels any pending focus and clears the flag under the lock, so the timer starts fresh
	 * afterwards. The frame callback is removed before the preview stops, and errors from
	 * stopPreview are ignored.
	 */
	private void stopPreview() {
		synchronized (syncObj) {
			mCamera.cancelAutoFocus();
			autoFocusInFlight = false;
		}
		mCamera.setPreviewCallback(null);
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
		}	
	}

	public void surfaceCreated(SurfaceHolder holder) {
		DBG("surfaceCreated");
		// The Surface has been created, now tell the camera where to draw the preview.
		try {
			// After stop(), a newly created surface is left without a preview.
			if (!stopped) {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();			
				maybeAutoFocus();
			}
		} catch (IOException e) {
			DBG("Error setting camera preview: " + e.getMessage());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		DBG("surfaceDestroyed");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		DBG("surfaceChanged");
		if (!stopped) {
			if (mHolder.getSurface() == null){
				// preview surface does not exist
				return;
			}
		
			// stop preview before making changes
			stopPreview();
		
			// read the current preview size
			Camera.Parameters cp = mCamera.getParameters();
			// The size is read once here and captured as final values, so the frame callback
			// treats every frame as a luminance plane of exactly width × height bytes.
			Camera.Size sz = cp.getPreviewSize();
			final int width = sz.width;
			final int height = sz.height;
			
			// A fresh reader is made on each surface change; the callback below resets it after
			// every frame.
			multiFormatReader = new MultiFormatReader();
			
			// start preview with new settings
			try {
				setOrientation();
				mCamera.setPreviewDisplay(mHolder);
				mCamera.setPreviewCallback(new PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						// The crop covers the whole frame, with no horizontal flip.
						PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
						if (source != null) {
							BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
							Result rawResult = null;
							try {
								rawResult = multiFormatReader.decodeWithState(bitmap);
								if (rawResult != null) {
									String result = rawResult.getText();
									DBG("Result: '" + result + "'");
									// Only the first accepted result counts: once privateKey is
									// set, decoded frames give no beep or callback until reset()
									// clears it.
									if (privateKey == null) {
										// The stored key keeps its "DINAMO:" prefix.
										boolean good = result.startsWith("DINAMO:"); 
										if (good) {
											// QR of correct format - store it and report success
											privateKey = result;
											playBeep(true);
											scanOutcome.scanSuccess(privateKey);
										} else {
											playBeep(false);
										}
									}
								}
							} catch (ReaderException e) {
								// A frame with no readable code is normal, so the exception is
								// ignored and the next frame is tried.
								;
							} finally {
								// Clears the reader's state after every attempt, whether or not it
								// succeeded.
								multiFormatReader.reset();
							}
						} else {
							DBG("Result: ");
						}
					}});
				mCamera.startPreview();
				maybeAutoFocus();
			} catch (Exception e){
				DBG("Error starting camera preview: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Lets the next accepted scan be reported and beeped again.
	 */
	public void reset() {
		privateKey = null;
	}
	
	/**
	 * Cancels the focus timer and stops the preview under the lock, so no tick can start a focus
	 * afterwards. Nothing clears stopped, so a stopped view stays stopped.
	 */
	public void stop() {
		synchronized (syncObj) {
			if (focusTimer != null) {
				focusTimer.cancel();
			}
			stopped = true;
			stopPreview();
		}
		DBG("Stopped Preview");		
	}
}
