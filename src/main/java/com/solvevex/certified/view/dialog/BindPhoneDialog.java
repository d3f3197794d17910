/*
 * Runs a phone-binding flow as a chain of non-cancelable AlertDialogs that all come from one
 * shared builder. Each initViewN method inflates a layout, sends its buttons to this single click
 * listener, creates a dialog, dismisses the previous one and shows the new one. Button clicks read
 * the current step's fields and start a worker thread that calls WxbHttpComponent. The result is
 * posted to the main looper, where the returned errcode string picks the next step. oldNumber and
 * newNumber carry the checked number between steps, and type decides which branch and server calls
 * are used.
 */
package com.solvevex.certified.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvevex.certified.LoginActivity;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.utils.SPUtils;

import org.json.JSONObject;

/**
 * Walks the user through up to six dialogs for binding a phone number. Each step inflates a new
 * view, builds a new dialog from the shared builder and dismisses the previous one. `type` 0 binds
 * through the QQ openId with bindPhoneNumberbyCode; any other value through the token with
 * bindPhoneNumberbyToken.
 */
public class BindPhoneDialog implements View.OnClickListener {
    /**
     * Widgets are named by step number and reassigned each time that step's view is inflated, so
     * they always point at the most recent dialog for that step.
     */
    private Button btnBind, btnBind2, btnCancle2, btnBind3, btnBind4, btnCancle4, btnBind5, btnCancle5, btnBind6;
    private TextView tvId, tvRemider, tvRemider2, tvRemider3, tvRemider5, tvRemider6;
    private EditText etPhone, etPhone3, etPhone5, etPassword, etPassword4, etCode;
    private View view1, view2, view3, view4, view5, view6;
    /**
     * One builder serves every step: setView replaces the previous view, so each step must call
     * setView before create(), or it would get the earlier step's layout.
     */
    private AlertDialog.Builder builder = null;
    /**
     * One handle per step lets later steps dismiss earlier ones by field, as initView3 does with
     * dialog1 and initView5 with dialog2.
     */
    private AlertDialog dialog1 = null;
    private AlertDialog dialog2 = null;
    private AlertDialog dialog3 = null;
    private AlertDialog dialog4 = null;
    private AlertDialog dialog5 = null;
    private AlertDialog dialog6 = null;
    private ImageView ivClean;
    /**
     * Each prompt is appended to nickName for the step with the same number; step 4 has no prompt.
     */
    private String text1 = "，您还未绑定手机号，使用前请先绑定手机号，完成后可以：";
    private String text2 = "，我们检测到您的手机号已经绑定过云帆账号，请验证您的身份：";
    private String text3 = "，您的手机号已经绑定过云帆账号，请重新填写手机号：";
    private String text5 = "，您的手机号已经绑定过云帆账号，且您取消了验证身份，请重新填写手机号：";
    private String text6 = "，您成功绑定了手机号，并填写了登录密码。";
    private String nickName = "";
    /**
     * oldNumber holds a number the server reported as already bound (errcode "2"); newNumber holds
     * one a code was sent to (errcode "0"), and the code, voice-call and bind steps use it.
     */
    private String oldNumber = "";
    private String newNumber = "";
    private String openId = "";
    /**
     * Set from the openId given to the constructor; only bindPhoneNumberbyToken reads it.
     */
    private String token = "";
    private Context mContext;

    /**
     * With 0, an already-bound number leads to step 2 and a voice code comes from getAuthCode;
     * with any other value, it leads to step 3 and the voice code comes from sendCode.
     */
    private int type = 0;

    public BindPhoneDialog(Context context, int type, String openId, String nickName) {
        this.mContext = context;
        this.openId = openId;
        this.token = openId;
        this.nickName = nickName;
        this.type = type;

        // Only view1 is inflated here; initView1 creates dialog1 from the builder, so setView has
        // to come first.
        view1 = View.inflate(context, R.layout.dialog_bind_phone, null);
        this.builder = new AlertDialog.Builder(context);
        builder.setView(view1);
        initView1(view1);
    }


