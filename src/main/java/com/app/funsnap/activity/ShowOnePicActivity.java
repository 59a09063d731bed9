/*
 * Pages through the pictures in an album list passed in the intent. The "data" list is copied with
 * every video entry dropped, and a ViewPager shows the rest, opening on the entry whose position
 * field equals the "position" extra. Tapping a page or the command bar toggles that bar. Delete
 * asks for confirmation, posts an EventBus message with the entry's position field when its file
 * exists, and removes the page from the adapter. Share hands the current page's path to
 * FileUtils.share.
 */
package com.app.funsnap.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.R;
import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.adapter.ViewPagerAdapter;
import com.app.funsnap.base.MyApplication;
import com.app.funsnap.bean.ShowAlbumModel;
import com.app.funsnap.utils.FileUtils;
import com.app.funsnap.viewpager.ImageViewHolder;
import com.app.funsnap.viewpager.ViewPagerHolder;
import com.app.funsnap.viewpager.ViewPagerHolderCreator;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ShowOnePicActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ShowPicActivity.class.getName();

    private ImageView mIv_back;
    private ImageView mIv_delete;
    private TextView mTv_share;
    private TextView mTv_edit;
    private ViewPager mViewPager;
    private ViewPagerAdapter<ShowAlbumModel> mShowAlbumModelViewPagerAdapter;
    private ArrayList<ShowAlbumModel> mData;
    private ImageViewHolder mImageViewHolder;
    private ArrayList<ShowAlbumModel> mShowAlbumModelPicList;
    private AutoRelativeLayout mArl_command;
    private String mUrl;
    private int mPosition;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_one_pic);
        getSupportActionBar().hide();
        MyApplication.getInstance().addActivity(this);
        initView();
        initListener();
        initData();
    }

    private void initData() {
        // The "data" extra must be present, as dealData copies it with addAll and the log below
        // reads its size.
        mData = getIntent().getParcelableArrayListExtra("data");
        dealData(mData);
        // Defaults to -1 when the extra is missing; getCurrentPosition then finds no match unless
        // an entry's position field is itself -1.
        mPosition = getIntent().getIntExtra("position", -1);
        Log.e(TAG, "initData: " + mData.size() + "position=" + mPosition + "mShowAlbumModelPicList=" + mShowAlbumModelPicList.size());


        mShowAlbumModelViewPagerAdapter = new ViewPagerAdapter<>(new ViewPagerHolderCreator() {

            @Override
            public ViewPagerHolder createViewHolder() {
                // Created once and returned for every page, so all pages share this one holder
                // instance.
                if (mImageViewHolder == null) {
                    mImageViewHolder = new ImageViewHolder();
                }
                return mImageViewHolder;
            }
        }, mShowAlbumModelPicList);
        mViewPager.setAdapter(mShowAlbumModelViewPagerAdapter);
        // Leaves a gap of 80 pixels between neighbouring pages while swiping.
        mViewPager.setPageMargin(80);
        // The extra is matched against the entries' position fields rather than used as a page
        // index, because videos were removed; e.g. a picture list with position fields 1 and 2 and
        // an extra of 2 opens page 1.
        mViewPager.setCurrentItem(getCurrentPosition(mPosition));
        mShowAlbumModelViewPagerAdapter.setOnClickLister(new ViewPagerAdapter.clickLister() {
            @Override
            public void onClick(View view, int position) {
                Log.e(TAG, "onClick: position=" + position);
                // A tap on a page toggles the command bar the same way a tap on the bar does in
                // onClick.
                if (mArl_command.getVisibility() == View.VISIBLE) {
                    mArl_command.setVisibility(View.GONE);
                } else {
                    mArl_command.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * 从传过来的图片和视频集合中挑选出图片集合
     * @param data
     */
    private void dealData(ArrayList<ShowAlbumModel> data) {
        // The copy leaves mData untouched while videos (TYPE_VIDEO) are dropped from the new list.
        mShowAlbumModelPicList = new ArrayList<>();
        mShowAlbumModelPicList.addAll(data);
        // After a removal, i is stepped back so the element shifted into slot i is checked too;
        // e.g. for [video, video, pic], i=0 removes one, i returns to 0 and removes the next,
        // leaving [pic].
        for (int i = 0; i < mShowAlbumModelPicList.size(); i++) {
            if (mShowAlbumModelPicList.get(i).getType() == ShowAlbumModel.TYPE_VIDEO) {
                mShowAlbumModelPicList.remove(i);
                i--;
            }
        }

    }

    /**
     * Returns the page index whose entry's position field equals position, or -1 when none does;
     * since the loop never breaks, the last match wins if several entries share the value.
     */
    public int getCurrentPosition(int position) {
        int temp = -1;
        for (int i = 0; i < mShowAlbumModelPicList.size(); i++) {

            if (mShowAlbumModelPicList.get(i).position == position) {
                temp = i;
            }
        }
        return temp;
    }

    private void initListener() {
        mIv_back.setOnClickListener(this);
        mIv_delete.setOnClickListener(this);
        mTv_edit.setOnClickListener(this);
        mTv_share.setOnClickListener(this);
        mArl_command.setOnClickListener(this);
    }

    private void initView() {
        mIv_back = (ImageView) findViewById(R.id.act_show_one_pic_iv_back);
        mIv_delete = (ImageView) findViewById(R.id.act_show_one_pic_iv_delete);
        mTv_share = (TextView) findViewById(R.id.act_show_one_pic_tv_share);
        mTv_edit = (TextView) findViewById(R.id.act_show_one_pic_tv_edit);
        mViewPager = (ViewPager) findViewById(R.id.act_show_one_pic_viewpager);
        mArl_command = (AutoRelativeLayout) findViewById(R.id.act_show_one_pic_arl_command);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_show_one_pic_iv_back:
                finish();
                break;
            case R.id.act_show_one_pic_arl_command:

                if (mArl_command.getVisibility() == View.VISIBLE) {
                    mArl_command.setVisibility(View.GONE);
                } else {
                    mArl_command.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.act_show_one_pic_iv_delete:
                // With no pages left, the delete button does nothing instead of opening the
                // dialog.
                if (mShowAlbumModelViewPagerAdapter.mDatas.size() == 0) {
                    return;
                }
                showAlertDailog();
                break;
            case R.id.act_show_one_pic_tv_share:
                // The current page index is used directly on the filtered picture list, which is
                // the list the adapter was built from.
                int currentItem = mViewPager.getCurrentItem();
                mUrl = mShowAlbumModelPicList.get(currentItem).getPath();
                FileUtils.share(this, mUrl);
                break;
        }
    }

    private void showAlertDailog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.isDeletePic);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int currentItem = mViewPager.getCurrentItem();
                File file = new File(mShowAlbumModelPicList.get(currentItem).getPath());
                // The EventBus message, tagged "position", carries the entry's position field
                // rather than the page index and is posted only when the file is still on disk;
                // the page is removed either way.
                if (file.exists()) {
                    EventBusMessage event = new EventBusMessage("position", null);
                    event.position = mShowAlbumModelPicList.get(currentItem).position;
                    EventBus.getDefault().post(event);
                }
                mShowAlbumModelViewPagerAdapter.mDatas.remove(currentItem);
                mShowAlbumModelViewPagerAdapter.notifyDataSetChanged();
                // After a deletion the pager moves to the previous page, e.g. deleting page 3
                // shows page 2; deleting page 0 gives -1 and leaves the pager where the adapter
                // puts it.
                currentItem = currentItem - 1;
                if (currentItem != -1) {
                    mViewPager.setCurrentItem(currentItem);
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
        // Kept in a field so that both button handlers can dismiss it.
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
}
