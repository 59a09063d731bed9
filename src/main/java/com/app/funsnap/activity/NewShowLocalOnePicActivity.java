/*
 * Displays a swipeable pager of local pictures and videos passed in through the launching intent,
 * and lets the user share or delete the page being shown. The intent's "data" list is copied into
 * a filtered list that backs the pager adapter, with day entries dropped; the optional "position"
 * extra chooses the first page. Share and delete both act on the pager's current item. A confirmed
 * delete removes the file, drops the entry from the adapter and posts a "deleteItemLocal" EventBus
 * message carrying the file path. A bottom-anchored share dialog and its per-app click handlers
 * are built by separate helpers that rely on the mDialog and mShare fields.
 */
package com.app.funsnap.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.funsnap.R;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.adapter.ViewPagerAdapter;
import com.app.funsnap.bean.ShowAlbumModel;
import com.app.funsnap.utils.DialogUtils;
import com.app.funsnap.utils.FileUtils;
import com.app.funsnap.view.MyRoundProgressBar;
import com.app.funsnap.viewpager.LocalImageViewHolder;
import com.app.funsnap.viewpager.ViewPagerHolder;
import com.app.funsnap.viewpager.ViewPagerHolderCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewShowLocalOnePicActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = NewShowLocalOnePicActivity.class.getName();
    private ImageView mIv_back;
    private ImageView mIv_share;
    private ViewPager mViewPager;
    private String mUrl;
    private Intent mShare;
    private ImageView mDialog_qq;
    private ImageView mDialog_wechat;
    private ImageView mDialog_sinaweibo;
    private Button mDialog_btn_cancle;
    private String mUrl_path;
    private AlertDialog mDialog;
    private MyRoundProgressBar mMyRoundProgressBar;
    private TextView mTv_download;
    private TextView mTv_delete;
    private ProgressBar mProgressBar;
    private TextView mTv_date;
    private ViewPagerAdapter<ShowAlbumModel> mShowAlbumModelViewPagerAdapter;
    private ArrayList<ShowAlbumModel> mShowAlbumModelList;
    /**
     * Start page read from the "position" extra; -1 means the extra was absent, and the pager then
     * stays on its default first page.
     */
    private int mPosition;
    /**
     * Unfiltered list exactly as received in the intent; mShowAlbumModelList is the filtered copy
     * the pager actually shows.
     */
    private ArrayList<ShowAlbumModel> mData;
    private LocalImageViewHolder mLocalImageViewHolder;

    /**
     * The order matters: requestWindowFeature must run before setContentView adds content, and
     * initView must fill the view fields before initData and initListener use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        setContentView(R.layout.activity_show_local_one_pic_video_new);
        getSupportActionBar().hide();//去除actionbar
        initView();
        initData();
        initListener();

    }

    private void initListener() {
        mIv_back.setOnClickListener(this);
        mIv_share.setOnClickListener(this);
        mTv_delete.setOnClickListener(this);
    }
    /**
     * Builds the pager from the filtered list rather than from mData, so page indexes count only
     * non-day entries.
     */
    private void initData() {
        mData = getIntent().getParcelableArrayListExtra("data");
        dealData(mData);
        mPosition = getIntent().getIntExtra("position", -1);
        mShowAlbumModelViewPagerAdapter = new ViewPagerAdapter<ShowAlbumModel>(new ViewPagerHolderCreator() {
            @Override
            public ViewPagerHolder createViewHolder() {
                if (mLocalImageViewHolder == null) {
                    mLocalImageViewHolder = new LocalImageViewHolder();
                }
                return mLocalImageViewHolder;
            }
        }, mShowAlbumModelList);
        mViewPager.setAdapter(mShowAlbumModelViewPagerAdapter);
        // Adds an 80-pixel gap between neighbouring pages while swiping.
        mViewPager.setPageMargin(80);

        if (mPosition != -1) {
            mViewPager.setCurrentItem(mPosition);
        }
    }

    /**
     * Works on a new copy so the list from the intent is left as it was. Decrementing i after each
     * removal re-checks the element that shifts into slot i, so consecutive day entries are all
     * removed. Example: [DAY, IMG, DAY, DAY, VID] becomes [IMG, VID]; without i-- the second of
     * the two adjacent DAYs would be skipped.
     */
    private void dealData(List<ShowAlbumModel> data) {
        mShowAlbumModelList = new ArrayList<>();
        mShowAlbumModelList.addAll(data);
        for (int i = 0; i < mShowAlbumModelList.size(); i++) {
            if (mShowAlbumModelList.get(i).type == ShowAlbumModel.TYPE_DAY) {
                mShowAlbumModelList.remove(i--);
            }
        }
    }

    private void initView() {
        mIv_back = (ImageView) findViewById(R.id.act_show_local_one_pic_new_iv_back);
        mIv_share = (ImageView) findViewById(R.id.act_show_local_one_pic_new_iv_share);
        mMyRoundProgressBar = (MyRoundProgressBar) findViewById(R.id.act_show_local_one_pic_new_myroundProgressBar);
        mProgressBar = (ProgressBar) findViewById(R.id.act_show_local_one_pic_new_pb);
        mTv_date = (TextView) findViewById(R.id.act_show_local_one_pic_new_tv_date);
        mTv_delete = (TextView) findViewById(R.id.act_show_local_one_pic_new_tv_delete);
        mTv_download = (TextView) findViewById(R.id.act_show_local_one_pic_new_tv_download);
        mViewPager = (ViewPager) findViewById(R.id.act_show_local_one_pic_new_viewpager);
    }

    /**
     * Back closes the screen; share and delete both return early on an empty list, because reading
     * the current item of an empty list would throw.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_show_local_one_pic_new_iv_back:
                finish();
                break;
            case R.id.act_show_local_one_pic_new_iv_share://分享
                if (mShowAlbumModelList.size() <= 0) break;
                int currentItem = mViewPager.getCurrentItem();
                // Hands the current page's file path to FileUtils.share, which builds and launches
                // the share intent.
                FileUtils.share(this,mShowAlbumModelList.get(currentItem).getPath());
                break;
            case R.id.act_show_local_one_pic_new_tv_delete:
                if (mShowAlbumModelList.size() <= 0) break;

                // The index and model are captured when the dialog opens, so the confirm handler
                // acts on the page that was visible at that moment, even if the user swipes before
                // confirming.
                final int currentItem_delete = mViewPager.getCurrentItem();
                final ShowAlbumModel showAlbumModel = mShowAlbumModelList.get(currentItem_delete);
                String msg;
                // The check is case-sensitive on two spellings: a path containing ".mp4" or ".MP4"
                // anywhere gets the video prompt, while one such as "clip.Mp4" gets the picture
                // prompt.
                if ( showAlbumModel.getPath().contains(".mp4")||showAlbumModel.getPath().contains(".MP4")) {
                    msg = getString(R.string.isDeleteVideo);
                } else {
                    msg = getString(R.string.isDeletePic);
                }

                new DialogUtils().showAlert(NewShowLocalOnePicActivity.this, msg, new DialogUtils.ClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog, View v) {
                        switch (v.getId()) {
                            case R.id.btn_cancel://取消
                                dialog.dismiss();
                                break;
                            case R.id.btn_comfirm://确认
                                // Re-checks emptiness at confirm time; with nothing left it only
                                // refreshes the adapter and returns without dismissing the dialog.
                                if (mShowAlbumModelList.size() <= 0) {
                                    if (mShowAlbumModelViewPagerAdapter != null) {
                                        mShowAlbumModelViewPagerAdapter.notifyDataSetChanged();
                                    }
                                    return;
                                }
                                // If the file no longer exists on disk, nothing is removed from
                                // the pager and the dialog simply closes.
                                File file = new File(showAlbumModel.getPath());
                                if (file.exists()) {
                                    if (file.delete()) {
                                        // Removes by the captured index from the adapter's own
                                        // data list, then notifies it so the pager redraws without
                                        // that page.
                                        mShowAlbumModelViewPagerAdapter.mDatas.remove(currentItem_delete);
                                        mShowAlbumModelViewPagerAdapter.notifyDataSetChanged();
                                        // The path travels in the info field, so other screens
                                        // subscribed to EventBus can drop the same file from their
                                        // own lists.
                                        EventBusMessage eventBusMessage = new EventBusMessage("deleteItemLocal", null);
                                        eventBusMessage.info = showAlbumModel.getPath();
                                        EventBus.getDefault().post(eventBusMessage);
                                    } else {
                                        // The Toast is posted through runOnUiThread, so it is
                                        // shown on the main thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(NewShowLocalOnePicActivity.this, getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                // Reached after a successful delete, after a failed one, and when
                                // the file is missing, so the dialog closes in every confirm case
                                // that gets past the emptiness check.
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
        }
    }

    /**
     * Inflates the share layout, keeps its three platform icons and cancel button in fields for
     * initShareDialogListener, and shows the dialog. The view is placed with window.setContentView
     * after show(), and the window is pinned to the bottom with its width set to the full display
     * width in pixels.
     */
    private void initShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.remind_dialog);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_share, null, false);
        mDialog = builder.create();
        mDialog_qq = (ImageView) inflate.findViewById(R.id.dialog_qq);
        mDialog_wechat = (ImageView) inflate.findViewById(R.id.dialog_wechat);
        mDialog_sinaweibo = (ImageView) inflate.findViewById(R.id.dialog_sinaweibo);
        mDialog_btn_cancle = (Button) inflate.findViewById(R.id.dialog_btn_cancel);
        mDialog.show();

        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);  //底部出现
        window.setWindowAnimations(R.style.showdialog);
        window.setContentView(inflate);

        //获取屏幕宽度
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        // 获得window窗口的属性
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // 设置窗口宽度为充满全屏
        params.width = defaultDisplay.getWidth();
        // 将属性设置给窗体
        mDialog.getWindow().setAttributes(params);
    }

    /**
     * For each platform icon, the handler puts the file's content URI from FileUtils.getFileUri
     * into mShare as EXTRA_STREAM, restricts the intent to one fixed app package, opens a chooser
     * and closes the dialog. The icon fields must already be set by initShareDialog before this
     * runs. filePathName is final so the anonymous listeners can capture it.
     */
    private void initShareDialogListener(final String filePathName) {
        //监听分享到什么平台
        mDialog_qq.setOnClickListener(new View.OnClickListener() {//分享到qq
            @Override
            public void onClick(View v) {
                mShare.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(NewShowLocalOnePicActivity.this, new File(filePathName)));
                mShare.setPackage("com.tencent.mobileqq");
                startActivity(Intent.createChooser(mShare, ""));
                mDialog.dismiss();
            }
        });
        mDialog_wechat.setOnClickListener(new View.OnClickListener() {//分享到微信
            @Override
            public void onClick(View v) {
                mShare.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(NewShowLocalOnePicActivity.this, new File(filePathName)));
                mShare.setPackage("com.tencent.mm");
                startActivity(Intent.createChooser(mShare, ""));
                mDialog.dismiss();
            }
        });
        mDialog_sinaweibo.setOnClickListener(new View.OnClickListener() {//分享到新浪微博
            @Override
            public void onClick(View v) {
                mShare.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(NewShowLocalOnePicActivity.this, new File(filePathName)));
                mShare.setPackage("com.sina.weibo");
                startActivity(Intent.createChooser(mShare, ""));
                mDialog.dismiss();
            }
        });
        // Cancel only closes the dialog; mShare is left unchanged.
        mDialog_btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }
}
