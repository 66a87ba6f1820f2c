package com.zalmerix.android.elsalin;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's stand-in for the device's GPU, which Robolectric doesn't have: it runs each
 * GLSurfaceView's renderer on a thread of its own, about 60 frames a second while the view is on
 * screen and not paused. The GL calls themselves draw nothing (Robolectric's ShadowGLES20), so
 * the app's animations run their course and report their end as on a device.
 */
@Implements(GLSurfaceView.class)
public class GpuStandIn extends ShadowSurfaceView {
	@RealObject
	private GLSurfaceView view;
	private volatile boolean paused;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		Thread frames = new Thread(new Runnable() {
			public void run() {
				boolean created = false;
				while (!created || view.isAttachedToWindow()) {
					if (!paused && view.isAttachedToWindow() && view.getWidth() > 0) {
						if (!created) {
							renderer.onSurfaceCreated(null, null);
							renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
							created = true;
						}
						renderer.onDrawFrame(null);
					}
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "GpuStandIn");
		frames.setDaemon(true);
		frames.start();
	}

	@Implementation
	protected void onPause() {
		paused = true;
	}

	@Implementation
	protected void onResume() {
		paused = false;
	}
}
