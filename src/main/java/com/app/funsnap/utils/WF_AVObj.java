/*
 * Connects to a camera device through WF_NetAPI, takes in its media packets and control messages
 * through native callbacks, and plays, records and snapshots the stream. OnCallbackStream reads
 * each packet's 24-byte WF_RAW_HEAD and routes it by codec ID: video goes to m_fifoVideo, audio to
 * m_fifoAudio, and codec ID 1 to a Handler on the constructing thread's looper. ThreadPlayVideo
 * and ThreadPlayAudio are started by API_Connect and stopped by API_Disconnect; they drain those
 * queues, decode, render or play, and pass encoded data to the recorder while m_bRecording is set.
 * API_Init sets up the shared native libraries, and an instance is driven through API_Create,
 * API_Connect, API_Disconnect and API_Destroy. Snapshots work as a handshake between API_Snapshot,
 * the video thread and ThreadSnapshot through m_nYuvOfJpgSize and m_bytYuvToSnap.
 */
package com.app.funsnap.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.app.funsnap.view.WFRender;
import com.utility.WF_ACodec;
import com.utility.WF_AVRecord;
import com.utility.WF_VCodec;
import com.wifi.IDataFromDevice;
import com.wifi.IMsg;
import com.wifi.IOCTRLGetSoftAPInfoReq;
import com.wifi.IOCTRLGetSoftAPInfoResp;
import com.wifi.IStream;
import com.wifi.SF_PROTOCOL;
import com.wifi.WF_NetAPI;
import com.wifi.WF_RAW_HEAD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

/**
 * Both callback interfaces are served by one WF_NetAPI shared by every instance, so each callback
 * compares its userData against m_nUserData to pick out its own traffic.
 */
public class WF_AVObj implements IStream, IMsg {
    private static final String TAG = "WF_AVObj";
    /**
     * Instance counter: each constructor takes the current value as its m_nUserData and then
     * increments it, so instances get ids 0, 1, 2 and so on.
     */
    private static int m_nObjNum;

    public static final String IP_OF_TEST_DEVICE = "192.168.12.100";

    public static final int PORT_CMD_SERVICE_OF_DEVICE = 8192;
    public static final int TIMEOUT_TO_CONNECT = 5000;
    private static final int WHAT_IP_ARRIVED = 1;

    /**
     * YUV420 uses 12 bits per pixel, so a 1920x1080 frame needs 3,110,400 bytes; every decode and
     * snapshot buffer has this size, which caps the frame size that fits.
     */
    public static final int MAX_FRAMEBUF = 1920 * 1080 * 12 / 8; //最大YUV420长度
    /**
     * Single-element arrays act as out-parameters: the native create calls write the new handle
     * into index 0, and -1 (set in the constructor) means not created.
     */
    int[] m_handleNet = new int[1];
    int[] m_handleVideoCodec = new int[1];
    int[] m_handleAudioCodec = new int[1];
    int[] m_handleAVRecord = new int[1];
    int[] m_handleMsg = new int[1];
    /**
     * Filled from the first audio frame by the audio thread and read by API_RecordStart to
     * configure the recorder's audio input.
     */
    int m_nSampleRate = 0;
    int m_nAudioCodedID = 0;
    /**
     * Reset to 0 on connect and overwritten by every video packet, so it always holds the codec of
     * the latest frame; 8 selects the MJPEG paths in snapshot and recording.
     */
    int m_nVideoCodecID = 0;
    public static long mCount = 0;

    int m_nUserData = 0;
    /**
     * m_bRecording gates every recorder write; m_bRecordingWaitedFirstFrame holds back
     * decoded-codec video writes until a frame with flag 0 arrives.
     */
    boolean m_bRecording = false;
    boolean m_bRecordingWaitedFirstFrame = false;
    private FIFO m_fifoVideo = new FIFO();
    private FIFO m_fifoAudio = new FIFO();
    private ThreadPlayAudio m_threadPlayAudio = null;
    private ThreadPlayVideo m_threadPlayVideo = null;
    private AudioTrack m_AudioTrack = null;
    /**
     * Static, so while any instance holds an open AudioTrack, initAudioDev in every instance
     * returns false until deinitAudioDev clears it.
     */
    private static boolean m_bInitAudio = false;
    /**
     * One network API shared by all instances, created lazily by the constructor or API_Init.
     */
    private static WF_NetAPI m_objNetAPI = null;
    /**
     * Lock held by the video thread while writing to myRender and by API_SetRender while swapping
     * it, so a sample is never written to a renderer that is being replaced.
     */
    private Object m_objSynchronizeRender = new Object();
    private WFRender myRender = null;
    private int mOneCount;
    private long timerTemp;
    public static final int MSG_CALL_BACK = 143923;
    /**
     * Receives one copy of a decoded YUV frame when a snapshot is pending; ThreadSnapshot converts
     * it in place.
     */
    private byte[] m_bytYuvToSnap = new byte[MAX_FRAMEBUF];
    /**
     * Snapshot handshake: API_Snapshot sets 0 to request a frame, the video thread stores the
     * copied byte count, and ThreadSnapshot waits for a value above 1; the initial 1 means no
     * request is pending.
     */
    int m_nYuvOfJpgSize = 1;
    int m_nVideoWidth = 0;
    int m_nVideoHeight = 0;
    String m_strFilenameWithPath = null;
    private Handler mHandler;
    /**
     * Makes the mpeg4 input type be set on the decoder once per object, on the first codec-13
     * frame.
     */
    private boolean mbSetProperty = false;

    /**
     * Parsed from a type 6 message; null until one arrives, which makes the two getters return 0.
     */
    IOCTRLGetSoftAPInfoResp m_objAPInfoResp = null;

    public static String m_strFilenameWithCeshiPath = Environment.getExternalStorageDirectory() + File.separator
            + "FwCamera" + File.separator + "1234567.txt";


    /**
     * Takes the next instance id, ensures the shared network API exists and marks every handle -1,
     * so the "> -1" and "< 0" checks elsewhere treat them as not yet created.
     */
    public WF_AVObj() {
        m_nUserData = m_nObjNum;
        m_nObjNum++;
        if (m_objNetAPI == null) {
            m_objNetAPI = new WF_NetAPI();
        }
        m_handleNet[0] = -1;
        m_handleVideoCodec[0] = -1;
        m_handleAudioCodec[0] = -1;
        m_handleAVRecord[0] = -1;
        m_handleMsg[0] = -1;
    }

