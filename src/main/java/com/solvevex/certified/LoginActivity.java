/*
 * Runs the login screen, which offers two routes that both end with the login stored and the
 * screen closed. Account and password go to WxbHttpComponent.login on a worker thread. A Tencent
 * QQ login is followed by a user-info request whose profile is sent to the backend through openQQ.
 * On success the login id and nickname are saved through SPUtils, and Login_State is set to 1 on
 * three fragments. Result 101 is set, and when the screen was opened with the START_APP extra,
 * MainActivity is started before finishing. Network calls run off the main thread; every dialog
 * and toast update is posted back through a main-looper Handler.
 */
package com.solvevex.certified;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.activity.ForgetPasswordActivity;
import com.solvevex.certified.activity.RegisterActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.AttentionFragment;
import com.solvevex.certified.fragment.KeywordFragment;
import com.solvevex.certified.fragment.MessagesFragment;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.view.dialog.BindPhoneDialog;
import com.solvevex.certified.view.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText etAccount;
    private EditText etPassword;
    private Button bClearAccount;
    private Button bClearPassword;
    private ImageView seePassword;
    private TextView bSubmit, tvRegister,tvForgetPassword, tvCancel;
    private ImageView ivQQLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getSupportActionBar().hide();
        etAccount = (EditText) findViewById(R.id.account);
        etPassword = (EditText) findViewById(R.id.password);
        bClearAccount = (Button) findViewById(R.id.clear_account);
        bClearPassword = (Button) findViewById(R.id.clear_password);
        seePassword = (ImageView) findViewById(R.id.see_password);
        bSubmit = (TextView) findViewById(R.id.login_submit);
        tvCancel = (TextView) findViewById(R.id.login_cancel);
        tvRegister = (TextView) findViewById(R.id.register);
        tvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
        ivQQLogin = (ImageView) findViewById(R.id.qq_login);
        // The Tencent instance is shared through MyApplication and created at most once here;
        // QQLogin, updateUserInfo and initOpenidAndToken all dereference it, so it must exist
        // before any QQ button click.
        if(MyApplication.mTencent == null ) {
            MyApplication.mTencent = Tencent.createInstance(MyApplication.tencentAppId, getApplicationContext());
        }
        initializeEvent();
    }

    private void initializeEvent() {
        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button follows the field: visible while the account has any text, gone
                // once it is empty.
                if (!etAccount.getText().toString().equals("")) {
                    bClearAccount.setVisibility(View.VISIBLE);
                } else {
                    bClearAccount.setVisibility(View.GONE);
                }
            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule for the password field's clear button.
                if (!etPassword.getText().toString().equals("")) {
                    bClearPassword.setVisibility(View.VISIBLE);
                } else {
                    bClearPassword.setVisibility(View.GONE);
                }
            }
        });

        bClearAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text also fires the watcher above, which hides the button as well.
                etAccount.setText("");
                bClearAccount.setVisibility(View.GONE);
            }
        });

        bClearPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etPassword.setText("");
                bClearPassword.setVisibility(View.GONE);
            }
        });

        seePassword.setOnClickListener(new View.OnClickListener() {
            // Visibility state lives in this listener instance and starts false, so the first
            // click reveals the password and switches to the open-eye icon; the next click masks
            // it again.
            boolean cansee = false;
            @Override
            public void onClick(View view) {
                if(cansee) {
                    seePassword.setImageResource(R.mipmap.password_nosee);
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else
                {
                    seePassword.setImageResource(R.mipmap.password_see);
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                cansee = !cansee;
                etPassword.postInvalidate();

                //光标的位置转移
                CharSequence charSequence = etPassword.getText();
                // Changing the transformation method moves the caret, so it is put back after the
                // last character; for an 8-character password the selection becomes 8.
                if (charSequence instanceof Spannable) {
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(it);
            }
        });

        tvForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getApplicationContext(), ForgetPasswordActivity.class);
                String account = etAccount.getText().toString();
                // The typed account is passed on only when it is non-empty, so the recovery screen
                // can prefill it.
                if (!TextUtils.isEmpty(account)) {
                    it.putExtra("account", account);
                }
                startActivity(it);
            }
        });

        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are checked on their raw text; the request below uses trimmed
                // values.
                if ( TextUtils.isEmpty(etAccount.getText().toString())
                        || TextUtils.isEmpty(etPassword.getText().toString())) {
                    Toast.makeText(LoginActivity.this, "账号和密码均不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The loading dialog is shown on the main thread before the worker starts;
                    // every exit path of the worker posts a hideIndicator call.
                    final LoadingDialog dialog = new LoadingDialog(LoginActivity.this);
                    dialog.showIndicator("正在登录...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String userName = etAccount.getText().toString().trim();
                                String password = etPassword.getText().toString().trim();

                                final JSONObject responseObject = WxbHttpComponent.getInstance().login(userName, password);
                                // errcode 0 means success. A missing "errcode", "id" or "nickname"
                                // key throws a JSONException, which is handled by the catch below
                                // as a failed login.
                                if (responseObject.getInt("errcode") == 0) {

                                    SPUtils.put(LoginActivity.this, "login_id", responseObject.getString("id"));
                                    SPUtils.put(LoginActivity.this, "login_nickname", responseObject.getString("nickname"));

                                    // The dialog, toast and Login_State flags are changed inside a
                                    // posted runnable because this code is on the worker thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.hideIndicator();
                                            Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
                                            AttentionFragment.Login_State = 1;
                                            KeywordFragment.Login_State = 1;
                                            MessagesFragment.Login_State = 1;
                                        }
                                    });
                                    // START_APP marks a login shown at app start; in that case
                                    // MainActivity is opened, since closing this screen would
                                    // otherwise leave nothing behind it.
                                    if (getIntent().hasExtra("START_APP")) {//启动App
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    }
                                    setResult(101);
                                    finish();

                                } else {
                                    // For a non-zero errcode the server's "msg" text is shown; if
                                    // that key is missing the dialog still closes and only the
                                    // stack trace is printed.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.hideIndicator();
                                            try {
                                                Toast.makeText(getApplicationContext(), responseObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Falls back to a fixed failure text when the exception has no
                                // message, so the toast never gets a null string.
                                final String message = e.getMessage() != null ? e.getMessage() : "登录失败";
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.hideIndicator();
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        ivQQLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(LoginActivity.this, "LoginWAqq");
                QQLogin();
            }
        });
    }

    /**
     * QQ登录
     */
    private void QQLogin() {
        // A login is started only when there is no valid session; with a valid session the user
        // info is fetched at once, as after a login.
        if (!MyApplication.mTencent.isSessionValid()) {
            // On completion a null result is ignored; otherwise the token and openid are stored
            // before user info is fetched, since the user-info request reads the token. Errors and
            // cancels leave the screen unchanged.
            IUiListener loginListener = new IUiListener() {
                @Override
                public void onComplete(Object values) {
                    if (null == values) {
                        return;
                    }
                    JSONObject jsonResponse = (JSONObject) values;
                    initOpenidAndToken(jsonResponse);
                    updateUserInfo();
                }

                @Override
                public void onError(UiError uiError) {
                }

                @Override
                public void onCancel() {
                }
            };
            // The SDK opens its own login flow; results come back through onActivityResult, which
            // forwards them to Tencent.onActivityResultData.
            MyApplication.mTencent.login(this, MyApplication.tencentScope, loginListener);
        } else {
            updateUserInfo();
        }
    }

    /**
     * 获取QQ用户信息
     */
    private void updateUserInfo() {
        // The dialog is hidden on every path: in onError, in onCancel and in both runnables posted
        // from the worker thread.
        final LoadingDialog dialog = new LoadingDialog(LoginActivity.this);
        dialog.showIndicator("正在登录...");
        IUiListener listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                if (null == response) {
                    // A null response is handled as an error, which hides the dialog and shows the
                    // failure toast.
                    onError(null);
                    return;
                }
                final JSONObject jsonResponse = (JSONObject) response;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each profile field is required; a missing key throws and ends in the
                            // failure toast posted from the catch below.
                            String nickName = jsonResponse.getString("nickname");
                            String avatar = jsonResponse.getString("figureurl");
                            String sex = jsonResponse.getString("gender");
                            String province = jsonResponse.getString("province");
                            String city = jsonResponse.getString("city");
                            final String openId = MyApplication.mTencent.getOpenId();

                            // The response id decides the path: "0" opens BindPhoneDialog in mode
                            // 0 with the openid. Any other id is stored as a login, then
                            // "is_verify_mobile" equal to "0" opens BindPhoneDialog in mode 1 with
                            // the returned token, and any other value sets result 101 and closes
                            // the screen.
                            final JSONObject jsonObject = WxbHttpComponent.getInstance().openQQ("qq", openId, nickName, avatar, sex, province, city);
                            final String id = jsonObject.getString("id");
                            final String token = jsonObject.getString("token");
                            final String name = jsonObject.getString("nickname");
                            // A bound account is logged in as by password: its id and nickname are kept.
                            if (!"0".equals(id)) {
                                SPUtils.put(LoginActivity.this, "login_id", id);
                                SPUtils.put(LoginActivity.this, "login_nickname", name);
                                // In this path the login flags are set on the worker thread,
                                // before the main-thread runnable is posted.
                                AttentionFragment.Login_State = 1;
                                KeywordFragment.Login_State = 1;
                                MessagesFragment.Login_State = 1;
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if ("0".equals(id)) {
                                        //传过来的是openId
                                        new BindPhoneDialog(LoginActivity.this, 0, openId, name);
                                    } else {
                                        //传过来的是token
                                        try {
                                            String is_verify_mobile = jsonObject.getString("is_verify_mobile");
                                            if ("0".equals(is_verify_mobile)) {
                                                new BindPhoneDialog(LoginActivity.this, 1, token, name);
                                            } else {
                                                setResult(101);
                                                finishActivity();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The dialog is hidden and the success toast shown in every
                                    // branch, including when a bind dialog is opened or
                                    // "is_verify_mobile" cannot be read.
                                    dialog.hideIndicator();
                                    Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
                                }
                            });

                        } catch (final Exception e) {
                            final String message = e.getMessage() != null ? e.getMessage() : "登录失败";
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.hideIndicator();
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onError(UiError uiError) {
                dialog.hideIndicator();
                Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                dialog.hideIndicator();
            }

        };
        UserInfo userInfo = new UserInfo(MyApplication.getMyContext(), MyApplication.mTencent.getQQToken());
        userInfo.getUserInfo(listener);
    }

    /**
     * The access token and openid are set only when all three values are non-empty.
     */
    public static void initOpenidAndToken(JSONObject jsonObject) {
        // A missing key throws and is swallowed, so an incomplete response leaves the shared
        // Tencent session unchanged.
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                MyApplication.mTencent.setAccessToken(token, expires);
                MyApplication.mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Activity results are passed to the Tencent SDK; the listener given here ignores
        // completion, error and cancel.
        Tencent.onActivityResultData(requestCode, resultCode, intent, new IUiListener() {
            @Override
            public void onComplete(Object o) {
            }

            @Override
            public void onError(UiError uiError) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so the analytics library can
        // time the visits to this screen.
        MobclickAgent.onPageStart("LoginWAPage"); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginWAPage");
        MobclickAgent.onPause(this);
    }

    /**
     * Used by the QQ path; it applies the same START_APP rule as the password path before closing
     * this screen.
     */
    public void finishActivity() {
        if (getIntent().hasExtra("START_APP")) {//启动App
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 未登录且不是启动时打开的登录页，屏蔽返回键

        if (keyCode ==  KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0 && !WxbHttpComponent.getInstance().isLoggedIn() && !getIntent().hasExtra("START_APP")  ) {
            //这里重写返回键
            return true;
        }
        // Reached when the user is logged in, the screen was opened at launch, the key is not
        // back, or the event is a repeat; only a first back press while logged out is consumed
        // above.
        return super.onKeyDown(keyCode, event);
    }
}
