/*
 * Animates a message sheet on a GL surface: it tilts back, loops an idle motion until a send
 * result arrives, then plays a success or failure ending. onSurfaceCreated loads the ground,
 * inbox, front and back textures and builds the Plane and two Ground meshes. onDrawFrame derives
 * the tilt, the lift and the progress values pT and xT from the time since the first frame. It
 * then draws the ground, inbox and plane from transform strings built with GTBX. setSendResult
 * ends the loop, and the started and completion Handlers each get one message.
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

import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SendMessageRenderer extends CustomRenderer {
	private long startTime;
	private long t0 = -1;
	private Plane mPlane;
	private int fsTxtIdx, bsTxtIdx;
	private float bmAspectRatio;
	private Ground mGround;
	private Ground mInbox;
	private int gndTxtIdx, inboxTxtIdx;
	private Bitmap groundBm;
	private Bitmap inboxBm;
	private Context context;
	private int duration;
	private int inboxRepeat;
	private long frameTime;
	private int frameCount;
	private Bitmap frontSideBm;
	private Bitmap backSideBm;
	private float gndAspectRatio;
	private float xFudge;
	private Handler startedHandler;
	private Handler completionHandler;
	private boolean sendOk;
	private boolean sendFail;
	private long sendResultTime;
	private Timer testTimer;
	private boolean complete;
	private boolean tiltComplete;
	/**
	 * Counts constructions across all instances. Odd counts make the Plane use setSimple, so
	 * successive renderers alternate between the two forms.
	 */
	private static int constructCount = 0;
	 
	public SendMessageRenderer(Context context, Bitmap inboxBm, Bitmap frontSideBm, Bitmap backSideBm, Handler startedHandler, Handler completionHandler) {
		super(context);
		constructCount++;

		bmAspectRatio = (float)frontSideBm.getWidth() / (float)frontSideBm.getHeight();
		gndAspectRatio = (float)inboxBm.getWidth() / (float)inboxBm.getHeight();
		xFudge = (float)frontSideBm.getWidth() / (float)inboxBm.getWidth();
		this.context = context;

		this.inboxBm = GTBX.maybeResizeTexture(inboxBm, false, false);
		this.frontSideBm = GTBX.maybeResizeTexture(frontSideBm, false, false);
		this.backSideBm = GTBX.maybeResizeTexture(backSideBm, false, false);

		this.startedHandler = startedHandler;
		this.completionHandler = completionHandler;
		sendOk = sendFail = false;
		duration = 5000;
		inboxRepeat = 5;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		super.onSurfaceCreated(unused, config);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		
		Bitmap bitmap;
		// Texture slots are handed out in order 0 to 3: ground, inbox, front, back.
		int idx = 0;
		
		// With groundBm null, the ground uses the packaged paper background, decoded unscaled and
		// passed through the same resize as the other bitmaps.
		if(groundBm != null) {
			bitmap = groundBm;
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_brown_bg, options);
			bitmap = GTBX.maybeResizeTexture(bitmap, false, false);
		}
		gndTxtIdx = loadGlTexture(unused, context, bitmap, idx++);

		if(inboxBm != null) {
			bitmap = inboxBm;
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_brown_bg, options);
		}
		inboxTxtIdx = loadGlTexture(unused, context, bitmap, idx++);

		if(frontSideBm != null) {
			bitmap = frontSideBm;
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_brown_bg, options);
		}
		fsTxtIdx = loadGlTexture(unused, context, bitmap, idx++);

		if(backSideBm != null) {
			bitmap = backSideBm;
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_brown_bg, options);
		}
		bsTxtIdx = loadGlTexture(unused, context, bitmap, idx++);

		mPlane = new Plane();
		if((constructCount & 1) != 0)
			mPlane.setSimple();
		mGround = new Ground(5, 5);
		// Built with the current inboxRepeat, so setInboxRepeat only changes the inbox if it is
		// called before the surface is created.
		mInbox = new Ground(1, inboxRepeat);
	}

	public void setInboxRepeat(int r) {
		inboxRepeat = r;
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
		if(frameTime == 0)
		{
			frameTime = time;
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

		if(t0 < 0)
			t0 = time;

			float rX=0.0f;
			float dx=0.0f,dy=0.0f,dz=-3.0f,pT=0.0f,xT=0.0f;
				float sx=1.0f, sy=1.0f;
				// (1.5 - -3)/3 gives 1.5, which scales the sheet for its distance of 4.5 from the
				// camera.
				float scale = (1.5f-dz) / 3.0f;
				sx *= scale;
				sy *= scale;

		time -= t0;
			{
			float tilt = -70.0f;
			float t;

			// The result phases begin only once a result is set and the opening tilt has finished,
			// so a result that arrives early still lets the tilt complete.
			if(!((sendOk || sendFail) && tiltComplete))
			{
				time -= 2000;
				if(time < 0)
				{
					// Tilt
					time += 2000;
					// The first 2000 ms use a cubic ease-in-out (4t^3 below half, 1 - 4(1-t)^3
					// above). At t 0.25 this gives 0.0625, so the tilt is about -4.4 degrees,
					// while pT follows t linearly.
					t = (float)time / 2000.0f;
					pT = t;
					if(t < 0.5f)
						t = 0.5f * ((t*t*t) / (0.5f * 0.5f * 0.5f));
					else
					{
						t = 1.0f - t;
						t = 0.5f * ((t*t*t) / (0.5f * 0.5f * 0.5f));
						t = 1.0f - t;
					}
					tilt = -70.0f * t;
				}
				else
				{
					tiltComplete = true;
					// After the tilt, a 2000 ms loop holds the tilt at -70 and pT at 1. Meanwhile
					// xT runs a triangle from 0 to 1 and back, eased with the same cubic: 500 ms
					// gives 0.5, 1000 ms gives 1, and 1500 ms gives 0.5 again.
					time %= 2000;
					pT = time / 2000.0f;
					xT = (pT - (float)Math.floor(pT)) * 2.0f;
					if(xT > 1.0f)
						xT = 2.0f - xT;
					boolean upperHalf = false;
					if(xT > 0.5)
					{
						upperHalf = true;
						xT = 0.5f - (xT - 0.5f);
					}
					xT = (xT*xT*xT) / (0.5f * 0.5f * 0.5f);
					xT /= 2.0f;
					if(upperHalf)
						xT = 0.5f + (0.5f - xT);
					pT = 1.0f;
				}
			}
			else
			{
				// The result timing restarts from the first frame that sees the result.
				if(sendResultTime == 0)
					sendResultTime = System.currentTimeMillis();
				time = System.currentTimeMillis() - sendResultTime;
				if(sendOk)
				{
					time -= 1000;
					if(time < 0)
					{
						time += 1000;
						// The sheet rises for 1000 ms with dy at 40 t^3, so at 500 ms the lift is
						// 5.
						t = (float)time / 1000.0f;
						pT = 1.0f;
						// Up
						t *= t*t;
						dy = 40.0f * t;
					}
					else
					{
						time -= 1000;
						if(time < 0)
						{
							// Tilt back
							time += 1000;
							// Over the next 1000 ms the tilt eases from -70 back to 0 while the
							// lift holds at 40, and after that complete is set.
							pT = (float)time / 1000.0f;
							if(pT < 0.5f)
								pT = 0.5f * ((pT*pT*pT) / (0.5f * 0.5f * 0.5f));
							else
							{
								pT = 1.0f - pT;
								pT = 0.5f * ((pT*pT*pT) / (0.5f * 0.5f * 0.5f));
								pT = 1.0f - pT;
							}
							tilt = -70.0f + 70.0f * pT;

							pT = 0.0f;
							dy = 40.0f;
						}
						else
						{
							complete = true;
							tilt = 0.0f;
							pT = 1.0f;
							dy = 40.0f;
						}
					}
				}
				else if(sendFail)
				{
					time -= 2000;
					if(time < 0)
					{
						time += 2000;
						// On failure the opening tilt plays in reverse over 2000 ms. t runs from 1
						// down to 0, so the tilt eases back to 0 and pT falls with it, ending with
						// no lift.
						t = 1.0f - (float)time / 2000.0f;
						pT = t;
						if(t < 0.5f)
							t = 0.5f * ((t*t*t) / (0.5f * 0.5f * 0.5f));
						else
						{
							t = 1.0f - t;
							t = 0.5f * ((t*t*t) / (0.5f * 0.5f * 0.5f));
							t = 1.0f - t;
						}
						tilt = -70.0f * t;
					}
					else
					{
						complete = true;
						tilt = 0.0f;
						dy = 0.0f;
						pT = 0.0f;
					}
				}
				else
					assert(false);
			}
				if(complete && completionHandler != null)
				{
					// Message 1 reports success and 0 reports failure. Clearing the handler keeps
					// this to one message.
					completionHandler.sendEmptyMessage(sendOk ? 1 : 0);
					completionHandler = null;
				}
				rX = tilt;

				// Hypotenuse to adjust dy and dz
				float hyp = dy;
				// The lift is taken along the tilted sheet. At tilt -70 and lift 40, dy becomes
				// 40*cos 70 ≈ 13.7 and dz becomes -3 - 40*sin 70 ≈ -40.6, so the sheet recedes as
				// it rises.
				dy =  hyp * (float)Math.cos(-rX / 180.0f * Math.PI);
				dz =  -3.0f - (float)Math.sin(-rX / 180.0f * Math.PI) * hyp;
			}

		StringBuffer sb = new StringBuffer();
		GTBX.addTranslation(sb, 0.0f, 0.5f, 0.0f); // up
		GTBX.addScale(sb, 1.333f * sx, 2.0f * sy, 1.0f);
		GTBX.addRotX(sb, rX);
		GTBX.addTranslation(sb, 0.0f, -0.5f * sy * 2.0f, -3.02f); // down and back
		mGround.draw(mProjMatrix, mViewMatrix, sb.toString(), gndTxtIdx);

		// Appends a further 0.01 z translation to the ground's own string, so the inbox shares the
		// ground's tilt but not its depth.
		GTBX.addTranslation(sb, 0.0f, 0.0f, 0.01f); // out slightly for the inbox
		mInbox.draw(mProjMatrix, mViewMatrix, sb.toString(), inboxTxtIdx);

		sb = new StringBuffer();
		GTBX.addTranslation(sb, 0.0f, 1.0f, 0.0f);
		GTBX.addScale(sb, sx, sy, 1.0f);
		GTBX.addRotX(sb, rX);
		GTBX.addTranslation(sb, 0.0f, -1.0f * sy, 0.0f); // down

		// Move the plane up and off the top of the screen.
		GTBX.addTranslation(sb, dx, 0.1f + dy, dz);
		mPlane.draw(mProjMatrix, mViewMatrix, sb.toString(), fsTxtIdx, bsTxtIdx, pT, xT);

		// Only notify once
		if(startedHandler != null)
		{
			startedHandler.sendEmptyMessage(0);
			startedHandler = null;
			DBG("Plugging startedHandler");
		}
	}

	/**
	 * Sets exactly one of sendOk and sendFail. onDrawFrame reads them to leave the idle loop and
	 * choose the success or failure ending.
	 */
	public void setSendResult(boolean ok)
	{
		sendOk = ok;
		sendFail = !ok;
	}

}
