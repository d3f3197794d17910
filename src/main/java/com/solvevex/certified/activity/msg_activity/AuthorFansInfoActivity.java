/*
 * Shows one fan's profile for the account passed in the intent and saves a remark name for that
 * fan. onCreate reads the fan id and account from the intent, then requests the fan's info. When
 * the reply's errcode is 0, it posts a Runnable to the main looper that fills the views and makes
 * the head image open a full picture screen. The menu's save item calls remarkFans, which sends
 * the remark on a new thread; on success it notifies the message list, hides the keyboard and
 * closes the screen.
 */
package com.solvevex.certified.activity.msg_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.othactivity.PictureActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one fan's profile in the conversation's account and lets the user save a remark name
 * through the menu.
 */
public class AuthorFansInfoActivity extends AppCompatActivity {
    /**
     * Comes from the "account" intent extra; while it is null, neither the profile request nor the
     * remark save is sent.
     */
    private CurAccount account;
    EditText etSignName;
    /**
     * Read once in onCreate and reused as the target of the remark save.
     */
    private String fansId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_fans_info);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        findViewById(R.id.rl_sign).setVisibility(View.GONE);
        etSignName = (EditText) findViewById(R.id.sign_name);
        final Bundle bundle = this.getIntent().getExtras();
        // getExtras is dereferenced directly, so this screen must be started with an extras bundle
        // holding "id".
        this.fansId = bundle.getString("id");

        // The account the conversation belongs to, which need not be the current one.
        account = getIntent().getParcelableExtra("account");
        if (null != account) {
            // The reply is handled inside the callback, but every view change is posted to a
            // Handler on the main looper, so the views are only touched on the UI thread.
            WxbHttpComponent.getInstance().getFansInfoAction(account.getWx_origin_id(), fansId, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    JSONObject resultJson = null;
                    // Each field defaults to an empty string, so a key missing from "info" leaves
                    // that view blank rather than showing null.
                    String nickName = "";
                    String sex = "";
                    String country = "";
                    String province = "";
                    String city = "";
                    String remark = "";
                    String headimgurl = "";
                    try {
                        resultJson = new JSONObject(response.body().string());
                        int isError = resultJson.getInt("errcode");
                        // Only errcode 0 fills the screen; any other code leaves the layout's
                        // views as they are, with no message to the user.
                        if (0 == isError){
                            JSONObject userInfo = resultJson.getJSONObject("info");
                            nickName = userInfo.has("nickname") ? userInfo.getString("nickname"):nickName;
                            sex = userInfo.has("sex") ? userInfo.getString("sex"):sex;
                            country = userInfo.has("fans_country") ? userInfo.getString("fans_country") : country;
                            province = userInfo.has("fans_province") ? userInfo.getString("fans_province"): province;
                            city = userInfo.has("fans_city") ? userInfo.getString("fans_city") : city;
                            remark = userInfo.has("remark") ? userInfo.getString("remark") : remark;
                            headimgurl = userInfo.has("headimgurl") ? userInfo.getString("headimgurl") : headimgurl;
                            // The final copies exist because the anonymous Runnable below can only
                            // capture final locals, while the originals are reassigned above.
                            final String finalHeadimgurl = headimgurl;
                            final String finalNickName = nickName;
                            final String finalSex = sex;
                            final String finalCountry = country;
                            final String finalProvince = province;
                            final String finalCity = city;
                            final String finalRemark = remark;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    final ImageView ivHeadImg = (ImageView)findViewById(R.id.headimg);
                                    WebchatComponent.displayRoundImage(AuthorFansInfoActivity.this, ivHeadImg, finalHeadimgurl, R.mipmap.icon_user, R.mipmap.icon_user, 10);

                                    TextView tvNickName = (TextView)findViewById(R.id.nick_name);
                                    TextView tvSex = (TextView) findViewById(R.id.sex);
                                    TextView tvCountry = (TextView) findViewById(R.id.country);
                                    TextView tvProvince = (TextView) findViewById(R.id.province);
                                    TextView tvCity = (TextView) findViewById(R.id.city);
                                    TextView tvRemark = (TextView) findViewById(R.id.remark_name);

                                    tvNickName.setText(finalNickName);

                                    final String[] sexs = {"未知", "男", "女"};
                                    // matches needs the whole string to be a single 0, 1 or 2, so
                                    // "1" selects sexs[1], while "3", "10" or "" fall back to
                                    // sexs[0].
                                    tvSex.setText(finalSex.matches("[012]") ? sexs[Integer.parseInt(finalSex)] : sexs[0]);
                                    tvCountry.setText(finalCountry);
                                    tvProvince.setText(finalProvince);
                                    tvCity.setText(finalCity);

                                    // An empty remark leaves the edit field untouched rather than
                                    // writing a blank string into it.
                                    if(!"".equals(finalRemark)){
                                        etSignName.setText(finalRemark);
                                    }

                                    // The listener is set only after a successful load, so tapping
                                    // the image before the reply arrives does nothing.
                                    ivHeadImg.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(AuthorFansInfoActivity.this, PictureActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("src", finalHeadimgurl);
                                            intent.putExtras(bundle);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            AuthorFansInfoActivity.this.startActivity(intent);
                                        }
                                    });
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Saves the remark for one fan of the conversation's account; does nothing without an account.
     */
    private void remarkFans(final String fakeid, final String remark) {
        if (null != account){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // flag starts at 1 so it counts as a failure unless the server's errcode
                    // overwrites it with 0.
                    int flag = 1;
                    try {
                        // The request and JSON parsing run on this thread. An IOException or
                        // JSONException is only printed, leaving the screen open with no message.
                        JSONObject  json = WxbHttpComponent.getInstance().remarkFansAction(account.getWx_origin_id(), fakeid, remark);
                        flag = json.getInt("errcode");
                        if (0 == flag) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    //通知消息列表
                                    sendBroadcast(new Intent("MessageFragment"));
                                    // Runs on the main looper because the Toast, the keyboard call
                                    // and finish all touch the UI.
                                    Toast.makeText(AuthorFansInfoActivity.this, "修改备注成功", Toast.LENGTH_SHORT).show();
                                    //关闭键盘
                                    InputMethodManager imm = (InputMethodManager)AuthorFansInfoActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(etSignName.getApplicationWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                    // Finishing only after a successful save keeps the screen open
                                    // after a failure, so the user can try again.
                                    AuthorFansInfoActivity.this.finish();
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id 10 is never checked; onOptionsItemSelected treats every item other than home
        // as the save action.
        MenuItem saveItem = menu.add(0, 10, 0, "保存");
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }else{
            // isEmpty only checks length, so a remark of spaces is still sent, while an empty
            // field shows the prompt and sends nothing.
            if(!(TextUtils.isEmpty(etSignName.getText()))){
                remarkFans(fansId,etSignName.getText().toString());
            }
            else{
                Toast.makeText(this,"请输入备注名",Toast.LENGTH_SHORT).show();
            }
        }
        // After a save or a prompt, the result of the superclass method is returned rather than
        // true.
        return super.onOptionsItemSelected(item);
    }
}
