/*
 * Shows a titled confirmation dialog. "确定" closes it and then runs the callback, printing any
 * IOException, while "取消" only closes it. Unlike SureDialog, the message is shown as plain text.
 */
package com.solvevex.certified.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.IOException;

/**
 * 确认对话框：点 "确定" 执行 callback，"取消" 只关闭
 */
public class dialogUtil {

    public static void showNotice(Context context, String title, String message, final Callback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before the callback runs, so a callback that opens another
                        // dialog or screen starts with this one gone.
                        dialog.dismiss();
                        try {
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
