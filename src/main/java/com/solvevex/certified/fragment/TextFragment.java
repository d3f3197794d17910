/*
 * Mass-sends a text message for the current account after a confirmation. The send button reads
 * the input, rejects empty or over-600-character text, asks for confirmation, then shows a loading
 * dialog and calls sendTextMaterialAction with the account's auth id. The response callback parses
 * errcode and posts the dialog dismissal and a result toast to the main looper. The clear button
 * only empties the input.
 */
package com.solvevex.certified.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.view.dialog.LoadingDialog;
import com.solvevex.certified.view.dialog.SureDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本群发fragment
 *
 */

public class TextFragment extends Fragment {

    private EditText contentEditText;
    private TextView btnClear;
    private Button btnSend;

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mass_text, container, false);

        contentEditText = (EditText) view.findViewById(R.id.send_content);
        btnClear = (TextView) view.findViewById(R.id.btn_clear);
        btnSend = (Button) view.findViewById(R.id.text_send);

        bindEvent();

        return view;
    }

    private void bindEvent() {
        btnClear.setOnClickListener(new View.OnClickListener() {
            // 清空输入框
            @Override
            public void onClick(View v) {
                contentEditText.setText("");
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                massSendText();
            }
        });
    }

    /**
     * 文本群发操作
     */
    private void massSendText() {
        final String content = contentEditText.getText().toString();

        // Empty input returns without any message to the user.
        if (content.length() == 0) {
            return;
        }
        // 检查内容字数
        if (content.length() > 600) {
            Toast.makeText(getActivity(), "只能输入600字", Toast.LENGTH_SHORT).show();
            return;
        }

        // With no current account the click does nothing further and gives no feedback.
        final CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();

        if (curAccount != null) {
            SureDialog.showNotice(getActivity(), "确定", "确认发送吗？", new SureDialog.Callback() {
                @Override
                public void exec() throws IOException {
                    // Created inside the confirm callback, so the indicator appears only after the
                    // user agrees; both the parsed-response path and the JSON-error path below
                    // hide it.
                    final LoadingDialog dialog = new LoadingDialog(getActivity());
                    dialog.showIndicator("正在群发...");
                    WxbHttpComponent.getInstance().sendTextMaterialAction(curAccount.getAuth_id(), content, new WxbHttpComponent.HttpCallback() {
                        @Override
                        public void exec(Response response) throws IOException {
                            try {
                                final JSONObject jsonObject = new JSONObject(response.body().string());
                                final int ret = jsonObject.getInt("errcode");
                                // msg is optional; the failure toast joins it directly to the
                                // code, e.g. msg busy with errcode 7 gives 群发失败 busy7, and with no
                                // msg just 群发失败 7.
                                final String msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
                                // Dialog and toast updates are posted to the main looper rather
                                // than done in this callback.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.hideIndicator();
                                        if (ret == 0) {
                                            ToastUtils.showToast(getActivity(), "群发成功");
                                        } else {
                                            ToastUtils.showToast(getActivity(), "群发失败 " + msg + ret);
                                        }
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A response that is not JSON or lacks errcode still dismisses the
                                // loading dialog and shows a generic failure.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.hideIndicator();
                                        ToastUtils.showToast(getActivity(), "群发失败");
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }
}
