/*
 * Displays three strings passed in as the intent extras "app", "serial" and "firmware" in three
 * text views, on a screen with no title bar or action bar; tapping the back arrow finishes the
 * activity. onCreate finds the views first, then attaches the listener, then fills in the text.
 */
package com.app.funsnap.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.R;

/**
 * 序列号界面
 */
public class SerialActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mArrow_back;
    private TextView mAppVersion;
    private TextView mSerivalNum;
    private TextView mFirmwareNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_serial);
        getSupportActionBar().hide();
        initView();
        initListener();
        initData();
    }

    private void initData() {
        String app = getIntent().getStringExtra("app");
        String firmware = getIntent().getStringExtra("firmware");
        String serial = getIntent().getStringExtra("serial");
        // An extra that was not passed arrives as null, which TextView shows as empty text.
        mAppVersion.setText(app);
        mSerivalNum.setText(serial);
        mFirmwareNum.setText(firmware);
    }

    private void initListener() {
        mArrow_back.setOnClickListener(this);
    }

    private void initView() {
        mArrow_back = (ImageView) findViewById(R.id.act_serial_iv_arrow_back);
        mAppVersion = (TextView) findViewById(R.id.act_serial_tv_appVersion);
        mSerivalNum = (TextView) findViewById(R.id.act_serial_tv_serivalNum);
        mFirmwareNum = (TextView) findViewById(R.id.act_serial_tv_firmwareNum);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_serial_iv_arrow_back:
                finish();
                break;
        }
    }
}
