/*
 * Shows the help categories, loaded once when the screen opens. loadCategory shows the footer row
 * with a progress bar and calls getHelpList. The callback parses the response's "data" array into
 * id/title maps and posts the UI update to the main looper. No rows turns the footer into an empty
 * message, rows remove the footer and are appended to both list and the adapter, and any exception
 * turns the footer into a failure message. Tapping a row opens HelpNextActivity with that row's id
 * and title.
 */
package com.solvevex.certified.activity.othactivity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.HelpCategoryAdapter;
import com.solvevex.certified.api.WxbHttpComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帮助中心：帮助分类列表（分类 0 下的条目），点击分类打开 HelpNextActivity
 */
public class HelpActivity extends AppCompatActivity {
    private HelpCategoryAdapter mAdapter;
    private View vFooterMore;
    private ProgressBar pbLoadProgress;
    private TextView tvLoadMore;
    private ListView listView;
    /**
     * Rows by position for click lookups; a separate list from the adapter's own, so both must
     * receive the same rows in the same order for positions to match.
     */
    private ArrayList<HashMap<String,String>> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this,R.color.gobal_color);
        setContentView(R.layout.activity_help);
        ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            bar.setElevation(0);
        }
        setTitle("帮助中心");
        listView = (ListView) findViewById(R.id.lv_help);
        // Inflated with no parent; it becomes the list's footer below.
        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more,null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
        // Footer is added before setAdapter, which older platform versions require for footer
        // views.
        listView.addFooterView(vFooterMore);
        mAdapter = new HelpCategoryAdapter(new ArrayList<HashMap<String, String>>(),this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 底部的加载提示不是分类
                if (position >= list.size()) {
                    return;
                }
                Intent intent = new Intent(HelpActivity.this,HelpNextActivity.class);
                intent.putExtra("id",list.get(position).get("id"));
                intent.putExtra("title",list.get(position).get("title"));
                startActivity(intent);
            }
        });
        loadCategory();
    }

    private void loadCategory(){
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);
        // Requests the entries under category 0, as the class comment describes.
        WxbHttpComponent.getInstance().getHelpList(0, 1, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    // Any failure here, including reading the body or a missing "data", "id" or
                    // "title", jumps to the catch and shows the failure text.
                    JSONArray data = new JSONObject(response.body().string()).getJSONArray("data");
                    // The full batch is built before posting so the main-thread runnable only ever
                    // sees complete results.
                    final ArrayList<HashMap<String,String>> newItems = new ArrayList<>();
                    for (int i = 0;i < data.length();i++) {
                        JSONObject object = data.getJSONObject(i);
                        HashMap<String,String> map = new HashMap<>();
                        map.put("id",object.getString("id"));
                        map.put("title",object.getString("title"));
                        newItems.add(map);
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (newItems.size() == 0) {
                                tvLoadMore.setText("暂无数据");
                                pbLoadProgress.setVisibility(View.GONE);
                            } else {
                                // The footer is removed only once rows arrive; on an empty or
                                // failed load it stays as the status line.
                                listView.removeFooterView(vFooterMore);
                                list.addAll(newItems);
                                // Same rows go to the adapter, which appends them to its own list
                                // and refreshes.
                                mAdapter.setData(newItems);
                            }
                        }
                    });
                } catch (Exception e){
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            tvLoadMore.setText("加载失败");
                            pbLoadProgress.setVisibility(View.GONE);
                        }
                    });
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
