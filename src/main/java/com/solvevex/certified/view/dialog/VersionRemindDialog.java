/*
 * Shows an update notice with the version line, the change text and the download path, each
 * rendered as HTML. "Go to update" opens package_path with an ACTION_VIEW intent and records the
 * version under "ANDROID_VERSION" plus the version. "Cancel" records it only when the no-more
 * checkbox is ticked. This class never reads that key, so the dialog is shown on every call.
 */
package com.solvevex.certified.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.utils.SPUtils;

import java.io.IOException;

public class VersionRemindDialog {
    public static void showNotice(final Context context, final String version, final String package_path, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View noticeMessage = View.inflate(context, R.layout.dialog_verson_remind, null);

        TextView msgView = (TextView) noticeMessage.findViewById(R.id.notice_msg);
        msgView.setText(Html.fromHtml(message));

        TextView msgversion = (TextView) noticeMessage.findViewById(R.id.version_notice_msg);
        msgversion.setText(Html.fromHtml("版本" + version + "更新内容："));

        TextView msgpackage_path = (TextView) noticeMessage.findViewById(R.id.pack_notice_msg);
        msgpackage_path.setText(Html.fromHtml(package_path));

        // Final so the cancel handler can read its state when clicked.
        final CheckBox checkBox = (CheckBox) noticeMessage.findViewById(R.id.notice_no_more);

        builder.setTitle("更新提醒");
        // The setPositiveButton call below replaces this button, since a builder keeps one
        // positive button.
        builder.setView(noticeMessage).setPositiveButton("登 录", null);
        builder.setPositiveButton("去更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Uri.parse accepts any string. If no activity can handle the intent,
                    // startActivity throws, and the empty catch leaves the version unrecorded.
                    Uri content_url = Uri.parse(package_path);
                    Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                    intent.setData(content_url);
                    context.startActivity(intent);
                    // Recorded only after the activity has started, so a failed launch leaves the
                    // key unset.
                    SPUtils.put(context, "ANDROID_VERSION" + version, version);
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        });

        builder.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Example: version "2.1" with the box ticked stores key "ANDROID_VERSION2.1" with
                // value "2.1"; with the box unticked, cancel only closes the dialog.
                if (checkBox.isChecked()) {
                    SPUtils.put(context, "ANDROID_VERSION" + version, version);
                }
                dialog.dismiss();
            }
        });

        // Back and outside touches are left at their defaults, so the notice can also close
        // without either button and record nothing.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public interface Callback {
        void exec() throws IOException;
    }
}
