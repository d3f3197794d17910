/*
 * Manages the user's subscribed keywords. onCreate builds the list and the count label, registers
 * a receiver for the Remove_Keywords broadcast, and loads the keywords. loadKeywords and
 * addKeyword each do their network work on a new thread and post UI updates to the main looper. A
 * successful add or a broadcast removal sets RESULT_OK, and the receiver is unregistered in
 * onDestroy.
 */
package com.solvevex.certified.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.ArticleKeywordAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.KeywordFragment;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关键词管理：订阅新关键词，删除已订阅的关键词（ArticleKeywordAdapter 删除后发 Remove_Keywords，这里重新加载）。
 * 有改动时返回 RESULT_OK。
 */
public class ArticleKeywordActivity extends AppCompatActivity {
    private ListView lv;
    private EditText etKeyword;
    private TextView tvNum;
    private ArticleKeywordAdapter adapter;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_follow_account);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bar.setElevation(0);
            }
        }
        setTitle("关键词管理");
        lv = (ListView) findViewById(R.id.lv_follow_account);
        etKeyword = (EditText) findViewById(R.id.et_keyword_add);
        etKeyword.setHint("输入要订阅的关键词");
        tvNum = (TextView) findViewById(R.id.tv_keyword_num);
        adapter = new ArticleKeywordAdapter(new ArrayList<HashMap<String, String>>(), this);
        lv.setAdapter(adapter);
        // Shows the count passed in by the caller (0 if absent) until the first load replaces it
        // with the real list size.
        setNum(getIntent().getIntExtra("num", 0));
        findViewById(R.id.tv_keyword_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addKeyword();
            }
        });

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fires after a keyword is removed elsewhere. The result is marked as changed and
                // the whole list is reloaded from the server rather than patched locally.
                ArticleKeywordActivity.this.setResult(RESULT_OK);
                loadKeywords();
            }
        };
        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // life of the activity, including while it is paused.
        registerReceiver(mBroadcastReceiver, new IntentFilter("Remove_Keywords"));
        loadKeywords();
    }

    private void setNum(int num) {
        // num is the subscribed-keyword count; for example, 3 shows "已订阅3个关键词…".
        tvNum.setText("已订阅" + num + "个关键词，标题含有关键词的文章会出现在关键词页");
    }

    /**
     * Fetches the keyword list on a background thread, then swaps in a new adapter on the main
     * thread.
     */
    private void loadKeywords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                try {
                    JSONArray data = WxbHttpComponent.getInstance().getKeywordList().getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", row.getString("id"));
                        map.put("keyword", row.getString("keyword"));
                        list.add(map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Each reload builds and sets a fresh adapter rather than reusing the old
                        // one, then fills it with setData. The count label follows the loaded
                        // size; for example, 5 keywords show "已订阅5个…".
                        adapter = new ArticleKeywordAdapter(new ArrayList<HashMap<String, String>>(), ArticleKeywordActivity.this);
                        lv.setAdapter(adapter);
                        adapter.setData(list);
                        setNum(list.size());
                    }
                });
            }
        }).start();
    }

    private void addKeyword() {
        // The input is trimmed, so text made only of spaces counts as empty and is rejected before
        // any request.
        final String keyword = etKeyword.getText().toString().trim();
        if ("".equals(keyword)) {
            ToastUtils.showToast(this, "请输入关键词");
            return;
        }
        // The dialog is hidden in the posted runnable whether the request succeeded, failed or
        // threw.
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在添加...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    result = WxbHttpComponent.getInstance().addKeyword(keyword);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final JSONObject res = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideIndicator();
                        // Success requires errcode 0. A missing errcode defaults to -1 and counts
                        // as a failure, and a null result means the request threw.
                        if (res != null && res.optInt("errcode", -1) == 0) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", res.optString("id"));
                            map.put("keyword", res.optString("keyword"));
                            // Appends the new keyword locally with the id and keyword from the
                            // response, without a reload. The count then becomes the adapter size;
                            // for example, 4 rows become 5.
                            adapter.addData(map, adapter.getCount());
                            setNum(adapter.getCount());
                            etKeyword.setText("");
                            // Also sets the static KeywordFragment.Login_State to 1, next to the
                            // same RESULT_OK that the removal broadcast sets.
                            KeywordFragment.Login_State = 1;
                            setResult(RESULT_OK);
                        } else {
                            // Shows the server's msg when one is present, and otherwise the fixed
                            // failure text.
                            ToastUtils.showToast(ArticleKeywordActivity.this, res == null ? "添加失败" : res.optString("msg", "添加失败"));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(mBroadcastReceiver);
    }
}
