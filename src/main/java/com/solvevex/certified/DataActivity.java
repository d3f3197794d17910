/*
 * Shows three analysis pages in a ViewPager, switched by three tab labels whose click handler
 * restyles the tabs. onResume and an account-switch broadcast both call getDataView, which, while
 * the user is logged in, chooses between the content area and the empty area holding the login
 * entry by the current-account row count. showHead loads the current account's avatar into the
 * menu icon, and sliding-menu broadcasts hide or show that icon. Analytics page tracking starts in
 * onResume and ends in onPause, and a second back press within two seconds ends the process.
 */
package com.solvevex.certified;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.activity.AuthorQrcodeActivity;
import com.solvevex.certified.adapter.MessageFragAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.fragment.ImgTxtAnalysisFragment;
import com.solvevex.certified.fragment.MsgAnalysisFragment;
import com.solvevex.certified.fragment.UserAnalysisFragment;

import java.util.ArrayList;
import java.util.List;

public class DataActivity extends FragmentActivity implements OnClickListener {

    private BroadcastReceiver mBroadcastReceiver;
    private UserAnalysisFragment userAnalysisFragment;
    private MsgAnalysisFragment msgAnalysisFragment;
    private ImgTxtAnalysisFragment imgTxtAnalysisFragment;
    /**
     * getDataView sets both of these layouts in each branch, so exactly one is visible after it
     * has run while logged in.
     */
    private LinearLayout llContent, llnoContent;

    private List<Fragment> mFragmentList = new ArrayList<Fragment>();

    private MessageFragAdapter mFragmentAdapter;

    TextView tvUser, tvMsg, tvImgtxt, tvLogin;
    ViewPager viewPager;
    int currentIndex = 0;
    private ImageView gzhAvatar;

