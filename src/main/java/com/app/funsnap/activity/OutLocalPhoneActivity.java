/*
 * Shows the phone album as a grid. loadFiles reads both storage folders into one list, sorted
 * newest first, with a day header before each new date. The grid gives a header a full row of 4
 * spans and a file one span, and a tap opens a viewer through open. The same mShowAlbumModelList
 * backs the adapter, the span lookup and the intents. It is rebuilt in place when an EventBus
 * message reports a deletion, so the adapter only needs notifyDataSetChanged.
 */
package com.app.funsnap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.R;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.adapter.SimpleDecoration;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.bean.ShowAlbumModel;
import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The phone album: the pictures of Constant.mStoragePhotoPath and the videos of
 * mStorageVideoPath, newest first, under a header (type 4) for each day. A picture opens
 * NewShowLocalOnePicActivity, a video PlayPickActivity.
 */
public class OutLocalPhoneActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mIv_back;
    private RecyclerView mRecyclerView;
    /**
     * Headers and files in display order; each model is given the list size at the moment it is
     * added, which is its own index.
     */
    private ArrayList<ShowAlbumModel> mShowAlbumModelList = new ArrayList<>();
    private LocalAlbumAdapter mLocalAlbumAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_local_phone);
        MyApplication.getInstance().addActivity(this);
        mIv_back = (ImageView) findViewById(R.id.act_out_local_iv_back);
        mRecyclerView = (RecyclerView) findViewById(R.id.act_out_local_recyclerview);
        mIv_back.setOnClickListener(this);
        // The list is filled before the adapter and the span lookup are set, so the first layout
        // already has every item.
        loadFiles();
        mLocalAlbumAdapter = new LocalAlbumAdapter();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes all 4 columns, so each day starts on a new row.
                return mShowAlbumModelList.get(position).type == ShowAlbumModel.TYPE_DAY ? 4 : 1;
            }
        });
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // 10 px on the left and 15 px below every cell and header.
        mRecyclerView.addItemDecoration(new SimpleDecoration(10, 0, 0, 15));
        mRecyclerView.setAdapter(mLocalAlbumAdapter);
        // Registered for deletion messages; unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void loadFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (String path : new String[]{Constant.mStoragePhotoPath, Constant.mStorageVideoPath}) {
            // listFiles is null for a missing or unreadable folder, which then adds nothing.
            File[] list = new File(path).listFiles();
            if (list != null) {
                files.addAll(Arrays.asList(list));
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // rhs before lhs gives descending times, newest on top.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        // The formatted day is both the grouping key and the header text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mShowAlbumModelList.clear();
        String lastDay = null;
        for (File file : files) {
            String day = format.format(new Date(file.lastModified()));
            // The files are sorted, so one day's files are adjacent and each day gets one header:
            // two photos of one day and a video of the day before give header, photo, photo,
            // header, video.
            if (!day.equals(lastDay)) {
                mShowAlbumModelList.add(new ShowAlbumModel(ShowAlbumModel.TYPE_DAY, mShowAlbumModelList.size(), file.getPath(), day));
                lastDay = day;
            }
            // The type comes from the folder the file was listed from, compared as a string with
            // getParent.
            int type = file.getParent().equals(Constant.mStorageVideoPath) ? ShowAlbumModel.TYPE_VIDEO : ShowAlbumModel.TYPE_PICTURE;
            mShowAlbumModelList.add(new ShowAlbumModel(type, mShowAlbumModelList.size(), file.getPath(), day));
        }
    }

    private void open(int position) {
        ShowAlbumModel showAlbumModel = mShowAlbumModelList.get(position);
        Intent intent;
        if (showAlbumModel.type == ShowAlbumModel.TYPE_VIDEO) {
            intent = new Intent(this, PlayPickActivity.class);
            intent.putExtra("uri", showAlbumModel.getPath());
        } else {
            // The viewer pages over the files without the day headers.
            int headers = 0;
            // Counts the headers above the tapped cell: a picture at position 4 below two headers
            // opens the viewer at 2.
            for (int i = 0; i < position; i++) {
                if (mShowAlbumModelList.get(i).type == ShowAlbumModel.TYPE_DAY) {
                    headers++;
                }
            }
            intent = new Intent(this, NewShowLocalOnePicActivity.class);
            intent.putParcelableArrayListExtra("data", mShowAlbumModelList);
            intent.putExtra("position", position - headers);
        }
        startActivity(intent);
    }

    /**
     * A file deleted in the viewer is already gone, so the album is read again without it.
     */
    @Subscribe
    public void onEventMainThread(EventBusMessage bean) {
        if ("deleteItemLocal".equals(bean.message)) {
            loadFiles();
            // The whole list was rebuilt and positions have shifted, so only a full refresh
            // matches it.
            mLocalAlbumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.act_out_local_iv_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads mShowAlbumModelList directly, so it shows whatever loadFiles last built.
     */
    private class LocalAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The model type doubles as the view type, which picks the header or file layout in
            // onCreateViewHolder.
            return mShowAlbumModelList.get(position).type;
        }

        @Override
        public int getItemCount() {
            return mShowAlbumModelList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == ShowAlbumModel.TYPE_DAY ? R.layout.item_album_group : R.layout.item_album_file;
            // Views are looked up at bind time, so an empty anonymous holder is enough.
            return new RecyclerView.ViewHolder(LayoutInflater.from(OutLocalPhoneActivity.this).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ShowAlbumModel showAlbumModel = mShowAlbumModelList.get(position);
            if (showAlbumModel.type == ShowAlbumModel.TYPE_DAY) {
                ((TextView) holder.itemView.findViewById(R.id.item_album_group_tv_day)).setText(showAlbumModel.getDay());
                return;
            }
            boolean video = showAlbumModel.type == ShowAlbumModel.TYPE_VIDEO;
            // Set on every bind, as a recycled cell may have shown the other type.
            holder.itemView.findViewById(R.id.item_album_file_tv_video).setVisibility(video ? View.VISIBLE : View.GONE);
            // The same shape shows while loading and when loading fails.
            Glide.with(OutLocalPhoneActivity.this).load(new File(showAlbumModel.getPath()))
                    .placeholder(video ? R.drawable.album_video_shape : R.drawable.album_picture_shape)
                    .error(video ? R.drawable.album_video_shape : R.drawable.album_picture_shape)
                    .centerCrop().into((ImageView) holder.itemView.findViewById(R.id.item_album_file_iv));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time, so the cell opens the item it shows
                    // now, not the one it was first bound to.
                    open(holder.getAdapterPosition());
                }
            });
        }
    }
}
