/*
 * Animates a textured sheet peeling up a GL surface and stopping part way, at a target height. The
 * constructor turns the target height and the requested duration into a progress cap and a
 * stretched duration. onSurfaceCreated loads the front and back textures and builds the Paper.
 * Each onDrawFrame then takes progress from wall-clock time since the first frame, clamps it to
 * the cap, and passes it to Paper.draw with a fixed transform string. The completion Handler gets
 * one empty message.
 */
package com.zalmerix.android.elsalin.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;

import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ReplyPeelRenderer extends CustomRenderer {
	private long startTime;
	private long t0 = -1;
	private Paper mPaper;
	private int[] textures = new int[2];
	private float bmAspectRatio;
	private Context context;
	private float duration;
	private float tMax;
	private long frameTime;
	private int frameCount;
	private Bitmap frontSideBm;
	private Bitmap backSideBm;
	private Handler completionHandler;

	/**
	 * @param context
	 * @param frontSideBm
	 * @param backSideBm
	 * @param yTarget		y location at which the paper stops.
	 * @param duration		scaled by the fraction of the height travelled
	 * @param completionHandler
	 */
	public ReplyPeelRenderer(Context context, Bitmap frontSideBm, Bitmap backSideBm, int yTarget, int duration, Handler completionHandler) {
		super(context);

		// Taken from the bitmap before resizing, so the quad keeps the caller's proportions even
		// if the texture is rescaled.
		bmAspectRatio = (float)frontSideBm.getWidth() / (float)frontSideBm.getHeight();
		this.context = context;

		this.frontSideBm = GTBX.maybeResizeTexture(frontSideBm, false, true);
		this.backSideBm = GTBX.maybeResizeTexture(backSideBm, false, false);

		this.completionHandler = completionHandler;
		// tMax is the fraction of the height to travel. The duration is stretched so that reaching
		// tMax still takes the requested time: yTarget 300 on a 1200-high bitmap gives tMax 0.75,
		// and 1500 ms becomes 2000 ms. Both use the height of the unresized bitmap.
		tMax = 1.0f - (float)yTarget / (float)frontSideBm.getHeight();
		int adjustedDuration = (int)((float)duration / tMax);
		this.duration = adjustedDuration;
		DBG("yTarget is " + yTarget + " from " + frontSideBm.getHeight() + " which is " + tMax + " and duration is now " + adjustedDuration);

		t0 = -1;
	}
	  
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);

		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// A null bitmap falls back to the packaged paper background, decoded without density
		// scaling.
		if(frontSideBm != null) {
			bitmap = frontSideBm;
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_brown_bg, options);
		}
		textures[0] = loadGlTexture(gl, context, bitmap, 0);
		if(backSideBm != null) {
			bitmap = backSideBm;
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_brown_bg, options);
		}
		textures[1] = loadGlTexture(gl, context, bitmap, 1);

		DBG("Textures: " + textures[0] + "," + textures[1]);
		mPaper = new Paper();

	}

	private static void DBG(String message) {
		DBG.write("GL", message);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// View matrix converts world coordinates into eye coordinates. Think of this as the viewfinder position of a camera.
		Matrix.setLookAtM(mViewMatrix, 0,
				0.0f, 0.0f, 1.5f,		// Camera point
				0.0f, 0.0f, 0.0f,		// Look point
				0.0f, 1.0f, 0.0f);	// Up vector

			long time = System.currentTimeMillis();
			// frameTime is zero only before the first frame, so that frame also fixes startTime,
			// the origin of the animation clock.
			if(frameTime == 0)
			{
				startTime = frameTime = time;
				frameCount = 0;
			}
			else
			{
				if(time - frameTime >= 1000)
				{
					DBG("FPS: " + frameCount);
					frameTime = time;
					frameCount = 0;
				}
			}
			frameCount++;

			float pT = (float)(time - startTime) / duration;

			if(pT > 1.0f)
				pT = 1.0f;

			// Clearing the handler after sending means only one completion message goes out,
			// though every later frame stays at the cap.
			if(pT >= tMax)
			{
				pT = tMax;
				if(completionHandler != null)
				{
					completionHandler.sendEmptyMessage(0);
					completionHandler = null;
				}
			}

			float rY=0.0f,rX=0.0f,dx=0.0f,dy=0.0f,dz=-6.0f;
				float sx=bmAspectRatio*1.0f, sy=1.0f;
				// Scales the quad by its distance from the camera at z 1.5. With dz -6 the scale
				// is 2*7.5/3 = 5, so sy is 5 and sx is 5 times the aspect ratio.
				float scale = 2.0f * (1.5f-dz) / 3.0f;
				sx *= scale;
				sy *= scale;

				StringBuffer sb = new StringBuffer();
				sb.append("RX ").append(rX).append(":RY ").append(rY).append(":RZ 0").append(":T ");
				sb.append(-0.5f+dx).append(" ").append(-0.5f+dy).append(" ").append(dz).append(":S ").append(sx).append(" ").append(sy).append(" 1.0");

			mPaper.draw(mProjMatrix, mViewMatrix, sb.toString(), textures[0], textures[1], pT);
	}

}
