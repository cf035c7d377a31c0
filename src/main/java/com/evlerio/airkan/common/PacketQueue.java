/*
 * Wraps a bounded blocking queue of typed byte buffers. Producers call addToQueue with a type and
 * bytes, a consumer takes entries with fetchFromQueue, and clear empties the queue. Capacity is
 * fixed at construction.
 */
package com.evlerio.airkan.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PacketQueue {
    private static final String TAG = "AirkanCliThd-SQ";
    private BlockingQueue<BufferData> sendqueue;
    
    /**
     * qlen must be at least 1, since ArrayBlockingQueue rejects a smaller capacity with
     * IllegalArgumentException.
     */
    public PacketQueue(int qlen) {
        sendqueue = new ArrayBlockingQueue<BufferData>(qlen);
    }
    
    /**
     * Returns 0 when queued and -1 on timeout or interrupt. This timeout is in seconds, while
     * fetchFromQueue's is in milliseconds. The buffer is cloned, so the caller may reuse its array
     * after the call.
     */
    public int addToQueue(byte type, byte[] buff, int timeout) {
        final BufferData buffdt = new BufferData();
        int ret = 0;
        
        buffdt.type = type;
        buffdt.data = buff.clone();
        try {
            if (sendqueue.offer(buffdt, timeout, TimeUnit.SECONDS) == false) {
                Log.w(TAG, "put data into fail.");
                ret = -1;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "put to queue failed");
            e.printStackTrace();
            ret = -1;
        }
        
        return ret;
    }
    
    public BufferData fetchFromQueue(int timeout) {
        BufferData buffdt = null;
        
        try {
            // Waits up to timeout milliseconds. Null means nothing arrived in time or the wait was
            // interrupted.
            buffdt = sendqueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "put to queue failed");
            e.printStackTrace();
            buffdt = null;
        }
        
        return buffdt;
    }

    public void clear() {
        sendqueue.clear();
    }
}
