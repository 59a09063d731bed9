// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (not served): a player view with a title bar (back, title)
// and a control bar (play/pause, fullscreen) over Android's VideoView; with touch gestures on, a swipe seeks.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

public class StandardGSYVideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, View.OnClickListener {
    protected VideoView mVideoView;
    protected LinearLayout mBottomContainer;
    protected TextView mTitleTextView;
    protected ImageView mBackButton;
    protected ImageView mStartButton;
    protected ImageView mFullscreenButton;
    protected String mUrl;
    protected boolean mIsTouchWiget;
    protected VideoAllCallBack mVideoAllCallBack;
    private boolean mStarted;
    private boolean mPausedPlaying;
    private int mPausedPosition;
    private float mDownX;

    /**
     * The bars built here always stay on screen; GSYVideoPlayer's player hides its controls after
     * a few seconds and shows them again on a tap.
     */
    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(context);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        addView(mVideoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout top = bar(Gravity.TOP);
        mBackButton = button(top, android.R.drawable.ic_menu_revert);
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        top.addView(mTitleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mBottomContainer = bar(Gravity.BOTTOM);
        mStartButton = button(mBottomContainer, android.R.drawable.ic_media_play);
        mStartButton.setOnClickListener(this);
        mBottomContainer.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        // No click listener is set on this button, so it does nothing until the caller adds one;
        // in GSYVideoPlayer it opens fullscreen by default.
        mFullscreenButton = button(mBottomContainer, android.R.drawable.ic_menu_rotate);
    }

    private LinearLayout bar(int gravity) {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x80000000);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return bar;
    }

    private ImageView button(LinearLayout bar, int drawable) {
        ImageView button = new ImageView(getContext());
        button.setImageResource(drawable);
        bar.addView(button);
        return button;
    }

    /**
     * cacheWithPlay is ignored and the url is played as given, whereas GSYVideoPlayer can cache
     * while it plays through a local proxy.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        mTitleTextView.setText(title);
        GSYVideoManager.add(this);
        return true;
    }

    public void startPlayLogic() {
        mVideoView.setVideoPath(mUrl);
        mVideoView.start();
        mStarted = true;
        mStartButton.setImageResource(android.R.drawable.ic_media_pause);
    }

    @Override
    public void onClick(View v) {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mStartButton.setImageResource(android.R.drawable.ic_media_play);
        } else if (mStarted) {
            mVideoView.start();
            mStartButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            startPlayLogic();
        }
    }

    public void onVideoPause() {
        mPausedPlaying = mVideoView.isPlaying();
        mPausedPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    public void onVideoResume() {
        if (mPausedPlaying) {
            mVideoView.seekTo(mPausedPosition);
            mVideoView.start();
        }
    }

    public void release() {
        mVideoView.stopPlayback();
        mStarted = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsTouchWiget) {
            return super.onTouchEvent(event);
        }
        // Only a horizontal swipe is handled here, and only on release; GSYVideoPlayer also seeks
        // during the move and uses vertical swipes for volume and brightness.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) > getWidth() / 10f) {
            // A swipe over the whole width moves by the whole duration.
            int position = mVideoView.getCurrentPosition()
                    + (int) ((event.getX() - mDownX) / getWidth() * mVideoView.getDuration());
            mVideoView.seekTo(Math.max(0, position));
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mUrl);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mStartButton.setImageResource(android.R.drawable.ic_media_play);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onAutoComplete(mUrl);
        }
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setVideoAllCallBack(VideoAllCallBack videoAllCallBack) {
        mVideoAllCallBack = videoAllCallBack;
    }
}
