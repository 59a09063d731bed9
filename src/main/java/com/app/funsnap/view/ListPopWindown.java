/*
 * Wraps a given content view in a popup window and passes item clicks from the supplied ListView
 * on to a PopItemClickListener.
 */
package com.app.funsnap.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

public class ListPopWindown extends PopupWindow {

    public ListPopWindown(View v, ListView lv, int width, int height){
        super(v,width,height);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener is read at click time, so it may be set after construction but must
                // be set before the first click.
                itemClickListener.listener(view,i);
            }
        });
    }
    public PopItemClickListener itemClickListener;
    public void setPopItemClickListener(PopItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }
    public interface PopItemClickListener{
        void listener(View view,int position);
    }
}
