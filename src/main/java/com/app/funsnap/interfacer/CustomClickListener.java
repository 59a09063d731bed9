/*
 * A callback for a click on a view, given the position of its item.
 */
package com.app.funsnap.interfacer;

import android.view.View;

public interface CustomClickListener {
    void setClickListener(View v, int position);
}
