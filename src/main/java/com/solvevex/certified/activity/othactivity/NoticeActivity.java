/*
 * Lists the stored system notifications, newest first. All Notification rows are queried from the
 * local database through DBHelper's DAO ordered by create_time descending. Each row becomes a
 * title/content/time map that a SimpleAdapter binds to item_notice. The empty-view text appears
 * when there are no rows.
 */
package com.solvevex.certified.activity.othactivity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.Notification;
import com.solvevex.certified.utils.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 系统消息：推送收到的系统通知，最新的在前（从通知栏打开时带 "map" 附加数据，其通知已在列表中）
 */
public class NoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_notice);
        setTitle("系统消息");
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = (ListView) findViewById(R.id.lv_notice);
        // The ListView shows this view whenever the adapter has no rows, which includes a failed
        // query.
        listView.setEmptyView(findViewById(R.id.tv_notice_empty));
        List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        try {
            List<Notification> notices = DBHelper.getHelper(MyApplication.getMyContext()).getNotificationDao()
                    .queryBuilder().orderBy("create_time", false).query();
            for (Notification notice : notices) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", notice.getTitle());
                map.put("content", notice.getContent());
                // createTime is divided by 1000 before formatting, with the remainder dropped:
                // 1700000000123 becomes 1700000000.
                map.put("time", ToolUtil.formatDataTime(notice.getCreateTime() / 1000, "yyyy-MM-dd HH:mm"));
                data.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keys and view ids are paired by index: title, content and time fill the three text views
        // in that order.
        listView.setAdapter(new SimpleAdapter(this, data, R.layout.item_notice,
                new String[]{"title", "content", "time"},
                new int[]{R.id.tv_notice_title, R.id.tv_notice_content, R.id.tv_notice_time}));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
