/*
 * Registers a phone number in two steps that share the codePhone field. The code button asks the
 * server for an SMS code on a background thread and records the phone when the reply's errcode
 * equals codeErrcode. The submit button goes ahead only while the phone field still equals that
 * recorded number. Submission calls bindPhoneNumberbyCode with empty first and last arguments,
 * shows the outcome on the main thread and closes on errcode "0". Because the strings and
 * codeErrcode are protected, a subclass can run the same flow with its own texts and expected
 * reply.
 */
package com.solvevex.certified.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.view.dialog.LoadingDialog;

import org.json.JSONObject;

/**
 * 手机号注册：获取短信验证码，填写验证码和密码后注册，成功后回到登录页登录
 */
public class RegisterActivity extends AppCompatActivity {
    /**
     * These are protected so a subclass that uses this layout can read the same fields.
     */
    protected EditText etPhone, etCode, etPassword;
    /** 已发出验证码的手机号 */
    private String codePhone = "";
    /** 可发验证码的应答：注册要新手机号（"0"），找回密码（子类）要已注册的手机号（"2"） */
    protected String codeErrcode = "0";
    /**
     * The title is read once in onCreate. The other texts are read when the buttons are clicked.
     */
    protected String title = "注册", wrongPhone = "该手机号已注册", emptyFields = "手机号、验证码和密码均不能为空",
            progress = "正在注册...", succeeded = "注册成功，请登录", failed = "注册失败";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_register);
        setTitle(title);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        etPhone = (EditText) findViewById(R.id.et_register_phone);
        etCode = (EditText) findViewById(R.id.et_register_code);
        etPassword = (EditText) findViewById(R.id.et_register_password);
        findViewById(R.id.tv_register_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = etPhone.getText().toString().trim();
                // An empty phone stops here, so no request is ever sent for an empty number.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        try {
                            // getAuthCode returns its JSON synchronously, so it runs off the main
                            // thread. A missing errcode throws and ends in the generic failure
                            // text.
                            JSONObject json = WxbHttpComponent.getInstance().getAuthCode(phone, "text");
                            String errcode = json.getString("errcode");
                            // Example: for registration codeErrcode is "0", so a "0" reply records
                            // the phone, while "2" falls through to the next branch and shows
                            // wrongPhone. A subclass that expects "2" gets the reverse.
                            if (codeErrcode.equals(errcode)) {
                                codePhone = phone;
                                message = "验证码已发送";
                            } else if ("0".equals(errcode) || "2".equals(errcode)) {
                                message = wrongPhone;
                            } else {
                                message = json.optString("msg", "获取验证码失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            message = "获取验证码失败";
                        }
                        // A Toast needs a thread with a Looper, so the message is passed to toast,
                        // which posts it to the main thread.
                        toast(message);
                    }
                }).start();
            }
        });
        findViewById(R.id.tv_register_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = etPhone.getText().toString().trim();
                final String code = etCode.getText().toString().trim();
                final String password = etPassword.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
                    Toast.makeText(RegisterActivity.this, emptyFields, Toast.LENGTH_SHORT).show();
                    return;
                }
                // If the user edits the phone after requesting a code, the numbers differ.
                // Submission is then refused until a code is requested for the new number.
                if (!phone.equals(codePhone)) {
                    Toast.makeText(RegisterActivity.this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                final LoadingDialog dialog = new LoadingDialog(RegisterActivity.this);
                dialog.showIndicator(progress);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 没有 QQ 的 openId 时即以手机号、验证码和密码新建账号，手机号已有账号时设置其密码
                        String message;
                        boolean ok = false;
                        try {
                            JSONObject json = WxbHttpComponent.getInstance().bindPhoneNumberbyCode("", phone, code, password, "");
                            // Only errcode "0" counts as success. Otherwise the server's msg is
                            // shown, or failed when msg is absent.
                            ok = "0".equals(json.getString("errcode"));
                            message = ok ? succeeded : json.optString("msg", failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            message = failed;
                        }
                        // These are copied into finals so the posted Runnable can capture them.
                        final boolean success = ok;
                        final String text = message;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.hideIndicator();
                                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                                // The dialog is hidden on both outcomes. After a failure the
                                // screen stays open so the user can try again.
                                if (success) {
                                    finish();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Used only by the code request, which has no dialog to dismiss.
     */
    private void toast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
