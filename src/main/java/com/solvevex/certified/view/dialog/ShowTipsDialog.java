/*
 * Shows a modal notice whose single button closes it and then runs the callback.
 * setCancelable(false) means the back key and outside taps can't close it, so the button is the
 * only way out.
 */
package com.solvevex.certified.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框：只有一个 "我知道了" 按钮，关闭时执行 callback；不能取消，callback 总会执行
 */
public class ShowTipsDialog {

    public static void showNotice(Context context, String title, String message, final Callback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Called with no null check, so callers must pass a callback.
                        callback.exec();
                    }
                })
                .show();
    }

    public interface Callback {
        void exec();
    }
}
