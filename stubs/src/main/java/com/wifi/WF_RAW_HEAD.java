// Stand-in for the camera's native SDK (com.wifi): the 24-byte media packet header.
package com.wifi;

/**
 * Little-endian: int32 codec id, int32 frame flag, int64 timestamp in ms, int32 payload length,
 * 4 bytes 0. Arrays shorter than 24 bytes leave every field 0.
 */
public class WF_RAW_HEAD {
    public static final int SIZE = 24;
    private int mAVCodecID;
    private int mFrameFlag;
    private long mTimestamp;
    private int mRawDataLen;

    public void setData(byte[] raw) {
        if (raw == null || raw.length < SIZE) {
            mAVCodecID = mFrameFlag = mRawDataLen = 0;
            mTimestamp = 0;
            return;
        }
        mAVCodecID = getInt(raw, 0);
        mFrameFlag = getInt(raw, 4);
        mTimestamp = (getInt(raw, 8) & 0xFFFFFFFFL) | ((long) getInt(raw, 12) << 32);
        mRawDataLen = getInt(raw, 16);
    }

    static int getInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    public int getAVCodecID() {
        return mAVCodecID;
    }

    public int getFrameFlag() {
        return mFrameFlag;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getRawDataLen() {
        return mRawDataLen;
    }
}
