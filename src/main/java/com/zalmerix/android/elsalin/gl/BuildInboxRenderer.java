/*
 * Renders one textured plane along a timeline measured from the first drawn frame: a two-second
 * zoom-in, a half-second tilt, then an endless orbit with up-down bobbing. onSurfaceCreated loads
 * the paper resource into two texture slots and creates the Plane. onDrawFrame builds a model
 * direction string for the current time and passes it, with the inherited view and projection
 * matrices, to Plane.draw. The frame rate is logged roughly once per second.
 */
package com.zalmerix.android.elsalin.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.melviza.common.DBG;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BuildInboxRenderer extends CustomRenderer {
	private int paperId;
	/**
	 * Holds -1 until the first frame, which records its wall-clock time as time zero of the
	 * timeline.
	 */
	private long startTime = -1;
	private int[] textures = new int[2];
	private Context context;
	private Plane mPlane;
	
	public BuildInboxRenderer(Context context, int paperId) {
		super(context);
		
		this.context = context;
		this.paperId = paperId;
		this.startTime = -1;
	}	    
	
	private static void DBG(String txt) {
		DBG.write("GL", txt);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		
		// TEXTURE
	      
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inScaled = false;

	    Bitmap bitmap;
	    bitmap = BitmapFactory.decodeResource(context.getResources(), paperId, options);
	    bitmap = GTBX.maybeResizeTexture(bitmap, false, false);
	    textures[0] = loadGlTexture(gl, context, bitmap, 0);
	    
	    // The same resource is decoded a second time, so texture slots 0 and 1 receive identical
	    // images.
	    bitmap = BitmapFactory.decodeResource(context.getResources(), paperId, options);
		bitmap = GTBX.maybeResizeTexture(bitmap, false, false);
	    textures[1] = loadGlTexture(gl, context, bitmap, 1);
		
		
		// PLANE
		mPlane = new Plane();
	}	

	/**
	 * A value of 0 means no counting window has started yet; the first frame opens one.
	 */
	private long frameTime;
	private int frameCount;
	
	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);         

        float eyeX = 0.0f;
        float eyeY = 0.0f;
        float eyeZ = 1.5f;
        
        // Set the camera position (View matrix)
        Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, 0f, 0f, 0f, 0f, 1f, 0.0f);
        

        // Frames are counted in windows of at least 1000 ms. When a window closes, its count is
        // logged and a new window opens at this frame.
        long t = System.currentTimeMillis();
        if (frameTime == 0) {
        	frameTime = t;
        	frameCount = 0;
        }
        else {
        	long dt = t - frameTime;
        	
        	if (dt >= 1000) {
        		DBG("FPS: " + frameCount);
        		frameTime = t;
        		frameCount = 0;
        	}
        }
        frameCount++;
         
        if (startTime < 0)
        	startTime = t;
        t -= startTime;        
        
        float zoom = 1.0f;
		float opacity = 0.0f;
		String cString;
		
		// Example: at 2250 ms elapsed, the tilt branch runs with t=250 and f=0.5, which gives RZ
		// -5 and RX 0.
		t -= 2000;
		if (t < 0) {
			// Linear ramp from 0.0 to 1.0 over 2 secs
			t += 2000;
			zoom = (float)t / 2000;
			cString = "RX -90.0:RY 90.0:RX 20.0:T 0 -0.5 -3.0";
		}
		else {		
			// Tilt transition over 0.5 secs
			t -= 500;
			if (t < 0) {
				t += 500;
				
				float f = (float)t / 500;
				float rz = -10.0f * f;
				double rotX = 20.0 - (40.0f * f);
				
				// At f=1 this reaches RZ -10 and RX -20, the same angles the orbit string uses, so
				// the pose doesn't jump between phases.
				cString = "RX -90.0:RY 90.0:RZ " + rz + ":RX " + rotX + ":T 0 -0.5 -3.0";
				zoom = 1.0f;
			}
			else { 
				// Merry-go-round with one turn every 3 secs, bobbing up-down every 15 secs
				float f = (t % 3000) / 3000.0f;
				float spin = 360.0f * f;
				
				// anim counts 1500 ms slices within a 15 s cycle. Slices 0 and 9 follow an ellipse
				// (x radius 2, z radius 5, centred at z=-8); the others follow a circle of radius
				// 2.5 centred at z=-10.5. Both give x=0, z=-13 at spin 180, which is where every
				// switch happens (at t=1500 and t=13500). The ellipse at spin 0 gives z=-3,
				// matching the intro translation.
				int anim = (int)t / 1500;
				anim %= 10;
				
				float x, z;				
				
				if ((anim == 0) || (anim == 9)) {
					float thetaRad = (float) (spin * Math.PI / 180.0f);
					float r1 = 2.0f;
					float r2 = 2.0f + 3.0f;
					float zOfs = -8.0f; 
					
					x = - (float) (r1 * Math.sin(thetaRad));
					z = zOfs + (float) (r2 * Math.cos(thetaRad));
				}
				else {
					float thetaRad = (float) (spin * Math.PI / 180.0f);
					float r = 1.25f + 1.25f;
					float zOfs = -8.0f - 2.5f; 
					
					x = - (float) (r * Math.sin(thetaRad));
					z = zOfs + (float) (r * Math.cos(thetaRad));
				}
				
				// bob
				t %= 15000;
				f = (float) t / 15000;				
				
				// y starts at -0.5 at the beginning of each 15 s cycle, rises to 2.5 at 7.5 s and
				// falls back, so it matches the intro's -0.5 when t=0.
				float y = (float) (1.5 - (Math.cos(f*Math.PI*2)*1.5));
				y = (float) (y - 0.5);
				
				cString = "RX -90.0:RY 90.0:RZ -10:RX -20:RY " + -spin + ":T " + x + " " + y + " " + z;
			}
        }
		
		// opacity is always 0.0 here. zoom holds the ramp value during the first phase and 1.0
		// afterwards.
		mPlane.draw(mProjMatrix, mViewMatrix, cString, textures[0], textures[1], zoom, opacity);		
	}
}
