package com.app.funsnap.bean;

/**
 * One entry of the geofence list: its text and whether it is chosen.
 */
public class StringListBean {
    public String mString;
    public boolean mIsSelected;

    public StringListBean(String string, boolean isSelected) {
        mString = string;
        mIsSelected = isSelected;
    }
}
