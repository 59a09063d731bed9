// Stand-in for the camera's native SDK (com.wifi): client of the camera stream, in pure Java.
package com.wifi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sessions are numbered handles. "sf://host:port" is a TCP link on which every message, both ways,
 * is int32 LE kind, int32 LE length and the body: kind 0 is a media packet (WF_RAW_HEAD and
 * payload), kind 1 a message (int32 LE type and its payload). "http://..." reads a multipart JPEG
 * stream and hands each part on as a codec 8 packet. Every registered listener gets every packet
 * with the session's user data, and filters by it.
 */
public class WF_NetAPI {
    private static final int CONNECT_TIMEOUT = 3000;
    private final List<IStream> mStreamListeners = new CopyOnWriteArrayList<IStream>();
    private final List<IMsg> mMsgListeners = new CopyOnWriteArrayList<IMsg>();
    private final Map<Integer, Session> mSessions = new ConcurrentHashMap<Integer, Session>();
    private int mNextHandle = 0;

    private static class Session {
        int nUserData;
        boolean bMsgCallback;
        Map<String, String> mapProperty = new HashMap<String, String>();
        volatile Object link;
        OutputStream out;
    }

    public int WFNET_Init() {
        return 0;
    }

    public int WFNET_Uninit() {
        return 0;
    }

    public synchronized int WFNET_Create(int[] handle, int userData) {
        Session s = new Session();
        s.nUserData = userData;
        handle[0] = mNextHandle++;
        mSessions.put(handle[0], s);
        return 0;
    }

    public void WFNET_Destroy(int[] handle) {
        WFNET_Close(handle[0]);
        mSessions.remove(handle[0]);
        handle[0] = -1;
    }

    public void WFNET_MsgSetCallback2(int handle, int enable) {
        Session s = mSessions.get(handle);
        if (s != null) {
            s.bMsgCallback = enable != 0;
        }
    }

    public void regAPIListener(IStream l) {
        mStreamListeners.add(l);
    }

    public void unregAPIListener(IStream l) {
        mStreamListeners.remove(l);
    }

    public void regAPIMsgListener(IMsg l) {
        mMsgListeners.add(l);
    }

    public void unregAPIMsgListener(IMsg l) {
        mMsgListeners.remove(l);
    }

    /** Searching the LAN is not offered by this stand-in. */
    public int WFNET_Search(int handle, int flag) {
        return -1;
    }

    public int WFNET_SetProperty(int handle, String name, String value) {
        Session s = mSessions.get(handle);
        if (s == null) {
            return -1;
        }
        s.mapProperty.put(name, value);
        return 0;
    }

    /** Returns 0 once connected, -1 otherwise. An open link of the session is closed first. */
    public int WFNET_Open(int handle, String url) {
        final Session s = mSessions.get(handle);
        if (s == null || url == null) {
            return -1;
        }
        WFNET_Close(handle);
        try {
            if (url.startsWith("sf://")) {
                URI uri = new URI(url);
                return connect(s, uri.getHost(), uri.getPort(), CONNECT_TIMEOUT);
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT);
            final InputStream in = c.getInputStream();
            s.link = c;
            new Thread("WF_NetAPI-mjpeg") {
                @Override
                public void run() {
                    readMultipart(s, c, new DataInputStream(new BufferedInputStream(in)));
                }
            }.start();
            return 0;
        } catch (Exception e) {
            System.out.println("WFNET_Open(" + url + "): " + e);
            return -1;
        }
    }

    public void WFNET_Close(int handle) {
        Session s = mSessions.get(handle);
        if (s == null) {
            return;
        }
        Object link = s.link;
        s.link = null;
        try {
            if (link instanceof Socket) {
                ((Socket) link).close();
            } else if (link instanceof HttpURLConnection) {
                ((HttpURLConnection) link).disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A separate message channel: a session linked to ip:port with the same framing. */
    public int WFNET_MsgCreate(int[] handle, String ip, int port, int timeoutMs) {
        WFNET_Create(handle, 0);
        if (connect(mSessions.get(handle[0]), ip, port, timeoutMs) < 0) {
            mSessions.remove(handle[0]);
            handle[0] = -1;
            return -1;
        }
        return 0;
    }

    public void WFNET_MsgSetCallback(int handle, int userData) {
        Session s = mSessions.get(handle);
        if (s != null) {
            s.nUserData = userData;
            s.bMsgCallback = true;
        }
    }

    public int WFNET_MsgSend(int handle, int type, byte[] data, int len) {
        return WFNET_MsgSend2(handle, type, data, len);
    }

    public int WFNET_MsgSend2(int handle, int type, byte[] data, int len) {
        Session s = mSessions.get(handle);
        if (s == null || s.out == null || !(s.link instanceof Socket)) {
            return -1;
        }
        ByteBuffer b = ByteBuffer.allocate(12 + len).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(4 + len).putInt(type);
        if (len > 0) {
            b.put(data, 0, len);
        }
        try {
            synchronized (s) {
                s.out.write(b.array());
                s.out.flush();
            }
            return 0;
        } catch (IOException e) {
            System.out.println("WFNET_MsgSend2(" + type + "): " + e);
            return -1;
        }
    }

    private int connect(final Session s, String host, int port, int timeoutMs) {
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setTcpNoDelay(true);
            s.out = socket.getOutputStream();
        } catch (IOException e) {
            System.out.println("WF_NetAPI connect " + host + ":" + port + ": " + e);
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return -1;
        }
        s.link = socket;
        new Thread("WF_NetAPI-" + port) {
            @Override
            public void run() {
                readFrames(s, socket);
            }
        }.start();
        return 0;
    }

    private void readFrames(Session s, Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] head = new byte[8];
            while (s.link == socket) {
                in.readFully(head);
                byte[] body = new byte[WF_RAW_HEAD.getInt(head, 4)];
                in.readFully(body);
                if (s.link != socket) {
                    break;
                }
                if (WF_RAW_HEAD.getInt(head, 0) == 0) {
                    deliver(s, body);
                } else if (body.length >= 4 && s.bMsgCallback) {
                    byte[] payload = Arrays.copyOfRange(body, 4, body.length);
                    for (IMsg l : mMsgListeners) {
                        l.OnCallbackMsg(WF_RAW_HEAD.getInt(body, 0), payload, payload.length, s.nUserData);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("WF_NetAPI stream ended: " + e);
        }
    }

    /** Each part needs a Content-Length header; its body becomes one JPEG packet. */
    private void readMultipart(Session s, HttpURLConnection c, DataInputStream in) {
        try {
            int len = -1;
            while (s.link == c) {
                String line = readLine(in);
                if (line.toLowerCase().startsWith("content-length:")) {
                    len = Integer.parseInt(line.substring(15).trim());
                } else if (line.isEmpty() && len >= 0) {
                    byte[] packet = new byte[WF_RAW_HEAD.SIZE + len];
                    ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).putInt(8).putInt(0)
                            .putLong(System.currentTimeMillis()).putInt(len);
                    in.readFully(packet, WF_RAW_HEAD.SIZE, len);
                    deliver(s, packet);
                    len = -1;
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("WF_NetAPI mjpeg ended: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private void deliver(Session s, byte[] packet) {
        for (IStream l : mStreamListeners) {
            l.OnCallbackStream(packet, packet.length, s.nUserData);
        }
    }
}
