package com.app.funsnap.viewpager;

import android.content.Context;
import android.view.View;

/**
 * Builds one pager page (createView) and then fills it with its item (onBind), in that order.
 */
public interface ViewPagerHolder<T> {
    View createView(Context context);

    void onBind(Context context, int position, T data);
}
