/*
 * Shows one image file, whose path comes in the "url" intent extra, in a zoomable image view on a
 * screen without a title bar or action bar. initData decodes the file in two passes so that a
 * large picture is loaded scaled down, and the share button passes the same path to
 * FileUtils.share.
 */
package com.app.funsnap.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.R;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.utils.FileUtils;
import com.app.funsnap.view.ZoomImageView;

public class ShowPicActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIv_back;
    private ImageView mIv_delete;
    private TextView mTv_edit;
    private TextView mTv_share;
    private String mUrl;
    private ZoomImageView mZoomImageView;
    private static final String TAG = ShowPicActivity.class.getName();
    private int mPicOutHeight;
    private int mPicOutWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_pic);
        getSupportActionBar().hide();
        MyApplication.getInstance().addActivity(this);
        initView();
        initListener();
        initData();
    }

    private void initData() {
        mUrl = getIntent().getStringExtra("url");
        Log.e(TAG, "initData: url== " + mUrl);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The file's dimensions are read first, and a picture larger than the screen is decoded at
        // a power of two fraction of its size that still spans the screen's width or height. If
        // decoding fails, the bitmap is null and outWidth is -1.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mUrl, opt);
        // Takes the larger of the two integer picture-to-screen ratios: a 4000x3000 picture on a
        // 1080x1920 screen gives max(3, 1) = 3, which the decoder rounds down to 2; a picture
        // smaller than the screen gives 0 and is decoded at full size.
        opt.inSampleSize = Math.max(opt.outWidth / getResources().getDisplayMetrics().widthPixels,
                opt.outHeight / getResources().getDisplayMetrics().heightPixels);
        opt.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(mUrl, opt);
        // Read after the second decode, so these hold the scaled size of the bitmap, e.g.
        // 2000x1500 for the picture above, not the size of the file.
        mPicOutHeight = opt.outHeight;
        mPicOutWidth = opt.outWidth;
        mZoomImageView.setImageBitmap(bitmap);
    }

    private void initListener() {
        mIv_back.setOnClickListener(this);
        mIv_delete.setOnClickListener(this);
        mTv_edit.setOnClickListener(this);
        mTv_share.setOnClickListener(this);
    }

    private void initView() {
        mIv_back = (ImageView) findViewById(R.id.act_show_pic_iv_back);
        mIv_delete = (ImageView) findViewById(R.id.act_show_pic_iv_delete);
        mZoomImageView = (ZoomImageView) findViewById(R.id.act_show_pic_zv);
        mTv_edit = (TextView) findViewById(R.id.act_show_pic_tv_edit);
        mTv_share = (TextView) findViewById(R.id.act_show_pic_tv_share);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_show_pic_iv_back:
                finish();
                break;
            case R.id.act_show_pic_tv_share:
                // Shares the file at the same path that was decoded, not the bitmap.
                FileUtils.share(this, mUrl);
                break;
        }
    }
}
