/*
 * Settings screen with an optional update link, a push on/off switch stored in the database, a
 * clear-cache action and gesture-code rows. onCreate binds the views. setOrignalView then wires
 * the update row, the switch and the cache button, and finally loads the stored push value into
 * the switch. setGestureCode attaches click listeners to the two gesture-code rows. onResume shows
 * the change-code row only while SPUtils holds a "gesture_code" key, so returning to the screen
 * rechecks it. Umeng page start and end calls bracket the time the screen is visible.
 */
package com.solvevex.certified.activity.othactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.FakeMessage;
import com.solvevex.certified.db.Message;
import com.solvevex.certified.db.Setting;
import com.solvevex.certified.utils.SPUtils;

import java.sql.SQLException;
import java.util.List;

public class MySettingActivity extends AppCompatActivity {

    private TextView tvChangeCode;
    private RelativeLayout rlCode;
    private TextView tvClearCache;
    private SwitchCompat switchPush;
    private LinearLayout llChangeCode;
    private LinearLayout llVersion;
    private TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            actionBar.setElevation(0);
        }
        MyApplication.initSystemBar(this,R.color.gobal_color);
        setContentView(R.layout.activity_my_setting);
        switchPush = (SwitchCompat) findViewById(R.id.switch_setting_push);
        rlCode = (RelativeLayout) findViewById(R.id.rl_setting_code);
        tvClearCache = (TextView) findViewById(R.id.tv_setting_clean);
        tvChangeCode = (TextView) findViewById(R.id.tv_setting_changecode);
        llChangeCode = (LinearLayout) findViewById(R.id.ll_change_code);
        llVersion = (LinearLayout) findViewById(R.id.ll_version);
        tvVersion = (TextView) findViewById(R.id.tv_setting_version);
        setOrignalView();
        setGestureCode();
    }

    private void initCodeView(){
        // Only the presence of the key matters, not its stored value.
        if (SPUtils.contains(this, "gesture_code")) {
            llChangeCode.setVisibility(View.VISIBLE);
        } else {
            llChangeCode.setVisibility(View.GONE);
        }
    }

    private void setGestureCode() {
        rlCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        llChangeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void setOrignalView(){
        // The update row appears only when the caller passes a version extra. The url extra is
        // read at click time and sent as an ACTION_VIEW intent, so whichever installed app handles
        // that URI opens it.
        if (getIntent().hasExtra("version")){
            llVersion.setVisibility(View.VISIBLE);
            tvVersion.setText("点击更新到"+getIntent().getStringExtra("version"));
            llVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = getIntent().getStringExtra("url") ;
                    Uri content_url = Uri.parse(url);
                    Intent startupIntent = new Intent(Intent.ACTION_VIEW,content_url);
                    startupIntent.setData(content_url);
                    startActivity(startupIntent);
                }
            });
        }
        switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // Settings are key/value rows, and the push flag lives under the key
                    // switch_push as "1" or "0". When no row exists, a new one is built with a
                    // creation time, and ORMLite's createOrUpdate inserts it. Otherwise the first
                    // matching row is updated in place.
                    List<Setting> list = DBHelper.getHelper(MyApplication.getMyContext()).getSettingDao().queryForEq("key", "switch_push");
                    Setting set;
                    if (list.size() == 0) {
                        set = new Setting();
                        set.setKey("switch_push");
                        set.setCreateTime(System.currentTimeMillis());
                    }else{
                        set = list.get(0);
                    }
                    // The value is written before the analytics event, and both happen before the
                    // save. A SQLException from the query or the save is only logged, and the
                    // switch stays toggled.
                    set.setValue(isChecked ? "1" : "0");
                    //友盟统计
                    if (isChecked){
                        MobclickAgent.onEvent(MySettingActivity.this,"PushOn");
                    }else{
                        MobclickAgent.onEvent(MySettingActivity.this,"PushOff");
                    }
                    DBHelper.getHelper(MyApplication.getMyContext()).getSettingDao().createOrUpdate(set);
                } catch(SQLException e){
                    e.printStackTrace();
                }
            }
        });
        tvClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both image caches are cleared before messages are pruned. An exception
                    // anywhere stops the remaining steps and skips the success toast.
                    ImageLoader.getInstance().clearMemoryCache();
                    ImageLoader.getInstance().clearDiskCache();

                    Dao<FakeMessage, Integer> dao = DBHelper.getHelper(MyApplication.getMyContext()).getFakeMessageDao();
                    Dao<Message, Integer> messageDao = DBHelper.getHelper(MyApplication.getMyContext()).getMessageDao();
                    // Messages ten days old or older are deleted (date_time is in seconds).
                    List<FakeMessage> fakeMessages = dao.queryBuilder().where().le("date_time", Math.round(System.currentTimeMillis()/1000) - 10*24*60*60).query();
                    // Rows are deleted one at a time through the DAO, so each delete is a separate
                    // statement.
                    for (int i=0;i < fakeMessages.size();i++){
                        dao.delete(fakeMessages.get(i));
                    }
                    List<Message> messages = messageDao.queryBuilder().where().le("date_time", Math.round(System.currentTimeMillis()/1000) - 10*24*60*60).query();
                    for (int i=0;i < messages.size();i++){
                        messageDao.delete(messages.get(i));
                    }
                    // Shown only when every cache clear and delete succeeded.
                    Toast.makeText(MySettingActivity.this, "清理成功", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // The listener is already attached at this point, so setChecked here runs it whenever the
        // state actually changes. It then rewrites the stored value and logs PushOn or PushOff.
        try {
            Setting set = DBHelper.getHelper(MyApplication.getMyContext()).getSettingDao().queryBuilder().where().eq("key", "switch_push").queryForFirst();
            // A missing row or any value other than "0" counts as on, so push defaults to enabled.
            // A query error, or a row with a null value, leaves the switch as the layout set it.
            if (set != null && set.getValue().equals("0")){
                switchPush.setChecked(false);
            } else {
                switchPush.setChecked(true);
            }
        } catch (Exception e){
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are added, so the menu has nothing of its own to show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home is acted on, yet every item is reported as handled.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
    //----------- 友盟统计 开始 ------------
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SettingPage");
        MobclickAgent.onResume(this);
        // Runs on each resume, so the change-code row reflects whatever gesture code is stored
        // when the user returns.
        initCodeView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the same page name that onResume started, before the activity-level pause.
        MobclickAgent.onPageEnd("SettingPage");
        MobclickAgent.onPause(this);
    }
    //----------- 友盟统计 结束 ------------
}
