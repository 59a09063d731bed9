/*
 * Inflates item_album_page and binds a ShowAlbumModel to it. Glide loads the file at its path with
 * a picture or video placeholder, and the play mark shows only for videos. One click listener on
 * both the image and the mark opens the viewer for the item's type.
 */
package com.app.funsnap.viewpager;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.app.funsnap.R;
import com.app.funsnap.activity.ShowPicActivity;
import com.app.funsnap.activity.ShowVideoActivity;
import com.app.funsnap.bean.ShowAlbumModel;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * A page for a phone file: a picture opens ShowPicActivity ("url") when tapped; a video shows its
 * first frame with a play mark and opens ShowVideoActivity ("uri").
 */
public class LocalImageViewHolder implements ViewPagerHolder<ShowAlbumModel> {
    private ImageView mImageView;
    private View mPlay;

    @Override
    public View createView(Context context) {
        // No parent is passed, so the layout's root layout parameters are not applied here.
        View view = LayoutInflater.from(context).inflate(R.layout.item_album_page, null);
        mImageView = (ImageView) view.findViewById(R.id.item_album_page_iv);
        mPlay = view.findViewById(R.id.item_album_page_tv_play);
        return view;
    }

    @Override
    public void onBind(final Context context, int position, final ShowAlbumModel data) {
        // Final so that the listener made in this bind uses the type of the item bound now.
        final boolean video = data.getType() == ShowAlbumModel.TYPE_VIDEO;
        mPlay.setVisibility(video ? View.VISIBLE : View.GONE);
        Glide.with(context).load(new File(data.getPath()))
                .placeholder(video ? R.drawable.album_video_shape : R.drawable.album_picture_shape)
                .error(video ? R.drawable.album_video_shape : R.drawable.album_picture_shape).into(mImageView);
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (video) {
                    intent = new Intent(context, ShowVideoActivity.class);
                    intent.putExtra("uri", data.getPath());
                } else {
                    intent = new Intent(context, ShowPicActivity.class);
                    intent.putExtra("url", data.getPath());
                }
                context.startActivity(intent);
            }
        };
        // Setting the listener on each bind replaces the one from the page's earlier item.
        mImageView.setOnClickListener(open);
        mPlay.setOnClickListener(open);
    }
}
