/*
 * Keeps one shared TCP link to the drone at port 4647 and turns its frames into Handler messages.
 * init starts a worker thread that connects and then blocks in receive2, which posts each checked
 * 0x55 frame as NET_RECEIVE_MESSAGE_SUCCESS; a failed connect posts NET_TCP_INIT_ERROR after one
 * second. The static flag isConnectComplete is shared by init, the read loops and close, and while
 * it is true init does nothing. close frees the socket and streams, clears the handler and drops
 * the singleton. Static helpers convert ints, shorts and bits to and from bytes.
 */
package com.app.funsnap.utils;

import android.os.Handler;
import android.util.Log;

import com.app.funsnap.bean.ConnectIP;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpMessageTool {
    private static String TAG="TcpMessageTool";
    /**
     * Read from ConnectIP.IP once, when the class is loaded; init does not read it again, so a
     * later change to ConnectIP.IP is not seen here.
     */
    public static String HOST= ConnectIP.IP;
    public static final int NET_TCP_INIT_ERROR=0X11;//初始化失败
    public static  final int NET_RECEIVE_MESSAGE_SUCCESS=0X22;//应答信息成功接收
    private final int PORT=4647;
    private Socket socket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private Thread mThread;
    private byte sum;
    private byte sum2;
    private byte[] buffer=new byte[13];
    /**
     * Frame store for receive2: index 0 is set to 0x55 in init and indexes 1 to 17 take the body,
     * so a posted copy is the whole frame.
     */
    private byte[] buffer2=new byte[18];
    public Handler mHandler;
    public static volatile boolean isConnectComplete;
    private static TcpMessageTool utils;

    private TcpMessageTool() {
    }

    /**
     * When a link is already up, only the handler is replaced; otherwise a new worker thread
     * starts, and init returns before it has connected.
     */
    public  void init(final Handler handler) {
        mHandler=handler;
        if (isConnectComplete){
            Log.e(TAG, "init: TcpMessageTool++++"+ isConnectComplete );
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket=new Socket();
                    Log.e("bbbbbb", "run: "+HOST+"....."+PORT );
                    // Each read waits at most 5 s; a longer silence throws SocketTimeoutException,
                    // which ends receive2 and so the link.
                    socket.setSoTimeout(5000);
                    socket.setKeepAlive(true);
                    // No timeout is passed here, so the connect waits as long as the system allows
                    // before failing into the catch.
                    socket.connect(new InetSocketAddress(HOST, PORT));
                    Log.e(TAG, "run: connect 下面一句" );
                    isConnectComplete=true;
                    mOutputStream=socket.getOutputStream();
                    // receive2 consumes the 0x55 header byte and fills only the rest, so index 0
                    // is set once here.
                    buffer2[0]= (byte) 0x55;
                    if (mHandler!=null){
                        TcpMessageTool.this.receive2();
                        // The link ended without close() (closed by the drone, or 5 s silent): end
                        // it here too, so that a later init connects again.
                        if (mThread==Thread.currentThread()){
                            // close sets mThread to null, so when close has already run elsewhere
                            // this test fails and close is not repeated.
                            close();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "run: TcpMessageTool Exception===="+e);
                    e.printStackTrace();
                    if (mHandler!=null){
                        isConnectComplete=false;
                        // The message is queued on the handler before close clears mHandler, so it
                        // still arrives one second later.
                        mHandler.sendEmptyMessageDelayed(NET_TCP_INIT_ERROR,1000);
                        close();
                    }
                }

            }
        });
        mThread.start();
    }

    /**
     * Creates the single instance lazily; after close sets utils to null, the next call creates a
     * new one.
     */
    public static TcpMessageTool getInstance(){
        if (utils==null){
            synchronized (TcpMessageTool.class){
                if (utils==null){
                    utils=new TcpMessageTool();
                }
            }
        }
        return utils;
    }
    /**
     * Writes raw bytes on the caller's thread with no framing; does nothing before connect or
     * after close, while write errors reach the caller.
     */
    public final void send(byte[] bytes) throws IOException {
        if (bytes!=null&&mOutputStream!=null){
            mOutputStream.write(bytes);
        }
    }
    /**
     * Uses Java serialization and returns null when writing fails, for example when o is not
     * Serializable.
     */
    public static byte[] objectToByteArray(Object o){
        ByteArrayOutputStream bs=null;
        ObjectOutputStream os=null;
        byte[] bytes=null;
        try {
            bs=new ByteArrayOutputStream();
            os=new ObjectOutputStream(bs);
            os.writeObject(o);
            os.flush();
            bytes=bs.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "objectToByteArray: "+e);
            bytes=null;
        }finally {
            if (os!=null){
                try {
                    os.close();
                } catch (IOException e) {

                    Log.e(TAG, "close objectOutputStream failed,"+e);
                }
            }
            if (bs!=null){
                try {
                    bs.close();
                } catch (IOException e) {
                    Log.e(TAG, "close byteArrayOutputStream failed: "+e );
                }
            }
        }
        return bytes;
    }


    /**
     * Big-endian: 0x01020304 gives {0x01, 0x02, 0x03, 0x04}.
     */
    public static byte[] intToByte4(int number) {
        byte[] targets = new byte[4];
        targets[3] = (byte) (number & 0xff);
        targets[2] = (byte) ((number >> 8) & 0xff);
        targets[1] = (byte) ((number >> 16) & 0xff);
        targets[0] = (byte) ((number >> 24) & 0xff);
        return targets;
    }

    /**
     * Reads four bytes little-endian from offset, so offset + 3 must be inside the array: {0x04,
     * 0x03, 0x02, 0x01} gives 0x01020304.
     */
    public static int bytesToInt(byte[] bArray, int offset) {
        return (bArray[offset] & 0xff)
                | (bArray[offset + 1] & 0xff) << 8
                | (bArray[offset + 2] & 0xff) << 16
                | (bArray[offset + 3] & 0xff) << 24;
    }

    /**
     * Big-endian: i = 0 shifts by 8 for the high byte, so 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] short2Byte(short s) {
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((s >>> offset) & 0xff);
        }
        return b;
    }

    /**
     * Reads the first two bytes big-endian; {0xFF, 0xFE} gives the short -2.
     */
    public static short byte2Short(byte[] b) {
        return (short)((b[0] & 0xff) << 8 | (b[1] & 0xff) << 0);
    }

    /**
     * Splits b into bits, most significant first: 0x05 gives {0,0,0,0,0,1,0,1}. Eight shifts read
     * each bit once, so sign extension of a negative b does not matter.
     */
    public static byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = (byte)(b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }
    /**
     * Frame is 0x66 plus 12 bytes. The byte sum of buffer[1..10], wrapping at 8 bits, must equal
     * buffer[11]; buffer[12] is not checked. Errors end the loop and are only printed.
     */
    public void receive() throws  Exception{
        try {
            mInputStream=socket.getInputStream();
            while (isConnectComplete){
                if (mInputStream==null){
                    return;
                }
                int head=mInputStream.read();
                if (head==-1){
                    break;
                }
                if (head==0x66){
                    // Blocks until all 12 body bytes arrive or throws at end of stream;
                    // DataInputStream adds no buffering, so wrapping the stream anew for each
                    // frame loses no bytes.
                    new DataInputStream(mInputStream).readFully(buffer,1,12);
                    sum=0;
                    for (int  i=1;i<buffer.length-2;i++){
                        sum+=buffer[i];
                    }
                    if (sum==buffer[11]){
                        // A copy goes out, as the next frame overwrites buffer.
                        mHandler.obtainMessage(NET_RECEIVE_MESSAGE_SUCCESS,buffer.clone()).sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    /**
     * Frame is 0x55 plus 17 bytes. The XOR of buffer2[1..15] must equal buffer2[16]; buffer2[17]
     * is not checked. Like receive, it posts a copy of buffer2. It returns when the drone closes
     * the link.
     */
    public void receive2(){
        Log.e(TAG, "receive2: jinru" );
        try {
            mInputStream=socket.getInputStream();
            while (isConnectComplete){
                if (mInputStream==null){
                    return;
                }
                // Bytes before a 0x55 header are skipped one at a time; -1 means the drone closed
                // the link.
                int head=mInputStream.read();
                if (head==-1){
                    break;
                }
                if (head==0x55){
                    new DataInputStream(mInputStream).readFully(buffer2,1,17);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < buffer2.length; i++) {
                        String hex = Integer.toHexString(buffer2[i] & 0xFF);
                        if (hex.length() == 1) {
                            sb.append('0');
                        }
                        sb.append(hex);
                        sb.append(' ');
                    }
                    Log.e(TAG, "receive2:=== "+sb+"===" );
                    // The XOR starts from byte 1 and runs to byte 15; with byte 1 = 0x01, byte 2 =
                    // 0x03 and the rest zero, byte 16 must be 0x02.
                    sum2=buffer2[1];
                    for (int  i=2;i<buffer2.length-2;i++){
                        sum2^=buffer2[i];
                    }
                    if (buffer2[buffer2.length-2]==sum2){
                        mHandler.obtainMessage(NET_RECEIVE_MESSAGE_SUCCESS,buffer2.clone()).sendToTarget();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        }

    }
    /**
     * Closing the streams and socket is what wakes a read in progress, which then throws;
     * interrupt alone does not wake a blocked socket read.
     */
    public void close() {
        try {

            mThread.interrupt();
            mThread = null;
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
                Log.e(TAG, "close: TcpMessageTool closeSocket 关闭了tcp Socket " );
            }
            // Reset so that the next init connects again; the singleton is dropped as well, so
            // callers must fetch a new instance through getInstance.
            isConnectComplete=false;
            mHandler=null;
            if (utils!=null){
                utils=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
