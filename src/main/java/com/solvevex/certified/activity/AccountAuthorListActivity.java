/*
 * Lists the official accounts the user has authorized, fetched through
 * WxbHttpComponent.getMpWechatList on every onResume so that returning from re-authorization shows
 * fresh data. onCreate wires the ListView, its empty view and AccountAuthorAdapter around the list
 * field. The response callback parses each row into a string map and posts the rows to the main
 * looper before touching the adapter. A nonzero errcode is handed to ToolUtil.reLoginWxbAccount
 * instead.
 */
package com.solvevex.certified.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.AccountAuthorAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 授权管理：当前用户授权的公众号，授权权限不足的可重新授权
 */
public class AccountAuthorListActivity extends AppCompatActivity {
    /**
     * Passed to the adapter at construction, and cleared on each reload before the adapter
     * receives the new rows.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    private AccountAuthorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_account_author_list);
        setTitle("授权管理");
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        ListView listView = (ListView) findViewById(R.id.lv_author_account);
        // The empty view shows whenever the adapter has zero rows, including before the first
        // response arrives.
        listView.setEmptyView(findViewById(R.id.tv_author_empty));
        mAdapter = new AccountAuthorAdapter(list, this);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新授权后回到此页时刷新
        WxbHttpComponent.getInstance().getMpWechatList(new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int ret = jsonObject.getInt("errcode");
                    // Any nonzero errcode is passed with its value to ToolUtil.reLoginWxbAccount,
                    // and the list keeps its current contents.
                    if (ret != 0) {
                        ToolUtil.reLoginWxbAccount(AccountAuthorListActivity.this, ret);
                        return;
                    }
                    JSONArray data = jsonObject.getJSONArray("data");
                    final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // optString returns "" for a missing field and optInt returns 0, so a
                        // partial row still yields a map with all six keys. reauth is stored as
                        // text; for example, 1 becomes "1".
                        map.put("id", row.optString("id"));
                        map.put("name", row.optString("name"));
                        map.put("wx_alias", row.optString("wx_alias"));
                        map.put("wx_origin_id", row.optString("wx_origin_id"));
                        map.put("avatar", row.optString("avatar"));
                        map.put("reauth", String.valueOf(row.optInt("reauth")));
                        rows.add(map);
                    }
                    // Adapter changes must happen on the main thread, so the rows are posted to
                    // the main looper whatever thread runs the callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            list.clear();
                            mAdapter.setData(rows);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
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
