package com.zalmerix.android.elsalin.gl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * An OpenGL ES 2 surface with an alpha channel, so the renderers' clear to alpha 0 lets the
 * views behind it show through.
 */
public class OurGLSurfaceView extends GLSurfaceView
{
	public OurGLSurfaceView(Context context, GLSurfaceView.Renderer renderer)
	{
		super(context);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		setRenderer(renderer);
	}
}
