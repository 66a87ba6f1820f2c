/*
 * Builds and applies model transform strings, and prepares bitmaps for GL upload. The add methods
 * append colon-separated directions such as "RX 20.0" or "T 0 -0.5 -3.0". parseModelDirection
 * reads such a string back and calls the rotate, translate and scale helpers in order, each of
 * which left-multiplies the model matrix. maybeResizeTexture redraws a bitmap at a power-of-two
 * size, or mirrored.
 */
package com.zalmerix.android.elsalin.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.Matrix;

import com.melviza.common.DBG;

import java.util.StringTokenizer;

public class GTBX {
	/**
	 * This scratch matrix is shared by every transform helper, so these static methods must not
	 * run concurrently.
	 */
	private static float[] tmpMatrix = new float[16];
	
	private static void DBG(String msg) {
		DBG.write("GL", msg);
	}
	
	public static void addTranslation(StringBuffer s, float dx, float dy, float dz) {
		// The ':' goes only between directions, never at the start, so an empty buffer receives
		// the bare direction.
		if (s.length() != 0) s.append(":");
		s.append("T " + dx + " " + dy + " " + dz);
	}
	
	public static void addScale(StringBuffer s, float sx, float sy, float sz) {
		if (s.length() != 0) s.append(":");
		s.append("S " + sx + " " + sy + " " + sz);
	}
	
	public static void addRot(StringBuffer s, float theta, String axis) {
		if (s.length() != 0) s.append(":");
		// Produces text such as "RX 20.0"; parseModelDirection reads the axis at index 1 and the
		// angle from index 3 onward.
		s.append("R" + axis + " " + theta);
	}

	public static void addRotX(StringBuffer s, float theta) {
		addRot(s, theta, "X"); 
	}
	
	public static void addRotY(StringBuffer s, float theta) {
		addRot(s, theta, "Y"); 
	}
	
	public static void addRotZ(StringBuffer s, float theta) {
		addRot(s, theta, "Z"); 
	}
	
	public static void rotateAboutX(float[] modelMatrix, float theta) {
		// A zero angle is skipped and leaves the matrix untouched.
		if (theta != 0) {
			Matrix.setIdentityM(tmpMatrix, 0);

			float thetaRad = (float) (theta * Math.PI / 180.0f);
			float _cos = (float) Math.cos(thetaRad);
            float _sin = (float) Math.sin(thetaRad);

            // Android Matrix arrays are column-major, so these four entries form the standard
            // rotation by theta degrees about X.
            tmpMatrix[5] = _cos;
            tmpMatrix[6] = _sin;
            tmpMatrix[9] = -_sin;
            tmpMatrix[10] = _cos;

            // The result is tmp times model, so the new rotation applies after the transforms
            // already in modelMatrix.
            Matrix.multiplyMM(modelMatrix, 0, tmpMatrix, 0, modelMatrix, 0);
		}
	}
	
	public static void rotateAboutY(float[] modelMatrix, float theta) {
		if (theta != 0) {
			Matrix.setIdentityM(tmpMatrix, 0);

			float thetaRad = (float) (theta * Math.PI / 180.0f);
			float _cos = (float) Math.cos(thetaRad);
            float _sin = (float) Math.sin(thetaRad);

            tmpMatrix[0] = _cos;
            tmpMatrix[2] = -_sin;
            tmpMatrix[8] = _sin;
            tmpMatrix[10] = _cos;

            Matrix.multiplyMM(modelMatrix, 0, tmpMatrix, 0, modelMatrix, 0);
		}
	}

	public static void rotateAboutZ(float[] modelMatrix, float theta) {
		if (theta != 0) {
			Matrix.setIdentityM(tmpMatrix, 0);

			float thetaRad = (float) (theta * Math.PI / 180.0f);
			float _cos = (float) Math.cos(thetaRad);
            float _sin = (float) Math.sin(thetaRad);

            tmpMatrix[0] = _cos;
            tmpMatrix[1] = _sin;
            tmpMatrix[4] = -_sin;
            tmpMatrix[5] = _cos;

            Matrix.multiplyMM(modelMatrix, 0, tmpMatrix, 0, modelMatrix, 0);
		}
	}
	
