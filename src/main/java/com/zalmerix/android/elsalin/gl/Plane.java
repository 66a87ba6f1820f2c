package com.zalmerix.android.elsalin.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.melviza.common.DBG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Plane {
	private final String vertexShaderCode =
			// This matrix member variable provides a hook to manipulate
			// the coordinates of the objects that use this vertex shader
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 aPosition;" +

			// Texture coordinate data.
			// We will pass this in to the fragment shader
			// by the attribute keyword
			"attribute vec2 aTexCoordinate;" +

			// This is the output to our Fragment shader.
			"varying vec2 vTexCoordinate;" +
			"varying vec4 vPosition;" +


			"void main(){" +

			// Assign our Texture Coordinate to the output variable
			// so it is accessible to the Fragment shader.
			"  vTexCoordinate = aTexCoordinate;" +

			// the matrix must be included as a modifier of gl_Position
			"  gl_Position = uMVPMatrix * aPosition;" +
			"}";

	private final String fragmentShaderCode =
			"precision mediump float;" +
			"uniform vec4 vColor;" +
			"uniform vec2 testTexture;" +

			"uniform sampler2D uTexture;" +
			"varying vec2 vTexCoordinate;" +
			"varying vec4 vPosition;" +

			"void main(){" +

			// Take the colour straight from the texture
			"  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
			"}";

	private FloatBuffer vertexBuffer, testBuffer, textureBuffer;
	private ShortBuffer drawListBuffer;
	private final int mProgram;
	private int mPositionHandle;
	private int mColorHandle;
	private int mTextureCoordinateHandle;
	private int mTextureUniformHandle;

	// number of coordinates per vertex in this array
	static final int COORDS_PER_VERTEX = 3;

	private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float

	private float[] localMVPMatrix = new float[16];

	private float wingCoords[], wingCoordsBackup[];

	private short drawOrder[] = {
			// back trio
			0, 1, 2,
			// back two fans
			0, 2, 3, 0, 3, 4, 0, 4, 5, 0, 5, 6, 0, 6, 7, 0, 7, 8, 0, 8, 9,
			// joining tri
			7, 10, 8,

	};

	private short reducedDrawOrder[] = {
			// back two fans
			0, 5, 6, 0, 6, 7, 0, 7, 8, 0, 8, 9,
			// joining tri
			7, 10, 8,

	};

	private short[] drawOrderLeft, reducedDrawOrderLeft;


	private boolean roboFold = false;
	boolean simple = false;



	private float textureCoords[], textureCoordsLeft[];
	static private float[]
			fogColor   = {0.00f, 0.00f, 0.0f, 1.0f };

	// Fold stages: {pivot vertex, angle * 10, vertices to rotate...}
	private int stage1[] = {5, -1780, 1, 2, 3, 4 },
			stage2[] = {7, -1780, 3, 4, 5, 6 },
			stage3[] = {8, 890, 10, 7, 3 },
			stage3a[] = {8, 890, 10, 7, 6, 5, 4, 3 },
			stage4[] = {9, -850, 8, 10, 7, 6 },
			stage4a[] = {9, -850, 2, 3, 4, 5, 6, 7, 8, 10 },
			stage5[] = {9, 100, 8, 10, 7, 6 },
			stage5a[] = {9, 100, 2, 3, 4, 5, 6, 7, 8, 10 };

	public Plane() {
		drawOrderLeft = reverseFaces(drawOrder);
		reducedDrawOrderLeft = reverseFaces(reducedDrawOrder);

		buildWing();
		
		wingCoordsBackup = new float[wingCoords.length];
		System.arraycopy(wingCoords, 0, wingCoordsBackup, 0, wingCoords.length);


		int vertexShader = CustomRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
				Fog.addToVertexShader(vertexShaderCode));
		Log.i("OMN", "VertexShader: " + vertexShader);
		int fragmentShader = CustomRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
				Fog.addToFragmentShader(fragmentShaderCode));
		Log.i("OMN", "FragmentShader: " + fragmentShader);

		mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
		GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
		
		// These locations only take effect at link, so they must be bound before glLinkProgram:
		// aTexCoordinate gets 0 and aPosition gets 1.
		final String[] attributes = {"aTexCoordinate", "aPosition"};
		 
		if (attributes != null) {
			final int size = attributes.length;
			for (int i = 0; i < size; i++) {
				GLES20.glBindAttribLocation(mProgram, i, attributes[i]);
			}
		}
		
		
		GLES20.glLinkProgram(mProgram);                  // creates OpenGL program executables
		
		
		final IntBuffer linkStatus = IntBuffer.allocate(1);
		// The link status and log are only written out, and construction goes on whatever they
		// say.
		GLES20.glGetProgramiv (mProgram, GLES20.GL_LINK_STATUS, linkStatus);
		DBG.write("Link Status: " + linkStatus.get());
		
	    final String linkLog = GLES20.glGetProgramInfoLog (mProgram);
	    DBG.write("Link Log: " + linkLog);

	}

	private static void DBG(String msg) {
		DBG.write("GL", msg);
	}

	/**
	 * Swaps the 2nd and 3rd index of each triangle, which flips its winding so mirrored geometry
	 * culls the same way. The length must be a multiple of 3, or the loop runs past the end.
	 */
	public static short[]reverseFaces(short[] faces) {
		short[] ret = new short[faces.length];
		for (int i = 0; i < faces.length; i += 3) {
			ret[i] = faces[i];
			ret[i + 1] = faces[i + 2];
			ret[i + 2] = faces[i + 1];
		}
		return ret;
	}

	/**
	 * Rotates the vertices listed from coordsMap[2] on about the axis through vertex 0 and the
	 * pivot vertex coordsMap[0]; the pivot itself stays put unless listed. coordsMap[1] is tenths
	 * of a degree, so -1780 at fraction 0.5 gives -89 degrees.
	 */
	float[]performTransform(int[] coordsMap, float fraction, boolean reverse) {
		float[] newCoords = new float[wingCoords.length];
		float x0 = wingCoords[coordsMap[0] * 3 + 0], y0 = wingCoords[coordsMap[0] * 3 + 1],
				angle = coordsMap[1] * fraction / 10;

		System.arraycopy(wingCoords, 0, newCoords, 0, wingCoords.length);

		// Shift around is needed...
		float rx = -wingCoords[0], ry = -wingCoords[1], rz = 0;

		// First calculate the rotation in the X/Y plane
		x0 += rx;
		y0 += ry;
		float theta;
		// atan would divide by zero here, so a pivot straight above or below the origin takes a
		// quarter turn directly.
		if (x0 == 0) {
			if (y0 > 0) {
				theta = -(float)Math.PI/2;
			} else {
				theta = (float)Math.PI/2;
			}
		} else {
			theta = -(float) Math.atan(y0 / x0);
		}

		float x1, y1, z1, ctheta, stheta, cphi, sphi;
		ctheta = (float)Math.cos(theta);
		stheta = (float)Math.sin(theta);

		// Turns the degrees into radians, negated: 89 degrees gives about -1.553.
		float phi = -(float)Math.PI/2 * (angle/90);
		if (reverse) phi = -phi;
		// atan only covers -90 to 90 degrees, so a pivot left of the origin turns the axis the
		// other way; the sign flip keeps the fold direction. reverse also flips it, because that
		// wing has x negated.
		if (x0 < 0.0) phi = -phi;

		cphi = (float)Math.cos(phi);
		sphi = (float)Math.sin(phi);

		for (int a = 2; a < coordsMap.length; a++) {
			int i = coordsMap[a] * 3;

			x0 = newCoords[i + 0];
			y0 = newCoords[i + 1];
			z1 = newCoords[i + 2];

			// translate...
			x0 += rx;
			y0 += ry;
			z1 += rz;

			// Rotates the pivot direction onto the x axis, turns y/z about it by phi, and rotates
			// back, all relative to vertex 0.
			x1 = x0 * ctheta - y0 * stheta;
			y1 = x0 * stheta + y0 * ctheta;
			x0 = x1;
			y0 = y1;
			x1 = z1 * cphi + y0 * sphi;
			y1 = -z1 * sphi + y0 * cphi;
			z1 = x1;
			y0 = y1;
			x1 = x0 * ctheta + y0 * stheta;
			y1 = -x0 * stheta + y0 * ctheta;
			x0 = x1;
			y0 = y1;

			// translate...
			x0 -= rx;
			y0 -= ry;
			z1 -= rz;

			newCoords[i + 0] = x0;
			newCoords[i + 1] = y0;
			newCoords[i + 2] = z1;
		}
		return newCoords;
	}

	void buildWing() {
		// Builds 11 vertices: vertex 0 is the centre of rotation at (0, radialLength) and vertices
		// 1 to 10 come from i = 0..9. Texture s lands in 0.5..1 and t in 0..1.
		float radius = 2 / 3f, radialLength = 2;

		float oCoords[] = new float[(1+10) *3];// (+ offset center of rotation: 1)
		float tCoords[] = new float[(1+10) *3];

		int oIndex = 0;
		int tIndex = 0;

		// map the center of rotation
		oCoords[oIndex++] = 0f;
		oCoords[oIndex++] = radialLength;
		oCoords[oIndex++] = 0f;
		tCoords[tIndex++] = 0.5f;
		tCoords[tIndex++] = 0.0f;


		for (int i = 0; i < 10; i++) {
			float x, y, s, t;

			if (i == 9) {
				// phase 3
				x = radius;
				y = 0;
				s = 1;
				t = 1;
			} else if (i==8) {
				x = 0;
				y = 0;
				s = 0;
				t = 1;
			} else {
				// phase 1
				float a = (float) (Math.PI / 16 * i);
				x = radius;
				y = (float) Math.tan(a) * radius;

				// Phase 1 holds while tan(a)*radius < 2, so for i = 0..6. For i = 2: y = 0.276, t
				// = 0.138, y becomes 1.724, and s = 1 maps to 0.75.
				if (y < radialLength) {
					// phase 1
					s = 1;
					t = y / radialLength;
					y = radialLength - y;
				} else {
					// phase 2
					x = (float) (Math.tan(Math.PI/2 - a) * radialLength);
					y = 0;
					s = x / radius;
					t = 1;
				}
			}

			// Maps s from 0..1 onto the right half of the texture, 0.5..1.
			s = 0.5f + (s/2);

			oCoords[oIndex++] = x;
			oCoords[oIndex++] = y;
			oCoords[oIndex++] = 0.0f;

			tCoords[tIndex++] = s;
			tCoords[tIndex++] = t;
		}
		
		
		for (int i = 0, coordEnd = 0; i < oCoords.length/3; i++)
		{
			float a = oCoords[coordEnd++];
			float b = oCoords[coordEnd++];
			coordEnd++; // skip z
			Log.i("OMN", "O[" + i + "]: (" + a + "," + b +")");
			
		}
		
		for (int i = 0, coordEnd = 0; i < tCoords.length/2; i++)
		{
			float a = tCoords[coordEnd++];
			float b = tCoords[coordEnd++];
			Log.i("OMN", "T[" + i + "]: (" + a + "," + b +")");
		}
				
		
		
		// Now shift the book coordinates around for the new centre of rotation
		for (int i = 0, coordIndex = 0; i < oCoords.length / 3; i++)
		{
			// Moves every vertex down by 1, so vertex 0 ends up at (0, 1). x stays the same.
			float x = oCoords[coordIndex + 0] -0;
			float y = oCoords[coordIndex + 1] -1;
			oCoords[coordIndex + 0] = x;
			oCoords[coordIndex + 1] = y;
			coordIndex += 3;
		}

		wingCoords = oCoords;
		textureCoords = tCoords;

		textureCoordsLeft = new float[textureCoords.length];
		System.arraycopy(textureCoords, 0, textureCoordsLeft, 0, textureCoords.length);
		// Mirrors s as 1 - s so the left wing samples the left half of the texture. Vertex 0 stays
		// at 0.5.
		for (int i = 0; i < textureCoordsLeft.length; i+= 2) {
			float offset = 1;
			textureCoordsLeft[i] = offset - textureCoords[i];

			// With 0..1 this range mapping leaves the values as they are.
			float rangeMin = 0.0f, rangeMax = 1.0f;

			textureCoordsLeft[i] = rangeMin + (rangeMax - rangeMin) * textureCoordsLeft[i];
			textureCoords[i] = rangeMin + (rangeMax - rangeMin)  * textureCoords[i];
		}
	}

	/**
	 * Returns the number of indices, which draw passes to glDrawElements. A reverse call mirrors x
	 * and pairs the original winding with the left texture coords.
	 */
	int construct(float amount, float extra_amount, boolean reverse) {
		short[] d = drawOrder;
		float scale = 4.0f;
		float[] t = textureCoordsLeft;

		if (!reverse) {
			d = drawOrderLeft;
			t = textureCoords;
		}
		// Restores the unfolded pose first, because each stage chains on the result of the one
		// before; without this the folds would pile up from call to call.
		System.arraycopy(wingCoordsBackup, 0, wingCoords, 0, wingCoordsBackup.length);
		if (reverse) {
			for (int i = 0; i < wingCoords.length; i += 3) {
				wingCoords[i] = -wingCoords[i];
			}
		}

		ByteBuffer bb;

		// Non-simple runs four stages; simple runs three and skips stage2 by adding 1 once past
		// the first. For example 0.5 becomes 1.5, then 2.5, so stage3 sits halfway.
		if (!simple) {
			amount *= scale;
		} else {
			amount *= (scale - 1.0f);
			if (amount >= 1.0) {
				amount += 1.0f;
			}
		}
		if (!roboFold) {
			// Splits every stage unit into halves so the two wings take turns. For 1.3, the
			// non-reverse side becomes 1.6 and moves now, while the reverse side stays at 1.0 and
			// only moves once the fraction passes 0.5.
			int integralPart = (int)amount;
			amount -= (float)integralPart;
			if (!reverse) {
				if (amount < 0.5) {
					amount *= 2;
				} else {
					amount = 1.0f;
				}
				amount += (float)integralPart;
			} else {
				if (amount < 0.5) {
					amount = (float)integralPart;
				} else {
					amount = (float)integralPart + (amount - 0.5f) * 2;
				}
			}
		}
		// Each finished stage is applied at fraction 1 before the current one is applied at its
		// own fraction, so the stages must stay in this order.
		if (amount < 1.0) {
			wingCoords = performTransform(stage1, amount, reverse);

		} else {
			wingCoords = performTransform(stage1, 1.0f, reverse);
			if (amount < 2.0) {
				if (!simple) {
					wingCoords = performTransform(stage2, amount - 1.0f, reverse);
				}
			} else {
				// Once stage2 is done, the reduced list drops the first four triangles around
				// vertex 0.
				if (!simple) {
					if (!reverse) {
						d = reducedDrawOrderLeft;
					} else {
						d = reducedDrawOrder;
					}
					final int integralPart = 1;
					wingCoords = performTransform(stage2, (float) integralPart, reverse);
				}

				if (amount < 3.0) {
					wingCoords = performTransform(simple ? stage3a : stage3, amount - 2.0f, reverse);
				} else {
					wingCoords = performTransform(simple ? stage3a : stage3, 1.0f, reverse);
					if (amount < 4.0) {
						wingCoords = performTransform(simple ? stage4a : stage4, amount - 3.0f, reverse);
					} else {
						wingCoords = performTransform(simple ? stage4a : stage4, 1.0f, reverse);
						if (extra_amount > 0.0) {
							wingCoords = performTransform(simple ? stage5a : stage5, extra_amount, reverse);
						}
					}
				}
			}
		}


		// initialize vertex byte buffer for shape coordinates
		bb = ByteBuffer.allocateDirect(
				// (number of coordinate values * 4 bytes per float)
				wingCoords.length * 4);
		// use the device hardware's native byte order
		bb.order(ByteOrder.nativeOrder());

		// create a floating point buffer from the ByteBuffer
		vertexBuffer = bb.asFloatBuffer();
		// add the coordinates to the FloatBuffer
		vertexBuffer.put(wingCoords);
		// set the buffer to read the first coordinate
		vertexBuffer.position(0);	
		
		
		
		
		// initialize byte buffer for the texture coordinates
		bb = ByteBuffer.allocateDirect(
				// (# of coordinate values * 4 bytes per float)
                t.length * 4);
		bb.order(ByteOrder.nativeOrder());
		textureBuffer = bb.asFloatBuffer();
		textureBuffer.put(t);
		textureBuffer.position(0);
		
		// initialize byte buffer for the draw list
		ByteBuffer dlb = ByteBuffer.allocateDirect(
				// (# of coordinate values * 2 bytes per short)
                d.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(d);
		drawListBuffer.position(0);
		
		return d.length;
	}

	private int mMVPMatrixHandle;

	private float[] tmpMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	private float[] mvpMatrix = new float[16];

	/**
	 * Builds proj * view * model and then draws each wing, first the non-reverse one and then the
	 * mirrored one.
	 */
	public void draw(float[] projMatrix, float[] viewMatrix, String cString, int texId1, int texId2, float amount, float extra_amount) {
		Matrix.setIdentityM(modelMatrix, 0);

		// set look direction of model
		GTBX.parseModelDirection(modelMatrix, cString);

		Matrix.setIdentityM(mvpMatrix, 0);

		Matrix.multiplyMM(mvpMatrix, 0, modelMatrix, 0, mvpMatrix , 0);

		Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, mvpMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvpMatrix, 0);

		draw(mvpMatrix, texId1, texId2, amount, extra_amount, false);
		draw(mvpMatrix, texId1, texId2, amount, extra_amount, true);
	}

	private void draw(float[] mvpMatrix, int texId1, int texId2, float amount, float extra_amount, boolean reverse) {
        int drawListSize = construct(amount, extra_amount, reverse);

		// Add program to OpenGL environment
		GLES20.glUseProgram(mProgram);

		// get handles to the shader's position, texture sampler and texture coordinates
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");
		
		// Set the active texture unit to texture unit 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	 
		// Bind the texture to this unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId1);
	 
		// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		GLES20.glUniform1i(mTextureUniformHandle, 0);
		
		// Enable a handle to the triangle vertices
		GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false,
				0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		// Link up the fog colours
		Fog.linkFogColor(mProgram, fogColor);
		
        // Pass in the texture coordinate information
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
        							 0, textureBuffer);        
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        CustomRenderer.checkGlError("glGetUniformLocation(2)");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        CustomRenderer.checkGlError("glUniformMatrix4fv");
		

		// Draw one side with each texture
		GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId1);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListSize,
				GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

		GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId2);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListSize,
				GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        
        
		// Disable vertex array
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}
	
	/**
	 * android.opengl.Matrix is column-major, so each printed line is one column. Values shorter
	 * than 6 characters are padded on the left and longer ones are left as they are.
	 */
	void dumpMatrix(String name, float[] m) {
		Log.i("OMN", "**************************************");
		for (int y = 0; y < 4; y++) {
			StringBuffer sb = new StringBuffer();

			sb.append(name + ": [");

			for (int x = 0; x < 4; x++) {
				String str = "" + m[y * 4 + x];

				if (str.length() < 6) {
					str = ("          ".substring(0, 6 - str.length())) + str;
				}

				sb.append(str);
				if (x != 3) {
					sb.append(", ");
				}
			}

			sb.append("]");

			Log.i("OMN", sb.toString());
		}
		Log.i("OMN", "**************************************");
	}

	void dumpVector(String name, float[] v) {

		StringBuffer sb = new StringBuffer();

		sb.append(name + ": [");

		for (int x = 0; x < 4; x++) {
			String str = "" + v[x];

			if (str.length() < 6) {
				str = ("          ".substring(0, 6 - str.length())) + str;
			}

			sb.append(str);
			if (x != 3) {
				sb.append(", ");
			}
		}
		sb.append("]");

		Log.i("OMN", sb.toString());
	}

	void dumpMatrixExamples() {
		float[] mat1 = new float[16];
		float[] mat2 = new float[16];
		float[] mat3 = new float[16];
		float[] v    = new float[4];
		float[] r    = new float[4];

		Matrix.setIdentityM(mat1, 0);
		Matrix.setIdentityM(mat2, 0);
		Matrix.setIdentityM(mat3, 0);


		mat1[ 0] = 0.7f;
		mat1[ 1] = 0.7f;

		mat1[ 4] = -0.7f;
		mat1[ 5] = 0.7f;

		mat2[12] = 10.0f; // translate X
		mat2[13] = 10.0f; // translate Y


		// Matrix multiplication is not commutative; A0 and A1 both work out to mat1 * mat2, which
		// lets the two orderings be compared.
		Matrix.multiplyMM(mat3, 0, mat1, 0, mat2, 0);
		dumpMatrix("A0", mat3);

		Matrix.setIdentityM(mat3, 0);
		Matrix.multiplyMM(mat3, 0, mat2, 0, mat3, 0);
		Matrix.multiplyMM(mat3, 0, mat1, 0, mat3, 0);

		dumpMatrix("A1", mat3);


		Matrix.setLookAtM(mat1, 0, 0, 0, -10, 0, 0, 0, 0, 1, 0);
		dumpMatrix("B", mat1);
		Matrix.frustumM(mat1, 0, -1.0f, 1.0f, -1.0f, 1.0f, 2.0f, 4.0f);
		dumpMatrix("C", mat1);

		for (int z = -10; z <= 20; z++) {
			v[0] = 1.0f;
			v[1] = 1.0f;
			v[2] = z;
			v[3] = 1.0f;
			Matrix.multiplyMV(r, 0, mat1, 0, v, 0);
			// With this frustum w equals -z, so at z = 0 the division gives Infinity or NaN
			// instead of throwing.
			r[0] /= r[3];
			r[1] /= r[3];
			r[2] /= r[3];
			r[3] = 1.0f;


			Log.i("OMN", "" + z + ": " + r[0] + "," + r[1] + " (" + r[2] + ")");
		}

	}

	/**
	 * There is no way to clear this again. It switches construct to the three-stage fold and the
	 * "a" stage lists.
	 */
	public void setSimple() {
		simple = true;
	}
}
