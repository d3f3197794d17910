/*
 * Shows a QR code fetched from the app's server, then polls a remote status endpoint every two
 * seconds until a scan is confirmed, and turns that confirmation into a stored current account.
 * onCreate requests the QR image URL and uuid. Once they arrive, the timer starts; each tick of
 * task sends message 1 to handler, which starts a background poll carrying the uuid. A poll reply
 * with errcode 405 stops the timer and is passed to setCurAccount, which leads through
 * judgeAccountAuthor to saveAccount, where the account is written through DBHelper and made
 * current. The two buttons save the QR image and launch an external app, and onDestroy cancels the
 * timer.
 */
package com.solvevex.certified.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.utils.OkhttpUtil;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;
import com.solvevex.certified.view.dialog.ShowTipsDialog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorQrcodeActivity extends AppCompatActivity {
    /**
     * Built once in the static block with a single Referer header, and attached by buildRequest to
     * every status poll.
     */
    private static Headers headers;
    /**
     * Image URL of the QR code. It is null until the server replies and empty if the reply lacks
     * it; the click handlers treat both cases as not yet generated.
     */
    private String qrcode;
    /**
     * Identifies the QR session in both the poll URL and the getLoginWxId call. The handler polls
     * only while it is non-null and non-empty.
     */
    private String uuid;
    ImageView ivQrcode;//二维码
    TextView tvManage;
    TextView tvSample;
    /**
     * Lets the not-verified notice dialog appear at most once, even if judgeAccountAuthor runs
     * again for a poll reply that was already in flight.
     */
    private boolean isFirst = true;
    /**
     * Only the first setCurAccount run shows the loading text. Later runs still create a
     * LoadingDialog but never show it.
     */
    private boolean isdialog = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_show_author_qrcode);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // elevation只在5.0以上使用
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 去掉elevation
            bar.setElevation(0);
        }
        initView();
        // Only errcode 0 leads on: any other code leaves the QR image unset and polling never
        // starts. A JSON parse error is only printed.
        WxbHttpComponent.getInstance().getMpWechaAuthorQrcode(new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
              try{
                  JSONObject jsonObject = new JSONObject(response.body().string());
                  int ret = jsonObject.getInt("errcode");
                  if (ret == 0) {
                      // A missing field becomes an empty string. An empty qrcode makes the buttons
                      // report no code yet, and an empty uuid keeps every tick from polling.
                      qrcode = jsonObject.has("qrcode") ? jsonObject.getString("qrcode") : "";
                      uuid = jsonObject.has("uuid") ? jsonObject.getString("uuid") : "";
                      new Handler(Looper.getMainLooper()).post(new Runnable() {
                          @Override
                          public void run() {
                              // A TimerTask can be scheduled only once, and not after onDestroy
                              // has cancelled the timer.
                              if (isFinishing()) {
                                  return;
                              }
                              // The first tick comes 2000 ms after scheduling and then repeats
                              // every 2000 ms, until the timer is cancelled on errcode 405 or in
                              // onDestroy.
                              timer.schedule(task, 2 * 1000, 2 * 1000);//每隔2s通过handler发送一次消息
                              WebchatComponent.displayImage(AuthorQrcodeActivity.this,
                                      ivQrcode,
                                      qrcode,
                                      R.drawable.qrcode_default,
                                      R.drawable.qrcode_default);
                          }
                      });
                  }
              }catch (JSONException e){
                  e.printStackTrace();
              }

            }
        });

        // If external storage is not writable, this only asks for permission. Otherwise it saves
        // the QR image when one exists, then launches the app with package com.tencent.mm whether
        // or not it saved anything. If that package is not installed, the lookup returns null, the
        // launch throws, and the catch shows a failure toast.
        tvManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File sd = Environment.getExternalStorageDirectory();
                if (!sd.canWrite()) {
                    ToolUtil.getReadFilePermission(AuthorQrcodeActivity.this);
                } else {
                    if (qrcode != null && !"".equals(qrcode)) {
                        saveQrcode(qrcode);
                    } else {
                        ToastUtils.showToast(AuthorQrcodeActivity.this, "二维码尚未生成");
                    }
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                        startActivity(intent);
                    }catch(Exception e){
                        Toast.makeText(AuthorQrcodeActivity.this ,"打开微信失败" ,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Behaves the same as the tvManage handler above.
        tvSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File sd = Environment.getExternalStorageDirectory();
                if (!sd.canWrite()){
                    ToolUtil.getReadFilePermission(AuthorQrcodeActivity.this);
                }else{
                    if (qrcode != null && !"".equals(qrcode)){
                        saveQrcode(qrcode);
                    }else{
                        ToastUtils.showToast(AuthorQrcodeActivity.this,"二维码尚未生成");
                    }
                    try{
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                        startActivity(intent);
                    }catch(Exception e){
                        Toast.makeText(AuthorQrcodeActivity.this ,"打开微信失败" ,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    //计时器
    Timer timer = new Timer();
    /**
     * Runs on the Timer's own background thread, so it only sends message 1 and leaves the polling
     * to handler.
     */
    TimerTask task = new TimerTask(){

        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }

    };
    /**
     * Created during construction on the main thread, so handleMessage runs there. getOrignalId
     * moves the network call to a new thread. Each tick starts its own thread, so a reply slower
     * than 2 s can overlap the next poll.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try{
                    if (uuid != null && !"".equals(uuid)) {
                        getOrignalId(uuid);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }

    };

    /**获取原始ID
     * @param uuid 二维码对应的uuid
     */
    private void getOrignalId(String uuid) throws IOException {
        // A new random value for each poll, so consecutive request URLs differ.
        String time = ""+ Math.random();
        final String url="https://mp.weixin.qq.com/safe/safeuuid?timespam="+time+"&uuid="+uuid+"&token=&lang=zh_CN&f=json&ajax=1&random=0.5958543208203806";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = buildRequest(url);
                // A blocking call on this worker thread. A non-success status is thrown and only
                // printed; the next tick simply polls again.
                try{ Response response = OkhttpUtil.execute(request);

                    if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Replies without errcode are ignored and polling continues.
                    if (jsonObject.has("errcode")){
                        manageAuthAccount(jsonObject);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }}).start();
    }
    //处理授权的账号
    private void manageAuthAccount(JSONObject jsonObject){
        try{
            int errcode = jsonObject.getInt("errcode");
            // 405 is the only code acted on. Any other errcode leaves the timer running, so the
            // next tick polls again.
            if (errcode == 405){
              setCurAccount(jsonObject);
                // setCurAccount only posts its work to the main thread, so the timer is cancelled
                // before that work runs. Polls already started can still reach this method.
                timer.cancel();//扫码成功后 清除计时器
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    private void setCurAccount(final JSONObject jsonObject) throws JSONException {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                 // A new dialog is built on every run. Passing it down the callbacks lets
                 // whichever step ends the flow hide it.
                 final LoadingDialog dialog = new LoadingDialog(AuthorQrcodeActivity.this);
                if (isdialog){
                    isdialog = false;
                    dialog.showIndicator("正在切换账号...");
                }
                if (jsonObject.has("confirm_resp")){
                    try {
                        JSONObject confirm_resp = jsonObject.getJSONObject("confirm_resp");
                        if (confirm_resp.has("redirect_uri")){
                            String  redirect_uri = confirm_resp.getString("redirect_uri");
                            // Example: for a redirect of "p?k=abc&m=1", url becomes "p" and auth
                            // becomes "abc", the text between the first '=' and the first '&'.
                            if (redirect_uri.contains("?") && redirect_uri.contains("&") && redirect_uri.contains("=")){
                                String url = redirect_uri.substring(0,redirect_uri.indexOf("?"));
                                // Swaps a fixed plain-http host prefix for the https API host. Any
                                // other host passes through unchanged.
                                url = url.replace("http://www.vendor.example","https://api.vendor.example");
                                String auth = redirect_uri.substring(redirect_uri.indexOf("=")+1,redirect_uri.indexOf("&"));
                                //将的到的结果传送给服务器 获取wx_id
                                WxbHttpComponent.getInstance().getLoginWxId(url, uuid,auth, new WxbHttpComponent.HttpCallback() {
                                    @Override
                                    public void exec(Response response) throws IOException {
                                       try{
                                           String str = response.body().string();
                                           JSONObject jsonObject = new JSONObject(str);
                                           int ret = jsonObject.getInt("errcode");
                                           if (ret == 0) {
                                              String id = jsonObject.getString("wx_origin_id");
                                               judgeAccountAuthor(id, dialog);
                                           }
                                       }catch (JSONException e){
                                           e.printStackTrace();
                                       }
                                    }
                                });
                            }

                        }else{
                            // With no redirect_uri to work from, this hides the dialog and closes
                            // the screen.
                            dialog.hideIndicator();
                            finish();
                        }
                    }catch (JSONException e){
                         e.printStackTrace();
                    }

                }else{
                    dialog.hideIndicator();
                    finish();
                }
            }
        });
    }

    /**
     * Does nothing when the id is empty. Otherwise it fetches the account from the server and
     * decides on the main thread: an array reply only hides the dialog; an object with is_verify 1
     * and reauth 0 (a missing reauth counts as 0) is saved; a non-zero reauth gives a permission
     * toast; an is_verify other than 1 shows a notice that closes the screen when confirmed.
     */
    private void judgeAccountAuthor(String wx_origin_id,final LoadingDialog dialog){
        if (wx_origin_id != null && !"".equals(wx_origin_id)){
            WxbHttpComponent.getInstance().getMpWechatAuthor(wx_origin_id, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    try{

                        final JSONObject joBody = new JSONObject(response.body().string());
                        final Object account =joBody.get("account");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The "account" value may be an array or an object, and the
                                    // choice is made by whether its text form begins with '['.
                                    if(account.toString().startsWith("[")){//返回数组时只关闭加载框
                                        dialog.hideIndicator();
                                    }else {
                                        JSONObject jsonObject = joBody.getJSONObject("account");

                                        if (jsonObject.has("is_verify")) {
                                            if (jsonObject.getInt("is_verify") == 1) {
                                                int reauth = 0;
                                                if (jsonObject.has("reauth")) {
                                                    reauth = jsonObject.getInt("reauth");
                                                }
                                                if (reauth == 0) {
                                                    //写入数据库
                                                    saveAccount(jsonObject, dialog);
                                                    // saveAccount has already called finish, but finish
                                                    // does not halt this code, so the broadcast and
                                                    // toast still run.
                                                    AuthorQrcodeActivity.this.sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
                                                    ToastUtils.showToast(AuthorQrcodeActivity.this, "添加成功");
                                                } else {
                                                    dialog.hideIndicator();
                                                    ToastUtils.showToast(AuthorQrcodeActivity.this, "授权权限不足");
                                                }
                                            } else {
                                                dialog.hideIndicator();
                                                if (isFirst) {
                                                    isFirst = false;
                                                ShowTipsDialog.showNotice(AuthorQrcodeActivity.this, "提示", "暂不支持非认证号，请添加微信认证的公众号，非认证号可以下载通用版云笺App使用", new ShowTipsDialog.Callback() {
                                                    @Override
                                                    public void exec() {
                                                        finish();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }
                        });

                    }catch (Exception e){
                        e.printStackTrace();

                    }

                }
            });
        }
    }

    /**
     * Stores the account only when it differs from the current one. If it is already current,
     * nothing is saved, and the activity closes all the same.
     */
    private void saveAccount(JSONObject jsonObject,LoadingDialog dialog) throws JSONException, SQLException {
        // Collects each field as a string, with defaults for missing keys. is_verify is checked
        // again here, so a call with any other value saves nothing and leaves the dialog and
        // screen as they are.
        Map<String, String> account = new HashMap<String, String>();
        //解析账号数据 保存到数据库
        if (jsonObject.has("is_verify") && jsonObject.getInt("is_verify") == 1) {
            String orgin_id;
            if (jsonObject.has("wx_origin_id")) {
                orgin_id = jsonObject.getString("wx_origin_id");
            } else {
                orgin_id = "";
            }
            CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
            // A null current account counts as different. Example: current id "a1" and incoming id
            // "a1" take the else branch, which closes the screen without saving.
            if (curAccount == null||!curAccount.getWx_origin_id().equals(orgin_id)) {
                account.put("id", jsonObject.has("id") ? jsonObject.getString("id") : "");//授权账号ID
                account.put("name", jsonObject.has("name") ? jsonObject.getString("name") : "");//公众号名称
                account.put("wx_origin_id", orgin_id);//原始ID
                account.put("wx_alias", jsonObject.has("wx_alias") ? jsonObject.getString("wx_alias") : "");//微信ID
                account.put("avatar", jsonObject.has("avatar") ? jsonObject.getString("avatar") : "");//头像
                // The "0" defaults feed Integer.parseInt below. JSONObject.getString turns a
                // numeric 1 into "1", which parses back to 1. is_verify is known to exist here, so
                // its "" default is never used.
                account.put("service_type_info", jsonObject.has("service_type_info") ? jsonObject.getString("service_type_info") : "0");//类型
                account.put("status", jsonObject.has("status") ? jsonObject.getString("status") : "");//状态
                account.put("reauth", jsonObject.has("reauth") ? jsonObject.getString("reauth") : "0");//授权状态
                account.put("is_verify", jsonObject.has("is_verify") ? jsonObject.getString("is_verify") : "");//认证状态
                account.put("biz", jsonObject.has("biz") ? jsonObject.getString("biz") : "");//biz
                //查询是否已经存过 oid
                List<CurAccount> accounts = DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().queryForEq("wx_origin_id",account.get("wx_origin_id"));
                CurAccount amodel;//定义一个用户的数据库表对象
                if (accounts.size() == 0) {
                    amodel = new CurAccount();
                    amodel.setWx_origin_id(account.get("wx_origin_id"));
                } else {
                    amodel = accounts.get(0);
                }
                //给对象赋值
                amodel.setAuth_id(account.get("id"));
                amodel.setAvatar(account.get("avatar"));
                amodel.setName(account.get("name"));
                amodel.setWx_alias(account.get("wx_alias"));
                amodel.setService_type_info(Integer.parseInt(account.get("service_type_info")));
                amodel.setIs_verify(Integer.parseInt(account.get("is_verify")));
                amodel.setStatus(account.get("status"));
                amodel.setReauth(Integer.parseInt(account.get("reauth")));
                amodel.setBiz(account.get("biz"));
                 // Inserts the row or updates the existing one, then makes it the account in use.
                 DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().createOrUpdate(amodel);//将对象保存到数据库
                WebchatComponent.setCurrentAccount(amodel);//切换到当前公众号
                dialog.hideIndicator();
                // Only this branch sets RESULT_OK. The else branch closes with the default result,
                // so the caller learns of an account only when it was actually stored.
                setResult(RESULT_OK);//表示添加了新的账号
                finish();
            } else {
                dialog.hideIndicator();
                finish();
            }

        }
    }

    /**
     * 获取二维码 保存到手机上
     */
    private void saveQrcode(String url){
        // Loads the image at the URL as a bitmap, and ToolUtil.saveFile writes it out.
        Bitmap bm = WebchatComponent.getImageBitmap(url);
        ToolUtil.saveFile(bm);
    }
    private void initView() {
        ivQrcode = (ImageView)findViewById(R.id.login_qrcode);
        tvManage  = (TextView)findViewById(R.id.button_author_manage);
        tvSample = (TextView)findViewById(R.id.button_author_sample);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the bar holds only the up arrow, which
        // onOptionsItemSelected handles.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static {
        // Runs once when the class loads, before any instance can call buildRequest.
        Map<String, String> header = new HashMap<>();
        header.put("Referer", "https://mp.weixin.qq.com/");
        headers = Headers.of(header);
    }
    private static Request buildRequest(String requestUrl) {
        return new Request.Builder().url(requestUrl).headers(headers).build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no more ticks arrive after destroy. Calling cancel again after the
        // 405 cancel has no further effect.
        timer.cancel();
    }
}
