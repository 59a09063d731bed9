/*
 * Lists the files held on the remote side of SocketService, fetched page by page, and lets the
 * user open, download or delete them. Socket replies arrive as local broadcasts and pass through
 * mHandler. They are parsed into mDownLoadInfoListReceive, then rebuilt into mDownLoadInfoList,
 * where a header row of show type 4 goes before each run of same-day files. Downloads and
 * deletions run one at a time from the queues mPreDownloadArray and preDeleteArray: each finished
 * download or delete reply starts the next item while a popup shows the count. Three check boxes
 * pick the file category, and EventBus messages from the single-file viewer remove deleted rows.
 */
package com.app.funsnap.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.funsnap.DownLoadServer.DownloadService;
import com.app.funsnap.R;
import com.app.funsnap.adapter.DownLoadFileListRecyclerAdapter;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.adapter.SimpleDecoration;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.DownLoadModel;
import com.app.funsnap.interfacer.CustomClickListener;
import com.app.funsnap.network.SocketService;
import com.app.funsnap.utils.DialogUtils;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the click listener for its own buttons and for the cancel icons of both popups, and as
 * the change listener for the three category check boxes.
 */
public class NewLocalActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = NewLocalActivity.class.getName();
    /**
     * These "what" codes go to mHandler; dealSocketRevMsg posts MSG_LOAD_FINISH, MSG_DELETE_FINISH
     * and MSG_DELETE_FAULT.
     */
    private  static final int MSG_LOAD_FINISH = 0;
    private  static final int MSG_DELETE_FINISH = 1;
    private static final int MSG_IMAGE_FINISH = 2;
    private static final int MSG_FILELOAD_FINISH = 3;
    private static final int SEND_CMMOND_FIRST = 4;
    /**
     * dealSocketRevMsg matches socket replies against these prefixes with startsWith, so each
     * reply is judged only by how it begins.
     */
    public static final String CMD_GETCAMFILENAME = "CMD_GETCAMFILENAME";
    public static final String CMD_ACK_GETCAMFILE = "CMD_ACK_GETCAMFILE";
    public static final String CMD_DELSUCCESS = "CMD_DELSUCCESS";
    public static final String CMD_DELFAULT = "CMD_DELFAULT";
    private static final int MSG_DELETE_FAULT = 5;
    /**
     * These are values for mDownLoadType, which every file-list request below sets to TYPE_NORMAL
     * whatever category it asks for.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_LOCK = 1;
    private static final int TYPE_PICTURE = 2;
    private ImageView mIv_back;
    private CheckBox mCb_total;
    private CheckBox mCb_pic;
    private CheckBox mCb_video;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mTv_select;
    private TextView mTv_delete;
    private TextView mTv_download;
    /**
     * When true, tapping a file row toggles its selection instead of opening the viewer, and the
     * adapter draws check boxes.
     */
    private boolean mIsSelectMode;
    private DownLoadFileListRecyclerAdapter mDownLoadFileListRecycleAdapter;
    /**
     * This is the list on screen: header rows (show type 4) mixed with file rows (show type 1).
     * The adapter is built on this same object, so edits appear after notifyDataSetChanged.
     */
    private ArrayList<DownLoadModel> mDownLoadInfoList;
    /**
     * These are the raw records parsed from every page received for the current category, in
     * arrival order and without headers. Changing the category clears them.
     */
    private ArrayList<DownLoadModel> mDownLoadInfoListReceive;
    /**
     * This holds the day of the last file placed while grouping. While it is null, the next file
     * gets a header in front of it, so it must be reset before a rebuild.
     */
    private String mFileDayTemp;
    private int mDownLoadType = -1;
    /**
     * These are the list indices of rows removed by successful deletes in the current run; they
     * are cleared when the run ends or is cancelled.
     */
    private ArrayList<Integer> preSaveDeleteArray = new ArrayList<>();
    private GridLayoutManager mGridLayoutManager;
    private PopupWindow downloadPopWindown;
    private View downloadView_popWindown;
    /**
     * This is the file whose download was last started or last reported progress; the download
     * popup's cancel icon stops this one.
     */
    private DownLoadModel mFileInfoUpdate;
    private ProgressBar mProgressBar_download;
    private TextView mTv_progress;
    private PopupWindow deletePopWindown;
    private View downloadDeleteView_popWindown;
    private TextView mTv_num_delete;
    private TextView mTv_num_download;
    private ImageView mIv_deleteCancleX;
    private ImageView mIv_cancleX;
    /**
     * These three flags mirror which category box is checked. Paging requests and the empty-list
     * reload read them, and so does onResume when it re-checks the box.
     */
    private boolean mCbTotalChecked;
    private boolean mCbVideoChecked;
    private boolean mCbPicChecked;
    private boolean mIsOnResumeFlag;
    private SocketService mSocketService;
    /**
     * These files are still waiting to download; each one is removed from the front when it is
     * started.
     */
    private ArrayList<DownLoadModel> mPreDownloadArray = new ArrayList<>();
    /**
     * This is the size of the download run when it began, used for the "n/total" text.
     */
    private int mPreDownLoadCount;
    private AutoRelativeLayout mArl_downloadDeleteItem;
    private AlertDialog mAlertDialog;
    /**
     * These files are waiting to be deleted. The first entry is the one whose delete command is in
     * flight, and it is removed only when a CMD_DELSUCCESS reply matches its name.
     */
    private ArrayList<DownLoadModel> preDeleteArray = new ArrayList<>();
    /**
     * Received records deleted on the drone, left out when the list is rebuilt from the received ones.
     */
    private ArrayList<DownLoadModel> mDeletedList = new ArrayList<>();
    /**
     * This is the size of the delete run when it began, used for the "n/total" text.
     */
    private int mPreDeleteCount;
    /**
     * Set when a deletion reported from the viewer empties the list, so that onResume reloads the
     * current category.
     */
    private boolean mIsDeleteCompleteFromOnePicActivityFlag;
    /**
     * This is the last page requested. It starts at 1, goes up each time the list is scrolled to
     * its end, and goes back to 1 when the category changes.
     */
    private int mPageNum= 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData and initListener, which use the views it finds.
        // initData creates mDownLoadInfoList, which the log line below reads.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_local);
        MyApplication.getInstance().addActivity(this);
        initView();
        initData();
        initListener();
        Log.e(TAG, "onCreate:mDownLoadInfoList.size()= "+mDownLoadInfoList.size() );
        // Both popups are built here and kept for the life of the activity; onClick calls
        // isShowing on them without a null check.
        initDownloadProgressPopwindown();
        initDeletePopwindown();

    }


    private void initListener() {
        mIv_back.setOnClickListener(this);
        mTv_select.setOnClickListener(this);
        mTv_delete.setOnClickListener(this);
        mTv_download.setOnClickListener(this);
        // Registered here and unregistered only in onDestroy, so "deleteItem" events posted by the
        // viewer still reach this activity while it is stopped behind it.
        EventBus.getDefault().register(this);

    }

    /**
     * This is registered in onResume and unregistered in onStop, so progress and list broadcasts
     * only update the screen while it is in front. A pause without a stop leaves it registered, so
     * it is unregistered first: registered twice, it would take each broadcast twice.
     */
    private void initDownloadListener() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // 创建一个过滤器
        IntentFilter filter = new IntentFilter();
        // ACTION_DOWNLOAD_FRAGMENT carries socket replies; ACTION_UPDATE and ACTION_FINISHED
        // report download progress. ACTION_PAUSE is accepted, but the receiver does nothing with
        // it.
        filter.addAction("ACTION_DOWNLOAD_FRAGMENT");
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_PAUSE");
        filter.addAction("ACTION_FINISHED");
        // 在过滤器中注册广播接收器
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initDownloadListener();
        Log.e(TAG, "onResume: mCbTotalChecked=" + mCbTotalChecked);
        // Setting a box to false and then back to true makes onCheckedChanged fire with true,
        // which clears both lists and requests page 1 again. Setting it to true while it is
        // already checked would fire nothing; the call with false is ignored by the listener.
        if (mIsDeleteCompleteFromOnePicActivityFlag) {
            if (mCbTotalChecked) {
                mCb_total.setChecked(false);
                mCb_total.setChecked(true);
            }
            if (mCbPicChecked) {
                mCb_pic.setChecked(false);
                mCb_pic.setChecked(true);
            }
            if (mCbVideoChecked) {
                mCb_video.setChecked(false);
                mCb_video.setChecked(true);
            }
            mIsDeleteCompleteFromOnePicActivityFlag = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onResume, no broadcasts are received, so replies or progress
        // sent while the screen is hidden are not applied.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void initData() {
        // The box is checked before any listener is attached at the lines below, so no
        // onCheckedChanged runs here; the first request is sent further down instead.
        mCb_total.setChecked(true);
        mCbTotalChecked = true;
        //在线数据
        if (mDownLoadInfoList == null) {
            mDownLoadInfoList = new ArrayList<>();
        }
        if (mDownLoadInfoListReceive == null) {
            mDownLoadInfoListReceive = new ArrayList<>();
        }
        mCb_total.setOnCheckedChangeListener(this);
        mCb_pic.setOnCheckedChangeListener(this);
        mCb_video.setOnCheckedChangeListener(this);
        if (mSocketService == null) {
            // SocketService is a shared instance, and this activity is handed to it as its
            // context.
            mSocketService = SocketService.getInstance();
            mSocketService.setContext(this);
        }
        //刚连接上套接字，需要读取文件列表
        if (mSocketService.mReadDone) {
            Log.e(TAG, "onActivityCreated: PhotoAlbumActivity 知道连接建立成功了");
            // Requests have the form "CMD_GETFCAMFILETYPE:" + normal, video or picture + "PAGE:" +
            // page number; "normal" is the one sent for the total box.
            mSocketService.sendMsg("CMD_GETFCAMFILETYPE:normalPAGE:1", false);
            mDownLoadType = TYPE_NORMAL;
        }

        mDownLoadFileListRecycleAdapter = new DownLoadFileListRecyclerAdapter(this, mDownLoadInfoList);
        // The grid has four spans: a header (view type 4) fills the whole line and a file (view
        // type 1) takes one span, so four thumbnails sit on each line under their day header.
        mGridLayoutManager = new GridLayoutManager(this, 4);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = mDownLoadFileListRecycleAdapter.getItemViewType(position);
                if (itemViewType == 4) {
                    return 4;
                } else if (itemViewType == 1) {
                    return 1;
                }

                return 0;
            }
        });
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.addItemDecoration(new SimpleDecoration(10, 0, 0, 15));
        // This listener loads further pages by watching for the user to reach the end of the list.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    int lastVisiblePosition = 0;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof GridLayoutManager) {
                        lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else if (layoutManager instanceof LinearLayoutManager) {
                        lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    Log.d("LoadMoreRecyclerView", "ChildCount: " + layoutManager.getChildCount()
                            + " lastvisiblePosition: " + lastVisiblePosition
                            + " ItemCount: " + layoutManager.getItemCount());
                    // A page is loaded only when some rows are laid out, the last visible position
                    // is the final item, and there are more items than rows on screen. For
                    // example, with 30 items and 12 laid out, reaching position 29 triggers a
                    // load; a list that fits on one screen never pages.
                    if (layoutManager.getChildCount() > 0
                            && lastVisiblePosition >= layoutManager.getItemCount() - 1
                            && layoutManager.getItemCount() > layoutManager.getChildCount()) {
                        Log.d("LoadMoreRecyclerView", "run onLoadMore");
                        // The page number goes up on every trigger, even when the check below
                        // sends no request.
                        mPageNum++;
                        // The next page is asked for only when the received count is a multiple of
                        // 10. For example, 20 records send a request and 17 do not. One request is
                        // sent per checked category flag.
                        if (mDownLoadInfoListReceive.size() % 10 == 0) {
                            if (mCbTotalChecked) {
                                mSocketService.sendMsg("CMD_GETFCAMFILETYPE:normalPAGE:" + mPageNum, false);
                            }
                            if (mCbVideoChecked) {
                                mSocketService.sendMsg("CMD_GETFCAMFILETYPE:videoPAGE:" + mPageNum, false);

                            }
                            if (mCbPicChecked) {
                                mSocketService.sendMsg("CMD_GETFCAMFILETYPE:picturePAGE:" + mPageNum, false);

                            }
                        }

                    }
                }
            }


        });

        mDownLoadFileListRecycleAdapter.setCustomClickListener(new CustomClickListener() {
            @Override
            public void setClickListener(View v, int position) {
                // Header rows above the tapped position are counted and subtracted. For example,
                // in [header, f1, f2, header, f3], tapping f3 at 4 sends index 2 with a copy of
                // the adapter's data.
                if (!mIsSelectMode) {
                    Log.e(TAG, "setClickListener: " + mDownLoadInfoList.get(position).toString());
                    int sum = 0;
                    for (int i = 0; i < position; i++) {
                        if (mDownLoadInfoList.get(i).getShowType() == 4) {
                            sum++;
                        }
                    }
                    ArrayList<DownLoadModel> list = new ArrayList<>();
                    list.addAll(mDownLoadFileListRecycleAdapter.mDataList);
                    Intent intent = new Intent(NewLocalActivity.this, NewShowOnePicActivity.class);
                    intent.putExtra("data", list);
                    intent.putExtra("position", position - sum);
                    intent.putExtra("type", "total");
                    startActivity(intent);
                    list.clear();
                } else {
                    // The flag is what the download and delete buttons read; the checked state
                    // drives the box drawn on the row. Both are flipped together so they stay
                    // equal.
                    DownLoadModel downLoadModel = mDownLoadInfoList.get(position);
                    mDownLoadInfoList.get(position).setFlag(!downLoadModel.isChecked());
                    mDownLoadInfoList.get(position).setChecked(!downLoadModel.isChecked());
                    mDownLoadFileListRecycleAdapter.notifyDataSetChanged();

                }
            }
        });
        mDownLoadFileListRecycleAdapter.setOnGroupItemClick(new DownLoadFileListRecyclerAdapter.onGroupItemClick() {
            @Override
            public void click(View v, int position, boolean isChecked) {
                // The row's own box sets that file; a header's select control sets every later row
                // with the same day.
                DownLoadModel downLoadModel = mDownLoadInfoList.get(position);
                Log.e(TAG, "click:v.getId()==" + v.getId());
                switch (v.getId()) {
                    case R.id.layout_download_item_checkbox:
                        if (isChecked) {
                            downLoadModel.setChecked(true);
                        } else {
                            downLoadModel.setChecked(false);

                        }
                        downLoadModel.setFlag(isChecked);
                        break;
                    case R.id.group_item_tv_select:
                        if (isChecked) {
                            // Marking starts just after the header and covers any later row of the
                            // same day, including another header of that day. Downloads and
                            // deletes keep only show type 1, so flagged headers have no effect.
                            for (int i = position + 1; i < mDownLoadInfoList.size(); i++) {
                                if (mDownLoadInfoList.get(i).getDownloadDay().equals(downLoadModel.getDownloadDay())) {
                                    mDownLoadInfoList.get(i).setFlag(true);
                                    mDownLoadInfoList.get(i).setChecked(true);
                                }
                            }
                        } else {
                            for (int i = position + 1; i < mDownLoadInfoList.size(); i++) {
                                if (mDownLoadInfoList.get(i).getDownloadDay().equals(downLoadModel.getDownloadDay())) {
                                    mDownLoadInfoList.get(i).setFlag(false);
                                    mDownLoadInfoList.get(i).setChecked(false);
                                }
                            }
                        }
                        break;

                }
                // Either branch needs a full redraw, because one header tap can change many rows.
                mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setAdapter(mDownLoadFileListRecycleAdapter);
    }


    private void initView() {
        mIv_back = ((ImageView) findViewById(R.id.act_new_local_iv_back));
        mCb_total = ((CheckBox) findViewById(R.id.act_new_local_cb_total));
        mCb_pic = ((CheckBox) findViewById(R.id.act_new_local_cb_pic));
        mCb_video = ((CheckBox) findViewById(R.id.act_new_local_cb_video));
        mRecyclerView = ((RecyclerView) findViewById(R.id.act_new_local_recyclerview));
        mProgressBar = ((ProgressBar) findViewById(R.id.act_new_local_pb));
        mTv_select = ((TextView) findViewById(R.id.act_new_local_tv_select));
        mTv_delete = ((TextView) findViewById(R.id.act_new_local_tv_delete));
        mTv_download = ((TextView) findViewById(R.id.act_new_local_tv_download));
        mArl_downloadDeleteItem = (AutoRelativeLayout) findViewById(R.id.act_new_local_arl_delete_download_item);
    }


    /**
     * One reply can hold several records, each ended by "END", and each piece is parsed on its
     * own. An empty reply returns before the split.
     */
    private void dealReceiveData(String msg) {
        Log.e(TAG, "dealReceiveData: " + msg);
        if (msg.isEmpty()) {//收到信息为空 ，退出
            return;
        }
        String[] data = msg.split("END");
        for (int i = 0; i < data.length; i++) {
            // The first piece still starts with the reply prefix; parseMsg drops everything before
            // "NAME:".
            parseMsg(data[i]);
        }
    }

    /**
     * 解析一条文件信息：NAME:...TYPE:...PATH:...FORM:...SIZE:...DAY:...TIME:...COUNT:...
     */
    private void parseMsg(String msg) {
        Log.e(TAG, "parseMsg: " + msg);
        // All eight labels must be present, otherwise the piece is silently skipped; this is the
        // case for the remainder after the final "END".
        if (msg.contains("NAME:") && msg.contains("TYPE:") && msg.contains("PATH:") && msg.contains("FORM:") && msg.contains("SIZE:") && msg.contains("DAY:") && msg.contains("TIME:") && msg.contains("COUNT:")) {
            // Each value is the text between its label and the next one, read in a fixed order.
            // For example, "NAME:a.jpgTYPE:normalPATH:/xFORM:jpgSIZE:12DAY:d1TIME:t1COUNT:3"
            // yields a.jpg, normal, /x, jpg, 12, d1 and t1, and the COUNT value is not used.
            String msgName = msg.split("NAME:")[1];
            String[] msgName2 = msgName.split("TYPE:");
            String name = msgName2[0];
            String[] msgType2 = msgName2[1].split("PATH:");
            String type = msgType2[0];
            String[] msgPath2 = msgType2[1].split("FORM:");
            String path = msgPath2[0];
            String[] msgForm2 = msgPath2[1].split("SIZE:");
            String form = msgForm2[0];
            String[] msgSize2 = msgForm2[1].split("DAY:");
            String size = msgSize2[0];
            String[] msgDay2 = msgSize2[1].split("TIME:");
            // A record is kept only when "TIME:" splits the rest into exactly two parts.
            if (msgDay2.length == 2) {
                String day = msgDay2[0];
                String time = msgDay2[1].split("COUNT:")[0];
                // The third argument is the record's index in the receive list. The second is 1,
                // where the group rows built by the sort methods pass 4.
                DownLoadModel downLoadModel = new DownLoadModel(0, 1, mDownLoadInfoListReceive.size(), path, 0,
                        name, size, day, time, type, form);
                mDownLoadInfoListReceive.add(downLoadModel);
            }

        }


    }

    /**
     * 初始化删除弹出popwindow
     */
    private void initDeletePopwindown() {
        // The view and popup are created only once; on later calls the child views are looked up
        // again and the same window is reused.
        if (downloadDeleteView_popWindown == null) {
            //给popWindown引入布局
            downloadDeleteView_popWindown = LayoutInflater.from(this).inflate(R.layout.layout_popwin_delete_newlocal, null);
        }
        mIv_deleteCancleX = (ImageView) downloadDeleteView_popWindown.findViewById(R.id.layout_newlocal_delete_popwin_iv_cancelx);
        mTv_num_delete = (TextView) downloadDeleteView_popWindown.findViewById(R.id.layout_newlocal_delete_popwin_tv_num);
        mIv_deleteCancleX.setOnClickListener(this);

        if (deletePopWindown == null) {
            //创建popWindown对象
            deletePopWindown = new PopupWindow(downloadDeleteView_popWindown, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            deletePopWindown.setOutsideTouchable(false);
            deletePopWindown.setFocusable(false);

        }
    }

    /**
     * 初始化下载弹出popwondown
     */
    private void initDownloadProgressPopwindown() {
        // Built the same way as the delete popup: inflated once, full screen, and closed only by
        // its cancel icon or when the queue empties.
        if (downloadView_popWindown == null) {
            //给popWindown引入布局
            downloadView_popWindown = LayoutInflater.from(this).inflate(R.layout.layout_popwin_downloadprogress_newlocal, null);
        }
        mIv_cancleX = (ImageView) downloadView_popWindown.findViewById(R.id.layout_newlocal_download_popwin_iv_cancelx);
        mProgressBar_download = (ProgressBar) downloadView_popWindown.findViewById(R.id.layout_newlocal_download_popwin_progressBar);
        mTv_progress = (TextView) downloadView_popWindown.findViewById(R.id.layout_newlocal_download_popwin_tv_progress);
        mTv_num_download = (TextView) downloadView_popWindown.findViewById(R.id.layout_newlocal_download_popwin_tv_num);
        mIv_cancleX.setOnClickListener(this);

        if (downloadPopWindown == null) {
            //创建popWindown对象
            downloadPopWindown = new PopupWindow(downloadView_popWindown, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            downloadPopWindown.setOutsideTouchable(false);
            downloadPopWindown.setFocusable(false);

        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Socket replies are handed to dealSocketRevMsg, which passes them to mHandler.
            if ("ACTION_DOWNLOAD_FRAGMENT".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                Log.e(TAG, "onReceive: SocketService.ACTION_DOWNLOAD_FRAGMENT=" + msg);
                dealSocketRevMsg(msg);
            } else if ("ACTION_UPDATE".equals(intent.getAction())) {
                // The file last started, or last reporting progress, is kept in mFileInfoUpdate so
                // the cancel X can stop the download currently running.
                int finished = intent.getIntExtra("finished", 0);
                Log.e(TAG, "onReceive: 下载更新 ==" + finished);
                // The "finished" extra is written to the bar and the label as a percent; the
                // default is 0.
                mProgressBar_download.setProgress(finished);
                mTv_progress.setText(finished + "%");
                mFileInfoUpdate = (DownLoadModel) intent.getSerializableExtra("fileInfo");

            } else if ("ACTION_FINISHED".equals(intent.getAction())) {

                //下载结束
                Log.d(TAG, "下载结束");
                //更新进度条
                mProgressBar_download.setProgress(100);
                DownLoadModel downLoadModel = (DownLoadModel) intent.getSerializableExtra("fileInfo");

                // The finished file is passed to moveFile and then to checkFile before its rows
                // are marked as openable.
                moveFile(downLoadModel);
                checkFile(downLoadModel);

                //改变界面显示
                for (int i = 0; i < mDownLoadInfoList.size(); i++) {
                    if (downLoadModel.getFileName().equals(mDownLoadInfoList.get(i).getFileName())) {
                        mDownLoadInfoList.get(i).setType(DownLoadModel.TYPE_OPEN);
                    }
                }
                // This shows the number of the file that starts next. For example, with 3 in the
                // run and 2 still waiting, it shows "2/3".
                mTv_num_download.setText(mPreDownLoadCount - mPreDownloadArray.size() + 1 + "/" + mPreDownLoadCount);
                if (mPreDownloadArray.size() != 0) {
                    // The next file is taken from the front of the queue and the bar is reset for
                    // it.
                    startDownLoadFile(mPreDownloadArray.get(0));
                    mPreDownloadArray.remove(0);
                    mProgressBar_download.setProgress(0);
                    mTv_progress.setText("0%");
                } else {
                    // With the queue empty, select mode ends and the popup closes.
                    if (downloadPopWindown != null) {
                        cancelAll();
                        downloadPopWindown.dismiss();
                    }
                    mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                }


            } else if ("ACTION_PAUSE".equals(intent.getAction())) {
                //下载暂停
            }

        }
    };

    private void dealSocketRevMsg(String msg) {
        // A new Message is built for each reply; the reply text travels in obj.
        Message message = new Message();
        if (msg.startsWith(CMD_GETCAMFILENAME)) {
            message.what = MSG_LOAD_FINISH;
            message.obj = msg;
            mHandler.sendMessage(message);
        } else if (msg.startsWith(CMD_DELSUCCESS)) {
            message.what = MSG_DELETE_FINISH;
            message.obj = msg;
            mHandler.sendMessage(message);
        } else if (msg.startsWith(CMD_DELFAULT)) {
            message.what = MSG_DELETE_FAULT;
            message.obj = msg;
            mHandler.sendMessage(message);
        } else if (msg.startsWith(CMD_ACK_GETCAMFILE)) {
            Log.e(TAG, "dealSocketRevMsg: 完成文件列表,mDownLoadType" + mDownLoadType);
            // A CMD_ACK_GETCAMFILE reply only hides the loading spinner; it sends nothing to the
            // handler.
            if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 对下载文件进行分组
     */
    private void sortDownLoadInfoListReceive() {
        // The display list is rebuilt from the receive list in arrival order, with no sorting. A
        // header goes in each time the day differs from the previous file's day. For example, days
        // A, A, B give [H(A), f, f, H(B), f], while A, B, A give three headers.
        mDownLoadInfoList.clear();
        for (int i = 0; i < mDownLoadInfoListReceive.size(); i++) {
            DownLoadModel downLoadModel = mDownLoadInfoListReceive.get(i);
            // Records moved to mDeletedList are skipped by a contains check, so deleted files stay
            // hidden when later pages rebuild the list.
            if (mDeletedList.contains(downLoadModel)) {
                continue;
            }
            if (mFileDayTemp == null) {
                // The header takes the current file's directory, name and day, and its id is its
                // position in the display list.
                DownLoadModel downLoadModelGroup = new DownLoadModel(0, 4, mDownLoadInfoList.size(),
                        downLoadModel.getDirectory(), -1, downLoadModel.getFileName(), null,
                        downLoadModel.getDownloadDay(), null, null, null);
                mDownLoadInfoList.add(downLoadModelGroup);
            }
            if (mFileDayTemp != null && !mFileDayTemp.equals(downLoadModel.getDownloadDay())) {
                DownLoadModel downLoadModelGroup = new DownLoadModel(0, 4, mDownLoadInfoList.size(),
                        downLoadModel.getDirectory(), -1, downLoadModel.getFileName(), null,
                        downLoadModel.getDownloadDay(), null, null, null);
                mDownLoadInfoList.add(downLoadModelGroup);
            }

            mDownLoadInfoList.add(mDownLoadInfoListReceive.get(i));
            mFileDayTemp = downLoadModel.getDownloadDay();
        }


    }

    /**
     * 对本地文件进行分组
     */
    public void sortDownLoadInfoList() {
        // Sorts the display list by day, newest first, then copies it into a new list with a
        // header before each day, copies it back and renumbers the ids 0..n-1.
        ArrayList<DownLoadModel> downLoadInfoList = new ArrayList<>();
        //通过倒叙对下载文件按时间排序（最新时间放在最前面）
        Collections.sort(mDownLoadInfoList, new Comparator<DownLoadModel>() {
            @Override
            public int compare(DownLoadModel lhs, DownLoadModel rhs) {
                // Days are compared as strings, so the newest-first order holds only when day
                // strings sort lexically in time order.
                return rhs.getDownloadDay().compareTo(lhs.getDownloadDay());
            }
        });

        for (int i = 0; i < mDownLoadInfoList.size(); i++) {
            DownLoadModel downLoadModel = mDownLoadInfoList.get(i);
            // mFileDayTemp is not reset here, so callers set it to null first for the list to
            // begin with a header.
            if (mFileDayTemp == null) {
                downLoadInfoList.add(new DownLoadModel(
                        0,
                        4,
                        mDownLoadInfoList.size(),
                        downLoadModel.getDirectory(),
                        -1,
                        downLoadModel.getFileName(),
                        null,
                        downLoadModel.getDownloadDay(),
                        null,
                        null,
                        null

                ));
            }
            if (mFileDayTemp != null && !mFileDayTemp.equals(downLoadModel.getDownloadDay())) {
                downLoadInfoList.add(new DownLoadModel(
                        0,
                        4,
                        mDownLoadInfoList.size(),
                        downLoadModel.getDirectory(),
                        -1,
                        downLoadModel.getFileName(),
                        null,
                        downLoadModel.getDownloadDay(),
                        null,
                        null,
                        null

                ));
            }
            downLoadInfoList.add(mDownLoadInfoList.get(i));
            mFileDayTemp = downLoadModel.getDownloadDay();
        }
        mDownLoadInfoList.clear();
        mDownLoadInfoList.addAll(downLoadInfoList);
        for (int i = 0; i < mDownLoadInfoList.size(); i++) {
            Log.e("qqq", "sortDownLoadInfoList: " + mDownLoadInfoList.get(i).toString());
            // The ids are renumbered to list positions because inserting the headers shifted every
            // file.
            mDownLoadInfoList.get(i).setId(i);
        }
        downLoadInfoList.clear();

    }

    /**
     * 收到eventBus的通知，更新删除的条目
     */
    @Subscribe
    public void onEventMainThread(EventBusMessage bean) {
        // A "deleteItem" event removes the file rows with the deleted name and records them in
        // mDeletedList.
        if ("deleteItem".equals(bean.message)) {
            DownLoadModel bean1 = bean.getModel();
            for (int i = 0; i < mDownLoadInfoList.size(); i++) {
                if (mDownLoadInfoList.get(i).getShowType() == 4)
                    continue;
                if (mDownLoadInfoList.get(i).getFileName().equals(bean1.getFileName())) {
                    mDeletedList.add(mDownLoadInfoList.remove(i));
                }
            }
            // Empty groups are then removed: a header goes when the row after it has a different
            // day or when it is the last row. For example, [H(A), H(B), f(B)] loses H(A), and
            // [H(A), f(A), H(B)] loses H(B).
            for (int i = 0; i < mDownLoadInfoList.size(); ) {
                DownLoadModel group = mDownLoadInfoList.get(i);
                i++;
                //如果遇到组头，看看是否需要删除
                if (group.getShowType() == 4) {
                    if (i < mDownLoadInfoList.size()) {
                        String day = mDownLoadInfoList.get(i).getDownloadDay();
                        if (!group.getDownloadDay().equals(day)) {
                            mDownLoadInfoList.remove(i - 1);
                        }
                    } else if (i == mDownLoadInfoList.size() && group.getShowType() == 4) {//最后一个是组头，删除
                        mDownLoadInfoList.remove(i - 1);
                    }
                }
            }


            // The adapter is pointed back at the same list object before the redraw.
            mDownLoadFileListRecycleAdapter.mDataList = mDownLoadInfoList;
            mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
            if (mDownLoadInfoList.size() == 0) {
                // An emptied list makes onResume reload the current category when the user returns
                // from the viewer.
                mIsDeleteCompleteFromOnePicActivityFlag = true;
            }
        } else if ("downloadFinished".equals(bean.message)) {
            DownLoadModel downLoadModel = bean.getModel();
            // A "downloadFinished" event passes the file to checkFile and redraws the list.
            checkFile(downLoadModel);
            mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
        }


    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FINISH:
                    // The new page's records are added to the receive list, and the whole display
                    // list is rebuilt from all pages. mFileDayTemp is reset first so that the
                    // first row gets a header.
                    dealReceiveData(msg.obj.toString());
                    mFileDayTemp = null;
                    sortDownLoadInfoListReceive();
                    mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case MSG_DELETE_FINISH:
                    // The reply is matched to the front of the queue by name, not by its own text.
                    // The first file row with that name is moved to mDeletedList, its index is
                    // saved, and the front of the queue is removed.
                    for (int i = 0; i < mDownLoadInfoList.size(); i++) {
                        if (preDeleteArray.size() != 0 && mDownLoadInfoList.get(i).getShowType() == 1 && mDownLoadInfoList.get(i).getFileName().equals(preDeleteArray.get(0).getFileName())) {
                            mDeletedList.add(mDownLoadInfoList.remove(i));
                            preSaveDeleteArray.add(i);
                            preDeleteArray.remove(0);
                            break;
                        }
                    }
                    Log.e(TAG, "handleMessageaaa:preDeleteArray.size()= " + preDeleteArray.size());
                    // This shows how many deletes are done. For example, with 3 in the run and 2
                    // left, it shows "1/3".
                    mTv_num_delete.setText(mPreDeleteCount - preDeleteArray.size() + "/" + mPreDeleteCount);

                    // The next delete is sent only after this reply, so at most one delete command
                    // is outstanding.
                    if (preDeleteArray.size() != 0) {

                        DownLoadModel downLoadModel = preDeleteArray.get(0);
                        Log.e(TAG, "handleMessage: downLoadModel.getLoadStatus()==" + downLoadModel.getLoadStatus());
                        deleteItem(downLoadModel);

                    } else {
                        // The run is over, so headers left without files are removed: a header
                        // that is the last row, one followed by another header, or one followed by
                        // a different day, and a lone header left as the only row. CancleTag is
                        // called with each index before its row is removed.
                        preSaveDeleteArray.clear();
                        Log.e(TAG, "handleMessage: mDownLoadInfoList.size()=" + mDownLoadInfoList.size());
                        for (int i = 0; i < mDownLoadInfoList.size(); i++) {
                            if (mDownLoadInfoList.get(i).getShowType() == 4) {
                                if (i + 1 == mDownLoadInfoList.size()) {
                                    mDownLoadFileListRecycleAdapter.CancleTag(i);
                                    mDownLoadInfoList.remove(i);
                                } else {
                                    if (mDownLoadInfoList.get(i + 1).getShowType() == 4) {
                                        mDownLoadFileListRecycleAdapter.CancleTag(i);
                                        mDownLoadInfoList.remove(i);
                                    }
                                    if (i + 1 == mDownLoadInfoList.size() ||
                                            !mDownLoadInfoList.get(i).getDownloadDay().equals(mDownLoadInfoList.get(i + 1).getDownloadDay())) {//如果收到的文件列表里最后一个是组头，移除
                                        if (i + 1 < mDownLoadInfoList.size() &&
                                                !mDownLoadInfoList.get(i).getDownloadDay().equals(mDownLoadInfoList.get(i + 1).getDownloadDay())) {//如果收到的组头里下面不跟文件，移除
                                            mDownLoadFileListRecycleAdapter.CancleTag(i);
                                            mDownLoadInfoList.remove(i);
                                        }
                                        if (mDownLoadInfoList.size() == 1 && mDownLoadInfoList.get(0).getShowType() == 4) {
                                            mDownLoadFileListRecycleAdapter.CancleTag(0);
                                            mDownLoadInfoList.remove(0);
                                        }
                                    }
                                }

                            }
                        }

                        cancelAll();

                        mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                        Log.e(TAG, "handleMessage: size=" + mDownLoadInfoList.size());
                        // Once every file is gone, both lists are cleared and page 1 of each
                        // checked category is requested again, with the spinner shown.
                        if (mDownLoadInfoList.size() == 0) {
                            mDownLoadInfoListReceive.clear();
                            mDownLoadInfoList.clear();
                            if (mCbTotalChecked && mSocketService.mReadDone) {
                                mProgressBar.setVisibility(View.VISIBLE);
                                mSocketService.sendMsg("CMD_GETFCAMFILETYPE:normalPAGE:1", false);
                                mDownLoadType = TYPE_NORMAL;
                            }
                            if (mCbVideoChecked && mSocketService.mReadDone) {
                                mProgressBar.setVisibility(View.VISIBLE);
                                mSocketService.sendMsg("CMD_GETFCAMFILETYPE:videoPAGE:1", false);
                                mDownLoadType = TYPE_NORMAL;
                            }
                            if (mCbPicChecked && mSocketService.mReadDone) {
                                mProgressBar.setVisibility(View.VISIBLE);
                                mSocketService.sendMsg("CMD_GETFCAMFILETYPE:picturePAGE:1", false);
                                mDownLoadType = TYPE_NORMAL;
                            }
                        }
                        mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                        if (deletePopWindown != null) {
                            deletePopWindown.dismiss();
                        }


                    }
                    // This flag is set after every success reply, whether or not more deletes
                    // remain in the queue.
                    ConnectIP.mDelFinish = true;
                    break;
                case MSG_DELETE_FAULT:

                    // The queue is emptied before the size check, so the branch below runs the
                    // header clean-up, leaves select mode and closes the popup, as after a
                    // finished run.
                    preDeleteArray.clear();
                    Toast.makeText(NewLocalActivity.this, getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                    if (preDeleteArray.size() != 0) {

                        DownLoadModel downLoadModel = preDeleteArray.get(0);
                        Log.e(TAG, "handleMessage: downLoadModel.getLoadStatus()==" + downLoadModel.getLoadStatus());
                        deleteItem(downLoadModel);

                    } else {
                        for (int i = 0; i < mDownLoadInfoList.size(); i++) {
                            if (mDownLoadInfoList.get(i).getShowType() == 4) {
                                if (i + 1 == mDownLoadInfoList.size()) {
                                    mDownLoadFileListRecycleAdapter.CancleTag(i);
                                    mDownLoadInfoList.remove(i);
                                } else {
                                    if (mDownLoadInfoList.get(i + 1).getShowType() == 4) {
                                        mDownLoadFileListRecycleAdapter.CancleTag(i);
                                        mDownLoadInfoList.remove(i);
                                    }
                                    if (i + 1 == mDownLoadInfoList.size() ||
                                            !mDownLoadInfoList.get(i).getDownloadDay().equals(mDownLoadInfoList.get(i + 1).getDownloadDay())) {//如果收到的文件列表里最后一个是组头，移除
                                        if (i + 1 < mDownLoadInfoList.size() &&
                                                !mDownLoadInfoList.get(i).getDownloadDay().equals(mDownLoadInfoList.get(i + 1).getDownloadDay())) {//如果收到的组头里下面不跟文件，移除
                                            mDownLoadFileListRecycleAdapter.CancleTag(i);
                                            mDownLoadInfoList.remove(i);
                                        }
                                        if (mDownLoadInfoList.size() == 1 && mDownLoadInfoList.get(0).getShowType() == 4) {
                                            mDownLoadFileListRecycleAdapter.CancleTag(0);
                                            mDownLoadInfoList.remove(0);
                                        }
                                    }
                                }

                            }
                        }

                        cancelAll();

                        mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                        if (deletePopWindown != null) {
                            deletePopWindown.dismiss();
                        }


                    }
                    break;
                case MSG_IMAGE_FINISH:

                    break;
                case MSG_FILELOAD_FINISH:
                    Log.e(TAG, "handleMessage: mDownLoadInfoList==" + mDownLoadInfoList.size());
                    // This only hides the spinner; the list is not touched.
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case SEND_CMMOND_FIRST:
                    Log.e(TAG, "handleMessage: 再次判断连接是否成功" + mSocketService.mReadDone);
                    // This request carries no PAGE part and passes true as the second argument,
                    // unlike the paged requests.
                    mSocketService.sendMsg("CMD_GETFCAMFILETYPE:normal", true);
                    mDownLoadType = TYPE_NORMAL;
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_new_local_iv_back:
                finish();
                break;
            case R.id.act_new_local_tv_select:
                // The label text decides the mode: if it reads "select", select mode starts; any
                // other text ends it through cancelAll.
                if (mTv_select.getText().toString().equals(getString(R.string.select))) {
                    mDownLoadFileListRecycleAdapter.setSlect(true);
                    mTv_select.setText(getString(R.string.cancel));
                    mArl_downloadDeleteItem.setVisibility(View.VISIBLE);
                    mIsSelectMode = true;
                } else {
                    cancelAll();

                }
                mDownLoadFileListRecycleAdapter.notifyDataSetChanged();

                break;
            case R.id.act_new_local_tv_download:
                //当显示下载或删除，不给点击
                if (downloadPopWindown.isShowing() | deletePopWindown.isShowing()) {
                    return;
                }
                if (mPreDownloadArray == null) {
                    mPreDownloadArray = new ArrayList<>();
                }
                mPreDownloadArray.clear();
                for (int i = 0; i < mDownLoadInfoList.size(); i++) {
                    //遍历看看哪些条目是被勾选了，遍历出来
                    if (mDownLoadInfoList.get(i).getShowType() == 1 && mDownLoadInfoList.get(i).getFlag()) {
                        if (mDownLoadInfoList.get(i).getFinished() != 100) {
                            mPreDownloadArray.add(mDownLoadInfoList.get(i));
                        }

                    }

                }
                if (mPreDownloadArray.size() == 0) {//如果选取的item为0，提示用户
                    Toast.makeText(this, getString(R.string.no_select_item), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (downloadPopWindown != null) {
                    downloadPopWindown.showAtLocation(getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                }
                mPreDownLoadCount = mPreDownloadArray.size();
                //开启下载服务，开始下载
                startDownLoadFile(mPreDownloadArray.get(0));
                mPreDownloadArray.remove(0);
                mTv_num_download.setText(mPreDownLoadCount - mPreDownloadArray.size() + "/" + mPreDownLoadCount);


                break;
            case R.id.act_new_local_tv_delete:
                //当显示下载或删除，不给点击
                if (downloadPopWindown.isShowing() | deletePopWindown.isShowing()) {
                    return;
                }

                if (preDeleteArray == null) {
                    preDeleteArray = new ArrayList<>();
                }
                if (preSaveDeleteArray == null) {
                    preSaveDeleteArray = new ArrayList<>();
                }
                preDeleteArray.clear();
                for (int i = 0; i < mDownLoadInfoList.size(); i++) {
                    //遍历看看哪些条目是被勾选了，遍历出来
                    if (mDownLoadInfoList.get(i).getFlag() && mDownLoadInfoList.get(i).getShowType() == 1) {
                        preDeleteArray.add(mDownLoadInfoList.get(i));
                    }

                }
                if (preDeleteArray.size() == 0) {//没有选中要删除的条目，提示用户
                    Toast.makeText(this, getString(R.string.no_select_item_delete), Toast.LENGTH_SHORT).show();
                    return;
                }
                //发命令，删除
                if (mAlertDialog == null) {
                    mAlertDialog = new DialogUtils().showAlert(this, getString(R.string.ensure_delete), new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(AlertDialog alertDialog, View v) {
                            switch (v.getId()) {
                                case R.id.btn_cancel:
                                    alertDialog.dismiss();
                                    mAlertDialog = null;
                                    break;
                                case R.id.btn_comfirm:
                                    ensureDelete();
                                    alertDialog.dismiss();
                                    mAlertDialog = null;
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.layout_newlocal_download_popwin_iv_cancelx:
                //停止下载
                if (mFileInfoUpdate != null) {
                    stopDownLoadFile(mFileInfoUpdate);
                }

                if (mPreDownloadArray != null) {
                    mPreDownloadArray.clear();
                }
                cancelAll();
                //停止popwindow
                downloadPopWindown.dismiss();
                mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                break;

            case R.id.layout_newlocal_delete_popwin_iv_cancelx:
                // Rows that are still flagged and already in mDeletedList are taken off the list.
                for (int i = 0; i < mDownLoadInfoList.size(); i++) {
                    if (mDownLoadInfoList.get(i).getFlag() && mDeletedList.contains(mDownLoadInfoList.get(i))) {
                        mDownLoadInfoList.remove(i);

                    }
                }
                // Only the delete in flight stays pending, so its reply still takes its row off
                // the list and sends no further delete.
                if (preDeleteArray != null && preDeleteArray.size() > 1) {
                    preDeleteArray.subList(1, preDeleteArray.size()).clear();
                }
                if (preSaveDeleteArray != null) {
                    preSaveDeleteArray.clear();
                }

                deletePopWindown.dismiss();
                mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                break;

        }
    }

    private void ensureDelete() {
        if (deletePopWindown != null) {
            deletePopWindown.showAtLocation(getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
        }
        // The total is taken before the first delete is sent. The first file stays in the queue
        // until its reply arrives, hence the +1: for 3 files the text reads "1/3".
        mPreDeleteCount = preDeleteArray.size();
        deleteItem(preDeleteArray.get(0));
        mTv_num_delete.setText(mPreDeleteCount - preDeleteArray.size() + 1 + "/" + mPreDeleteCount);
    }

    /**
     * This leaves select mode: the adapter stops showing boxes, the label returns to "select",
     * every row's flag and check mark are cleared and the bottom bar is hidden.
     */
    private void cancelAll() {
        mIsSelectMode = false;
        if (mDownLoadFileListRecycleAdapter != null) {
            mDownLoadFileListRecycleAdapter.setSlect(false);
        }
        mTv_select.setText(getString(R.string.select));

        for (int i = 0; i < mDownLoadInfoList.size(); i++) {
            mDownLoadInfoList.get(i).setFlag(false);
            mDownLoadInfoList.get(i).setChecked(false);

        }
        if (mArl_downloadDeleteItem.getVisibility() == View.VISIBLE) {
            mArl_downloadDeleteItem.setVisibility(View.GONE);
        }
    }

    private void deleteItem(DownLoadModel downLoadModel) {
        //如果已经开始下载，那么在删除前需停止下载
        if (downLoadModel.getLoadStatus()) {
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction("ACTION_STOP");
            intent.putExtra("fileInfo", downLoadModel);
            intent.putExtra("isDeleteFile", true);
            startService(intent);

        } else {
            deleteFile(DownloadService.DOWNLOAD_PATH, downLoadModel.getFileName());
            deleteFile(DownloadService.DOWNLOAD_PATH, downLoadModel.getXmlFileName());
        }

        // The remote delete is sent in every case, in the form "CMD_DELFCAMFILENAME:" + name +
        // "TYPE:" + type + "FORM:" + form + "END"; its reply comes back as CMD_DELSUCCESS or
        // CMD_DELFAULT.
        mSocketService.sendMsg("CMD_DELFCAMFILENAME:" + downLoadModel.getFileName() + "TYPE:" + downLoadModel.getDownloadType() + "FORM:" + downLoadModel.getDownloadForm() + "END", false);


    }

    private void startDownLoadFile(DownLoadModel downLoadModel) {//选择文件进行下载
        // The file is passed to DownloadService as the "fileInfo" extra with ACTION_START, and it
        // becomes mFileInfoUpdate so the cancel icon can stop it.
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("ACTION_START");
        intent.putExtra("fileInfo", downLoadModel);
        startService(intent);
        mFileInfoUpdate = downLoadModel;

        Log.e(TAG, "downloadFile: 启动服务");
        // deleteFile is called for the file's xml name in DOWNLOAD_PATH each time a download is
        // started.
        deleteFile(DownloadService.DOWNLOAD_PATH, downLoadModel.getXmlFileName());
    }

    private void stopDownLoadFile(DownLoadModel downLoadModel) {//停止下载选中的文件
        // ACTION_STOP goes with isDeleteFile set to true, and the file's xml name is also deleted
        // from DOWNLOAD_PATH.
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("ACTION_STOP");
        intent.putExtra("fileInfo", downLoadModel);
        intent.putExtra("isDeleteFile", true);
        startService(intent);
        Log.e(TAG, "downloadFile: 启动服务");
        deleteFile(DownloadService.DOWNLOAD_PATH, downLoadModel.getXmlFileName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The EventBus registration made in initListener ends here. The popups are dismissed so
        // their windows do not outlive the activity.
        EventBus.getDefault().unregister(this);
        downloadPopWindown.dismiss();
        deletePopWindown.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a change to checked reacts. The boxes unchecked by each branch call back with false
        // and are ignored, so the three boxes act as a group where one is chosen.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.act_new_local_cb_total:
                    Log.e(TAG, "onCheckedChanged: mCb_total");
                    // Each branch sets its own flag, clears the other two, ends select mode,
                    // empties both lists, shows the spinner, resets the page to 1 and requests
                    // page 1 of its category if mReadDone is true.
                    mCbTotalChecked = true;
                    mCbPicChecked = false;
                    mCbVideoChecked = false;
                    mCb_video.setChecked(false);
                    mCb_pic.setChecked(false);
                    cancelAll();
                    mDownLoadInfoListReceive.clear();
                    mDownLoadInfoList.clear();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPageNum= 1;
                    if (mSocketService.mReadDone) {
                        Log.e(TAG, "onActivityCreated: PhotoAlbumActivity 知道连接建立成功了");
                        mSocketService.sendMsg("CMD_GETFCAMFILETYPE:normalPAGE:1", false);
                        mDownLoadType = TYPE_NORMAL;
                    }
                    mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                    break;
                case R.id.act_new_local_cb_video:
                    Log.e(TAG, "onCheckedChanged: cb_video");
                    mCbVideoChecked = true;
                    mCbPicChecked = false;
                    mCbTotalChecked = false;
                    mCb_total.setChecked(false);
                    mCb_pic.setChecked(false);
                    cancelAll();
                    mDownLoadInfoListReceive.clear();
                    mDownLoadInfoList.clear();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPageNum= 1;
                    if (mSocketService.mReadDone) {
                        Log.e(TAG, "onActivityCreated: PhotoAlbumActivity 知道连接建立成功了");
                        mSocketService.sendMsg("CMD_GETFCAMFILETYPE:videoPAGE:1", false);
                        mDownLoadType = TYPE_NORMAL;
                    }
                    mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                    break;
                case R.id.act_new_local_cb_pic:
                    Log.e(TAG, "onCheckedChanged: cb_pic");
                    mCbPicChecked = true;
                    mCbTotalChecked = false;
                    mCbVideoChecked = false;
                    mCb_video.setChecked(false);
                    mCb_total.setChecked(false);
                    cancelAll();
                    mDownLoadInfoListReceive.clear();
                    mDownLoadInfoList.clear();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPageNum= 1;
                    if (mSocketService.mReadDone) {
                        Log.e(TAG, "onActivityCreated: PhotoAlbumActivity 知道连接建立成功了");
                        mSocketService.sendMsg("CMD_GETFCAMFILETYPE:picturePAGE:1", false);
                        mDownLoadType = TYPE_NORMAL;
                    }
                    mDownLoadFileListRecycleAdapter.notifyDataSetChanged();
                    break;
            }

        }
    }



}
