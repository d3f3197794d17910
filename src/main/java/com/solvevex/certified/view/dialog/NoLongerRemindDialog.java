/*
 * Shows an HTML notice for a preference key until the user opts out. The dialog is shown only
 * while spKey is missing from SPUtils, and the "no longer remind" button stores the key so later
 * calls skip it. The other button runs the caller's callback and then closes the dialog.
 */
package com.solvevex.certified.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.utils.SPUtils;

import java.io.IOException;

public class NoLongerRemindDialog {
    public static void showDialog(final Context context, String message, final String spKey, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View noticeMessage = View.inflate(context, R.layout.dialog_notice, null);

        TextView msgView = (TextView) noticeMessage.findViewById(R.id.notice_msg);
        msgView.setText(Html.fromHtml(message));

        builder.setTitle("提示");
        // A builder keeps one positive button, so the setPositiveButton call below replaces this
        // one.
        builder.setView(noticeMessage).setPositiveButton("登 录", null);
        builder.setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // It is the key's presence that holds back the dialog, which the contains
                    // check below tests, so any stored value works.
                    SPUtils.put(context, spKey, "");
                    dialog.dismiss();
                } catch (Exception ex) {
                    // NOOP
                }
            }
        });


        builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // If the callback throws IOException, the explicit dismiss is skipped; an
                    // AlertDialog button still closes the dialog after its handler returns.
                    callback.exec();
                    dialog.dismiss();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // The builder is fully set up even when the key exists; in that case nothing is created or
        // shown.
        if (!SPUtils.contains(context, spKey)) {
            builder.create().show();
        }
    }

    public interface Callback {
        void exec() throws IOException;
    }
}
