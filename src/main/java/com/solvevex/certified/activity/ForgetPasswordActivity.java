/*
 * Reuses RegisterActivity's form and flow for password reset. The constructor overrides the
 * inherited request code and message texts before any lifecycle method runs. onCreate then
 * relabels the password hint and the submit button, and pre-fills the phone field from the account
 * extra when the caller supplies one.
 */
package com.solvevex.certified.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.solvevex.certified.R;

/**
 * 找回密码：向已注册的手机号发送验证码，凭验证码设置新密码（登录页填写的账号由 "account" 带入）
 */
public class ForgetPasswordActivity extends RegisterActivity {

    public ForgetPasswordActivity() {
        codeErrcode = "2";
        title = "找回密码";
        wrongPhone = "该手机号尚未注册";
        emptyFields = "手机号、验证码和新密码均不能为空";
        progress = "正在提交...";
        succeeded = "密码已重置，请重新登录";
        failed = "重置密码失败";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etPassword.setHint("新密码");
        ((TextView) findViewById(R.id.tv_register_submit)).setText("重置密码");
        if (getIntent().hasExtra("account")) {
            etPhone.setText(getIntent().getStringExtra("account"));
        }
    }
}
