/*
 * Builds and shows AlertDialogs. showPrompt and the static showAlert use the built-in dialog
 * layout. The instance showAlert inflates dialog_utils_alert and routes both its buttons to one
 * ClickListener.
 */
package com.app.funsnap.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.app.funsnap.R;

public class DialogUtils {

    /**
     * Receives the dialog so the handler can dismiss it, and the clicked view so it can tell the
     * buttons apart by id.
     */
    public interface ClickListener {
        void onClick(AlertDialog dialog, View v);
    }

    /** A message with an OK button. */
    public static void showPrompt(Context context, String msg) {
        // A null listener still lets the OK button close the dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Shows a message dialog; a button whose text is null or empty is left out. */
    public static AlertDialog showAlert(Context context, String title, String msg,
                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                        String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msg);
        // The title is checked only for null, so an empty title is still set; the button texts are
        // checked with isEmpty.
        if (title != null) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        return builder.show();
    }

    /** Shows msg with cancel and confirm buttons; a click on either goes to listener with its view. */
    public AlertDialog showAlert(Context context, String msg, final ClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_utils_alert, null);
        ((TextView) view.findViewById(R.id.dialog_utils_tv_msg)).setText(msg);
        // The buttons belong to the custom view, not to the dialog, so a click does not dismiss
        // it; the listener must call dismiss.
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).show();
        // The listener is shared by both buttons. dialog is already assigned when any click
        // arrives, because show returns before the user can tap.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog, v);
            }
        };
        view.findViewById(R.id.btn_cancel).setOnClickListener(onClick);
        view.findViewById(R.id.btn_comfirm).setOnClickListener(onClick);
        return dialog;
    }
}