	public static void translate(float[] modelMatrix, float dx, float dy, float dz) {
		if ((dx != 0) || (dy != 0) || (dz != 0)) {
			Matrix.setIdentityM(tmpMatrix, 0);

			// Entries 12 to 14 form the translation column in column-major order.
			tmpMatrix[12] = dx;
			tmpMatrix[13] = dy;
			tmpMatrix[14] = dz;

            Matrix.multiplyMM(modelMatrix, 0, tmpMatrix, 0, modelMatrix, 0);
		}
	}
	
	public static void scale(float[] modelMatrix, float sx, float sy, float sz) {
		// An identity scale is skipped.
		if ((sx != 1) || (sy != 1) || (sz != 1)) {
			Matrix.setIdentityM(tmpMatrix, 0);

			tmpMatrix[0] = sx;
			tmpMatrix[5] = sy;
			tmpMatrix[10] = sz;

            Matrix.multiplyMM(modelMatrix, 0, tmpMatrix, 0, modelMatrix, 0);
		}
	}
	
	/**
	 * Parses a string with model directions and applies them to the model matrix. Directions 
	 * are separated with ":", and only the following directions are supported:
	 * 
	 * R{X,Y,Z} <theta>		- a rotation about the X, Y, or Z axis by <theta> degrees
	 * T <dx> <dy> <dz>		- a translation by <dx> <dy> <dz>
	 * S <sx> <sy> <sz>		- a scaling by <sx> <sy> <sz>
	 * 
	 * @param modelMatrix
	 * @param cString
	 */
	public static void parseModelDirection(float[] modelMatrix, String cString) {
		// Tokens are applied left to right, each one premultiplied. So "RX -90.0:T 0 -0.5 -3.0"
		// rotates first and then translates the rotated model. StringTokenizer drops empty tokens,
		// so "::" adds nothing.
		StringTokenizer stk = new StringTokenizer(cString, ":");
		
		while (stk.hasMoreTokens()) {
			String op = stk.nextToken();

			if (op.charAt(0) == 'R') {
				try {
					// For "RX 20.0" the angle text is "20.0". A malformed angle or an unknown axis
					// is logged, and only that token is skipped.
					float theta = Float.valueOf(op.substring(3)).floatValue();

					if (op.charAt(1) == 'X') {
						rotateAboutX(modelMatrix, theta);
					} else if (op.charAt(1) == 'Y') {
						rotateAboutY(modelMatrix, theta);
					} else if (op.charAt(1) == 'Z') {
						rotateAboutZ(modelMatrix, theta);
					} else {
						DBG("Zoikes unexpected Rotation axis: '" + op.charAt(1)
								+ "' in '" + cString + "'");
					}
				} catch (NumberFormatException e) {
					DBG("Zoikes number format problem in Rotation: '"
							+ op + "' in '" + cString + "'");
				}
			} else if (op.charAt(0) == 'T') {
				// Arguments start after "T " and must be exactly three whitespace-separated
				// numbers; otherwise the token is logged and ignored.
				String deltaStr = op.substring(2);
				StringTokenizer deltaStk = new StringTokenizer(deltaStr);

				if (deltaStk.countTokens() == 3) {
					try {
						float dx = Float.valueOf(deltaStk.nextToken())
								.floatValue();
						float dy = Float.valueOf(deltaStk.nextToken())
								.floatValue();
						float dz = Float.valueOf(deltaStk.nextToken())
								.floatValue();

						translate(modelMatrix, dx, dy, dz);
					} catch (NumberFormatException e) {
						DBG("Zoikes number format problem in translation argument: '"
								+ deltaStr + "' in '" + cString + "'");
					}
				} else {
					DBG("Zoikes wrong number of token in translation argument: '"
							+ deltaStr + "' in '" + cString + "'");
				}
			} else if (op.charAt(0) == 'S') {
				// Follows the same rule as translation: exactly three numbers after "S ", or the
				// token is logged and ignored.
				String scaleStr = op.substring(2);
				StringTokenizer scaleStk = new StringTokenizer(scaleStr);

				if (scaleStk.countTokens() == 3) {
					try {
						float sx = Float.valueOf(scaleStk.nextToken())
								.floatValue();
						float sy = Float.valueOf(scaleStk.nextToken())
								.floatValue();
						float sz = Float.valueOf(scaleStk.nextToken())
								.floatValue();

						scale(modelMatrix, sx, sy, sz);
					} catch (NumberFormatException e) {
						DBG("Zoikes number format problem "
								+ "in scale argument: '" + scaleStr + "' in '"
								+ cString + "'");
					}
				} else {
					DBG("Zoikes wrong number of token in scale argument: '"
							+ scaleStr + "' in '" + cString + "'");
				}
			} else {
				DBG("Zoikes unexpected operation character: '" + op.charAt(0)
						+ "' in '" + cString + "'");
			}
		}
	}
	
