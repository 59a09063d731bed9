package com.app.funsnap.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.Constant;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one TCP command link to the drone, ConnectIP.IP:8888: UTF-8 text, one message a line both
 * ways. Commands are sent in order on a worker thread; a link that is not open is opened first.
 * After each connect the client count is asked, and its reply is posted on EventBus
 * ("connect8888" for one client, "connectmore" for more, "connectTimeOut8888" when no link could be
 * made in 3 s). Every reply is sent as a local broadcast with the extra "msg", on the action of
 * the screen that handles its prefix.
 */
public class SocketService {
    private static final String TAG = "SocketService";
    private static final int PORT = 8888;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final String CMD_GET_LIVE_CLIENT_NUM = "CMD_GET_LIVE_CLIENT_NUM";
    private static final String LIVE_CLIENT_NUM = "LIVE_CLIENT_NUM";
    private static final String ACTION_VIDEO_PLAYER_ACTIVITY = "ACTION_VIDEO_PLAYER_ACTIVITY";
    /**
     * Each row: the action, then the reply prefixes sent on it. Replies matching no row go to
     * ACTION_VIDEO_PLAYER_ACTIVITY.
     */
    private static final String[][] ACTIONS = {
            {"ACTION_SETTING_ACTIVITY", "ARM_FIRMWARE_VERSION", "SERIAL_NUM", "FLYCTL_FLY_STATE", "FLYCTL_POWER",
                    "FLYCTL_UPDATE_STATE", "CMD_ACK_GET_ARGSETTING", "CMD_GET_ACK_FORMAT_STATUS_", "CMD_ACK_OTA_Upload_"},
            {"ACTION_WIFI_SETTING_ACTIVITY", "CMD_WIFI_INFO", "WIFIMODE", "CMD_SETWIFICHANNEL_PARAM_"},
            {"ACTION_CALIBRATION_ACTIVITY", "CMD_ACK_FLYCTL_ADJUST_"},
            {"ACTION_DOWNLOAD_FRAGMENT", "CMD_GETCAMFILENAME", "CMD_ACK_GETCAMFILE", "CMD_DELSUCCESS", "CMD_DELFAULT"}};

    private static SocketService mSocketService;
    /**
     * True while the link is up and its reader runs.
     */
    public volatile boolean mReadDone;
    private volatile Context mContext;
    private Socket mSocket;
    private BufferedWriter mWriter;
    private final ExecutorService mSendExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private SocketService() {
    }

    public static synchronized SocketService getInstance() {
        if (mSocketService == null) {
            mSocketService = new SocketService();
        }
        return mSocketService;
    }

    /**
     * Replies are broadcast through this context's application; the link is opened if none is.
     */
    public void setContext(Context context) {
        mContext = context.getApplicationContext();
        mSendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!mReadDone) {
                    connect();
                }
            }
        });
    }

    /**
     * @param connect true: open the link first if it is not open; false: send on the open link,
     *                which is re-opened only once a screen has set its context.
     */
    public void sendMsg(final String cmd, final boolean connect) {
        mSendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!mReadDone && (connect || mContext != null)) {
                    connect();
                }
                write(cmd);
            }
        });
    }

    public synchronized void closeSocket() {
        mReadDone = false;
        Constant.socketServiceConnect = false;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
            mWriter = null;
        }
    }

    private void connect() {
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ConnectIP.IP, PORT), CONNECT_TIMEOUT);
            synchronized (this) {
                mSocket = socket;
                mWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                mReadDone = true;
                Constant.socketServiceConnect = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "connect: " + ConnectIP.IP + ":" + PORT + " " + e);
            postEvent("connectTimeOut8888");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(socket);
            }
        }).start();
        write(CMD_GET_LIVE_CLIENT_NUM);
    }

    private synchronized void write(String cmd) {
        if (mWriter == null) {
            Log.e(TAG, "write: no link, dropped " + cmd);
            return;
        }
        try {
            mWriter.write(cmd + "\n");
            mWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, "write: " + e);
            closeSocket();
        }
    }

    private void read(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                dealMsg(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "read: " + e);
        }
        // The drone closed the link (or closeSocket did): the next send opens a new one.
        synchronized (this) {
            if (mSocket == socket) {
                closeSocket();
            }
        }
    }

    private void dealMsg(String msg) {
        if (msg.startsWith(LIVE_CLIENT_NUM)) {
            String num = msg.substring(msg.indexOf("=") + 1, msg.indexOf(";"));
            postEvent(Integer.parseInt(num.trim()) > 1 ? "connectmore" : "connect8888");
        }
        Intent intent = new Intent(getAction(msg));
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private static String getAction(String msg) {
        for (String[] action : ACTIONS) {
            for (int i = 1; i < action.length; i++) {
                if (msg.startsWith(action[i])) {
                    return action[0];
                }
            }
        }
        return ACTION_VIDEO_PLAYER_ACTIVITY;
    }

    private void postEvent(final String message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventBusMessage(message, null));
            }
        });
    }
}
