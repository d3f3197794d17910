package com.solvevex.certified.activity.msg_activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.ItemAuthorListAdapter;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 公众号消息：各公众号最新消息的时间与新消息标记，最新的在前；点击进入该公众号的消息列表
 */
public class AccountMessageActivity extends AppCompatActivity {
    private List<CurAccount> accounts = new ArrayList<CurAccount>();
    private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    private ItemAuthorListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_account_message);
        setTitle("公众号消息");
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = (ListView) findViewById(R.id.lv_account_message);
        listView.setEmptyView(findViewById(R.id.tv_account_message_empty));
        mAdapter = new ItemAuthorListAdapter(this, list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent(AccountMessageActivity.this, FansMessageActivity.class);
                it.putExtra("account", accounts.get(position));
                startActivity(it);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 已查看，菜单的新消息红点不再显示
        SPUtils.remove(this, "SP_NEW_MESSAGE");
        accounts.clear();
        list.clear();
        try {
            accounts.addAll(DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().queryBuilder()
                    .orderBy("msg_new_time", false).where().eq("is_verify", 1).query());
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (CurAccount account : accounts) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("avatar", account.getAvatar());
            map.put("name", account.getName());
            map.put("wx_alias", account.getWx_alias());
            map.put("newMsgTime", String.valueOf(account.getMsgNewTime()));
            map.put("hasNewMsg", String.valueOf(account.getHasNewMsg()));
            list.add(map);
        }
        mAdapter.notifyDataSetChanged();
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
