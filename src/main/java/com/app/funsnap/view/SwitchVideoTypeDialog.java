/*
 * A dialog that lists SwitchVideoModel entries and reports the tapped row's index. The caller
 * creates it and must call initList before showing it, because initList builds the content view,
 * the adapter and the click handling. Tapping a row first dismisses the dialog and then forwards
 * the position to the listener given in initList.
 */
package com.app.funsnap.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.funsnap.R;
import com.app.funsnap.bean.SwitchVideoModel;

import java.util.List;

public class SwitchVideoTypeDialog extends Dialog {

    private ListView listView = null;
    private ArrayAdapter<SwitchVideoModel> adapter = null;
    private Context mContext;
    private OnListItemClickListener onItemClickListener;
    private List<SwitchVideoModel> data;
    public SwitchVideoTypeDialog(Context context) {
        super(context, R.style.dialog_style);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The plain ArrayAdapter shows each entry through its toString() in the
     * switch_video_dialog_item row layout.
     */
    public void initList(List<SwitchVideoModel> data,OnListItemClickListener onItemClickListener) {

        this.onItemClickListener = onItemClickListener;
        this.data = data;

        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.switch_video_dialog, null);
        listView = (ListView)layoutView.findViewById(R.id.switch_dialog_list);
        setContentView(layoutView);
        adapter = new ArrayAdapter<>(mContext, R.layout.switch_video_dialog_item,data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener());
        Window dialogwindow = getWindow();

        WindowManager.LayoutParams params = dialogwindow.getAttributes();

        // Sets the window to 80% of the screen width in pixels, truncated; a 1080 px wide screen
        // gives 864.
        params.width = (int) (mContext.getResources()
                .getDisplayMetrics().widthPixels * 0.8);
        dialogwindow.setAttributes(params);
    }

    private class OnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,int position, long id)
        {

            // The dialog is dismissed before the callback runs, so the callback may open another
            // dialog without this one still on screen.
            SwitchVideoTypeDialog.this.dismiss();
            onItemClickListener.onItemClick(position);
        }
    }
    public interface OnListItemClickListener {
        void onItemClick(int position);
    }


}