	/**
	 * Textures need to have sizes that are powers of 2, and need to be 
	 * resized if they don't. They are also redrawn when a flip is requested.
	 * 
	 * @param src
	 * @return a new (if resized) or maybe the original (if not resized) texture
	 */
	public static Bitmap maybeResizeTexture(Bitmap src, boolean flipX, boolean flipY) {
		int w = src.getWidth();
		int h = src.getHeight();
		
		// (w-1)&w is zero only for powers of two (and zero), so a width of 300 fails and 256
		// passes. A flip request forces a redraw even at a valid size.
		if (((w-1) & w) != 0 || ((h-1) & h) != 0 || flipX || flipY) {
			// Not a power of 2, or a flip is needed
			// We need to resize it from W x H to W' x H'
			int mask;
			int w2 = -1;
			int h2 = -1;
			
			// Scanning down from bit 32768, the loop finds each dimension's highest set bit and
			// doubles it, so 300 becomes 512. Once resizing is triggered, a dimension that is
			// already a power of two doubles as well, so 256 becomes 512.
			for (mask = 32768; mask > 0; mask >>= 1) {
				if (w2 < 0)
					if ((w & mask) != 0)
						w2 = mask << 1;

				if (h2 < 0)
					if ((h & mask) != 0)
						h2 = mask << 1;
				
				if ((w2 > 0) && (h2 > 0)) {
					break;
				}
			}
			
			DBG("Resize (" + w + "," + h + ") -> (" + w2 + "," + h2 + ")");

			Bitmap dst = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dst);
			android.graphics.Matrix mtx = new android.graphics.Matrix();
			mtx.reset();
			
			float sx, sy;
			
			// These are the per-axis stretch factors; 512 from 300 gives about 1.707.
			sx = (float)dst.getWidth() / src.getWidth();
			sy = (float)dst.getHeight() / src.getHeight();
			
			if (flipX || flipY) {
				// Mirroring is done about the centre: move the source centre to the origin, scale
				// (negated on flipped axes), then move to the destination centre.
				float dx = src.getWidth()/2.0f;
				float dy = src.getHeight()/2.0f;
				mtx.setTranslate(-dx, -dy);

				if (flipX)
					sx = -sx;

				if (flipY)
					sy = -sy;

				mtx.postScale(sx, sy);
				dx = dst.getWidth()/2.0f;
				dy = dst.getHeight()/2.0f;
				mtx.postTranslate(dx, dy);
			}
			else
				mtx.setScale(sx, sy);
			
			canvas.drawBitmap(src, mtx, null);
			src = dst;
		}
		
		return src;		
	}

}
