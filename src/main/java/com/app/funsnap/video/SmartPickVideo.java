/*
 * Extends the GSY standard player with a label in the bottom bar that names the current source.
 * setUp with a list plays the entry at mSourcePosition. Tapping the label opens
 * SwitchVideoTypeDialog. A new pick keeps the time, changes the position, sets up the list again
 * and seeks back.
 */
package com.app.funsnap.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.app.funsnap.bean.SwitchVideoModel;
import com.app.funsnap.view.SwitchVideoTypeDialog;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.List;

/**
 * The player with a quality control: it shows the name of the source playing, and a tap lists the
 * sources in SwitchVideoTypeDialog; picking one plays it from the same time.
 */
public class SmartPickVideo extends StandardGSYVideoPlayer {
    private TextView mSwitchSize;
    private List<SwitchVideoModel> mUrlList;
    /**
     * Index into mUrlList of the source playing; it starts at 0, so the first setUp plays the
     * list's first entry.
     */
    private int mSourcePosition;
    private String mTitle;

    public SmartPickVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwitchSize = new TextView(context);
        mSwitchSize.setTextColor(Color.WHITE);
        mSwitchSize.setPadding(20, 0, 20, 0);
        // Inserted before the bar's last child, so the label sits just left of it.
        mBottomContainer.addView(mSwitchSize, mBottomContainer.getChildCount() - 1);
        mSwitchSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSwitchDialog();
            }
        });
    }

    public boolean setUp(List<SwitchVideoModel> url, boolean cacheWithPlay, String title) {
        mUrlList = url;
        mTitle = title;
        mSwitchSize.setText(url.get(mSourcePosition).getName());
        return setUp(url.get(mSourcePosition).getUrl(), cacheWithPlay, title);
    }

    private void showSwitchDialog() {
        SwitchVideoTypeDialog switchVideoTypeDialog = new SwitchVideoTypeDialog(getContext());
        switchVideoTypeDialog.initList(mUrlList, new SwitchVideoTypeDialog.OnListItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == mSourcePosition) {
                    return;
                }
                // The time is read before setUp swaps the source, because the new source starts
                // from 0; the seek comes after startPlayLogic. For example, 42000 ms into the old
                // source resumes at 42000 ms in the new one.
                int time = mVideoView.getCurrentPosition();
                mSourcePosition = position;
                setUp(mUrlList, false, mTitle);
                startPlayLogic();
                mVideoView.seekTo(time);
            }
        });
        switchVideoTypeDialog.show();
    }
}
