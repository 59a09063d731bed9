/*
 * Serializable value holder for one download, pairing its name with an int state and a total size
 * kept as a String. Fields are package-private with plain getters and setters, and they default to
 * empty strings and state 0.
 */
package com.app.funsnap.download;

import java.io.Serializable;

public class DownloadModel  implements Serializable{

    //下载名
    String DOWNLOAD_NAME = "";

    //下载状态
    int DOWNLOAD_STATE = 0;

    public String getDOWNLOAD_NAME() {
        return DOWNLOAD_NAME;
    }

    public void setDOWNLOAD_NAME(String DOWNLOAD_NAME) {
        this.DOWNLOAD_NAME = DOWNLOAD_NAME;
    }

    public int getDOWNLOAD_STATE() {
        return DOWNLOAD_STATE;
    }

    public void setDOWNLOAD_STATE(int DOWNLOAD_STATE) {
        this.DOWNLOAD_STATE = DOWNLOAD_STATE;
    }

    public String getDOWNLOAD_TOTALSIZE() {
        return DOWNLOAD_TOTALSIZE;
    }

    public void setDOWNLOAD_TOTALSIZE(String DOWNLOAD_TOTALSIZE) {
        this.DOWNLOAD_TOTALSIZE = DOWNLOAD_TOTALSIZE;
    }

    //下载文件大小
    String DOWNLOAD_TOTALSIZE = "";
}
