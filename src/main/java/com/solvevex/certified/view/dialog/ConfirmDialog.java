/*
 * Builds and shows a two-button confirmation dialog from the dialog_public_choose layout, with a
 * title, an HTML message and sure text set by the caller. Each button runs its callback and then
 * dismisses the dialog; a callback that throws also closes it and shows a failure toast.
 */
package com.solvevex.certified.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvevex.certified.R;

import java.io.IOException;

public class ConfirmDialog {

    /**
     * The callbacks run on the main thread inside the click handlers. The cancel button keeps the
     * text it has in the layout.
     */
    public static void showDialog(final Context context, String strTitle, String strMessage, String sure,
                                  final SureCallback sureCallback, final CancleCallback cancleCallback) {
        View view = View.inflate(context, R.layout.dialog_public_choose, null);

        TextView tvtitle = (TextView) view.findViewById(R.id.tv_bind_title5);
        TextView tvmessage = (TextView) view.findViewById(R.id.tv_bind_reminder5);
        TextView btnSure = (TextView) view.findViewById(R.id.btn_bind5);
        TextView btnCancle = (TextView) view.findViewById(R.id.btn_bind_cancle5);

        tvtitle.setText(strTitle);
        // Html.fromHtml turns markup in strMessage into styled text, so a literal '<' or '&' has
        // to be escaped by the caller.
        tvmessage.setText(Html.fromHtml(strMessage));
        btnSure.setText(sure);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The buttons are the only way out, which is why both handlers dismiss on success and on
        // failure alike.
        dialog.setCancelable(false);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the callback throws, including on a null callback, the dialog is dismissed all
                // the same, because it is not cancelable, and the failure is shown.
                try {
                    sureCallback.exec();
                    dialog.dismiss();
                } catch (Exception ex) {
                    dialog.dismiss();
                    Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Works like the sure handler but runs cancleCallback, with the same dismissal and toast
        // when it throws.
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    cancleCallback.exec();
                    dialog.dismiss();
                } catch (Exception e) {
                    dialog.dismiss();
                    Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Both callbacks may throw IOException, which the click handlers catch as Exception.
     */
    public interface SureCallback {
        void exec() throws IOException;
    }

    public interface CancleCallback {
        void exec() throws IOException;
    }
}