    @Override
    public void onClick(View view) {
        // Every step's buttons land here, and each case reads only the fields of the step whose
        // button was pressed. Steps 1 and 5 share containPhoneNumber and differ only in which
        // dialog is replaced when the next step opens.
        switch (view.getId()) {
            case R.id.btn_bind:
                containPhoneNumber(dialog1, etPhone.getText().toString().trim());
                break;
            case R.id.btn_bind2:
                String password = etPassword.getText().toString().trim();
                // An empty password sends nothing and shows no message, and step 2 stays open.
                if (!TextUtils.isEmpty(password)) {
                    bindPhoneNumber(dialog2, password);
                }
                break;
            case R.id.btn_bind_cancle2:
                // Cancelling step 2 opens step 5, which asks for another number; initView5
                // dismisses dialog2 itself.
                initView5();
                break;
            case R.id.btn_bind3:
                containPhoneNumberHasQQ(etPhone3.getText().toString().trim());
                break;
            case R.id.btn_bind4:
                String code = etCode.getText().toString().trim();
                if (!TextUtils.isEmpty(code)) {
                    // Only the code is required; the password box may be empty and is sent as an
                    // empty string.
                    if (type == 0)
                        bindPhoneNumberbyCode(dialog4, code, etPassword4.getText().toString().trim());
                    else
                        bindPhoneNumberbyToken(dialog4, code, etPassword4.getText().toString().trim());

                }
                break;
            case R.id.btn_bind_cancle4:
                // The second button of step 4 asks for the code again by voice for newNumber and
                // leaves the dialog open.
                sendCodeCall(newNumber);
                break;
            case R.id.btn_bind5:
                containPhoneNumber(dialog5, etPhone5.getText().toString().trim());
                break;
            case R.id.btn_bind_cancle5:
                // Cancelling step 5 returns to step 2, where oldNumber still holds the bound
                // number from the earlier check.
                initView2(dialog5);
                break;
            case R.id.btn_bind6:
                // The context passed to the constructor must be a LoginActivity; the cast here
                // throws a ClassCastException otherwise.
                dialog6.dismiss();
                ((LoginActivity) mContext).finishActivity();
                break;
        }
    }

