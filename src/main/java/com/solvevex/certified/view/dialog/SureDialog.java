/*
 * Shows a confirmation dialog whose message is parsed as HTML, so tags such as bold or line breaks
 * render. The caller's sure button runs a callback that may throw IOException, which is caught and
 * printed; "取消" closes the dialog without running anything.
 */
package com.solvevex.certified.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import java.io.IOException;

/**
 * 确认对话框：message 按 HTML 显示，点 sure 按钮执行 callback，"取消" 只关闭
 */
public class SureDialog {

    public static void showNotice(Activity activity, String sure, String message, final Callback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // AlertDialog dismisses itself after a button click, so no explicit
                            // dismiss is needed here.
                            callback.exec();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public interface Callback {
        void exec() throws IOException;
    }
}
