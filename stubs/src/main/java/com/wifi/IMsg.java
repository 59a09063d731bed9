// Stand-in for the camera's native SDK (com.wifi): message callback of WF_NetAPI.
package com.wifi;

public interface IMsg {
    int OnCallbackMsg(int nMsgType, byte[] abyData, int nDataLen, int userData);
}
