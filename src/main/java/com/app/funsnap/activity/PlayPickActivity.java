/*
 * Plays one video, whose path comes in the "uri" extra, in a SmartPickVideo player with a title, a
 * back button and a rotate button. The TRANSITION flag is read before init and initTransition run.
 * Those two steps use it to choose between an immediate start and a shared-element enter
 * transition. The pause, resume and destroy callbacks are forwarded to the player. Back releases
 * every player before finishing.
 */
package com.app.funsnap.activity;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.transition.Transition;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.app.funsnap.R;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.bean.SwitchVideoModel;
import com.app.funsnap.utils.MyPreferenceManager;
import com.app.funsnap.video.SmartPickVideo;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频详情
 */
public class PlayPickActivity extends BaseActivity {
    SmartPickVideo videoPlayer;
    OrientationUtils orientationUtils;
    public static final String TRANSITION = "TRANSITION";
    public static final String IMG_TRANSITION = "IMG_TRANSITION";
    private boolean isTransition;
    private Transition transition;
    private String mUrl_path;
    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_play_pick);
        getSupportActionBar().hide();
        initView();
        // Read here because initTransition and onBackPressed branch on it.
        isTransition = getIntent().getBooleanExtra(TRANSITION, false);
        init();
        initTransition();
        Log.e("qqq", "onCreate: "+MyPreferenceManager.getString("language","zh"));
    }

    private void initView() {
        videoPlayer = (SmartPickVideo) findViewById(R.id.video_player);
    }

    private void init() {
        mUrl_path = getIntent().getStringExtra("uri");
        mUri = Uri.parse(mUrl_path);
        //普通
        SwitchVideoModel switchVideoModel1 = new SwitchVideoModel("普通", mUrl_path);
        SwitchVideoModel switchVideoModel2 = new SwitchVideoModel("清晰", mUrl_path);
        List<SwitchVideoModel> urlList = new ArrayList<>();
        urlList.add(switchVideoModel1);
        urlList.add(switchVideoModel2);
        // Title is the text after the last slash: "/sdcard/v/clip.mp4" gives "clip.mp4". A path
        // with no slash gives the whole string, since -1 + 1 is 0.
        String title = mUrl_path.substring(mUrl_path.lastIndexOf("/") + 1);
        videoPlayer.setUp(urlList, false, title);
        //增加title
        videoPlayer.getTitleTextView().setVisibility(View.VISIBLE);
        videoPlayer.getBackButton().setVisibility(View.VISIBLE);

        //设置旋转
        orientationUtils = new OrientationUtils(this, videoPlayer);

        //设置全屏按键功能,这是使用的是选择屏幕，而不是全屏
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientationUtils.resolveByClick();
            }
        });

        //是否可以滑动调整
        videoPlayer.setIsTouchWiget(true);

        //设置返回按键功能
        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed releases the players and may schedule a delayed finish, but finish
                // is also called right away here.
                onBackPressed();
                PlayPickActivity.this.finish();
            }
        });


    }


    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.release();
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
    }

    @Override
    public void onBackPressed() {
        // The callbacks are cleared before all videos are released.
        videoPlayer.setVideoAllCallBack(null);
        GSYVideoManager.releaseAllVideos();
        if (isTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onBackPressed();
        } else {
            // Without a transition, the activity finishes after 500 ms with fade animations.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayPickActivity.this.finish();
                    PlayPickActivity.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }, 500);
        }
    }

    private void initTransition() {
        if (isTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
            // The transition name is set between postponing and restarting the transition so the
            // shared element matches IMG_TRANSITION.
            ViewCompat.setTransitionName(videoPlayer, IMG_TRANSITION);
            startPostponedEnterTransition();
        } else {
            // Playback is started only on this branch.
            videoPlayer.startPlayLogic();
        }
    }
}