    /**
     * Null before API_Connect and after API_Disconnect; callers read decoded buffers through it.
     */
    public ThreadPlayVideo getM_threadPlayVideo() {
        return m_threadPlayVideo;
    }

    /**
     * Opened by openRawH264File and closed and cleared by API_Disconnect.
     */
    FileOutputStream m_fosRawH264 = null;

    //打开H264裸流文件，成功返回-2，失败返回0
    public int openRawH264File(String strFilenameWithPath) {
        // A null path returns -1 and leaves the current stream untouched.
        if (strFilenameWithPath == null) {
            return -1;
        }
        boolean bReturn = true;
        // FileOutputStream creates the file or truncates an existing one.
        try {
            m_fosRawH264 = new FileOutputStream(strFilenameWithPath);

        } catch (Exception e) {
            bReturn = false;
            System.out.println("openRawH264File(.): " + e.getMessage());
        } finally {
            if (!bReturn) {
                if (m_fosRawH264 != null) {
                    try {
                        m_fosRawH264.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                System.out.println("openRawH264File(.): OK");
            }
        }

        // Returns -2 on success, 0 on failure and -1 for a null path, so callers must compare
        // against these exact values rather than treat non-negative as success.
        return bReturn ? -2 : 0;
    }

    //删除H264文件
    public void delRawH264File(String strFilenameWithPath) {
        if (strFilenameWithPath == null) {
            return;
        }
        // File.delete reports failure only through its return value, which is ignored, so a
        // missing file is silently skipped.
        File fileToDel = new File(strFilenameWithPath);
        fileToDel.delete();
    }

    /**
     * Initialises the network, video codec, audio codec and recorder libraries in that order,
     * creating the shared network API first if no instance has done so.
     */
    public static void API_Init() {
        if (m_objNetAPI == null) {
            m_objNetAPI = new WF_NetAPI();
        }
        m_objNetAPI.WFNET_Init();
        WF_VCodec.WFVC_Init();
        WF_ACodec.WFAC_Init();
        WF_AVRecord.WFREC_Init();
    }

    public static void API_Uninit() {
        // m_objNetAPI is dereferenced directly, so API_Init or a constructor must have run first
        // or a NullPointerException follows.
        m_objNetAPI.WFNET_Uninit();
        WF_VCodec.WFVC_Uninit();
        WF_ACodec.WFAC_Uninit();
        WF_AVRecord.WFREC_Uninit();
    }

    //注册回调
    private LinkedList<IDataFromDevice> m_listIStream = new LinkedList<IDataFromDevice>();

    /**
     * Ignores null and duplicates (contains compares with equals); the lock matches the one the
     * iterating updateStream and updateStreamInfo take, so the list never changes during a
     * dispatch.
     */
    public void regStreamListener(IDataFromDevice objIStream) {
        synchronized (m_listIStream) {
            if (objIStream == null) {
                return;
            }
            if (m_listIStream.contains(objIStream)) {
                return;
            }
            m_listIStream.addLast(objIStream);
        }
    }

    //解除回调
    public void unregStreamListener(IDataFromDevice objIStream) {
        // Removes only the first entry identical by reference (==), whereas regStreamListener's
        // duplicate check uses equals.
        synchronized (m_listIStream) {
            if (objIStream == null) {
                return;
            }
            if (m_listIStream.isEmpty()) {
                return;
            }

            for (int i = 0; i < m_listIStream.size(); i++) {
                if (m_listIStream.get(i) == objIStream) {
                    m_listIStream.remove(i);
                    break;
                }
            }
        }
    }

    //传递视频流信息
    private void updateStreamInfo(int w, int h) {
        // Runs on the video thread whenever decoded width changes; listeners execute there while
        // the list lock is held, so other threads registering or unregistering wait until they
        // return.
        synchronized (m_listIStream) {
            for (int i = 0; i < m_listIStream.size(); i++) {
                m_listIStream.get(i).OnStreamInfo(w, h);
            }
        }
    }

    /**
     * Called with type 8 from the video thread for each MJPEG frame and with type 1 from the
     * handler for ID-1 packets.
     */
    private void updateStream(int nStreamType, byte[] raw, int nLen) {
        synchronized (m_listIStream) {
            for (int i = 0; i < m_listIStream.size(); i++) {
                m_listIStream.get(i).OnStream(nStreamType, raw, nLen);
            }
        }
    }

    /**
     * Stores the renderer and creates a network handle tagged with m_nUserData; only on success
     * (>= 0) are callbacks enabled and this object registered for stream and message callbacks.
     */
    public int API_Create(WFRender objSurfaceView) {
        myRender = objSurfaceView;
        int bResult = m_objNetAPI.WFNET_Create(m_handleNet, m_nUserData);
        System.out.println("API_Create=" + bResult);

        if (bResult >= 0) {
            m_objNetAPI.WFNET_MsgSetCallback2(m_handleNet[0], 1);
            m_objNetAPI.regAPIListener(this);
            m_objNetAPI.regAPIMsgListener(this);
        }
        return bResult;
    }

    /**
     * mHandler is cleared first so messages arriving during teardown are no longer forwarded; the
     * message and recorder handles are destroyed only if they were created.
     */
    public void API_Destroy() {
        mHandler = null;
        m_objNetAPI.unregAPIListener(this);
        m_objNetAPI.unregAPIMsgListener(this);
        m_objNetAPI.WFNET_Destroy(m_handleNet);
        if (m_handleMsg[0] > -1) {
            m_objNetAPI.WFNET_Destroy(m_handleMsg);
        }
        if (m_handleAVRecord[0] > -1) {
            WF_AVRecord.WFREC_Destroy(m_handleAVRecord);
        }
    }

    //搜索设备
    public int API_Search() {
        int nRet = m_objNetAPI.WFNET_Search(m_handleNet[0], 0);
        return nRet;
    }

    public void API_SetRender(WFRender objSurfaceView) {
        synchronized (m_objSynchronizeRender) {
            this.myRender = objSurfaceView;
        }
    }

    /**
     * bPlaying turns true only once the thread's run starts, so right after API_Connect this can
     * briefly return false.
     */
    public boolean API_IsVideoPlaying() {
        if (m_threadPlayVideo == null) {
            return false;
        }
        return m_threadPlayVideo.isVideoPlaying();
    }

    public int API_SetProperty(String strProName, String strProValue) {
        int nRet = m_objNetAPI.WFNET_SetProperty(m_handleNet[0], strProName, strProValue);
        return nRet;
    }

    public int API_Connect(String strUrl) {
        int bResult = m_objNetAPI.WFNET_Open(m_handleNet[0], strUrl);
        System.out.println("[WF_AVObj.API_Connect] m_handleNet[0]=" + m_handleNet[0] + "," + strUrl);
        if (bResult >= 0) {
            if (strUrl.startsWith("sf://")) {
                excute(1);
                excute(230);
            }
            m_nVideoCodecID = 0;
            if (m_threadPlayVideo == null) {
                m_threadPlayVideo = new ThreadPlayVideo();
                m_threadPlayVideo.start();
            }
            if (m_threadPlayAudio == null) {
                m_threadPlayAudio = new ThreadPlayAudio();
                m_threadPlayAudio.start();
            }
        }
        return bResult;
    }

    /**
     * Sends command 3 and closes the connection before stopping the threads; each stopPlay joins
     * its thread, so this call blocks until both loops exit. The raw H264 stream is closed even
     * when no network handle was created.
     */
    public void API_Disconnect() {
        if (m_handleNet[0] > -1) {
            excute(3);
            System.out.println("API_Disconnect. 0");
            Log.e("aaa", "API_Disconnect: 0");
            m_objNetAPI.WFNET_Close(m_handleNet[0]);
            System.out.println("API_Disconnect. 1");
            if (m_threadPlayVideo != null) {
                m_threadPlayVideo.stopPlay();
                m_threadPlayVideo = null;
            }
            if (m_threadPlayAudio != null) {
                m_threadPlayAudio.stopPlay();
                m_threadPlayAudio = null;
            }
        }
        if (m_fosRawH264 != null) {
            try {
                m_fosRawH264.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_fosRawH264 = null;
        }

        System.out.println("API_Disconnect. end");
        Log.e("aaa", "API_Disconnect: end");
    }

    /**
     * Returns 0 at once if already recording. The recorder handle is created lazily; if creation
     * fails, create's result is returned. All properties must be set before WFREC_Open.
     */
    public int API_RecordStart(String strFullPathFilename) {
        if (m_bRecording) {
            return 0;
        }
        int bResult = -1;
        if (m_handleAVRecord[0] < 0) {
            bResult = WF_AVRecord.WFREC_Create(m_handleAVRecord);
        }

        if (m_handleAVRecord[0] > -1) {

            //86018: AAC
            if (m_nAudioCodedID == 86018) {
                // Example: audio codec 86018 gives "aac" with 2 channels; any other value,
                // including 0 when no audio has arrived, gives "g711a" with 1 channel.
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_a_stream_type", "aac");
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_a_channel_num", "2");
                System.out.println("WFREC_Open,0, aac 2");
            } else {
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_a_stream_type", "g711a");
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_a_channel_num", "1");
                System.out.println("WFREC_Open,0, g711a 1");
            }
            // 0 means no audio frame has been seen yet, so the sample-rate property is skipped and
            // the recorder keeps its own setting.
            if (m_nSampleRate != 0) {
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_a_sample_rate", "" + m_nSampleRate);
                System.out.println("WFREC_Open,0, m_nSampleRate=" + m_nSampleRate);
            }
            //8: MJPEG
            if (m_nVideoCodecID == 8) {
                // For MJPEG the size comes from the first decoded JPEG; the property keys,
                // including "input_v_stream_heigh", are passed exactly as written, and the audio
                // type set above is overwritten.
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_v_stream_type", "mjpeg");
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_v_stream_width", "" + m_nVideoWidth);
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_v_stream_heigh", "" + m_nVideoHeight);
                WF_AVRecord.WFREC_SetProperty(m_handleAVRecord[0], "input_a_stream_type", "");
            }

            bResult = WF_AVRecord.WFREC_Open(m_handleAVRecord[0], strFullPathFilename);
            System.out.println("WFREC_Open=" + bResult + ",m_nVideoCodecID=" + m_nVideoCodecID + " m_nVideoWidth=" + m_nVideoWidth + ",m_handleAVRecord[0]=" + m_handleAVRecord[0] + ", strFullPathFilename=" + strFullPathFilename);
            // Both flags are set only after a successful open; the waited flag makes the video
            // thread hold decoded-codec frames until a frame with flag 0.
            if (bResult >= 0) {
                m_bRecordingWaitedFirstFrame = true;
                m_bRecording = true;
            }
        }

        return bResult;
    }

    /**
     * The flags are cleared before WFREC_Close so the play threads stop passing data, and the
     * handle goes back to -1 so the next start creates a fresh recorder.
     */
    public void API_RecordStop() {
        if (m_handleAVRecord[0] > -1) {
            m_bRecording = false;
            m_bRecordingWaitedFirstFrame = false;
            WF_AVRecord.WFREC_Close(m_handleAVRecord[0]);
            m_handleAVRecord[0] = -1;

        }
    }

    /**
     * Creates the separate message channel lazily (device address, command port 8192, 5000 ms
     * timeout) and registers it under m_nUserData, then sends type 5 with no payload; a type 6
     * message is parsed as the AP info response in OnCallbackMsg.
     */
    public void API_GetAPWiFiName() {
        if (m_handleMsg[0] < 0) {
            if (m_objNetAPI.WFNET_MsgCreate(m_handleMsg, IP_OF_TEST_DEVICE, PORT_CMD_SERVICE_OF_DEVICE, TIMEOUT_TO_CONNECT) < 0) {
                return;
            }
            m_objNetAPI.WFNET_MsgSetCallback(m_handleMsg[0], m_nUserData);
        }

        m_objNetAPI.WFNET_MsgSend(m_handleMsg[0], 5, null, 0);
    }

    public int getCurWiFiEncType() {
        if (m_objAPInfoResp == null) {
            return 0;
        }
        return m_objAPInfoResp.get_enctype();
    }

    public int getCurWiFiSignalChannel() {
        if (m_objAPInfoResp == null) {
            return 0;
        }
        return m_objAPInfoResp.get_signal_channel();
    }

    /**
     * Uses the same lazily created message channel. Encryption type and channel are narrowed to
     * byte, so 200 becomes -56, for example. The request goes out as type 7; a type 8 reply's
     * first byte is logged as the result.
     */
    public void API_SetAPWiFiName(String strWifName, String strPwd, int nEncType, int nChannel) {
        if (m_handleMsg[0] < 0) {
            if (m_objNetAPI.WFNET_MsgCreate(m_handleMsg, IP_OF_TEST_DEVICE, PORT_CMD_SERVICE_OF_DEVICE, TIMEOUT_TO_CONNECT) < 0) {
                return;
            }
            m_objNetAPI.WFNET_MsgSetCallback(m_handleMsg[0], m_nUserData);
        }

        byte[] bytReq = IOCTRLGetSoftAPInfoReq.toBytes(strWifName, strPwd, (byte) nEncType, (byte) nChannel);
        m_objNetAPI.WFNET_MsgSend(m_handleMsg[0], 7, bytReq, bytReq.length);
    }

    /**
     * Used by the type 69 message, which takes a snapshot into this path.
     */
    public void API_SetSnapshotFilename(String strFilenameWithPath) {
        m_strFilenameWithPath = strFilenameWithPath;
    }

    /**
     * Does nothing unless the video thread exists. Setting m_nYuvOfJpgSize to 0 must come before
     * ThreadSnapshot starts, or the thread would encode the previous frame still in the buffer.
     * For MJPEG the video thread writes the next JPEG to the file directly; otherwise
     * ThreadSnapshot waits for a decoded YUV copy.
     */
    public void API_Snapshot(String strFilenameWithPath) {
        if (m_threadPlayVideo == null) {
            return;
        }
        m_nYuvOfJpgSize = 0;
        this.m_strFilenameWithPath = strFilenameWithPath;
        //MJPEG的截图在视频线程中直接保存
        if (m_nVideoCodecID != 8) {
            ThreadSnapshot oThreadSnapshot = new ThreadSnapshot(strFilenameWithPath);
            oThreadSnapshot.start();
        }
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    @Override
    public int OnCallbackStream(byte[] abyData, int nDataLen, int userData) {
        if (userData != m_nUserData) {
            return -1;
        }
        WF_RAW_HEAD stAVDataHead = new WF_RAW_HEAD();
        stAVDataHead.setData(abyData);
        //小于65536为视频数据
        if (stAVDataHead.getAVCodecID() < 65536) {
            if (stAVDataHead.getAVCodecID() == 1) {
                Message msg = handler.obtainMessage();
                msg.what = WHAT_IP_ARRIVED;
                msg.obj = abyData;
                handler.sendMessage(msg);
            } else {
                m_fifoVideo.addLast(abyData, nDataLen);
            }
        } else if (stAVDataHead.getAVCodecID() == 65543) {
            m_fifoAudio.addLast(abyData, nDataLen);
        } else if (stAVDataHead.getAVCodecID() == 86018) {
            m_fifoAudio.addLast(abyData, nDataLen);
        }

        return 0;
    }

    @Override
    public int OnCallbackMsg(int nMsgType, byte[] abyData, int nDataLen, int userData) {
        if (userData != m_nUserData) {
            return -1;
        }
        Pair pair = new Pair(nMsgType, abyData);
        if (mHandler != null) {
            mHandler.obtainMessage(WF_AVObj.MSG_CALL_BACK, pair).sendToTarget();
        }
        switch (nMsgType) {
            case 6: {
                m_objAPInfoResp = new IOCTRLGetSoftAPInfoResp(abyData);
                System.out.println("IOCTRL_TYPE_GET_SOFT_AP_INFO_RESP, ssid=" + m_objAPInfoResp.get_ssid());
            }
            break;

            case 8: {
                // Masking with 0xff reads the first byte as unsigned, so a byte of -1 logs as 255.
                int nResult = (abyData[0] & 0x000000ff);

                System.out.println("IOCTRL_TYPE_SET_SOFT_AP_INFO_RESP, nResult=" + nResult);
            }
            break;
            case 69: { // 截图命令
                // Uses the filename stored by API_SetSnapshotFilename, or the last one passed to
                // API_Snapshot.
                this.API_Snapshot(m_strFilenameWithPath);
            }
            break;
        }
        return 0;
    }

    /**
     * Does nothing until API_Create has produced a network handle. Each command is sent over the
     * main connection with the command number as message type; unlisted numbers are ignored.
     */
    public void excute(int nCmdType) {
        if (m_handleNet[0] <= -1) {
            return;
        }

        switch (nCmdType) {
            //实时流启停
            case 1: {
                // Builds the live-start request payload, the only command here besides 80, 200 and
                // 230 that carries data.
                byte[] bytes = SF_PROTOCOL.LiveStartReq(1, 0, 0);
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0], 1, bytes, bytes.length);
            }
            break;

            case 3: {
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0], 3, null, 0);
            }
            break;

            case 27: {
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0], 27, null, 0);
            }
            break;
            case 29: {
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0], 29, null, 0);
            }
            break;
            case 31: {
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0], 31, null, 0);
            }
            break;

            //系统时间设置
            case 230:{
                try {
                    // setSystemTime is called twice, once for the payload and once for its length;
                    // the length is taken from the second call's array.
                    m_objNetAPI.WFNET_MsgSend2(m_handleNet[0],230, SF_PROTOCOL.setSystemTime(), SF_PROTOCOL.setSystemTime().length);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            break;

            //SD卡命令
            case 200:{
                byte[] sdFileList = SF_PROTOCOL.getSDFileList();
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0], 200, sdFileList, sdFileList.length );
            }
            break;

            case 210:{
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0], 210, null, 0);
            }
            break;

            case 80:{
                Log.w("sssss", "excute: SD卡命令接受到了");
                // Sends an 8-byte zero-filled payload.
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0],80, new byte[8], 8);
            }
            break;
        }
    }

    /**
     * Only command 1100 is handled; its data must be non-null and non-empty because both
     * data.length and data[0] are read.
     */
    public void excute(int nCmdType, byte[] data) {
        if (m_handleNet[0] <= -1) {
            return;
        }

        switch (nCmdType) {
            case 1100: {
                m_objNetAPI.WFNET_MsgSend2(m_handleNet[0],1100,data, data.length);
                Log.e("WF_AVObj", "excute: " + data[0]+"..." + data.length);
            }
            break;
        }

    }

    //音频线程
    class ThreadPlayAudio extends Thread {
        // 最大音频
        public static final int MAX_AUDIOBUF = 1024 * 8;
        /**
         * Decoder output buffer of 8192 bytes; nSizePCM carries its capacity in and the produced
         * byte count out.
         */
        byte[] pRaw = new byte[MAX_AUDIOBUF];
        int nRet = 0;
        int[] nSizePCM = new int[1];
        WF_RAW_HEAD stAVDataHead = new WF_RAW_HEAD();
        boolean bPlaying = false;
        int nNoPlayCount = 0;
        long nAudioTimeStampDev = 0;
        long nAudioTimeStamp1 = 0;
        long nAudioTimeStamp2 = 0;
        long[] arrRecvTS = new long[1];

        @Override
        public void run() {
            // Clears packets that queued before the thread started, so playback begins with fresh
            // data.
            m_fifoAudio.removeAll();
            System.out.println("----ThreadPlayAudio going...");
            bPlaying = true;
            boolean bFirstFrame = true;
            WF_ACodec.WFAC_Create(m_handleAudioCodec);
            while (bPlaying) {
                boolean bEmpty = m_fifoAudio.isEmpty();
                if (bEmpty) {
                    try {
                        Thread.sleep(6);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                byte[] abyRaw = m_fifoAudio.removeHead(arrRecvTS);
                // Packets shorter than the 24-byte header are skipped.
                if (abyRaw == null || abyRaw.length < 24) {
                    continue;
                }
                stAVDataHead.setData(abyRaw);
                // The format is fixed from the first frame only. Bit 0 of the flags is the bit
                // depth (not used further); the remaining bits select the rate: 0 gives 8000, 2
                // gives 44100, any other gives 16000. Example: flags 0x05 shift to 2, giving 44100
                // Hz.
                if (bFirstFrame) {
                    bFirstFrame = false;
                    int nFlags = stAVDataHead.getFrameFlag();
                    int nBitDepthFlag = nFlags & 0x01;
                    int nSampleRateFlag = nFlags >> 1;

                    int nSampleRate = 16000;
                    if (nSampleRateFlag == 0) {
                        nSampleRate = 8000;
                    } else if (nSampleRateFlag == 2) {
                        nSampleRate = 44100;
                    }
                    m_nSampleRate = nSampleRate;
                    m_nAudioCodedID = stAVDataHead.getAVCodecID();
                    //音频数据为g711格式
                    if (m_nAudioCodedID == 65543) {
                        WF_ACodec.WFAC_SetProperty(m_handleAudioCodec[0], "audio_type", "g711a");
                        // g711 opens a mono 16-bit track and AAC a stereo 16-bit track; if
                        // initAudioDev fails, decoding continues but doPlayAudio skips writing
                        // because m_AudioTrack stays null.
                        if (initAudioDev(nSampleRate, 0, 1)) {
                            m_AudioTrack.play();
                        }
                    }
                    //音频数据为AAC格式
                    else if (m_nAudioCodedID == 86018) {
                        WF_ACodec.WFAC_SetProperty(m_handleAudioCodec[0], "audio_type", "aac");
                        if (initAudioDev(nSampleRate, 1, 1)) {
                            m_AudioTrack.play();
                        }
                    }
                }
                //去掉24字节的数据头
                int nNewLen = abyRaw.length - 24;
                // Moves the payload to the start of the same array; trailing bytes keep stale
                // data, so doPlayAudio relies on the header's raw length rather than the array
                // length.
                System.arraycopy(abyRaw, 24, abyRaw, 0, nNewLen);
                doPlayAudio(stAVDataHead, stAVDataHead.getTimestamp(), abyRaw, nNewLen);
            }
            // The codec and AudioTrack are released on this thread after the loop ends, which
            // stopPlay waits for by joining.
            WF_ACodec.WFAC_Destroy(m_handleAudioCodec);
            deinitAudioDev();
            System.out.println("===ThreadPlayAudio exit.");
        }

        //初始化音频码率和声道等音频信息
        public synchronized boolean initAudioDev(int Hz, int nCodecType, int nBitDepthType) {
            // Returns false while the static flag is set, leaving the existing track in use.
            if (m_bInitAudio) {
                return false;
            }
            //声道
            int nChannels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            // nCodecType 1 (used for AAC) selects stereo, 0 selects mono.
            if (nCodecType == 1) {
                nChannels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }
            //编码制式
            int nBitDepth = AudioFormat.ENCODING_PCM_8BIT;
            if (nBitDepthType == 1) {
                nBitDepth = AudioFormat.ENCODING_PCM_16BIT;
            }
            //最小播放缓存
            int mMinPlayBufSize = AudioTrack.getMinBufferSize(Hz, nChannels, nBitDepth);
            // getMinBufferSize returns an error code for unsupported rate or format combinations,
            // so those give up without creating a track.
            if (mMinPlayBufSize == AudioTrack.ERROR_BAD_VALUE || mMinPlayBufSize == AudioTrack.ERROR) {
                return false;
            }
            try {
                // The buffer is the minimum size in streaming mode, so AudioTrack.write blocks the
                // audio thread until there is room, which paces the loop to the playback rate.
                m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Hz, nChannels, nBitDepth, mMinPlayBufSize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
            m_AudioTrack.play();
            m_bInitAudio = true;
            return true;
        }

        //音频码率和声道等音频信息反初始化
        public synchronized void deinitAudioDev() {
            if (m_bInitAudio) {
                if (m_AudioTrack != null) {
                    m_AudioTrack.stop();
                    m_AudioTrack.release();
                    m_AudioTrack = null;
                }
                m_bInitAudio = false;
            }
        }

        /**
         * Clears the loop flag and joins, so the current packet finishes and the codec and track
         * are released before leftover queued packets are drained here.
         */
        public void stopPlay() {
            bPlaying = false;
            if (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            long[] arrRecvTS = new long[1];
            while (!m_fifoAudio.isEmpty()) {
                m_fifoAudio.removeHead(arrRecvTS);
            }
        }

        long m_nFirstTickLocal_audio = 0;
        long m_nTick2_audio = 0;
        long m_nFirstTimestampDevice_audio = 0;

        private void doPlayAudio(WF_RAW_HEAD stAVDataHead, long lRecvTS, byte[] abyRaw, int nLen) {
            // Rejects a header length that is negative or longer than the payload left after the
            // header.
            int nRawDataLen = stAVDataHead.getRawDataLen();
            if (nRawDataLen < 0 || nRawDataLen > nLen) {
                return;
            }
            //音频数据为g711格式
            if (stAVDataHead.getAVCodecID() == 65543) {
                // Encoded data goes to the recorder before decoding, with the device timestamp.
                if (m_bRecording) {
                    WF_AVRecord.WFREC_PutAudioData(m_handleAVRecord[0], abyRaw, stAVDataHead.getRawDataLen(), stAVDataHead.getTimestamp());
                }
                // The capacity is reset before each decode because the codec overwrites nSizePCM
                // with the produced byte count; PCM is written only on success and when a track
                // exists.
                nSizePCM[0] = MAX_AUDIOBUF;
                nRet = WF_ACodec.WFAC_Decode(m_handleAudioCodec[0], abyRaw, stAVDataHead.getRawDataLen(), pRaw, nSizePCM);
                if (nRet >= 0 && m_AudioTrack != null) {
                    m_AudioTrack.write(pRaw, 0, nSizePCM[0]);
                }
            } else //音频数据为AAC格式
            if (stAVDataHead.getAVCodecID() == 86018) {
                if (m_bRecording) {
                    nAudioTimeStamp2 = stAVDataHead.getTimestamp();
                    WF_AVRecord.WFREC_PutAudioData(m_handleAVRecord[0], abyRaw, stAVDataHead.getRawDataLen(), nAudioTimeStamp2);
                }
                nSizePCM[0] = MAX_AUDIOBUF;
                nRet = WF_ACodec.WFAC_Decode(m_handleAudioCodec[0], abyRaw, stAVDataHead.getRawDataLen(), pRaw, nSizePCM);
                if (nRet >= 0 && m_AudioTrack != null) {
                    m_AudioTrack.write(pRaw, 0, nSizePCM[0]);
                }
            }
        }
    }

    //视频线程
    public class ThreadPlayVideo extends Thread {
        /**
         * Set by run and cleared by stopPlay; isVideoPlaying reports it.
         */
        boolean bPlaying = false;
        long mTick1 = 0;
        WF_RAW_HEAD stRawHead = new WF_RAW_HEAD();
        /**
         * Decoded codecs drop packets until a frame with flag 0 arrives; set back to true when the
         * queue overflows.
         */
        boolean bFirstFrame_video = true;
        int[] out_yuv420Size = new int[1];
        int[] out_rgb24Size = new int[1];
        int[] out_width = new int[1];
        int[] out_heigh = new int[1];
        /**
         * out_yuv420_2alg is reassigned to out_yuv420 after each decode, so getOut_yuv420_2alg
         * returns the live decode buffer, which the next decode overwrites.
         */
        byte[] out_yuv420 = new byte[MAX_FRAMEBUF];
        byte[] out_rgb24 = new byte[MAX_FRAMEBUF];
        byte[] out_yuv420_2alg = new byte[MAX_FRAMEBUF];
        byte[] out_rgb24_2alg = new byte[MAX_FRAMEBUF];
        long nTimeFPS = 0;
        long nTimeFPSspan = 0;
        long nFPSNum = 0;

        @Override
        public void run() {
            super.run();
            // The decoder is created and destroyed on this thread, so its handle is valid only
            // while the loop runs.
            WF_VCodec.WFVC_Create(m_handleVideoCodec);
            System.out.println("----ThreadPlayVideo going...");
            out_yuv420Size[0] = 0;
            out_rgb24Size[0] = 0;
            out_width[0] = 0;
            out_heigh[0] = 0;
            m_fifoVideo.removeAll();
            bPlaying = true;
            long[] arrRecvTS = new long[1];
            while (bPlaying) {
                boolean bEmpty = m_fifoVideo.isEmpty();
                if (bEmpty) {
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                //积压过多时清空队列，从下一个关键帧重新开始
                if (m_fifoVideo.getNum() >= 80) {
                    // MJPEG ignores bFirstFrame_video since each JPEG stands alone; decoded codecs
                    // wait for the next flag-0 frame.
                    m_fifoVideo.removeAll();
                    bFirstFrame_video = true;
                    continue;
                }
                // removeHead also writes the packet's queue timestamp into arrRecvTS[0].
                byte[] abyRaw = m_fifoVideo.removeHead(arrRecvTS);
                if (abyRaw == null) {
                    continue;
                }
                doPlayVideo(abyRaw, arrRecvTS[0]);
            }
            WF_VCodec.WFVC_Destroy(m_handleVideoCodec);
            System.out.println("===ThreadPlayVideo exit.");
        }

        public byte[] getOut_yuv420_2alg() {
            return out_yuv420_2alg;
        }

        /**
         * Holds the byte count from the last decode, which is reset to MAX_FRAMEBUF just before
         * each decode call.
         */
        public int getOut_yuv420_2algSize() {
            return out_yuv420Size[0];
        }

        public byte[] getOut_rgb24_2alg() {
            return out_rgb24_2alg;
        }

        public boolean isVideoPlaying() {
            return bPlaying;
        }

        /**
         * Joins the thread, drains the queue and zeroes the size, so the next session's first
         * decoded frame counts as a size change and listeners get updateStreamInfo again.
         */
        public void stopPlay() {
            bPlaying = false;
            if (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            long RecvTS[] = new long[1];
            while (!m_fifoVideo.isEmpty()) {
                m_fifoVideo.removeHead(RecvTS);
            }
            m_nVideoWidth = 0;
            m_nVideoHeight = 0;
        }

        long m_nFirstTickLocal_video = 0;
        long m_nTick2_video = 0;
        long m_nFirstTimestampDevice_video = 0;

        private void doPlayVideo(byte[] abyRaw, long RecvTS) {
            // Counts every packet, including ones rejected below.
            mCount++;
            if (abyRaw.length < 24) {
                return;
            }
            stRawHead.setData(abyRaw);
            int nRawDataLen = stRawHead.getRawDataLen();
            if (nRawDataLen < 0 || nRawDataLen > abyRaw.length - 24) {
                return;
            }
            // Updated before the codec check, so even unsupported codecs change what API_Snapshot
            // and API_RecordStart see.
            m_nVideoCodecID = stRawHead.getAVCodecID();

            // Only IDs 8, 28 and 13 are handled; any other packet is dropped.
            if (stRawHead.getAVCodecID() == 8 || stRawHead.getAVCodecID() == 28 || stRawHead.getAVCodecID() == 13) {
                //MJPEG视频数据为图片，直接复制
                if (stRawHead.getAVCodecID() == 8) {
                    m_nFirstTickLocal_video = 1;
                    // Moves the JPEG to the array start in place, so listeners receive type 8 with
                    // the image in the first RawDataLen bytes.
                    System.arraycopy(abyRaw, 24, abyRaw, 0, stRawHead.getRawDataLen());
                    WF_AVObj.this.updateStream(8, abyRaw, stRawHead.getRawDataLen());
                    // MJPEG size comes from the first JPEG that decodes. stopPlay resets it to 0 so
                    // the next session measures again.
                    if (m_nVideoWidth == 0 || m_nVideoHeight == 0) {
                        Bitmap bmSrc = BitmapFactory.decodeByteArray(abyRaw, 0, stRawHead.getRawDataLen());
                        if (bmSrc != null) {
                            m_nVideoWidth = bmSrc.getWidth();
                            m_nVideoHeight = bmSrc.getHeight();
                        }
                        System.out.println("MJpeg, m_nVideoWidth=" + m_nVideoWidth + ", m_nVideoHeight=" + m_nVideoHeight);
                    }
                    if (m_bRecording && m_handleAVRecord[0] > -1) {
                        // Every MJPEG frame is passed as a key frame (1) with no wait for a first
                        // frame.
                        WF_AVRecord.WFREC_PutVideoFrame(m_handleAVRecord[0], abyRaw, stRawHead.getRawDataLen(), stRawHead.getTimestamp(), 1);
                    }
                    // A pending snapshot writes this JPEG unchanged; m_nYuvOfJpgSize then takes
                    // the JPEG length even if the write failed, ending the request either way.
                    if (m_nYuvOfJpgSize == 0) {
                        boolean bResult = true;
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(m_strFilenameWithPath);
                            fos.write(abyRaw, 0, stRawHead.getRawDataLen());
                            fos.flush();
                            fos.close();
                            System.out.println("doPlayVideo ok, size=" + stRawHead.getRawDataLen() + "," + WF_AVObj.this.m_strFilenameWithPath);
                        } catch (Exception e) {
                            bResult = false;
                            System.out.println("doPlayVideo, " + e.getMessage());
                        } finally {
                            if (!bResult && fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        m_nYuvOfJpgSize = stRawHead.getRawDataLen();
                    }
                }
                //其余视频数据解码为YUV
                else {
                    // ID 13 switches the decoder input to mpeg4 once; ID 28 keeps the decoder's
                    // default input type.
                    if (stRawHead.getAVCodecID() == 13) {
                        if (!mbSetProperty) {
                            mbSetProperty = true;
                            System.out.println("doPlayVideo, WFVC_SetProperty(.,mpeg4)");
                            WF_VCodec.WFVC_SetProperty(m_handleVideoCodec[0], "input_data_type", "mpeg4");
                        }
                    }

                    // Drops frames until flag 0, so the decoder starts from a frame that needs no
                    // earlier ones.
                    if (bFirstFrame_video) {
                        if (stRawHead.getFrameFlag() == 0) {
                            bFirstFrame_video = false;
                        } else {
                            return;
                        }
                    }
                    System.arraycopy(abyRaw, 24, abyRaw, 0, stRawHead.getRawDataLen());
                    long nTimeDecode1 = System.currentTimeMillis();
                    int nRet = -1;
                    // Capacities are reset each time because the decoder writes the produced size
                    // back into them.
                    out_yuv420Size[0] = MAX_FRAMEBUF;
                    out_rgb24Size[0] = MAX_FRAMEBUF;
                    // Locks the class object, which all instances share, so only one decode runs
                    // at a time across the whole process.
                    synchronized (ThreadPlayVideo.class) {
                        nRet = WF_VCodec.WFVC_Decode(m_handleVideoCodec[0], abyRaw, stRawHead.getRawDataLen(), out_yuv420, out_yuv420Size, null, null, null, null, out_width, out_heigh);
                        out_yuv420_2alg = out_yuv420;
                    }
                    long nTimeDecode2 = System.currentTimeMillis();
                    long nTimeDecode = nTimeDecode2 - nTimeDecode1;

                    //录像从第一个关键帧开始写入
                    if (m_bRecordingWaitedFirstFrame && stRawHead.getFrameFlag() == 0) {
                        m_bRecordingWaitedFirstFrame = false;
                    }
                    // Once the first flag-0 frame has passed, frames are written even if decoding
                    // failed; flag 0 is passed as key (1), anything else as 0.
                    if (!m_bRecordingWaitedFirstFrame && m_bRecording) {
                        int bKeyFrame = (stRawHead.getFrameFlag() == 0) ? 1 : 0;//0:关键帧
                        WF_AVRecord.WFREC_PutVideoFrame(m_handleAVRecord[0], abyRaw, stRawHead.getRawDataLen(), stRawHead.getTimestamp(), bKeyFrame);
                    }

                    if (nRet < 0) {

                    } else {
                        // Only width is compared; a change, including the first frame after the
                        // reset to 0, updates both dimensions and notifies listeners.
                        if (out_width[0] != m_nVideoWidth) {
                            m_nVideoWidth = out_width[0];
                            m_nVideoHeight = out_heigh[0];
                            WF_AVObj.this.updateStreamInfo(m_nVideoWidth, m_nVideoHeight);
                            System.out.println("w=" + m_nVideoWidth + "xh=" + m_nVideoHeight);
                        }
                        // A pending snapshot gets a copy of this frame, and the stored size tells
                        // ThreadSnapshot the data is ready.
                        if (m_nYuvOfJpgSize == 0) {
                            System.arraycopy(out_yuv420, 0, m_bytYuvToSnap, 0, out_yuv420Size[0]);
                            m_nYuvOfJpgSize = out_yuv420Size[0];
                        }

                        long nCurDevTimeStamp = stRawHead.getTimestamp();
                        m_nTick2_video = System.currentTimeMillis();
                        // The first decoded frame, or a clock running backwards on either side,
                        // sets the device timestamp and local tick that later frames are measured
                        // against.
                        if (m_nFirstTimestampDevice_video == 0 || m_nFirstTickLocal_video == 0) {
                            m_nFirstTimestampDevice_video = nCurDevTimeStamp;
                            m_nFirstTickLocal_video = m_nTick2_video;
                        }
                        if (m_nTick2_video < m_nFirstTickLocal_video || nCurDevTimeStamp < m_nFirstTimestampDevice_video) {
                            m_nFirstTimestampDevice_video = nCurDevTimeStamp;
                            m_nFirstTickLocal_video = m_nTick2_video;
                        }
                        long nDevDiff = nCurDevTimeStamp - m_nFirstTimestampDevice_video;
                        long nLocalDif = m_nTick2_video - m_nFirstTickLocal_video;
                        // Example: base device 1000, local 50000; a frame at device 1400 decoded
                        // at local 50350 gives 400 - 350 = 50, minus 10 ms of decode = 40 ms of
                        // sleep.
                        long nDiffTimeStamp = nDevDiff - nLocalDif;
                        if (WF_AVObj.this.m_fifoVideo.getNum() > 5) {
                            System.out.println("nTimeDecode=" + nTimeDecode + ",devDiff=" + nDevDiff + ",localDif=" + nLocalDif + ", nDiffTimeStamp=" + nDiffTimeStamp + ", nCurDevTimeStamp=" + nCurDevTimeStamp + ",num=" + WF_AVObj.this.m_fifoVideo.getNum());
                        }
                        nDiffTimeStamp -= nTimeDecode;
                        // Only waits of 3 to 49 ms are slept; a late frame (negative) or a gap of
                        // 50 ms or more renders at once, so one large timestamp jump never stalls
                        // playback.
                        if (nDiffTimeStamp > 2 && nDiffTimeStamp < 50) {
                            try {
                                Thread.sleep(nDiffTimeStamp);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        //将解码后的YUV交给渲染器
                        synchronized (m_objSynchronizeRender) {
                            if (myRender != null) {
                                myRender.writeSample(out_yuv420, m_nVideoWidth, m_nVideoHeight);
                            }
                        }
                        //信息打印
                        nFPSNum++;
                        nTimeFPSspan = System.currentTimeMillis() - nTimeFPS;
                        if (nTimeFPSspan >= 2000) {
                            float fFPS = nFPSNum * 1000.0f / nTimeFPSspan;
                            String strFPS = String.format("fps=%.2f fifoVideo.getNum=%d", fFPS, WF_AVObj.this.m_fifoVideo.getNum());
                            System.out.println(strFPS);
                            nTimeFPS = System.currentTimeMillis();
                            nFPSNum = 0;
                        }
                    }
                }
            }
        }
    }

    //截图
    class ThreadSnapshot extends Thread {
        /**
         * The path is fixed at construction, so a later API_SetSnapshotFilename does not affect a
         * running snapshot.
         */
        String strFilename = null;

        public ThreadSnapshot(String strFilename) {
            this.strFilename = strFilename;
        }

        //把YUV420P的U、V平面交错成NV21
        private void yuv420_nv21(byte[] yuv, int width, int height) {
            // Converts in place: U and V are copied out, then written back interleaved as V,U
            // after the Y plane. Example 4x2 frame: Y takes bytes 0-7, and bytes 8-11 become V0 U0
            // V1 U1.
            byte[] yTemp = new byte[width * height];
            byte[] uTemp = new byte[width * height / 4];
            byte[] vTemp = new byte[width * height / 4];

            System.arraycopy(yuv, yTemp.length, uTemp, 0, uTemp.length);
            System.arraycopy(yuv, yTemp.length + uTemp.length, vTemp, 0, vTemp.length);
            for (int i = 0; i < vTemp.length; i++) {
                yuv[yTemp.length + i * 2] = vTemp[i];
                yuv[yTemp.length + i * 2 + 1] = uTemp[i];
            }
        }

        @Override
        public void run() {
            System.out.println("ThreadSnapshot is going...");
            super.run();
            while (true) {
                // Polls every 200 ms until the video thread stores a frame; 0 means still pending
                // and 1 means no request.
                if (m_nYuvOfJpgSize > 1) //判断是否有视频数据
                {
                    // Uses the current video size, which must match the frame copied into
                    // m_bytYuvToSnap.
                    yuv420_nv21(m_bytYuvToSnap, m_nVideoWidth, m_nVideoHeight);
                    // NV21即YUV420SP
                    YuvImage image = new YuvImage(m_bytYuvToSnap, ImageFormat.NV21, m_nVideoWidth, m_nVideoHeight, null);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG quality 75 over the full frame; nothing is written if compression
                    // fails.
                    boolean bToJpg = image.compressToJpeg(new Rect(0, 0, m_nVideoWidth, m_nVideoHeight), 75, stream);
                    System.out.println("API_Snapshot, bToJpg=" + bToJpg);

                    if (bToJpg) {
                        boolean bReturn = true;
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(strFilename);
                            fos.write(stream.toByteArray());
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            bReturn = false;
                            System.out.println("API_Snapshot(.): " + e.getMessage());
                        } finally {
                            if (!bReturn) {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                System.out.println("API_Snapshot(.): OK");
                            }
                        }
                    }
                    // The thread ends after one attempt, whether or not the file was written.
                    break;//那么可以退出截图的线程类。
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Checked after every wait, so a disconnect that clears the video thread also ends
                // a pending snapshot.
                if (m_threadPlayVideo == null) {
                    break;
                }
            }
        }
    }

    //在主线程中把类型为1的数据分发给监听者
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructed this object;
        // the whole packet, header included, is passed on as type 1 with its full array length.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_IP_ARRIVED:
                    byte[] resource = (byte[]) msg.obj;
                    updateStream(1, resource, resource.length);
                default:
                    break;
            }

        }
    };
}
