package com.zalmerix.android.elsalin.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.melviza.common.DBG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * A sheet over x and y in 0..1 whose lower part curls up along a slanted fold. It is rebuilt on
 * every draw from the amount passed in, with one texture per face.
 */
public class Paper {
    // Defines the geometry and texture mapping of a curling sheet of paper
    public Paper () {
        // Must run before buildModel, which reads paperCurve and curveLength.
        genPaperCurve();
        int vertexShader = CustomRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = CustomRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program


        String[] ATTR = {  // attributes array
            "aTexCoordinate",
            "aPosition"
        };
        if(ATTR != null) {
            int size = ATTR.length;

            for(int i = 0; i < size; i++) {
                GLES20.glBindAttribLocation(mProgram, i, ATTR[i]);
            }
        }

        GLES20.glLinkProgram(mProgram);                  // create OpenGL program executables
        IntBuffer linked = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked);
        DBG.write("Link Status: " + linked.get());
        DBG.write("Link Log: " + GLES20.glGetProgramInfoLog(mProgram));
    }

    void buildModel (float amount) {
        float sc[] = new float[3 * (NDIVS + 1) * (NDIVS + 1)];     // Surface coordinates
        float tc[] = new float[3 * (NDIVS + 1) * (NDIVS + 1)];     // Texture coordinates
        int cIdx = 0;  // Surface coordinates
        int tIdx = 0;  // Texture coordinates
        final float RAC = 0.2f;             // Length of the curl

        boolean doLog = false;

        // The log latch re-arms when amount drops below 1 and fires once when amount equals
        // exactly 1. This check runs before the clamp, so amounts above 1 never fire it. logFired
        // is static, so all instances share it.
        if(amount < 1 && logFired) logFired = false;
        if(amount == 1.0f && !logFired) {
            logFired = true;
            doLog = true;
            DBG.write("***************************************");
        }

        if(amount > 1) amount =  1;

        // Fold angle in degrees: 45 at amount 0, falling by 135 per unit of amount, reaching 0 at
        // amount 1/3 and staying there. For example, amount 0.2 gives 18.
        float angle = 45 - 45 * amount * 3;
        if(angle < 0) angle = 0;
        float curveZ = RAC;
        // Scales the profile so that its full arc length maps to RAC = 0.2 units.
        float curveScale = (1.0f / curveLength) * (curveZ);

        angle = (float) (Math.PI * angle / 180);

        float mm = (float) Math.cos(angle);
        float mx = (float) Math.sin(angle);

        for(int j = 0; j <= NDIVS; j++) {
            float bendL, bendR;     // Height of the fold line at the left and right edges

            if(angle < 0) {          // Bend on left side of page
                bendL = amount;
                bendR = (float) (amount + Math.sin(angle));
            }
            else if(angle > 0) {        // Bend on right side of page
                bendR = amount;
                bendL = (float) (amount - Math.sin(angle));
            }
            else {
                bendL = amount;
                bendR = amount;
            }

            for(int i = 0; i <= NDIVS; i++) {
                float x = i / (float) NDIVS;
                float y = 1.0f - j / (float) NDIVS;
                float z = 0;
                float bend = bendL + (bendR - bendL) * (i / (float) NDIVS);

                // Texture coordinates
                tc[tIdx++] = x;
                tc[tIdx++] = y;

                // Vertices on or above the fold stay flat; vertices below it are moved onto the
                // curl.
                if(y >= bend) {   // flat part of the page
                    sc[cIdx++] = x;
                    sc[cIdx++] = y;
                    sc[cIdx++] = z;
                }
                else {            // on the fold
                    float xTmp = x;
                    float yTmp = y;
                    float fMax, mag;
                    // Below RAC, only the first amount/RAC of the profile is used, at full scale.
                    // From RAC on, the whole profile is used, scaled by amount/RAC. Amount 0.1
                    // uses half the profile; amount 0.4 doubles its size.
                    if(amount < curveZ) {
                        fMax = amount / curveZ;
                        mag  = 1;
                    }
                    else {
                        mag  = amount / curveZ;
                        fMax = 1;
                    }
                    // Distance below the fold relative to amount, so f runs from 0 at the fold up
                    // to fMax, where it is clamped.
                    float f = (bend - y) / amount * fMax;
                    if(f > fMax) f = fMax;

                    float fIdx = (paperCurve.length / 3 - 1) * f;     // index as a range [0 ~ 60]
                    int idx = (int) fIdx;
                    fIdx = fIdx - idx;                          // inter-index interpolation factor in the range [0.0 ~ 1.0)
                    idx *= 3;

                    if(doLog && i == 0)
                    DBG.write("I: " + i + " " + idx + " Y: " + y +
                        " curveScale: " + curveScale + " mag: " + mag +
                        " Y: " + paperCurve[idx + 1] + " Z: " + paperCurve[idx + 2]);


                    // The sample's second component becomes the height z, its first is subtracted
                    // from the fold height to give y, and its third is added to x.
                    float tmp = paperCurve[idx + 1];
                    // The fIdx > 0 test also keeps reads of the next sample inside the array when
                    // f lands exactly on the last sample, where idx is 180.
                    if(fIdx > 0) tmp += (paperCurve[idx + 4] - tmp) * fIdx;
                    float curve = tmp * curveScale * mag;

                    tmp = paperCurve[idx + 0];
                    if(fIdx > 0) tmp += (paperCurve[idx + 3] - tmp) * fIdx;
                    y = bend - tmp * curveScale * mag;

                    tmp = paperCurve[idx + 2];
                    if(fIdx > 0) tmp += (paperCurve[idx + 5] - tmp) * fIdx;
                    x += tmp * curveScale * mag;

                    // Rotate the bend
                    if(angle != 0.0f) {
                        // Rotates the displacement around the vertex's flat position by the fold
                        // angle, so the curl follows the slanted fold.
                        x -= xTmp;
                        y -= yTmp;

                        float nx = x * mm - y * mx;
                        float ny = x * mx + y * mm;

                        // Put X and Y back into place
                        x = nx + xTmp;
                        y = ny + yTmp;
                    }

                    sc[cIdx++] = x;
                    sc[cIdx++] = y;
                    sc[cIdx++] = curve;
                }
            }
        }

        surfCoords =      sc;
        textCoords = tc;
        // Rows run from y=1 downward, so these triangles wind clockwise seen from +z, the reverse
        // of Ground. There are 40 * 40 * 6 = 9600 indices, and the largest, 1680, fits in a short.
        drawOrder = new short[NDIVS * NDIVS * 2 * 3];

        int dIdx = 0; // draw order index
        for(short j = 0, tmp = 0; j < NDIVS; j++, tmp++) {
            for(short i = 0; i < NDIVS; i++, tmp++) {
                drawOrder[dIdx++] = (short) (tmp + 0);
                drawOrder[dIdx++] = (short) (tmp + 1);
                drawOrder[dIdx++] = (short) (tmp + 1 + NDIVS + 1);

                drawOrder[dIdx++] = (short) (tmp + 0);
                drawOrder[dIdx++] = (short) (tmp + 1 + NDIVS + 1);
                drawOrder[dIdx++] = (short) (tmp + 0 + NDIVS + 1);
            }
        }
        if (dIdx != drawOrder.length) {
            short stmp[] = new short[dIdx];
            System.arraycopy(drawOrder, 0, stmp, 0, dIdx);
            drawOrder = stmp;
        }
    }

    /**
     * Allocates new direct native-order buffers on every call and returns the index count.
     */
    int construct(float txtOpacity) {
        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(    // (# wc values) * (4 bytes per float)
            surfCoords.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(surfCoords);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);

        // initialize byte buffer for the tex coords
        bb = ByteBuffer.allocateDirect(
            textCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureBuffer = bb.asFloatBuffer();
        textureBuffer.put(textCoords);
        textureBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(   // (# of coordinate values * 2 bytes per short)
            drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

        return drawOrder.length;
    }

    public void draw(float[] m, float[] mView, String objPos, int textureID0, int textureID1, float amount) {
        // build the Model matrix of the object

        Matrix.setIdentityM(modelMatrix, 0);
        GTBX.parseModelDirection(modelMatrix, objPos);

        // Build the combined Model-View-Projection matrix (MVPMatrix)
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, modelMatrix, 0, mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, mView, 0, mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, m, 0, mvpMatrix, 0);

        // The texture IDs are passed swapped: the private draw's textureID0 is this method's
        // textureID1.
        draw(mvpMatrix, textureID1, textureID0, amount);
    }

    private void draw(float[] mvpMatrix, int textureID0, int textureID1, float amount) {
        buildModel(amount);
        int drawListLen = construct(amount);

        GLES20.glUseProgram(mProgram);                               // Add program to OpenGL environment

        mPositionHandle         = GLES20.glGetAttribLocation(mProgram, "aPosition");   // get handle to vertex shader's aPosition member
        mTextureUniformHandle   = GLES20.glGetUniformLocation(mProgram, "uTexture");
        mTextureCoordinateHandle= GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);             // Set the active texture unit to texture unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID0); // Bind the texture to this unit.
        GLES20.glUniform1i(mTextureUniformHandle, 0);           // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, 3,      // Enable a handle to the triangle vertices
            GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        textureBuffer.position(0);                              // Pass in the texture coordinate information
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        CustomRenderer.checkGlError("glGetUniformLocation(2)");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        CustomRenderer.checkGlError("glUniformMatrix4fv");

        // Draw each face with its own texture
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID0);
        GLES20.glDrawElements( GLES20.GL_TRIANGLES, drawListLen, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID1);
        GLES20.glDrawElements( GLES20.GL_TRIANGLES, drawListLen, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Builds a 2D profile from two cubic Bezier segments, going from the origin out to (20,6) and
     * back to the origin, at 500 steps each into 1001 points. The profile is then resampled into
     * 61 points spaced evenly by arc length.
     */
    void genPaperCurve () {
        BezierCurve bc = new BezierCurve();
        // Left side
        bc.setP1( 0.0f,  0.0f, 0.0f);
        bc.setP2( 6.0f,  0.0f, 0.0f);
        bc.setP3(24.0f,  0.0f, 0.0f);
        bc.setP4(20.0f,  6.0f, 0.0f);

        float []res = new float[(1000 + 1) * 3];
        bc.render(res, 0, 500, true, false);
        DBG.write("Bezier");
        // End of left side

        bc.setP1(20.0f,  6.0f, 0.0f);
        bc.setP2(16.0f, 12.0f, 0.0f);
        bc.setP3(12.0f,  0.0f, 0.0f);
        bc.setP4( 0.0f,  0.0f, 0.0f);

        bc.render(res, 500, 500, true, true);

        float [] lRes = new float[61 * 3];
        float tot = 0;
        lRes[0] = lRes[1] = lRes[2] = 0.0f;     // Begin curve at the origin, for linear interpolation

        // The first pass only sums segment lengths into tot. The second pass walks the same points
        // and copies one each time the running length reaches the next multiple of tot/60.
        for (int j = 0; j < 2; j++) {   // Compute twice, first for distance, second to find points along the curve
            float dNxt = 0;
            float totTmp = 0;
            float dx, dy;
            int lIdx = 0;
            for(int i = 0; i < res.length; i += 3) {
                if(i > 0) {
                    dx = res[i + 0] - res[i + 0 - 3];
                    dy = res[i + 1] - res[i + 1 - 3];
                    totTmp += (float) Math.sqrt((dx * dx) + (dy * dy));

                }
                if (j == 1 && totTmp >= dNxt) {
                    lRes[lIdx++] = res[i + 0];  // Copy to curve array
                    lRes[lIdx++] = res[i + 1];
                    lRes[lIdx++] = res[i + 2];
                    // lIdx / 3 counts the points taken so far, so point k is taken at arc length k
                    // * tot / 60.
                    dNxt = lIdx / 3 * tot / 60.0f;  // The next distance at which to take a point
                }
            }
            tot = totTmp;
        }

        paperCurve = lRes;          // Store for use in the rendering iterator
        DBG.write("Distance: " + tot);
        // Total arc length in Bezier units. buildModel divides by it so that the whole profile
        // spans RAC.
        curveLength = tot;          // Store for use in the rendering iterator
    }

    private final    String vertexShaderCode =
        "uniform mat4 uMVPMatrix;" +
            "attribute vec4 aPosition;" +
            "attribute vec2 aTexCoordinate;" +
            "varying vec2 vTexCoordinate;" +
            "varying vec4 vPosition;" +
            "void main() {" +
            "  vTexCoordinate = aTexCoordinate;" +
            "  gl_Position = uMVPMatrix * aPosition;" +
            "}";

    private final    String fragmentShaderCode =
        "precision mediump float;" +
            "uniform vec4 vColor;" +
            "uniform vec2 testTexture;" +
            "uniform sampler2D uTexture;" +
            "varying vec2 vTexCoordinate;" +
            "varying vec4 vPosition;" +
            "void main() {" +
            "  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
            "}";

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private FloatBuffer testBuffer;
    private ShortBuffer drawListBuffer;

    private final int mProgram;
    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;
    private int mTextureUniformHandle;
    private int mTextureCoordinateHandle;

    private float surfCoords[];
    private float textCoords[];
    private short drawOrder[];

    private float paperCurve[];
    private float curveLength;

    private float localMVPMatrix[] = new float[16];
    private float tmpMatrix[]= new float[16];
    private float modelMatrix[] = new float[16];
    private float mvpMatrix[] = new float[16];

    /**
     * Gives 41 x 41 = 1681 vertices per rebuild.
     */
    private static final int NDIVS = 40;                // Number of divisions in X & Y

    static boolean logFired = false;                    // Logs a single iteration once per completed flip
}