    /**
     * Sends token, newNumber, the code, the password and nickName from a worker thread. Only
     * errcode "0" moves on to step 6; any other errcode or an exception leaves step 4 open with no
     * message.
     */
    private void bindPhoneNumberbyToken(final AlertDialog dialog, final String code, final String pwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = WxbHttpComponent.getInstance().bindPhoneNumberbyToken(token, newNumber, code, pwd, nickName);
                    String errcode = json.getString("errcode");
                    if ("0".equals(errcode))
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                initView6(dialog);

                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * On success, the final step is posted to the main thread while this worker thread also logs
     * in with the new number and keeps its id and nickname, as the password login does.
     */
    private void bindPhoneNumberbyCode(final AlertDialog dialog, final String code, final String pwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = WxbHttpComponent.getInstance().bindPhoneNumberbyCode(openId, newNumber, code, pwd, nickName);
                    String errcode = json.getString("errcode");
                    if ("0".equals(errcode)) {
                        // Views may only be touched on the main thread, so the step change is
                        // posted while the login call below stays on this worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                initView6(dialog);
                            }
                        });
                        //验证码绑定手机成功后帮绑定人登录一次
                        JSONObject loginJson = WxbHttpComponent.getInstance().login(newNumber, pwd);
                        // A failed login leaves the saved id and nickname as they were; the bind
                        // has already succeeded and step 6 is already posted.
                        if (loginJson.getInt("errcode") == 0) {
                            SPUtils.put(mContext, "login_id", loginJson.getString("id"));
                            SPUtils.put(mContext, "login_nickname", loginJson.getString("nickname"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Asks for the code by voice instead of by text.
     */
    private void sendCodeCall(final String number) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response is not read, so the user gets no feedback on whether the call
                    // request went through.
                    if (type == 0)
                        WxbHttpComponent.getInstance().getAuthCode(number, "voice");
                    else
                        WxbHttpComponent.getInstance().sendCode(number, "voice");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Step 3 check, which sends a text code through sendCode.
     */
    private void containPhoneNumberHasQQ(final String phoneNumber) {
        // An empty entry is ignored and no request is made.
        if (!TextUtils.isEmpty(phoneNumber)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = WxbHttpComponent.getInstance().sendCode(phoneNumber, "text");
                        final String errcode = object.getString("errcode");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // "2" keeps the number in oldNumber and clears the field, so the
                                // user stays on step 3 to enter another number; "0" stores it as
                                // newNumber and step 4 replaces dialog3. Any other code changes
                                // nothing.
                                if ("2".equals(errcode)) {//存在
                                    oldNumber = phoneNumber;
                                    etPhone3.setText("");
                                } else if ("0".equals(errcode)) {
                                    newNumber = phoneNumber;
                                    initView4(dialog3);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Step 1 and 5 check, which sends a text code through getAuthCode.
     */
    private void containPhoneNumber(final AlertDialog dialog, final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = WxbHttpComponent.getInstance().getAuthCode(phoneNumber, "text");
                        final String errcode = object.getString("errcode");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Step 5 is only reachable from step 2, and step 2 only when type
                                // is 0, so initView3 is reached only from step 1. That is why
                                // initView3 can dismiss dialog1 instead of the given dialog.
                                if ("2".equals(errcode)) {//存在
                                    oldNumber = phoneNumber;
                                    if (type == 0)
                                        initView2(dialog);
                                    else
                                        initView3();
                                } else if ("0".equals(errcode)) {
                                    // A code was sent to this number, so step 4 asks for it and
                                    // the given dialog is dismissed.
                                    newNumber = phoneNumber;
                                    initView4(dialog);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Logs in with oldNumber and the password first, and binds only if that login succeeds.
     */
    private void bindPhoneNumber(final AlertDialog dialog, final String pwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // login_id and login_nickname are saved before the bind, so they stay stored
                    // even if the bind returns a non-zero errcode.
                    JSONObject loginJson = WxbHttpComponent.getInstance().login(oldNumber, pwd);
                    if (loginJson.getInt("errcode") == 0) {
                        SPUtils.put(mContext, "login_id", loginJson.getString("id"));
                        SPUtils.put(mContext, "login_nickname", loginJson.getString("nickname"));
                        JSONObject json = WxbHttpComponent.getInstance().bindPhoneNumber(openId, oldNumber, pwd);
                        String errcode = json.getString("errcode");
                        if ("0".equals(errcode)) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    initView6(dialog);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the login, the bind or the JSON reading ends up here and
                    // shows the wrong-password toast. A non-zero login errcode takes no branch and
                    // shows nothing.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "密码错误！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Final step: shows the result text and one button that ends the flow. The given dialog is
     * dismissed after the new one is created but before it is shown.
     */
    private void initView6(AlertDialog dialog) {
        view6 = View.inflate(mContext, R.layout.dialog_bind_phone6, null);
        btnBind6 = (Button) view6.findViewById(R.id.btn_bind6);
        tvRemider6 = (TextView) view6.findViewById(R.id.tv_bind_reminder6);
        btnBind6.setOnClickListener(this);
        tvRemider6.setText(nickName + text6);
        builder.setView(view6);
        dialog6 = builder.create();
        dialog.dismiss();
        dialog6.show();
        dialog6.setCanceledOnTouchOutside(false);
        dialog6.setCancelable(false);
    }

    private void initView5() {
        view5 = View.inflate(mContext, R.layout.dialog_bind_phone5, null);
        btnBind5 = (Button) view5.findViewById(R.id.btn_bind5);
        btnCancle5 = (Button) view5.findViewById(R.id.btn_bind_cancle5);
        tvRemider5 = (TextView) view5.findViewById(R.id.tv_bind_reminder5);
        etPhone5 = (EditText) view5.findViewById(R.id.et_bind_phone5);
        btnBind5.setOnClickListener(this);
        btnCancle5.setOnClickListener(this);
        tvRemider5.setText(nickName + text5);
        builder.setView(view5);
        dialog5 = builder.create();
        // dialog2 is dismissed by field because step 5 opens only from step 2's cancel button.
        dialog2.dismiss();
        dialog5.show();
        dialog5.setCanceledOnTouchOutside(false);
        dialog5.setCancelable(false);
    }

    private void initView4(AlertDialog dialog) {
        view4 = View.inflate(mContext, R.layout.dialog_bind_phone4, null);
        btnBind4 = (Button) view4.findViewById(R.id.btn_bind4);
        btnCancle4 = (Button) view4.findViewById(R.id.btn_bind_cancle4);
        etPassword4 = (EditText) view4.findViewById(R.id.et_bind_password4);
        etCode = (EditText) view4.findViewById(R.id.et_bind_code);
        btnBind4.setOnClickListener(this);
        btnCancle4.setOnClickListener(this);
        builder.setView(view4);
        dialog4 = builder.create();
        dialog.dismiss();
        dialog4.show();
        dialog4.setCanceledOnTouchOutside(false);
        dialog4.setCancelable(false);
    }

    private void initView3() {
        view3 = View.inflate(mContext, R.layout.dialog_bind_phone3, null);
        btnBind3 = (Button) view3.findViewById(R.id.btn_bind3);
        tvRemider3 = (TextView) view3.findViewById(R.id.tv_bind_reminder3);
        etPhone3 = (EditText) view3.findViewById(R.id.et_bind_phone3);
        btnBind3.setOnClickListener(this);
        tvRemider3.setText(nickName + text3);
        builder.setView(view3);
        dialog3 = builder.create();
        // Always dismisses dialog1, since this step opens only from step 1 (see
        // containPhoneNumber).
        dialog1.dismiss();
        dialog3.show();
        dialog3.setCanceledOnTouchOutside(false);
        dialog3.setCancelable(false);
    }

    private void initView2(AlertDialog dialog) {
        view2 = View.inflate(mContext, R.layout.dialog_bind_phone2, null);
        btnBind2 = (Button) view2.findViewById(R.id.btn_bind2);
        btnCancle2 = (Button) view2.findViewById(R.id.btn_bind_cancle2);
        etPassword = (EditText) view2.findViewById(R.id.et_bind_password);
        tvRemider2 = (TextView) view2.findViewById(R.id.tv_bind_reminder2);
        tvId = (TextView) view2.findViewById(R.id.tv_bind_id);
        btnBind2.setOnClickListener(this);
        btnCancle2.setOnClickListener(this);
        tvRemider2.setText(nickName + text2);
        // Shows oldNumber, the number whose password step 2 checks through login.
        tvId.setText(oldNumber);
        builder.setView(view2);
        dialog2 = builder.create();
        dialog.dismiss();
        dialog2.show();
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.setCancelable(false);
    }

    /**
     * Unlike the other steps, it uses the view the constructor already set on the builder and has
     * no earlier dialog to dismiss.
     */
    private void initView1(View view) {
        btnBind = (Button) view.findViewById(R.id.btn_bind);
        etPhone = (EditText) view.findViewById(R.id.et_bind_phone);
        tvRemider = (TextView) view.findViewById(R.id.tv_bind_reminder);
        btnBind.setOnClickListener(this);
        tvRemider.setText(nickName + text1);
        dialog1 = builder.create();
        dialog1.show();
        // Set after show(). Neither back nor an outside touch closes a step, so each dialog closes
        // only through its own buttons.
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.setCancelable(false);
    }
}
