/*
 * Plays the video whose address comes in the "uri" extra in a full-screen video view with a media
 * controller, and starts playback as soon as the player reports it is prepared. A handler message
 * hides the command bar with back, delete and share 3000 ms after the screen opens, and again 3000
 * ms after each touch; touches toggle the bar in between. Share passes the raw extra string to
 * FileUtils.share. A separate pair of methods builds a bottom dialog whose buttons send the file
 * to a chosen app package. On destroy, playback is stopped and the view is suspended.
 */
package com.app.funsnap.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;

import com.app.funsnap.R;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.utils.FileUtils;
import com.app.funsnap.view.FullScreenVideoView;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.File;

public class ShowVideoActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnPreparedListener {

    private String TAG = "ShowVideoActivity";
    private FullScreenVideoView mFullScreenVideoView;
    private Uri mUri;
    private ImageView mIv_back;
    private ImageView mIv_delete;
    private AutoRelativeLayout mArl_command;
    private static final int IS_TIME_UP = 0;
    /**
     * Created on the thread that builds the activity, so its messages run on the UI thread; its
     * only message, IS_TIME_UP, hides the bar and never shows it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case IS_TIME_UP:
                    if (mArl_command.getVisibility() == View.VISIBLE) {
                        mArl_command.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    };
    private Button mDialog_btn_cancle;
    private ImageView mDialog_sinaweibo;
    private ImageView mDialog_wechat;
    private ImageView mDialog_qq;
    private ImageView mIv_share;
    private Intent mShare;
    private AlertDialog mDialog;
    private String mUrl_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_video);
        Intent intent = getIntent();
        mUrl_path = intent.getStringExtra("uri");
        // The raw string is kept for sharing, while the parsed Uri is what the video view plays.
        mUri = Uri.parse(mUrl_path);
        Log.e(TAG, "onCreate: " + mUrl_path + "mUri=" + mUri);
        MyApplication.getInstance().addActivity(this);
        // The views must be found before initData and initListener use them.
        inintView();
        initData();
        initListener();
    }

    private void initListener() {
        mIv_back.setOnClickListener(this);
        mIv_delete.setOnClickListener(this);
        mIv_share.setOnClickListener(this);
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch toggles the bar and replaces the queued hide with one 3000 ms later,
                // so a bar shown again stays for the full 3000 ms.
                if (mArl_command.getVisibility() == View.VISIBLE) {
                    mArl_command.setVisibility(View.GONE);
                } else {
                    mArl_command.setVisibility(View.VISIBLE);
                }
                mHandler.removeMessages(IS_TIME_UP);
                mHandler.sendEmptyMessageDelayed(IS_TIME_UP, 3000);

                // Returning false leaves the touch unconsumed, so the video view still handles it
                // itself.
                return false;
            }
        });
        // Schedules the first auto-hide for 3000 ms after the screen opens, unless a touch
        // replaces it.
        mHandler.sendEmptyMessageDelayed(IS_TIME_UP, 3000);
    }

    private void initData() {
        // Gives the user play, pause and seek controls over the view.
        mFullScreenVideoView.setMediaController(new MediaController(this));
        mFullScreenVideoView.requestFocus();
        mFullScreenVideoView.setVideoURI(mUri);
        // The listener is this activity, whose onPrepared calls start, so playback begins without
        // a tap.
        mFullScreenVideoView.setOnPreparedListener(this);
    }

    private void inintView() {
        mIv_back = (ImageView) findViewById(R.id.act_show_video_iv_back);
        mIv_delete = (ImageView) findViewById(R.id.act_show_video_iv_delete);
        mFullScreenVideoView = (FullScreenVideoView) findViewById(R.id.act_show_video_fullscreenvideoview);
        mArl_command = (AutoRelativeLayout) findViewById(R.id.act_show_video_arl_command);
        mIv_share = (ImageView) findViewById(R.id.act_show_video_iv_share);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_show_video_iv_back:
                finish();
                break;
            case R.id.act_show_video_iv_share:
                FileUtils.share(this, mUrl_path);
                break;
            case R.id.act_show_video_fullscreenvideoview:

                // Only writes a log line.
                Log.e(TAG, "onClick: videoview 被点击");

                break;
        }
    }

    /**
     * 展示一个底部分享选择dialog
     */
    private void initShareDialog() {
        // Must run before initShareDialogListener, which sets listeners on the dialog views found
        // here and dismisses mDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.remind_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_share, null);
        mDialog = builder.create();
        mDialog_qq = (ImageView) view.findViewById(R.id.dialog_qq);
        mDialog_wechat = (ImageView) view.findViewById(R.id.dialog_wechat);
        mDialog_sinaweibo = (ImageView) view.findViewById(R.id.dialog_sinaweibo);
        mDialog_btn_cancle = (Button) view.findViewById(R.id.dialog_btn_cancel);
        mDialog.show();
        // The content view is set on the window after show(), because AlertDialog installs its own
        // layout when it is first shown and would otherwise replace this one.
        Window mWindow = mDialog.getWindow();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.showdialog);
        mWindow.setContentView(view);

        // Stretches the dialog to the full width of the display, as a bottom sheet.
        Display d = getWindowManager().getDefaultDisplay();

        WindowManager.LayoutParams p = mDialog.getWindow().getAttributes();
        p.width = d.getWidth();
        mDialog.getWindow().setAttributes(p);
    }

    /**
     * dialog上点击事件的监听
     */
    private void initShareDialogListener(final String url) {
        // Each share button attaches the Uri that FileUtils.getFileUri gives for the file, limits
        // the mShare intent to one app package, opens a chooser with an empty title and closes the
        // dialog.
        mDialog_qq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShare.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(ShowVideoActivity.this,new File(url)));
                mShare.setPackage("com.tencent.mobileqq");
                startActivity(Intent.createChooser(mShare, ""));
                mDialog.dismiss();
            }
        });

        mDialog_wechat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mShare.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(ShowVideoActivity.this,new File(url)));
                mShare.setPackage("com.tencent.mm");
                startActivity(Intent.createChooser(mShare, ""));
                mDialog.dismiss();

            }
        });

        mDialog_sinaweibo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mShare.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(ShowVideoActivity.this,new File(url)));
                mShare.setPackage("com.sina.weibo");
                startActivity(Intent.createChooser(mShare, ""));
                mDialog.dismiss();
            }
        });

        mDialog_btn_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    public void start() {
        Log.e(TAG, "mFullScreenVideoView.isPlaying()=" + mFullScreenVideoView.isPlaying());
        // Calls start only when the view is not already playing; pause below mirrors this.
        if (!mFullScreenVideoView.isPlaying()) {
            mFullScreenVideoView.start();
        }
    }

    public void pause() {
        if (mFullScreenVideoView.isPlaying()) {
            mFullScreenVideoView.pause();
        }
    }

    public void stop() {
        // Null-checked, unlike start and pause, because these run from onDestroy; stopPlayback
        // happens only while the video is playing.
        if (mFullScreenVideoView != null && mFullScreenVideoView.isPlaying()) {
            mFullScreenVideoView.stopPlayback();
        }
    }

    public void resume() {
        if (mFullScreenVideoView != null) {
            mFullScreenVideoView.resume();
        }
    }

    public void suspend() {
        if (mFullScreenVideoView != null) {
            mFullScreenVideoView.suspend();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy: playback is stopped first if it is running, then the view is
        // suspended in any case.
        stop();
        suspend();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        start();
    }
}
