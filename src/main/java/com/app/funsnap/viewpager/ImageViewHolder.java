/*
 * Builds a ZoomImageView page and fills it with either a drone file or a phone file. Drone
 * pictures load through Glide over HTTP from ConnectIP.IP, drone videos show only the video
 * placeholder, and phone files load from their path.
 */
package com.app.funsnap.viewpager;

import android.content.Context;
import android.view.View;

import com.app.funsnap.R;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.DownLoadModel;
import com.app.funsnap.bean.ShowAlbumModel;
import com.app.funsnap.view.ZoomImageView;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * A zoomable page for a drone file (DownLoadModel, its picture loaded from the drone; a video gets
 * the video placeholder) or a phone file (ShowAlbumModel, loaded from its path).
 */
public class ImageViewHolder implements ViewPagerHolder<Object> {
    /**
     * One view per holder; onBind fills the view made by the last createView.
     */
    private ZoomImageView mImageView;

    @Override
    public View createView(Context context) {
        mImageView = new ZoomImageView(context, null);
        return mImageView;
    }

    @Override
    public void onBind(Context context, int position, Object data) {
        if (data instanceof DownLoadModel) {
            DownLoadModel downLoadModel = (DownLoadModel) data;
            if ("video".equals(downLoadModel.getDownloadType())) {
                mImageView.setImageResource(R.drawable.album_video_shape);
            } else {
                // The URL joins the drone address, the directory and the file name as they are, so
                // the directory must carry its own slashes.
                Glide.with(context).load("http://" + ConnectIP.IP + downLoadModel.getDirectory() + downLoadModel.getFileName())
                        .placeholder(R.drawable.album_picture_shape).error(R.drawable.album_picture_shape).into(mImageView);
            }
        } else {
            // Any data that is not a DownLoadModel is cast to ShowAlbumModel.
            Glide.with(context).load(new File(((ShowAlbumModel) data).getPath()))
                    .placeholder(R.drawable.album_picture_shape).error(R.drawable.album_picture_shape).into(mImageView);
        }
    }
}
