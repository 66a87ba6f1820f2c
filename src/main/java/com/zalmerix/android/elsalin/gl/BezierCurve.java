/*
 * Evaluates a cubic Bezier curve in 3D and writes evenly spaced samples into a caller array as
 * packed x,y,z floats. setP1 to setP4 store the four control points that render reads, so set them
 * before rendering.
 */
package com.zalmerix.android.elsalin.gl;

public class BezierCurve {
	float[] startPoint = new float[3];
	float[] startControl = new float[3];
	float[] endControl = new float[3];
	float[] endPoint = new float[3];
	float[] startTangent = new float[3];
	float[] endTangent = new float[3];
	
	BezierCurve() {
		
	}
	
    /**
     * Fills the whole array. A length of 12 gives 4 points, so nSteps is 3 and t takes the values
     * 0, 1/3, 2/3 and 1.
     */
    public void render(float[] dst) {
    	render(dst, 0, dst.length/3-1, true, true);
    }
    	
    /**
     * dstIdx counts points, not floats. A skipped endpoint does not advance the write index, so
     * the points written stay contiguous.
     */
    public void render(float[] dst, int dstIdx, int nSteps, boolean incFirst, boolean incLast) {
        float t, p1, p2, p3, p4, tangent;
        int dstIdx2;
        
        //Calculate the tangents once in a linear form
        //  to optimize the computations inside the loop
        for (int i=0; i<3; ++i) {
            // These are the Bezier end derivatives, 3(P2-P1) and 3(P4-P3), used by the Hermite
            // form below.
            startTangent[i] = -3 * startPoint[i] + 3 * startControl[i];
            endTangent[i] = -3 * endControl[i] + 3 * endPoint[i];
        }
        
        dstIdx2 = dstIdx * 3;
        
        for (int stepIdx=0; stepIdx<=nSteps; ++stepIdx) {
        	t = (float)stepIdx/nSteps;
        	
        	if ((stepIdx == 0) && !incFirst)
        		continue;
        	
        	if ((stepIdx == nSteps) && !incLast)
        		continue;

            for (int i=0; i<3; ++i) {
	            p1 = startPoint[i];
	            p4 = endPoint[i];
	            p2 = startTangent[i];
	            p3 = endTangent[i];
	            // This cubic Hermite polynomial traces the same curve as the Bezier form. At t=0
	            // it gives startPoint and at t=1 it gives endPoint; the result is a position even
	            // though it is stored in tangent.
	            tangent = t*t*t*(p1*2-2*p4+p2+p3)+t*t*(-3*p1+3*p4-2*p2-p3)+t*p2+p1;
                
	            dst[dstIdx2++] = tangent;
            }
        }
    }
 
    private void setPoint(float[] dst, float x, float y, float z) {
    	dst[0] = x;
    	dst[1] = y;
    	dst[2] = z;
    }
    
    public void setP1(float x, float y, float z) {
    	setPoint(startPoint, x, y, z);
    }
    
    public void setP2(float x, float y, float z) {
    	setPoint(startControl, x, y, z);
    }
    
    public void setP3(float x, float y, float z) {
    	setPoint(endControl, x, y, z);
    }
    
    public void setP4(float x, float y, float z) {
    	setPoint(endPoint, x, y, z);
    }
}
