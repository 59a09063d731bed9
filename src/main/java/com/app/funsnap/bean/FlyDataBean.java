package com.app.funsnap.bean;

/**
 * The 21-byte control frame sent on UDP 4647: header, serial number, command word, data bytes
 * (frame bytes 4 to 18) and tail. The checksum is computed when the frame is written out.
 */
public class FlyDataBean {
    public char header;
    public char serialNum;
    public Data mData;
    public char tail;

    public static class Data {
        public int cmd;
        public char[] buf = new char[15];
    }
}
