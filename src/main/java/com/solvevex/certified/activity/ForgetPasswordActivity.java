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
 * 找回密码：向已注册的手机号发送验证码，凭验证码设置新密码（登录页填写的账号由 "account" 带入）
 */
public class ForgetPasswordActivity extends AppCompatActivity {
    private EditText etPhone, etCode, etPassword;
    /** 已发出验证码的注册手机号 */
    private String codePhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_forget_password);
        setTitle("找回密码");
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        etPhone = (EditText) findViewById(R.id.et_forget_phone);
        etCode = (EditText) findViewById(R.id.et_forget_code);
        etPassword = (EditText) findViewById(R.id.et_forget_password);
        if (getIntent().hasExtra("account")) {
            etPhone.setText(getIntent().getStringExtra("account"));
        }
        findViewById(R.id.tv_forget_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(ForgetPasswordActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        try {
                            // errcode "2"：手机号已有账号，验证码已发送
                            JSONObject json = WxbHttpComponent.getInstance().getAuthCode(phone, "text");
                            String errcode = json.getString("errcode");
                            if ("2".equals(errcode)) {
                                codePhone = phone;
                                message = "验证码已发送";
                            } else if ("0".equals(errcode)) {
                                message = "该手机号尚未注册";
                            } else {
                                message = json.optString("msg", "获取验证码失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            message = "获取验证码失败";
                        }
                        toast(message);
                    }
                }).start();
            }
        });
        findViewById(R.id.tv_forget_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = etPhone.getText().toString().trim();
                final String code = etCode.getText().toString().trim();
                final String password = etPassword.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
                    Toast.makeText(ForgetPasswordActivity.this, "手机号、验证码和新密码均不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!phone.equals(codePhone)) {
                    Toast.makeText(ForgetPasswordActivity.this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                final LoadingDialog dialog = new LoadingDialog(ForgetPasswordActivity.this);
                dialog.showIndicator("正在提交...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 手机号已有账号时，凭验证码设置其密码
                        String message;
                        boolean ok = false;
                        try {
                            JSONObject json = WxbHttpComponent.getInstance().bindPhoneNumberbyCode("", phone, code, password, "");
                            ok = "0".equals(json.getString("errcode"));
                            message = ok ? "密码已重置，请重新登录" : json.optString("msg", "重置密码失败");
                        } catch (Exception e) {
                            e.printStackTrace();
                            message = "重置密码失败";
                        }
                        final boolean success = ok;
                        final String text = message;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.hideIndicator();
                                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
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
