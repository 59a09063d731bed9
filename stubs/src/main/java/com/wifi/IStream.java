// Stand-in for the camera's native SDK (com.wifi): stream callback of WF_NetAPI.
package com.wifi;

public interface IStream {
    /** abyData is a WF_RAW_HEAD of 24 bytes followed by the payload, a fresh array each call. */
    int OnCallbackStream(byte[] abyData, int nDataLen, int userData);
}
