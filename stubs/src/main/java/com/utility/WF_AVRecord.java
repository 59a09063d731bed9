// Stand-in for the camera's native SDK (com.utility): recorder, writes the video frames it is given.
package com.utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file it opens gets the video frames as a raw elementary stream (H.264 Annex-B, or JPEGs one
 * after another). Muxing is not done, so the audio it is given is not written.
 */
public class WF_AVRecord {
    private static final Map<Integer, FileOutputStream> sFiles = new ConcurrentHashMap<Integer, FileOutputStream>();
    private static final Set<Integer> sHandles = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    private static int sNextHandle = 0;

    public static int WFREC_Init() {
        return 0;
    }

    public static int WFREC_Uninit() {
        return 0;
    }

    public static synchronized int WFREC_Create(int[] handle) {
        handle[0] = sNextHandle++;
        sHandles.add(handle[0]);
        return 0;
    }

    public static void WFREC_Destroy(int[] handle) {
        WFREC_Close(handle[0]);
        sHandles.remove(handle[0]);
        handle[0] = -1;
    }

    public static int WFREC_SetProperty(int h, String name, String value) {
        return sHandles.contains(h) ? 0 : -1;
    }

    public static int WFREC_Open(int h, String path) {
        if (!sHandles.contains(h)) {
            return -1;
        }
        WFREC_Close(h);
        try {
            sFiles.put(h, new FileOutputStream(path));
            return 0;
        } catch (IOException e) {
            System.out.println("WFREC_Open: " + e);
            return -1;
        }
    }

    public static int WFREC_Close(int h) {
        FileOutputStream fos = sFiles.remove(h);
        if (fos == null) {
            return -1;
        }
        try {
            fos.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int WFREC_PutAudioData(int h, byte[] d, int len, long ts) {
        return sFiles.containsKey(h) ? 0 : -1;
    }

    public static int WFREC_PutVideoFrame(int h, byte[] d, int len, long ts, int isKey) {
        FileOutputStream fos = sFiles.get(h);
        if (fos == null) {
            return -1;
        }
        try {
            fos.write(d, 0, len);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
