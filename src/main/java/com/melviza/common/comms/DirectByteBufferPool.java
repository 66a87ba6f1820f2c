/*
 * Keeps a static pool of direct ByteBuffers for reuse, shared across threads under one lock.
 * Allocation takes the best-fitting pooled buffer or, failing that, allocates and counts a new
 * one. Release clears a buffer and puts it back. availableBb is the pool and bbArray an array
 * snapshot of it, rebuilt after each change.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DirectByteBufferPool {
    private static Object syncObj = new Object();
    private static ArrayList<ByteBuffer> availableBb = new ArrayList<ByteBuffer>();
    private static ByteBuffer[] bbArray = new ByteBuffer[0];
    private static int allocCount = 0;
    private static int poolCount = 0;
    private static ByteBuffer allocateDirect(int size) {
        ByteBuffer res;
        synchronized (syncObj) {
            int idx = -1;
            int min = -1;
            // Pick the smallest pooled buffer that is large enough
            for (int i = 0; i < bbArray.length; i++) {
                // Best fit: with pooled capacities 512, 2048 and 1024 and size 600, the 1024
                // buffer is chosen, so a reused buffer may be larger than requested.
                if ((bbArray[i].capacity() >= size) && ((idx == -1) || (bbArray[i].capacity() < min))) {
                    idx = i;
                    min = bbArray[i].capacity();
                }
            }
            if (idx >= 0) {
                res = bbArray[idx];
                availableBb.remove(res);
                bbArray = availableBb.toArray(new ByteBuffer[0]);
            } else {
                res = ByteBuffer.allocateDirect(size);
                allocCount++;
            }
            DBG.write("We have allocated " + allocCount + " new ByteBuffers, we have " + bbArray.length + " in the pool");
        }
        return res;
    }
    /**
     * Clearing resets position and limit so the next user starts at zero; the contents are left as
     * they were.
     */
    private static void release(ByteBuffer bb) {
        synchronized (syncObj) {
            ((Buffer) bb).clear();
            availableBb.add(bb);
            bbArray = availableBb.toArray(new ByteBuffer[0]);
        }
    }
}
