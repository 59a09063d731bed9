/*
 * Keeps one shared UDP socket, bound to local port 4647 with address reuse, for talking to the
 * drone at ConnectIP.IP. init refreshes HOST and starts a worker that resolves it and calls
 * ServerReceviedByUdp in a loop while isReceive is true. Each 28-byte frame that starts with 0x55
 * and passes an XOR check is copied and posted as NET_UDP_RECEIVE_MESSAGE_SUCCESS, and 10 s
 * without a datagram posts NET_UDP_TIME_OUT. send uses the same socket, and close stops the loop,
 * frees the socket and drops the singleton.
 */
package com.app.funsnap.utils;

import android.os.Handler;
import android.util.Log;

import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.log.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpMessageTool {
    private final static String  TAG="com.app.funsnap.utils.UdpMessageTool";
    //初始化失败
    public static final int NET_UDP_INIT_ERROR=0X33;
    public static  final int NET_UDP_RECEIVE_MESSAGE_SUCCESS=0X44;//应答信息成功接收
    public static final int NET_UDP_TIME_OUT = 0x55;
    public static String HOST= ConnectIP.IP;
    private final int PORT=4647;
    public DatagramSocket socket;
    private Thread mThread;
    private InetAddress mServerAddress;
    private byte[] buffer2=new byte[28];
    private Handler mHandler;
    private static UdpMessageTool utils;
    public volatile static boolean isConnectComplete;
    public boolean isUdpTimeOut;
    private long timerTemp;
    /**
     * Set true on the worker thread and cleared by close from another thread to stop the receive
     * loop, hence volatile.
     */
    private static volatile boolean isReceive;

    private UdpMessageTool() {
    }

    public void init(final Handler handler) {
        mHandler=handler;
        // The drone found by the latest discovery.
        HOST=ConnectIP.IP;
        Log.e(TAG, "init: isConnectComplete="+isConnectComplete );
        if (isConnectComplete){
            Log.e(TAG, "init: UdpMessageTool++++"+ isConnectComplete );
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket == null) {
                        // Created unbound so that address reuse is switched on before bind, as it
                        // only takes effect when set before binding.
                        socket = new DatagramSocket(null);
                        socket.setReuseAddress(true);
                        socket.bind(new InetSocketAddress(PORT));
                    }

                    // A receive waits at most 10 s; the timeout is handled inside
                    // ServerReceviedByUdp and the loop goes on.
                    socket.setSoTimeout(10*1000);
                    // Resolving fails for a bad host, which lands in the catch and posts
                    // NET_UDP_INIT_ERROR.
                    mServerAddress=InetAddress.getByName(HOST);
                    // UDP has no handshake, so the flag means only that the socket and peer
                    // address are ready.
                    isConnectComplete=true;
                    if (mHandler!=null){
                        Log.e(TAG, "run: mHandler!=null" );
                        UdpMessageTool.isReceive=true;
                        while (isReceive){
                            ServerReceviedByUdp();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "run: TcpMessageTool Exception===="+e);
                    e.printStackTrace();
                    if (mHandler!=null){
                        isConnectComplete=false;
                        mHandler.sendEmptyMessageDelayed(NET_UDP_INIT_ERROR,1000);
                        close();
                    }
                }

            }
        });
        mThread.start();
    }

    public static UdpMessageTool getInstance(){
        if (utils==null){
            synchronized (UdpMessageTool.class){
                if (utils==null){
                    utils=new UdpMessageTool();
                }
            }
        }
        return utils;
    }
    /**
     * Sends one datagram from the bound socket to HOST at port 4647; nothing is sent while the
     * socket is null, and send errors reach the caller.
     */
    public final void send(byte[] bytes) throws IOException {
        if (bytes!=null){
            DatagramPacket  packet=new DatagramPacket(bytes, bytes.length,mServerAddress,PORT);
            if (socket!=null){
                socket.send(packet);
            }
        }
    }
    public void ServerReceviedByUdp() {
        byte[] buf = new byte[1024];
        // 创建用于接收数据包的包对象
        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        try {
            if (socket != null) {
                // 等待接收数据
                socket.receive(packet);
                byte[] temp=packet.getData();
                // Only datagrams of exactly 28 bytes that start with 0x55 are checked, and
                // anything else is ignored; isUdpTimeOut is cleared even when the checksum then
                // fails.
                if (temp[0] == 0x55 && packet.getLength() == 28) {
                    isUdpTimeOut = false;

                    int sum2 = temp[1];
                    for (int i = 2; i < packet.getLength() - 2; i++) {
                        sum2 ^= temp[i];
                    }
                    // Bytes widen to int with sign extension, so only the low 8 bits are compared:
                    // the XOR of bytes 1 to 25 must equal byte 26, and byte 27 is not checked.
                    boolean isValid = (byte)(0xFF & sum2) == temp[packet.getLength() - 2];
                    if (isValid) {

                            // A copy is posted, as the next frame overwrites buffer2.
                            System.arraycopy(temp, 0, buffer2, 0, buffer2.length);
                            mHandler.obtainMessage(NET_UDP_RECEIVE_MESSAGE_SUCCESS, buffer2.clone()).sendToTarget();

                    }else {
                        Log.e(TAG, "ServerReceviedByUdp: 驗證錯誤，無效包");
                    }
                }
                // Logs buffer2, which holds the last valid frame, so after an ignored or failed
                // datagram the previous frame is printed.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buffer2.length; i++) {
                    String hex = Integer.toHexString(buffer2[i] & 0xFF);
                    if (hex.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(hex);
                    sb.append(' ');
                }
                LogUtils.e(TAG, "receive2:=== "+sb+"===" );

            }
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            // Stays true until the next 28-byte 0x55 datagram; the handler gets one
            // NET_UDP_TIME_OUT for each 10 s of silence.
            isUdpTimeOut = true;
            if (mHandler != null){
                mHandler.sendEmptyMessage(NET_UDP_TIME_OUT);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Closing the socket makes a blocked receive throw, and clearing isReceive ends the loop; the
     * finally closes the socket again if an earlier step threw.
     */
    public void close() {
        try {
            mThread.interrupt();
            mThread = null;
            if (socket != null) {
                socket.close();
                socket = null;
                Log.e(TAG, "close: TcpMessageTool closeSocket 关闭了udp Socket " );
            }
            isConnectComplete=false;
            mHandler=null;
            isReceive=false;
            if (utils!=null){
                utils=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }
}
