package com.zalmerix.android.elsalin.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.melviza.common.DBG;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base renderer holding the GL state, the projection matrix and a shared pool of texture names.
 */
public abstract class CustomRenderer implements GLSurfaceView.Renderer {
	private float aspectRatio;
	final float[] mViewMatrix = new float[16];
	final float[] mProjMatrix = new float[16];
	final float[] mRotationMatrix = new float[16];
	final float[] mTranslationMatrix = new float[16];
	private int[] textures;
	private Context context;

	public CustomRenderer(Context context) {
		this.context = context;
	}
	
	private static void DBG(String msg) {
		DBG.write("GL", msg);
	}
	
	public static int loadShader(int type, String shaderCode){
		int shader = GLES20.glCreateShader(type);

		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		return shader;
	}
	
	/**
	 * Loads a bitmap into the texture slot at the given index and returns the texture id.
	 * 
	 * @param gl
	 * @param context
	 * @param tex
	 * @param index
	 * @return
	 */
	public int loadGlTexture(GL10 gl, Context context, Bitmap tex, int index) {
		// TEXTURE
		
	    // loading texture
        if (textures == null) {
	        // Sixteen names are generated once, on the first call, so index must be 0..15. Later
	        // calls reuse the names and replace the image in that slot.
	        textures = new int[16];
			// generate the texture pointers
			GLES20.glGenTextures(textures.length, textures, 0);
			DBG("Generated " + textures.length + " textures [" + textures[0] + "," + textures[1] + "]");
        }
			// ...and bind it to our array
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);

	    // create nearest filtered texture
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
	        GLES20.GL_NEAREST);
	    // Only level 0 is uploaded, so the min filter must stay non-mipmapped or the texture is
	    // incomplete. The texture is left bound on return.
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
	        GLES20.GL_NEAREST);
	    
	    // Use Android GLUtils to specify a two-dimensional texture image from our bitmap
	    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tex, 0);
        return textures[index];
	}
	
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		
		// Set the background clear color to transparent black.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

		// Depth clear value (for 3D)
		GLES20.glClearDepthf(1.0f);
		// With LEQUAL (set below), a fragment at the same depth as one already drawn still passes.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// Overlay graphics (for 2D)
		GLES20.glEnable(GLES20.GL_BLEND);

		// Cull polys from the back
		GLES20.glEnable(GLES20.GL_CULL_FACE);

		// Depth test function
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		// Draw all depths
		GLES20.glDepthMask(true);

		// My blend function
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	public float getAspectRatio() {
		return aspectRatio;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		
		// A height of 0 makes the ratio infinite.
		aspectRatio = (float) width / (float) height;
		DBG("onSurfaceChanged: " + width + "x" + height);
		DBG("Ratio: " + aspectRatio);
		
		// The horizontal half-width equals the aspect ratio and the vertical half-height is 1, so
		// 1080x1920 gives ±0.5625. Anything nearer than 3 or farther than 20 from the eye is
		// clipped.
		Matrix.frustumM(mProjMatrix, 0, -aspectRatio, aspectRatio, -1f, 1f, 3, 20);

	}
	
	/**
	 * Utility method to check for and display/throw exceptions on GL errors.
	 * 
	 * @param glOperation
	 */
	public static void checkGlError(String glOperation) {
	    int error;
	    // Throws on the first error, so the loop runs at most once and any further queued errors
	    // stay pending.
	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
	        Log.e("OMN", glOperation + ": glError " + error);
	        throw new RuntimeException(glOperation + ": glError " + error);
	    }
	}	
}
