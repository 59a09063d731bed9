package com.app.funsnap.utils;

import java.util.LinkedList;

/**
 * Thread-safe queue of byte arrays: the network thread adds, a play thread takes. Each item is a
 * copy of what was added, kept with its arrival time.
 */
public class FIFO {
    private final LinkedList<byte[]> mData = new LinkedList<byte[]>();
    private final LinkedList<Long> mTimes = new LinkedList<Long>();

    public synchronized void addLast(byte[] data, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        mData.addLast(copy);
        mTimes.addLast(System.currentTimeMillis());
    }

    /**
     * Returns the oldest item, or null when empty; tsOut[0] gets its arrival time.
     */
    public synchronized byte[] removeHead(long[] tsOut) {
        if (mData.isEmpty()) {
            return null;
        }
        tsOut[0] = mTimes.removeFirst();
        return mData.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return mData.isEmpty();
    }

    public synchronized void removeAll() {
        mData.clear();
        mTimes.clear();
    }

    public synchronized int getNum() {
        return mData.size();
    }
}
