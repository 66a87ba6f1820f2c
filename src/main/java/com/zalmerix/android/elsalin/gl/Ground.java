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
 * A flat, textured grid of GRAIN x GRAIN cells in the z=0 plane. Fog code is added to both of its
 * shaders.
 */
public class Ground {
    // Defines the geometry and texture mapping of the ground
    public Ground (int texX, int texY) {

        // Must run before any draw, because construct() reads groundCoords, textureCoords and
        // drawOrder, and only buildGround sets them.
        buildGround(texX, texY);

        int vertexShader = CustomRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
            Fog.addToVertexShader(vertexShaderCode));
        DBG.write("OMN", "VertexShader: " + Fog.addToVertexShader(vertexShaderCode));
        int fragmentShader = CustomRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
            Fog.addToFragmentShader(fragmentShaderCode));
        logGl(Fog.addToFragmentShader(fragmentShaderCode));
        DBG.write("OMN", "FragmentShader: " + vertexShader);

        mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program


        // Attribute locations take effect only when the program is linked, so this binding must
        // stay before glLinkProgram. It gives aTexCoordinate location 0 and aPosition location 1.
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
        // The link status is only logged. The constructor still completes and keeps mProgram when
        // linking fails.
        IntBuffer linked    = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked);
        DBG.write("Link Status: " + linked.get());
        DBG.write("Link Log: " + GLES20.glGetProgramInfoLog(mProgram));
    }

    public void draw(float[] m, float[] mView, float amount) {
    }

    /**
     * Builds MVP = m * mView * model, where the model matrix starts as identity and is filled from
     * objPos.
     */
    public void draw(float[] m, float[] mView, String objPos, int textureID) {
        // build the Model matrix of the object

        Matrix.setIdentityM(modelMatrix, 0);
        GTBX.parseModelDirection(modelMatrix, objPos);

        // Build the combined Model-View-Projection matrix (MVPMatrix)
        Matrix.setIdentityM(mvpMatrix, 0);
        // multiplyMM stores lhs * rhs, so each step multiplies from the left: first model, then
        // view * model, then m * view * model.
        Matrix.multiplyMM(mvpMatrix, 0, modelMatrix, 0, mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, mView, 0, mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, m, 0, mvpMatrix, 0);

        draw(mvpMatrix, textureID);
    }

    /**
     * construct() runs on every call, so new direct buffers are allocated each frame from the
     * arrays that buildGround built once.
     */
    private void draw(float[] mvpMatrix, int textureID) {
        int drawListLen = construct();

        GLES20.glUseProgram(mProgram);                               // Add program to OpenGL environment

        mPositionHandle         = GLES20.glGetAttribLocation(mProgram, "aPosition");   // get handle to vertex shader's aPosition member
        mTextureUniformHandle   = GLES20.glGetUniformLocation(mProgram, "uTexture");
        mTextureCoordinateHandle= GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);             // Set the active texture unit to texture unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);  // Bind the texture to this unit.
        GLES20.glUniform1i(mTextureUniformHandle, 0);           // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,      // Enable a handle to the triangle vertices
                GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // first.
        textureBuffer.position(0);                              // Pass in the texture coordinate information
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        CustomRenderer.checkGlError("glGetUniformLocation(2)");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        CustomRenderer.checkGlError("glUniformMatrix4fv");

        Fog.linkFogColor(mProgram, fogColor);

        // Draw both faces
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        GLES20.glDrawElements( GLES20.GL_TRIANGLES, drawListLen, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        GLES20.glDrawElements( GLES20.GL_TRIANGLES, drawListLen, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Lays out (GRAIN+1) x (GRAIN+1) vertices row by row, with j as the row and i as the column.
     * With texX=4 and texY=10, x spans -2..2 and y spans -0.5..9.5.
     */
    void buildGround (int texX, int texY) {
        float MAX_X     = texX;   // Texture repetitions along X
        float MAX_Y     = texY;   // Texture repetitions along Y

        float squareCoords[] = new float [3 * (GRAIN+1) * (GRAIN+1)];
        float textureCoords[] = new float [3 * (GRAIN+1) * (GRAIN+1)];
        int   cIdx = 0;  // Coords index
        int   tIdx = 0;  // Texture coords index

        float x, y;

        // Each cell gets two triangles of three indices, so 8 * 8 * 6 = 384 entries.
        drawOrder = new short[GRAIN * GRAIN * 2 * 3];

        for(int j = 0; j <= GRAIN; j++) {
            y = j / (float)GRAIN;

            for(int i = 0; i <= GRAIN; i++) {
                x = i / (float)GRAIN;

                squareCoords[cIdx++] = (x - 0.5f) * MAX_X;
                squareCoords[cIdx++] = y * MAX_Y - 0.5f;
                squareCoords[cIdx++] = 0.0f;

                // u runs 0..texX across the grid and v runs texY..0 upward. The texture therefore
                // tiles texX by texY times when its wrap mode repeats.
                textureCoords[tIdx++] = x * MAX_X;
                textureCoords[tIdx++] = (1.0f - y) * MAX_Y;
            }
        }

        // Coordinates of the point, drawOrder is the order in which to draw the
        // vertices. A short is used (only 32768 of them).

        int dIdx = 0; // draw order index
        // tmp is the index of the cell's lower-left vertex. The outer tmp++ skips the last vertex
        // of each row, since a row has GRAIN+1 vertices; with GRAIN=8, row 1 starts at 9. The
        // largest index, (GRAIN+1)^2 - 1, must fit in a short, which holds for GRAIN up to 180.
        for(short j = 0, tmp = 0; j < GRAIN; j++, tmp++) {
            for(short i = 0; i < GRAIN; i++, tmp++) {
                // The order is lower-left, lower-right, upper-right, then lower-left, upper-right,
                // upper-left. Both triangles wind counter-clockwise seen from +z.
                drawOrder[dIdx++] = (short) (tmp + 0);
                drawOrder[dIdx++] = (short) (tmp + 1);
                drawOrder[dIdx++] = (short) (tmp + 1 + GRAIN + 1);

                drawOrder[dIdx++] = (short) (tmp + 0);
                drawOrder[dIdx++] = (short) (tmp + 1 + GRAIN + 1);
                drawOrder[dIdx++] = (short) (tmp + 0 + GRAIN + 1);
            }
        }

        groundCoords =      squareCoords;
        this.textureCoords= textureCoords;
    }

    /**
     * Copies the arrays into direct buffers in native byte order, since GL reads their raw bytes.
     * Returns the index count for glDrawElements.
     */
    int construct() {
        short[]  dOrder = drawOrder;

        // Set the up vertex and texture buffers
        float[] tCoords = textureCoords;

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(    // (# wc values) * (4 bytes per float)
                groundCoords.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(groundCoords);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);

        // initialize byte buffer for the tex coords
        bb = ByteBuffer.allocateDirect(
                tCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureBuffer = bb.asFloatBuffer();
        textureBuffer.put(tCoords);
        textureBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(   // (# of coordinate values * 2 bytes per short)
                dOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(dOrder);
        drawListBuffer.position(0);

        return dOrder.length;
    }

    private final    String vertexShaderCode =
        "uniform mat4 uMVPMatrix;" +
        "attribute vec4 aPosition;" +
        "attribute vec2 aTexCoordinate;" +
        "varying vec2 vTexCoordinate;" +
        "varying vec4 vPosition;" +
        "void main(){" +
        "  vTexCoordinate = aTexCoordinate;" +
        "  gl_Position = uMVPMatrix * aPosition;" +
        "}";

    private final    String fragmentShaderCode =
        "precision mediump float;" +
        "uniform vec2 testTexture;" +
        "uniform sampler2D uTexture;" +
        "varying vec2 vTexCoordinate;" +
        "varying vec4 vPosition;" +
        "void main(){" +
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

    private static float fogColor[];
    private float groundCoords[];
    private float textureCoords[];
    private short drawOrder[];

    private float localMVPMatrix[] = new float[16];
    private float tmpMatrix[]= new float[16];
    private float modelMatrix[] = new float[16];
    private float mvpMatrix[] = new float[16];

    /**
     * A value of 8 gives 81 vertices and 128 triangles.
     */
    private static final int GRAIN = 8;
    /**
     * Must match the three floats per vertex written in buildGround.
     */
    static final int COORDS_PER_VERTEX = 3;

    static {
        // Opaque black RGBA, shared by all instances and passed to the program through
        // Fog.linkFogColor on each draw.
        float color[] = { 0.0f, 0.0f, 0.0f, 1.0f };
        fogColor = color;
    }

    private static void logGl(String msg) {
        DBG.write("GL", msg);
    }
}