    /* 点击两次退出微小宝 */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        // Order matters here: initView finds the views that bindView, initVp and showHead then
        // use.
        initView();
        bindView();
        initVp();
        showHead();
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open_sliding");
        intentFilter.addAction("close_sliding");
        intentFilter.addAction("SWAP_CURRENT_ACCOUNT");
        // Registered after the views exist, because its handlers change gzhAvatar and the content
        // layouts.
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void getDataView() {
        try {
            // When logged out nothing changes, so both layouts keep their current visibility; any
            // exception, including one from the database, is silently ignored.
            if (WxbHttpComponent.getInstance().isLoggedIn()) {
                long count = DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().countOf();
                // A count of 0 shows the empty layout, and any positive count shows the content
                // pages.
                if (count <= 0) {
                    llContent.setVisibility(View.GONE);
                    llnoContent.setVisibility(View.VISIBLE);
                } else {
                    llContent.setVisibility(View.VISIBLE);
                    llnoContent.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDataView();
        // Paired with onPageEnd in onPause under the same page name, so the two names must change
        // together.
        MobclickAgent.onPageStart("MessagelistPage");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MessagelistPage");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * 初始化viewpager适配器
     */
    private void initVp() {
        userAnalysisFragment = new UserAnalysisFragment();
        imgTxtAnalysisFragment = new ImgTxtAnalysisFragment();
        msgAnalysisFragment = new MsgAnalysisFragment();
        // The list order gives page indices 0 user analysis, 1 image-text analysis and 2 message
        // analysis, which onClick relies on.
        mFragmentList.add(userAnalysisFragment);
        mFragmentList.add(imgTxtAnalysisFragment);
        mFragmentList.add(msgAnalysisFragment);
        mFragmentAdapter = new MessageFragAdapter(getSupportFragmentManager(), mFragmentList);
        viewPager.setAdapter(mFragmentAdapter);
        viewPager.setCurrentItem(0);
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.vp_message);
        tvUser = (TextView) findViewById(R.id.message_bar_msg);
        tvMsg = (TextView) findViewById(R.id.message_bar_fans);
        tvImgtxt = (TextView) findViewById(R.id.message_bar_middle);
        tvLogin = (TextView) findViewById(R.id.btn_attention);
        llContent = (LinearLayout) findViewById(R.id.ll_data_content);
        llnoContent = (LinearLayout) findViewById(R.id.ll_data_nocontent);
        // With three pages and a limit of 2 on each side, every fragment stays created while the
        // user moves between tabs.
        viewPager.setOffscreenPageLimit(2);
        // Only the first tab gets the selected style at start, matching the page 0 set later in
        // initVp.
        tvUser.setTextColor(getResources().getColor(R.color.gobal_color));
        tvUser.setBackgroundResource(R.drawable.bar_msg_left_selc);
    }

    private void bindView() {
        tvUser.setOnClickListener(this);
        tvMsg.setOnClickListener(this);
        tvImgtxt.setOnClickListener(this);
        // The menu icon also serves as the account avatar set by showHead; tapping it asks
        // MainActivity to open its menu.
        findViewById(R.id.ic_my_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.showMenu();
            }
        });
        tvLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button sits in the empty layout and opens the QR code authorization screen.
                startActivity(new Intent(DataActivity.this, AuthorQrcodeActivity.class));
            }
        });
    }

    private void resetView() {
        // Returns all three tabs to unselected white so that onClick only styles the chosen one.
        tvUser.setTextColor(Color.WHITE);
        tvUser.setBackgroundResource(R.drawable.bar_msg_left);
        tvImgtxt.setTextColor(Color.WHITE);
        tvImgtxt.setBackgroundResource(R.drawable.bar_msg_mid);
        tvMsg.setTextColor(Color.WHITE);
        tvMsg.setBackgroundResource(R.drawable.bar_msg_right);
    }

    @Override
    public void onClick(View v) {
        resetView();
        // tvImgtxt is the middle label for page 1 and tvMsg the right label for page 2; each case
        // moves the pager only when it is on a different page.
        switch (v.getId()) {
            case R.id.message_bar_msg:
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
                tvUser.setTextColor(getResources().getColor(R.color.gobal_color));
                tvUser.setBackgroundResource(R.drawable.bar_msg_left_selc);
                break;
            case R.id.message_bar_middle:
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
                tvImgtxt.setTextColor(getResources().getColor(R.color.gobal_color));
                tvImgtxt.setBackgroundResource(R.drawable.bar_msg_middle_selc);
                break;
            case R.id.message_bar_fans:
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2);
                }
                tvMsg.setTextColor(getResources().getColor(R.color.gobal_color));
                tvMsg.setBackgroundResource(R.drawable.bar_msg_right_selc);
                break;
        }
    }

    private void showHead() {
        gzhAvatar = (ImageView) findViewById(R.id.ic_my_menu);
        CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
        // Falls back to the bundled default avatar when there is no current account or it has no
        // avatar; the same default is passed for both fallback images of displayImage.
        if (curAccount != null && curAccount.getAvatar() != null) {
            WebchatComponent.displayImage(MyApplication.getMyContext(), gzhAvatar, curAccount.getAvatar(),
                    R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
        } else {
            gzhAvatar.setImageResource(R.mipmap.gzh_avatar);
        }
    }

    /**
     * 双击退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // The back key-down is always consumed. A press within 2000 ms of the last warned one
        // calls finish and then System.exit(0); a later press shows the toast again and restarts
        // the window.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出微小宝", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions are checked independently: open_sliding hides the avatar icon and
            // close_sliding shows it again.
            if ("open_sliding".equals(intent.getAction())) {
                gzhAvatar.setVisibility(View.GONE);
            }
            if ("close_sliding".equals(intent.getAction())) {
                gzhAvatar.setVisibility(View.VISIBLE);
            }
            if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {
                // After an account switch, the avatar is reloaded and the choice of visible layout
                // is recomputed.
                showHead();
                getDataView();
            }
        }
    }
}
