/*
 * Shows a help screen: a grid of six illustrated usage steps built from two parallel arrays given
 * to MyGridViewAdapter, plus a back arrow that closes the activity.
 */
package com.app.funsnap.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.app.funsnap.R;
import com.app.funsnap.adapter.MyGridViewAdapter;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIv_arrow_back;
    private GridView mGuide_gridview;
    private MyGridViewAdapter mMyGridViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, which is what a window feature request needs to take
        // effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);
        getSupportActionBar().hide();
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        mIv_arrow_back.setOnClickListener(this);
    }

    private void initData() {
        /**
         * 给GridView准备资源，图片和文字
         */
        int[] imageIds = new int[]{
                R.drawable.startup_shutdown,
                R.drawable.connect_wifi,
                R.drawable.horizontal_alignment,
                R.drawable.geomagnetic_calibration,
                R.drawable.a_key_landing,
                R.drawable.rocker_arm_around
        };
        // Matched to imageIds by index, so the nth picture gets the nth caption; an entry added to
        // one array needs one at the same position in the other.
        String[] texts = new String[]{getString(R.string.startup_shutdown), getString(R.string.connect_WiFi), getString(R.string.horizontal_alignment), getString(R.string.geomagnetic_calibration), getString(R.string.a_key_landing), getString(R.string.rocker_arm_around)};
        mMyGridViewAdapter = new MyGridViewAdapter(this, imageIds, texts);
        mGuide_gridview.setAdapter(mMyGridViewAdapter);

    }

    private void initView() {
        mIv_arrow_back = (ImageView) findViewById(R.id.act_guide_iv_arrow_back);
        mGuide_gridview = (GridView) findViewById(R.id.act_guide_gridview);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow has this listener, so it is the only case handled.
        switch (v.getId()) {
            case R.id.act_guide_iv_arrow_back:
                finish();
                break;
        }
    }
}
