/*
 * Settings screen that shows the current account's avatar, name, alias and type, and opens
 * QrcodeActivity when the QR row is tapped. onCreate binds all of this only when
 * getCurrentAccountInfo() returns an account. With null, the views keep their layout defaults and
 * the QR row gets no click listener. onResume and onPause pair MobclickAgent page and session
 * calls under the same page name, so each visit is bracketed from start to end.
 */
package com.solvevex.certified.activity.othactivity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.view.RoundRectImageView;

public class SettingActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this,R.color.gobal_color);
        setContentView(R.layout.activity_setting);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
        RoundRectImageView mAvatar = (RoundRectImageView) findViewById(R.id.gzh_avatar);
        // A null account skips all binding, including the QR row listener, so the row does nothing
        // in that case.
        if(curAccount!=null){
            if (null != curAccount.getAvatar()) {
                WebchatComponent.displayImage(SettingActivity.this, mAvatar, curAccount.getAvatar(),
                        R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
            }
            TextView mNickname = (TextView) findViewById(R.id.gzh_nickname);
            mNickname.setText(curAccount.getName());
            TextView mUsername = (TextView) findViewById(R.id.gzh_username);
            mUsername.setText(curAccount.getWx_alias());
            TextView mType = (TextView) findViewById(R.id.gzh_type);
            // Type 2 shows 服务号 and any other value shows 订阅号, the same rule QrcodeActivity
            // applies.
            if (curAccount.getService_type_info() == 2) {
                mType.setText("服务号");
            } else {
                mType.setText("订阅号");
            }

            RelativeLayout rl_qrcode = (RelativeLayout) findViewById(R.id.qrcode);
            rl_qrcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No extras are passed, because QrcodeActivity fetches the current account
                    // again itself.
                    startActivity(new Intent(SettingActivity.this,QrcodeActivity.class));
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The page name must match the one passed to onPageEnd in onPause so the two calls bracket
        // the same page.
        MobclickAgent.onPageStart("TX_GZHxinxi");  //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page and session started in onResume, keeping the start and end calls paired
        // across each visible period.
        MobclickAgent.onPageEnd("TX_GZHxinxi");
        MobclickAgent.onPause(this);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow finishes the activity, and every item is reported as handled by
        // returning true.
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;

        }
        return true;

    }
}
