/*
 * Builds each page through a ViewPagerHolder from the creator. instantiateItem creates the view,
 * binds mDatas[position], sets the click callback and adds the view to the container. The view
 * itself is the key object, which isViewFromObject compares by identity.
 */
package com.app.funsnap.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.app.funsnap.viewpager.ViewPagerHolder;
import com.app.funsnap.viewpager.ViewPagerHolderCreator;

import java.util.List;

/**
 * Pages over mDatas, the list it was given, so removals made by the caller show after
 * notifyDataSetChanged.
 */
public class ViewPagerAdapter<T> extends PagerAdapter {
    public List<T> mDatas;
    private ViewPagerHolderCreator mCreator;
    private clickLister mClickLister;

    public ViewPagerAdapter(ViewPagerHolderCreator creator, List<T> datas) {
        mCreator = creator;
        mDatas = datas;
    }

    public void setOnClickLister(clickLister clickLister) {
        mClickLister = clickLister;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ViewPagerHolder holder = mCreator.createViewHolder();
        View view = holder.createView(container.getContext());
        holder.onBind(container.getContext(), position, mDatas.get(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickLister != null) {
                    // position is the one captured when the page was built; after a change,
                    // notifyDataSetChanged rebuilds the pages, so it matches again.
                    mClickLister.onClick(v, position);
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on each
        // notifyDataSetChanged, which is what lets removals show.
        return POSITION_NONE;
    }

    public interface clickLister {
        void onClick(View view, int position);
    }
}
