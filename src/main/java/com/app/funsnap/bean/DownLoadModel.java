/*
 * Holds one list row as plain fields filled by the constructor; afterwards only type, flag,
 * checked, loadStatus and id can change. Adding or removing fields changes the default serial
 * version, since none is declared.
 */
package com.app.funsnap.bean;

import java.io.Serializable;

/**
 * One row of the drone's file list: a file (showType 1) or a day header (showType 4), with its
 * download state. Passed between screens and the download service as a Serializable extra.
 */
public class DownLoadModel implements Serializable {
    //已勾选,等待下载
    public static final int TYPE_CHECKED = 1;
    //已下载,可以打开
    public static final int TYPE_OPEN = 2;

    //下载状态: 0 未下载, TYPE_CHECKED, TYPE_OPEN
    private int type;
    //1:文件 4:日期标题
    private int showType;
    private int id;
    //设备上的目录, 例如 /DCIM/PHOTO/
    private String directory;
    //下载进度百分比, 标题为 -1
    private int finished;
    private String fileName;
    /**
     * Kept as the text given, never parsed to a number here.
     */
    private String size;
    private String downloadDay;
    private String downloadTime;
    //picture / video
    private String downloadType;
    //jpg / mp4
    private String downloadForm;
    private boolean flag;
    private boolean checked;
    /**
     * flag, checked and loadStatus are not constructor parameters, so every new row starts with
     * all three false.
     */
    private boolean loadStatus;

    /**
     * Arguments are stored in the order given; callers must pass them in exactly this order,
     * because several neighbours share a type and a swap compiles silently.
     */
    public DownLoadModel(int type, int showType, int id, String directory, int finished, String fileName,
                         String size, String downloadDay, String downloadTime, String downloadType, String downloadForm) {
        this.type = type;
        this.showType = showType;
        this.id = id;
        this.directory = directory;
        this.finished = finished;
        this.fileName = fileName;
        this.size = size;
        this.downloadDay = downloadDay;
        this.downloadTime = downloadTime;
        this.downloadType = downloadType;
        this.downloadForm = downloadForm;
    }

    public int getShowType() {
        return showType;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * 下载进度记录文件名
     */
    public String getXmlFileName() {
        // Example: "VID_0001.mp4" gives "VID_0001.mp4.xml"; the extension is kept, so a .jpg and a
        // .mp4 with the same stem get separate records.
        return fileName + ".xml";
    }

    public String getSize() {
        return size;
    }

    public String getDownloadDay() {
        return downloadDay;
    }

    public String getDownloadTime() {
        return downloadTime;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public String getDownloadForm() {
        return downloadForm;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(boolean loadStatus) {
        this.loadStatus = loadStatus;
    }

    public int getFinished() {
        return finished;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints every field for logging; string fields are wrapped in single quotes, and a null
        // one prints as null.
        return "DownLoadModel{type=" + type + ", showType=" + showType + ", id=" + id + ", directory='" + directory
                + "', finished=" + finished + ", fileName='" + fileName + "', size='" + size + "', downloadDay='"
                + downloadDay + "', downloadTime='" + downloadTime + "', downloadType='" + downloadType
                + "', downloadForm='" + downloadForm + "', flag=" + flag + ", checked=" + checked + ", loadStatus="
                + loadStatus + "}";
    }
}
