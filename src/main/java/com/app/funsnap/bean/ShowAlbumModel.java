/*
 * Carries an album item between screens as a Parcelable. writeToParcel writes type, position, path
 * and day in that order, and the Parcel constructor reads them back in the same order, so the two
 * must change together.
 */
package com.app.funsnap.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of the phone album: a picture (type 0), a video (type 1) or a day header (type 4).
 * position is the item's index in the album list.
 */
public class ShowAlbumModel implements Parcelable {
    public static final int TYPE_PICTURE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_DAY = 4;
    public int type;
    public int position;
    private String path;
    private String day;

    public ShowAlbumModel(int type, int position, String path, String day) {
        this.type = type;
        this.position = position;
        this.path = path;
        this.day = day;
    }

    protected ShowAlbumModel(Parcel in) {
        // Java evaluates the arguments left to right, so the reads follow the write order: two
        // ints, then path, then day.
        this(in.readInt(), in.readInt(), in.readString(), in.readString());
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getDay() {
        return day;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(position);
        dest.writeString(path);
        dest.writeString(day);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<ShowAlbumModel> CREATOR = new Creator<ShowAlbumModel>() {
        @Override
        public ShowAlbumModel createFromParcel(Parcel in) {
            return new ShowAlbumModel(in);
        }

        @Override
        public ShowAlbumModel[] newArray(int size) {
            return new ShowAlbumModel[size];
        }
    };
}
