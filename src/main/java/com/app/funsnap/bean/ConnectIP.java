package com.app.funsnap.bean;

/**
 * The drone found by the UDP discovery: every later link (command link 8888, UDP 4647, firmware
 * upload, HTTP files) goes to IP. Null until a discovery reply arrives.
 */
public class ConnectIP {
    public static String IP;
    //删除文件完成
    public static boolean mDelFinish;
}
