/*
 * Runs the main feature screen, where each button opens a content, material, mass-send or template
 * screen. Most buttons first require a logged-in session from WxbHttpComponent and a non-null
 * current account from WebchatComponent. When not logged in they call loginRemind, and when there
 * is no current account nothing happens. The menu icon shows the current account's avatar. A
 * broadcast receiver registered in onCreate and removed in onDestroy hides or shows that icon and
 * reloads it when the account changes. Analytics page timing runs in onResume/onPause, and the
 * back key needs two presses within two seconds to exit.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.activity.SetTemplateActivity;
import com.solvevex.certified.activity.TimingMassActivity;
import com.solvevex.certified.activity.material_activity.CloudMaterialActivity;
import com.solvevex.certified.activity.material_activity.ContentEditorActivity;
import com.solvevex.certified.activity.material_activity.LocalMaterialActivity;
import com.solvevex.certified.activity.material_activity.MassActivity;
import com.solvevex.certified.activity.material_activity.WechatMaterialActivity;
import com.solvevex.certified.activity.othactivity.HelpActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;

public class FunctionActivity extends Activity {

    private ImageView gzhAvatar;
    private LinearLayout llMessage;
    private TextView tvMessageCount, tvNotify;
    private BroadcastReceiver mBroadcastReceiver;
    private String ADS_CANCLE_TIME = "ads_cancle_time";
    private int message_tag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        initView();
        bindViewOnclick();
        showHead();
        // Registered only after showHead has set gzhAvatar, because onReceive dereferences that
        // field; receiving a broadcast before it is set would throw.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open_sliding");
        intentFilter.addAction("close_sliding");
        intentFilter.addAction("SWAP_CURRENT_ACCOUNT");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; leaving the receiver registered after the
        // activity is destroyed would leak it.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause use the same page name so the analytics
        // library can time how long this screen is visible.
        MobclickAgent.onPageStart("gongneng");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("gongneng");
        MobclickAgent.onPause(this);
    }

    private void bindViewOnclick() {
        /**
         * 微信素材云，原素材库
         */
        findViewById(R.id.wechat_material_cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // This button checks the current account before the login state, the reverse
                    // of the other buttons; with no account the click is silently ignored.
                    if (WebchatComponent.getCurrentAccountInfo() != null) {
                        if (!WxbHttpComponent.getInstance().isLoggedIn()) {
                            WxbHttpComponent.loginRemind(FunctionActivity.this);
                        } else {
                            MobclickAgent.onEvent(FunctionActivity.this, "CloudMaterial");
                            Intent intent = new Intent(FunctionActivity.this, CloudMaterialActivity.class);
                            // The integer extra "tag" is read by the opened screen; its meaning is
                            // not defined in this class.
                            intent.putExtra("tag", 2);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    //打开云素材错误！
                }
            }
        });

        /**
         * 本地素材库
         */
        findViewById(R.id.func_local_material).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The analytics event is recorded before the login check, so it counts clicks
                    // even when the user is only reminded to log in.
                    MobclickAgent.onEvent(FunctionActivity.this, "LocalMaterial0");
                    if (!WxbHttpComponent.getInstance().isLoggedIn()) {
                        WxbHttpComponent.loginRemind(FunctionActivity.this);
                    } else {
                        if (WebchatComponent.getCurrentAccountInfo() != null) {
                            startActivity(new Intent(FunctionActivity.this, LocalMaterialActivity.class));
                        }
                    }
                } catch (Exception e) {
                    //打开本地素材库错误！
                }
            }
        });

        /**
         * 微小宝素材库里面的微信素材
         */
        findViewById(R.id.wechat_material).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the two handlers above, this one has no try/catch, so an exception from
                // the checks reaches the click dispatch.
                if (!WxbHttpComponent.getInstance().isLoggedIn()) {
                    WxbHttpComponent.loginRemind(FunctionActivity.this);
                } else {
                    if (WebchatComponent.getCurrentAccountInfo() != null) {
                        MobclickAgent.onEvent(FunctionActivity.this, "WeichatMaterial0");
                        Intent intent = new Intent(FunctionActivity.this, WechatMaterialActivity.class);
                        // message_tag is forwarded unchanged; nothing in this class assigns it
                        // after its initial 0, so the extra is 0 here.
                        intent.putExtra("message_tag", message_tag);
                        startActivity(intent);
                    }
                }
            }
        });

        /**
         * 群发
         */
        findViewById(R.id.mass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WxbHttpComponent.getInstance().isLoggedIn()) {
                    WxbHttpComponent.loginRemind(FunctionActivity.this);
                } else {
                    if (WebchatComponent.getCurrentAccountInfo() != null) {
                        MobclickAgent.onEvent(FunctionActivity.this, "MassendingAll");
                        Intent intent = new Intent(FunctionActivity.this, MassActivity.class);
                        intent.putExtra("message_tag", message_tag);
                        startActivity(intent);
                    }
                }
            }
        });

        /**
         * 定时群发
         */
        findViewById(R.id.send_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WxbHttpComponent.getInstance().isLoggedIn()) {
                    WxbHttpComponent.loginRemind(FunctionActivity.this);
                } else {
                    if (WebchatComponent.getCurrentAccountInfo() != null) {
                        // The same login and account gate as the mass-send button, but no
                        // analytics event is recorded before opening the timed screen.
                        Intent intent = new Intent(FunctionActivity.this, TimingMassActivity.class);
                        intent.putExtra("message_tag", message_tag);
                        startActivity(intent);
                    }
                }
            }
        });

        /**
         * 内容编辑
         */
        findViewById(R.id.func_alarm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The content editor opens without any login or account check, and a failure
                    // to start it is swallowed.
                    startActivity(new Intent(FunctionActivity.this, ContentEditorActivity.class));
                } catch (Exception e) {
                    //打开编辑页面错误！
                }
            }
        });

        /**
         *  设置常用模板
         */
        findViewById(R.id.rl_set_personal_template)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!WxbHttpComponent.getInstance().isLoggedIn()) {
                            WxbHttpComponent.loginRemind(FunctionActivity.this);
                        } else {
                            // The event is logged once the user is logged in, even if there is no
                            // current account and no screen then opens.
                            MobclickAgent.onEvent(FunctionActivity.this, "CommonTemplates");
                            if (WebchatComponent.getCurrentAccountInfo() != null) {
                                startActivity(new Intent(FunctionActivity.this, SetTemplateActivity.class));
                            }
                        }
                    }
                });

        /**
         *  显示菜单
         */
        findViewById(R.id.ic_my_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A static call, so the menu is shown through MainActivity rather than through
                // this activity's own views.
                MainActivity.showMenu();
            }
        });

        /**
         *  帮助页面
         */
        findViewById(R.id.tv_func_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FunctionActivity.this, HelpActivity.class));
            }
        });
    }

    private void initView() {
        llMessage = (LinearLayout) findViewById(R.id.ll_fun_message);
        tvMessageCount = (TextView) findViewById(R.id.tv_message_count);
    }

    /**
     * 显示公众号头像
     * load value from  current account
     */
    private void showHead() {
        // The avatar is drawn into the same view that opens the menu, so the account picture
        // doubles as the menu button; the lookup runs again on each account switch.
        gzhAvatar = (ImageView) findViewById(R.id.ic_my_menu);
        CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();

        // A remote avatar is loaded only when an account and its avatar URL exist; the default
        // image is used both as placeholder and as error image. Otherwise the default resource is
        // set directly.
        if (curAccount != null && curAccount.getAvatar() != null) {
            WebchatComponent.displayImage(MyApplication.getMyContext(), gzhAvatar, curAccount.getAvatar(),
                    R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
        } else {
            gzhAvatar.setImageResource(R.mipmap.gzh_avatar);
        }
    }

    /**
     * double back to exit
     */
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // Example: exitTime starts at 0, so the first back press at time t always gives a gap
            // over 2000 ms, shows the toast and stores t. A second press at t+1500 finishes and
            // exits, while one at t+2500 only shows the toast again and resets the timer.
            if((System.currentTimeMillis() - exitTime) > 2000 ){
                Toast.makeText(getApplicationContext(), "再按一次退出微小宝", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // After finishing the activity the whole process is ended, not just this screen.
                System.exit(0);
            }
        } else {
            // Only a back-key down event is consumed above; other keys and events use the default
            // handling and its result.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Each action is checked separately against the intent's single action: "open_sliding" hides
     * the avatar, "close_sliding" shows it, and "SWAP_CURRENT_ACCOUNT" redraws it for the new
     * current account.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("open_sliding".equals(intent.getAction())) {
                gzhAvatar.setVisibility(View.GONE);
            }
            if ("close_sliding".equals(intent.getAction())) {
                gzhAvatar.setVisibility(View.VISIBLE);
            }
            if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {
                showHead();
            }
        }
    }
}
