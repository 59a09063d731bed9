/*
 * Shows the media items passed in the intent as a swipeable pager and lets the user download,
 * share or delete the item on the current page. mShowDownLoadModelList is the list behind the
 * pager, and the pager's current index picks the model for every button. Downloads go through
 * DownloadService, and its progress and finish broadcasts drive a full-screen progress popup.
 * Deletes are sent as a socket command, and the device's reply comes back as a local broadcast
 * that dealDeleteMsg handles. Views must be bound before listeners and data are set up, which is
 * the order onCreate uses.
 */
package com.app.funsnap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.funsnap.DownLoadServer.DownloadService;
import com.app.funsnap.R;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.adapter.ViewPagerAdapter;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.bean.DownLoadModel;
import com.app.funsnap.bean.ShowAlbumModel;
import com.app.funsnap.network.SocketService;
import com.app.funsnap.utils.FileUtils;
import com.app.funsnap.viewpager.ImageViewHolder;
import com.app.funsnap.viewpager.ViewPagerHolder;
import com.app.funsnap.viewpager.ViewPagerHolderCreator;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is its own click listener: onClick switches on the view id for the back, share,
 * download and delete buttons and for the popup's close icon.
 */
public class NewShowOnePicActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = ShowPicActivity.class.getName();
    private ViewPager mViewPager;
    /**
     * 详细图片数据源
     */
    private ArrayList<ShowAlbumModel> mShowAlbumModelPicList;
    /**
     * List received in the "data" extra. dealData copies it, so removals from the shown list leave
     * this list as received.
     */
    private ArrayList<DownLoadModel> mData;
    /**
     * Index from the "position" extra, or -1 when the extra is absent. It is used as an index into
     * the filtered list.
     */
    private int mPosition;
    private ViewPagerAdapter<DownLoadModel> mShowDownLoadModelViewPagerAdapter;
    private ImageViewHolder mImageViewHolder;
    private SocketService mSocketService;
    private ImageView mIv_back;
    private ImageView mIv_share;
    private TextView mTv_date;
    private TextView mTv_download;
    /**
     * Built once in initDownloadProgress. It is shown when a download starts and dismissed on
     * finish, on the back key or on its close icon.
     */
    private PopupWindow downloadprogressPopWindown;
    private View downloadProgressView_popWindown;
    private ImageView mCancleX;
    private TextView mTv_progress;
    private ProgressBar mProgressBar;

    private String mUrl;
    private AlertDialog mAlertDialog;
    /**
     * Prefixes of the device's delete reply. They are matched with startsWith, so text after the
     * prefix is allowed.
     */
    public static final String CMD_DELSUCCESS = "CMD_DELSUCCESS";
    public static final String CMD_DELFAULT = "CMD_DELFAULT";
    private TextView mTv_delete;
    private ProgressBar mProgressBar_delete;
    /**
     * 需要删除的文件
     */
    private DownLoadModel mDeleteDownLoadModel;
    /**
     * 真实的数据源
     */
    private ArrayList<DownLoadModel> mShowDownLoadModelList;
    private String mType;
    /**
     * Set when share is pressed on an item that is not local yet. ACTION_FINISHED shares the file
     * and clears the flag, and cancelling the download clears it too.
     */
    private boolean mShareAfterDownload;

    /**
     * Handles the device's reply to a delete request sent by deleteItem: CMD_DELSUCCESS removes the
     * page, CMD_DELFAULT stops the spinner and says the delete failed. msg must not be null.
     */
    private void dealDeleteMsg(String msg) {
        if (msg.startsWith(CMD_DELSUCCESS)) {
            if (mProgressBar_delete.getVisibility() != View.GONE) {
                mProgressBar_delete.setVisibility(View.GONE);
            }
            //删除Copy出来的文件夹下的视频或照片
            EventBusMessage eventBusMessage = new EventBusMessage("deleteItem",
                    mDeleteDownLoadModel);
            // Posted before the list changes so that EventBus subscribers get the deleted model.
            EventBus.getDefault().post(eventBusMessage);
            int currentItem = mViewPager.getCurrentItem();
            // mDeleteDownLoadModel is the instance deleteItem took from this same list, so remove
            // finds it.
            mShowDownLoadModelList.remove(mDeleteDownLoadModel);
            // The adapter is told first so the pager knows the new page count before
            // setCurrentItem.
            mShowDownLoadModelViewPagerAdapter.notifyDataSetChanged();
            // The index is read before the removal, so when the deleted item is the one shown, the
            // same index then holds the next item. If the deleted item was last, the index equals
            // the new size and the previous page is shown instead. For example, with 3 items,
            // deleting index 2 leaves size 2 and page 1 is shown.
            if (currentItem < mShowDownLoadModelList.size()) {
                mViewPager.setCurrentItem(currentItem);
                DownLoadModel downLoadModel = mShowDownLoadModelList.get(currentItem);

                // After checkFile, a TYPE_OPEN type means the file is already local, so the
                // download button is hidden.
                checkFile(downLoadModel);
                if (downLoadModel.getType() == DownLoadModel.TYPE_OPEN) {
                    mTv_download.setVisibility(View.GONE);
                } else {
                    if (mTv_download.getVisibility() == View.GONE) {
                        mTv_download.setVisibility(View.VISIBLE);
                    }
                }
                if (mTv_download != null && mTv_download.getVisibility() == View.VISIBLE) {
                    mTv_download.setEnabled(true);
                }
            } else {
                // i is -1 only when the list is now empty (index 0 deleted from one item). Then no
                // page is selected and the button is left as it is.
                int i = currentItem - 1;
                if (i != -1) {
                    mViewPager.setCurrentItem(i);
                    Log.e(TAG, "dealDeleteMsg: currentItem=" + currentItem);
                    DownLoadModel downLoadModel = mShowDownLoadModelList.get(i);
                    checkFile(downLoadModel);
                    if (downLoadModel.getType() == DownLoadModel.TYPE_OPEN) {
                        mTv_download.setVisibility(View.GONE);
                    } else {
                        if (mTv_download.getVisibility() == View.GONE) {
                            mTv_download.setVisibility(View.VISIBLE);
                        }
                    }
                    if (mTv_download != null && mTv_download.getVisibility() == View.VISIBLE) {
                        mTv_download.setEnabled(true);
                    }
                }
            }
        } else if (msg.startsWith(CMD_DELFAULT)) {
            // On failure only the spinner is hidden, and the item stays in the list.
            mProgressBar_delete.setVisibility(View.GONE);
            showToast(R.string.delete_failed);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_one_pic_new);
        getSupportActionBar().hide();
        // Registers this activity in the application's activity list.
        MyApplication.getInstance().addActivity(this);
        // Binds the views that initListener and initData then use.
        initView();
        initListener();
        initData();
        // The popup is built last. The download click checks it for null before showing it.
        initDownloadProgress();
    }

    /**
     * 初始化进度条的弹窗
     */
    private void initDownloadProgress() {
        if (downloadProgressView_popWindown == null) {
            // Inflated without a parent because the PopupWindow hosts it.
            downloadProgressView_popWindown = LayoutInflater.from(this).inflate(R.layout.layout_popwin_downloadprogress, null);
        }
        mCancleX = (ImageView) downloadProgressView_popWindown.findViewById(R.id.layout_popwin_cancelx);
        mTv_progress = (TextView) downloadProgressView_popWindown.findViewById(R.id.layout_popwin_tv_progress);
        mProgressBar = (ProgressBar) downloadProgressView_popWindown.findViewById(R.id.layout_progressBar);
        mCancleX.setOnClickListener(this);
        if (downloadprogressPopWindown == null) {
            // Covers the whole screen. Because it is not focusable, key events still go to the
            // activity, so onKeyDown sees the back key while it shows.
            downloadprogressPopWindown = new PopupWindow(downloadProgressView_popWindown, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            downloadprogressPopWindown.setOutsideTouchable(false);
            downloadprogressPopWindown.setFocusable(false);
        }
    }

    /**
     * 重写返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyDown: " + keyCode + "keyEvent=" + event.getAction());
        // Back while the popup shows cancels the download the same way the close icon does, and
        // the event is consumed. Otherwise default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (downloadprogressPopWindown != null && downloadprogressPopWindown.isShowing()) {
                int currentItem = mViewPager.getCurrentItem();
                DownLoadModel downLoadModel = mShowDownLoadModelList.get(currentItem);
                Intent intent = new Intent(this, DownloadService.class);
                intent.setAction("ACTION_STOP");
                intent.putExtra("fileInfo", downLoadModel);
                // Passes false, unlike deleteItem, which passes true when it stops a running
                // download.
                intent.putExtra("isDeleteFile", false);
                startService(intent);
                downloadprogressPopWindown.dismiss();
                mTv_download.setEnabled(true);
                mShareAfterDownload = false;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 初始化数据和显示图片
     */

    private void initData() {
        // The "data" extra is required. If it is null, dealData fails on addAll.
        mData = (ArrayList<DownLoadModel>) getIntent().getSerializableExtra("data");
        dealData(mData);
        mPosition = getIntent().getIntExtra("position", -1);
        mType = getIntent().getStringExtra("type");
        // With no position, the pager stays on page 0 and the download button keeps its layout
        // visibility.
        if (mPosition != -1) {
            DownLoadModel downLoadModel = mShowDownLoadModelList.get(mPosition);
            checkFile(downLoadModel);
            if (downLoadModel.getType() == DownLoadModel.TYPE_OPEN) {
                mTv_download.setVisibility(View.GONE);
            } else {
                if (mTv_download.getVisibility() == View.GONE) {
                    mTv_download.setVisibility(View.VISIBLE);
                }
            }
        }
        Log.e(TAG, "initData: " + mData.size() + "position=" + mPosition + "mShowAlbumModelPicList=" + mShowDownLoadModelList.size());
        // The adapter is built over the filtered list, so later removals and type changes show
        // after notifyDataSetChanged.
        mShowDownLoadModelViewPagerAdapter = new ViewPagerAdapter<DownLoadModel>(new ViewPagerHolderCreator() {
            @Override
            public ViewPagerHolder createViewHolder() {
                // The holder is created lazily and the same instance is returned for every page.
                if (mImageViewHolder == null) {
                    mImageViewHolder = new ImageViewHolder();
                }
                return mImageViewHolder;
            }
        }, mShowDownLoadModelList);

        mViewPager.setAdapter(mShowDownLoadModelViewPagerAdapter);
        // Gap of 80 pixels between pages.
        mViewPager.setPageMargin(80);
        if (mPosition != -1) {
            mViewPager.setCurrentItem(mPosition);
        }
        mShowDownLoadModelViewPagerAdapter.setOnClickLister(new ViewPagerAdapter.clickLister() {
            @Override
            public void onClick(View view, int position) {
                Log.e(TAG, "onClick: position=" + position);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Each newly selected page refreshes the download button for its item, using the
                // same checkFile and type test as initData.
                DownLoadModel downLoadModel = mShowDownLoadModelList.get(i);
                checkFile(downLoadModel);
                if (downLoadModel.getType() == DownLoadModel.TYPE_OPEN) {
                    mTv_download.setVisibility(View.GONE);
                } else {
                    if (mTv_download.getVisibility() == View.GONE) {
                        mTv_download.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * 将多余的加载动画去掉
     */
    private void dealData(ArrayList<DownLoadModel> list) {
        // A new list, so removals here do not change the intent's list.
        mShowDownLoadModelList = new ArrayList<>();
        mShowDownLoadModelList.addAll(list);
        for (int i = 0; i < mShowDownLoadModelList.size(); i++) {
            Log.e(TAG, "dealData: " + mShowDownLoadModelList.get(i).toString());
            if (mShowDownLoadModelList.get(i).getShowType() == 4) {
                // remove(i--) steps back after a removal so the item shifted into slot i is still
                // checked. For example, in [a, x, b] where x has showType 4, x is removed at i=1,
                // i becomes 0, the loop raises it to 1, and b is tested.
                mShowDownLoadModelList.remove(i--);
            }
        }
        Log.e(TAG, "dealData: ==" + mShowDownLoadModelList.size());
    }


    private void initListener() {
        // Shared SocketService instance. It is given this activity as context before deleteItem
        // sends commands through it.
        mSocketService = SocketService.getInstance();
        mSocketService.setContext(this);
        mIv_back.setOnClickListener(this);
        mIv_share.setOnClickListener(this);
        mTv_download.setOnClickListener(this);
        mTv_delete.setOnClickListener(this);
        //动态注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE");
        intentFilter.addAction("ACTION_PAUSE");
        intentFilter.addAction("ACTION_FINISHED");
        intentFilter.addAction("ACTION_DOWNLOAD_FRAGMENT");
        // Local broadcasts from this process only. The receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    private void initView() {
        mIv_back = (ImageView) findViewById(R.id.act_show_one_pic_new_iv_back);
        mTv_date = (TextView) findViewById(R.id.act_show_one_pic_new_tv_date);
        mIv_share = (ImageView) findViewById(R.id.act_show_one_pic_new_iv_share);
        mViewPager = (ViewPager) findViewById(R.id.act_show_one_pic_new_viewpager);
        mTv_download = (TextView) findViewById(R.id.act_show_one_pic_new_tv_download);
        mTv_delete = (TextView) findViewById(R.id.act_show_one_pic_new_tv_delete);
        mProgressBar_delete = (ProgressBar) findViewById(R.id.act_show_one_pic_new_pb);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_show_one_pic_new_iv_back:
                finish();
                break;
            case R.id.act_show_one_pic_new_iv_share:
                // With no items there is nothing to share, so the click is ignored. The delete and
                // download branches use the same guard.
                if (mShowDownLoadModelViewPagerAdapter.mDatas.size() == 0) {
                    return;
                }
                // The shown file is shared from the phone, so one not downloaded yet is downloaded first.
                DownLoadModel shareModel = mShowDownLoadModelList.get(mViewPager.getCurrentItem());
                checkFile(shareModel);
                if (shareModel.getType() != DownLoadModel.TYPE_OPEN) {
                    mShareAfterDownload = true;
                    // performClick runs the download branch below, which shows the popup and
                    // starts the service. The share itself happens when ACTION_FINISHED arrives.
                    mTv_download.performClick();
                    break;
                }
                mUrl = localFile(shareModel).getPath();
                FileUtils.share(this, mUrl);
                break;
            case R.id.act_show_one_pic_new_tv_delete:
                if (mShowDownLoadModelViewPagerAdapter.mDatas.size() == 0) {
                    return;
                }
                // The button is re-enabled before the confirmation dialog opens.
                mTv_download.setEnabled(true);
                showAlertDailog();
                break;
            case R.id.act_show_one_pic_new_tv_download:
                if (mShowDownLoadModelViewPagerAdapter.mDatas.size() == 0) {
                    return;
                }
                //弹窗
                if (downloadprogressPopWindown != null) {
                    downloadprogressPopWindown.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
                int currentItem1 = mViewPager.getCurrentItem();
                DownLoadModel downLoadModel = mShowDownLoadModelList.get(currentItem1);
                // Marks the model TYPE_CHECKED and sets loadStatus true. deleteItem later reads
                // loadStatus to decide between stopping the download and deleting local files.
                downLoadModel.setType(DownLoadModel.TYPE_CHECKED);
                checkFile(downLoadModel);
                downLoadModel.setLoadStatus(true);
                Log.i(TAG, "downloadFile:" + downLoadModel.toString());
                Intent intent = new Intent(this, DownloadService.class);
                intent.setAction("ACTION_START");
                intent.putExtra("fileInfo", downLoadModel);
                // The model is passed as the "fileInfo" extra. The service's broadcasts return a
                // model under the same key.
                startService(intent);
                Log.e(TAG, "downloadFile: 启动服务");
                deleteFile(DownloadService.DOWNLOAD_PATH, downLoadModel.getXmlFileName());
                // Stays disabled until the download finishes, is cancelled or the user starts a
                // delete.
                mTv_download.setEnabled(false);
                break;
            case R.id.layout_popwin_cancelx:
                //停止下载并关闭弹窗
                int currentItem2 = mViewPager.getCurrentItem();
                DownLoadModel downLoadModel2 = mShowDownLoadModelList.get(currentItem2);
                Intent intent2 = new Intent(this, DownloadService.class);
                intent2.setAction("ACTION_STOP");
                intent2.putExtra("fileInfo", downLoadModel2);
                intent2.putExtra("isDeleteFile", false);
                startService(intent2);
                downloadprogressPopWindown.dismiss();
                mTv_download.setEnabled(true);
                mShareAfterDownload = false;
                break;
        }

    }

    /**
     * 删除项
     */
    private void deleteItem() {
        int currentItem = mViewPager.getCurrentItem();
        DownLoadModel downLoadModel = mShowDownLoadModelList.get(currentItem);
        // A model whose download was started here is stopped with isDeleteFile true. Otherwise
        // both of its files under DOWNLOAD_PATH are deleted directly.
        if (downLoadModel.getLoadStatus()) {//如果是正在下载,停止下载并删除文件
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction("ACTION_STOP");
            intent.putExtra("fileInfo", downLoadModel);
            intent.putExtra("isDeleteFile", true);
            startService(intent);
        } else {
            //删除Copy出来的文件夹下的离线文件
            deleteFile(DownloadService.DOWNLOAD_PATH, downLoadModel.getFileName());
            deleteFile(DownloadService.DOWNLOAD_PATH, downLoadModel.getXmlFileName());
        }
        // Command layout: "CMD_DELFCAMFILENAME:" + file name + "TYPE:" + download type + "FORM:" +
        // download form + "END". For example, name a.jpg, type 1 and form 2 give
        // "CMD_DELFCAMFILENAME:a.jpgTYPE:1FORM:2END".
        String msg = "CMD_DELFCAMFILENAME:" + downLoadModel.getFileName() + "TYPE:" + downLoadModel.getDownloadType() + "FORM:" + downLoadModel.getDownloadForm() + "END";
        mSocketService.sendMsg(msg, false);
        // Remembered so dealDeleteMsg removes this item when the reply arrives. A second delete
        // before the reply replaces it.
        mDeleteDownLoadModel = downLoadModel;
    }

    /**
     * 删除AlertDailog
     */
    private void showAlertDailog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int currentItem = mViewPager.getCurrentItem();
        String path = mShowDownLoadModelList.get(currentItem).getFileName();
        // Only ".mp4" or ".MP4" in the name picks the video message. Other casings and all other
        // names get the picture message.
        if (path.contains(".mp4") || path.contains(".MP4")) {
            builder.setMessage(R.string.isDeleteVideo);
        } else {
            builder.setMessage(R.string.isDeletePic);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The spinner shows once the request is sent, and only the reply in dealDeleteMsg
                // hides it.
                deleteItem();
                if (mProgressBar_delete.getVisibility() != View.VISIBLE) {
                    mProgressBar_delete.setVisibility(View.VISIBLE);
                }
                mAlertDialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        });
        // Kept in a field so the button handlers can dismiss it.
        mAlertDialog = builder.create();
        // Touching outside does not close the dialog, so it closes through its buttons.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * 接受下载进度的广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                // Progress value with 0 as the default. It is shown as a percent and set on the
                // bar.
                int finished = intent.getIntExtra("finished", 0);
                Log.e(TAG, "onReceive: 下载更新 ==" + finished);
                // Updates are applied only while the popup is visible. The button stays disabled
                // during that time.
                if (downloadprogressPopWindown.isShowing()) {
                    mTv_progress.setText(finished + "%");
                    mProgressBar.setProgress(finished);
                }
                if (downloadprogressPopWindown.isShowing()) {
                    mTv_download.setEnabled(false);
                }
            } else if ("ACTION_FINISHED".equals(intent.getAction())) {
                Log.e(TAG, "onReceive: 下载完成 ==");
                // This model comes from the broadcast and is a different instance from the list
                // entries, so the loop below matches entries by file name.
                DownLoadModel downLoadModel = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                if (downloadprogressPopWindown != null) {
                    downloadprogressPopWindown.dismiss();
                }
                mTv_download.setEnabled(true);
                //将下载完成的文件从缓存目录复制到视频目录下
                moveFile(downLoadModel);
                //检查有没有下载过
                checkFile(downLoadModel);
                if (downLoadModel.getType() == DownLoadModel.TYPE_OPEN) {
                    mTv_download.setVisibility(View.GONE);
                    //刷新Copy目录下的数据
                    EventBusMessage eventBusMessage = new EventBusMessage("downloadFinished",
                            downLoadModel);
                    EventBus.getDefault().post(eventBusMessage);
                    // Every entry with the same file name is marked TYPE_OPEN.
                    for (int i = 0; i < mShowDownLoadModelList.size(); i++) {
                        if (mShowDownLoadModelList.get(i).getFileName().equals(downLoadModel.getFileName())) {
                            mShowDownLoadModelList.get(i).setType(DownLoadModel.TYPE_OPEN);
                        }
                    }
                    mShowDownLoadModelViewPagerAdapter.notifyDataSetChanged();
                    // A pending share is done once, from the local copy, and the flag is cleared.
                    if (mShareAfterDownload) {
                        mShareAfterDownload = false;
                        FileUtils.share(NewShowOnePicActivity.this, localFile(downLoadModel).getPath());
                    }
                } else {
                    if (mTv_download.getVisibility() == View.GONE) {
                        mTv_download.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("ACTION_PAUSE".equals(intent.getAction())) {

            } else if ("ACTION_DOWNLOAD_FRAGMENT".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                // Delete replies from the device reach the activity through this action.
                dealDeleteMsg(msg);
            }

        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销广播接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
