/*
 * Shows the current account's profile card and its QR code. onCreate reads the account once from
 * WebchatComponent.getCurrentAccountInfo() and fills the avatar, name, alias and type views. It
 * then loads the QR image through the same displayImage helper. The only navigation is the home
 * arrow, which finishes the activity.
 */
package com.solvevex.certified.activity.othactivity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.view.RoundRectImageView;

public class QrcodeActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this,R.color.gobal_color);
        setContentView(R.layout.activity_qrcode);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        // setElevation exists on the action bar only from API 21, so older devices keep their
        // default shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
        RoundRectImageView mAvatar = (RoundRectImageView) findViewById(R.id.gzh_logo);
        // A null avatar URL makes no image request, and the view keeps its layout default.
        if (null != curAccount.getAvatar()){
            WebchatComponent.displayImage(QrcodeActivity.this, mAvatar, curAccount.getAvatar(),
                    R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
        }
        TextView mNickname = (TextView) findViewById(R.id.gzh_nickname);
        mNickname.setText(curAccount.getName());
        TextView mUsername = (TextView) findViewById(R.id.gzh_username);
        mUsername.setText(curAccount.getWx_alias());
        TextView mType = (TextView) findViewById(R.id.func_gzh_type);
        // Service type 2 selects the 服务号 label; every other value, including 0 or unknown codes,
        // shows 订阅号.
        if(curAccount.getService_type_info()==2){
            mType.setText("服务号");
        }else{
            mType.setText("订阅号");
        }

        ImageView mBackupQrcode = (ImageView) findViewById(R.id.iv_qrcode);
        // The QR image address is a fixed prefix plus the account's wx_origin_id. A null id is
        // concatenated as the text "null".
        WebchatComponent.displayImage(QrcodeActivity.this, mBackupQrcode,
                "http://open.weixin.qq.com/qr/code/?username=" + curAccount.getWx_origin_id(),
                R.mipmap.gzh_avatar,R.mipmap.gzh_avatar);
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
        // Returns true without inflating anything, so the bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is acted on, and it finishes this activity. Every item, handled or
        // not, is reported as consumed.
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
