package com.app.funsnap.adapter;

import com.app.funsnap.bean.DownLoadModel;

/**
 * EventBus event: message names what happened ("connect8888", "connectmore", "connectTimeOut8888",
 * "wifiDisconnected", "deleteItem", "downloadFinished", ...), the other fields carry its data.
 */
public class EventBusMessage {
    public String message;
    public String info;
    public int position;
    private DownLoadModel mModel;

    public EventBusMessage(String message, DownLoadModel model) {
        this.message = message;
        this.mModel = model;
    }

    public DownLoadModel getModel() {
        return mModel;
    }
}
