/*
 * Collects one feedback entry and a required contact, then sends them with device information
 * through WxbHttpComponent.addUserQuestion on a background thread. onCreate sets the layout and
 * action bar, builds the client id once READ_PHONE_STATE is granted, and wires the submit and
 * clear buttons. One shared TextWatcher listens to both inputs: it shows each clear icon only
 * while its field has text, and it warns once the feedback passes 200 characters. An action-bar
 * item opens ClientAdviceActivity to show past entries.
 */
package com.solvevex.certified.activity.othactivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;

import org.json.JSONObject;

public class CommentAndFeedbackActivity extends AppCompatActivity {
    private EditText etCommentAndFeedback;
    private EditText etContactWay;
    private ImageView ivCleanWay;
    private ImageView ivCleanCont;
    /**
     * Prefixed id sent with each submission. It is null until the phone-state permission is
     * granted, either here or in onRequestPermissionsResult.
     */
    private String CLIENT_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.initSystemBar(this, R.color.gobal_color);

        // 内容视图
        setContentView(R.layout.comment_and_feedback);

        ActionBar actionBar = getSupportActionBar();
        // 显示标题文字
        actionBar.setDisplayShowTitleEnabled(true);
        // 可点击的返回按钮，返回到上一个界面
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        // Request code 10. The client id is built here when the permission is already granted,
        // otherwise in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    10);
        } else {
            CLIENT_ID = "ARD_" + ToolUtil.getUUID();
        }

        etCommentAndFeedback = (EditText) findViewById(R.id.comment_and_feedback_content);
        etContactWay = (EditText) findViewById(R.id.comment_and_feedback_contact_way);
        // The same watcher is attached to both fields, so an edit in either one re-checks both
        // clear icons.
        etCommentAndFeedback.addTextChangedListener(textWatcher);
        etContactWay.addTextChangedListener(textWatcher);
        ivCleanWay = (ImageView) findViewById(R.id.iv_comment_way);
        ivCleanCont = (ImageView) findViewById(R.id.iv_comment_cont);

        findViewById(R.id.tv_submit_advice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAdvice();
            }
        });
        ivCleanWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etContactWay.setText("");
            }
        });
        ivCleanCont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etCommentAndFeedback.setText("");
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each field's clear icon is visible only while that field is non-empty.
            if ("".equals(etContactWay.getText().toString())) {
                ivCleanWay.setVisibility(View.GONE);
            } else {
                ivCleanWay.setVisibility(View.VISIBLE);
            }
            if ("".equals(etCommentAndFeedback.getText().toString())) {
                ivCleanCont.setVisibility(View.GONE);
            } else {
                ivCleanCont.setVisibility(View.VISIBLE);
            }
            // Warning only; sendAdvice enforces the limit.
            int pass_count = etCommentAndFeedback.getText().toString().trim().length() - 200;
            if (pass_count > 0) {
                Toast.makeText(CommentAndFeedbackActivity.this, "已超过" + pass_count + "字", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Checks run in order: a trimmed length over 200 is refused, then an empty trimmed text, then
     * an empty contact. Example: "  hi  " trims to 2 characters and passes, but the untrimmed text
     * is what gets sent.
     */
    private void sendAdvice() {
        int input_length = etCommentAndFeedback.getText().toString().trim().length();
        if (input_length > 200) {
            Toast.makeText(this, "输入的字数不能大于200字", Toast.LENGTH_SHORT).show();
            return;
        }

        if (input_length == 0) {
            Toast.makeText(this, "说点什么吧~", Toast.LENGTH_SHORT).show();
            return;
        }

        final String content = etCommentAndFeedback.getText().toString();
        final String contact = etContactWay.getText().toString();
        // The contact is required here; when it is empty, only a toast is shown and nothing is
        // sent.
        if (!"".equals(contact)) {
            final LoadingDialog dialog = new LoadingDialog(CommentAndFeedbackActivity.this);
            dialog.showIndicator("正在提交...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String deviceInfo = "[Android当前应用软件版本:"
                                + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "]"
                                + "[手机型号：" + Build.MODEL + "]"
                                + "[当前系统版本号：" + Build.VERSION.SDK_INT + "]";
                        JSONObject responseObject = WxbHttpComponent.getInstance().addUserQuestion(CLIENT_ID, content, contact, deviceInfo);
                        if (responseObject != null) {
                            // The code is read on the worker thread and passed to the main looper
                            // as a final local. A value of 0 clears the content box and confirms;
                            // any other value is shown after the failure text. The contact box
                            // keeps what was typed either way.
                            final int ret = responseObject.getInt("errcode");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    if (ret == 0) {
                                        etCommentAndFeedback.setText("");
                                        dialog.hideIndicator();
                                        Toast.makeText(CommentAndFeedbackActivity.this, "已提交意见", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialog.hideIndicator();
                                        Toast.makeText(CommentAndFeedbackActivity.this, "提交失败" + ret, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                dialog.hideIndicator();
                                Toast.makeText(CommentAndFeedbackActivity.this, "提交失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, "留下您的联系方式吧~", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Set only when the permission is granted; a denial leaves CLIENT_ID null for later
            // sends.
            CLIENT_ID = "ARD_" + ToolUtil.getUUID();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 10 is added here; onOptionsItemSelected sends every id other than home to the
        // history screen.
        MenuItem item = menu.add(Menu.NONE, 10, Menu.NONE, "反馈历史");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                startActivity(new Intent(this, ClientAdviceActivity.class));
                break;
        }
        // Returns true for every item, so no selection falls through to the superclass.
        return true;
    }
}
