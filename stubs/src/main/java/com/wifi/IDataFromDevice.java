// Stand-in for the camera's native SDK (com.wifi): listener of what WF_AVObj gets from the device.
package com.wifi;

public interface IDataFromDevice {
    void OnStreamInfo(int width, int height);

    /** type 8: a JPEG in data[0..length); type 1: a whole raw packet with its header. */
    void OnStream(int type, byte[] data, int length);

    void OnMsg(int nCmdType, byte[] data, int length);
}
