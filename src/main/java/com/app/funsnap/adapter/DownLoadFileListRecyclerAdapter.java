/*
 * Binds the drone album grid over the caller's mDataList. View type 4 gets a GroupHolder and any
 * other type a FileHolder. File ticks live in the models (isChecked), while header ticks live in
 * mGroupChecked, keyed by adapter position. Box clicks go to onGroupItemClick with the new state,
 * and cell taps go to CustomClickListener. Of the tick state, the adapter itself changes only
 * mGroupChecked; file ticks come from the models.
 */
package com.app.funsnap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.R;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.DownLoadModel;
import com.app.funsnap.interfacer.CustomClickListener;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The drone album's grid over mDataList, the list it was given: day headers (view type 4) with a
 * box that selects the whole day, and file cells (view type 1) with a picture thumbnail loaded from
 * the drone, a video mark, a downloaded mark and a check box. The boxes show in select mode only.
 */
public class DownLoadFileListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and shared with the caller, which edits it directly; positions in it are the ones
     * passed to both listeners.
     */
    public ArrayList<DownLoadModel> mDataList;
    private Context mContext;
    private boolean mIsSelect;
    /**
     * Header positions whose whole day is ticked.
     */
    private SparseBooleanArray mGroupChecked = new SparseBooleanArray();
    private CustomClickListener mCustomClickListener;
    private onGroupItemClick mOnGroupItemClick;

    public DownLoadFileListRecyclerAdapter(Context context, ArrayList<DownLoadModel> list) {
        mContext = context;
        mDataList = list;
    }

    public void setCustomClickListener(CustomClickListener customClickListener) {
        mCustomClickListener = customClickListener;
    }

    public void setOnGroupItemClick(onGroupItemClick onGroupItemClick) {
        mOnGroupItemClick = onGroupItemClick;
    }

    public void setSlect(boolean isSelect) {
        mIsSelect = isSelect;
        if (!isSelect) {
            // Leaving select mode forgets every header tick; file ticks stay in the models.
            mGroupChecked.clear();
        }
    }

    /**
     * Clears one header's tick; its box shows the change only once that item is bound again.
     */
    public void CancleTag(int position) {
        mGroupChecked.delete(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).getShowType();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // 4 is the header type; any other value gets a file cell.
        if (viewType == 4) {
            return new GroupHolder(inflater.inflate(R.layout.item_album_group, parent, false));
        }
        return new FileHolder(inflater.inflate(R.layout.item_album_file, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DownLoadModel downLoadModel = mDataList.get(position);
        if (viewHolder instanceof GroupHolder) {
            GroupHolder holder = (GroupHolder) viewHolder;
            holder.mTv_day.setText(downLoadModel.getDownloadDay());
            holder.mCb_select.setVisibility(mIsSelect ? View.VISIBLE : View.GONE);
            // A header absent from mGroupChecked reads as false; keys are positions, so they hold
            // only while the list keeps its order.
            holder.mCb_select.setChecked(mGroupChecked.get(position));
            return;
        }
        FileHolder holder = (FileHolder) viewHolder;
        boolean video = "video".equals(downLoadModel.getDownloadType());
        holder.mTv_video.setVisibility(video ? View.VISIBLE : View.GONE);
        holder.mTv_open.setVisibility(downLoadModel.getType() == DownLoadModel.TYPE_OPEN ? View.VISIBLE : View.GONE);
        holder.mCb_select.setVisibility(mIsSelect ? View.VISIBLE : View.GONE);
        // Visibility and check are set on every bind, because a recycled holder keeps the last
        // item's state.
        holder.mCb_select.setChecked(downLoadModel.isChecked());
        if (video) {
            // Video cells get no thumbnail; clear cancels any picture load still pending on a
            // recycled view, so it cannot overwrite the video shape.
            Glide.clear(holder.mIv_thumb);
            holder.mIv_thumb.setImageResource(R.drawable.album_video_shape);
        } else {
            // Picture thumbnails are fetched from the drone at the same URL that DownloadService
            // downloads from.
            Glide.with(mContext).load("http://" + ConnectIP.IP + downLoadModel.getDirectory() + downLoadModel.getFileName())
                    .placeholder(R.drawable.album_picture_shape).error(R.drawable.album_picture_shape)
                    .centerCrop().into(holder.mIv_thumb);
        }
    }

    private class GroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mTv_day;
        CheckBox mCb_select;

        GroupHolder(View itemView) {
            super(itemView);
            mTv_day = (TextView) itemView.findViewById(R.id.item_album_group_tv_day);
            mCb_select = (CheckBox) itemView.findViewById(R.id.group_item_tv_select);
            mCb_select.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The box has toggled itself before onClick runs, so isChecked is the new state; it is
            // stored before the listener is called.
            mGroupChecked.put(getAdapterPosition(), mCb_select.isChecked());
            if (mOnGroupItemClick != null) {
                mOnGroupItemClick.click(v, getAdapterPosition(), mCb_select.isChecked());
            }
        }
    }

    private class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mIv_thumb;
        TextView mTv_video;
        TextView mTv_open;
        CheckBox mCb_select;

        FileHolder(View itemView) {
            super(itemView);
            mIv_thumb = (ImageView) itemView.findViewById(R.id.item_album_file_iv);
            mTv_video = (TextView) itemView.findViewById(R.id.item_album_file_tv_video);
            mTv_open = (TextView) itemView.findViewById(R.id.item_album_file_tv_open);
            mCb_select = (CheckBox) itemView.findViewById(R.id.layout_download_item_checkbox);
            itemView.setOnClickListener(this);
            mCb_select.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // File boxes also report through onGroupItemClick, so the position it receives may be
            // a header or a file.
            if (v == mCb_select) {
                if (mOnGroupItemClick != null) {
                    mOnGroupItemClick.click(v, getAdapterPosition(), mCb_select.isChecked());
                }
            } else if (mCustomClickListener != null) {
                // A tap elsewhere on the cell goes to CustomClickListener, in and out of select
                // mode alike.
                mCustomClickListener.setClickListener(v, getAdapterPosition());
            }
        }
    }

    /**
     * isChecked is the box's state after the click.
     */
    public interface onGroupItemClick {
        void click(View v, int position, boolean isChecked);
    }
}
