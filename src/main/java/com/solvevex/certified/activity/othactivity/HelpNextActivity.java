/*
 * Lists the help entries of one category, fetched page by page from WxbHttpComponent and extended
 * as the user scrolls to the end. onCreate reads the category id and title from the Intent and
 * requests page 1 through loadPage. The HTTP callback parses the JSON "data" array and posts the
 * view changes to the main looper. Scroll events keep isBottom current, and an idle stop at the
 * bottom raises page and loads the next one. Every parsed entry is also appended to list, which
 * the click handler indexes to open HelpDetailsActivity with that entry's title and HTML content.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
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

public class HelpNextActivity extends AppCompatActivity {
    private int id;         //分类标识
    /**
     * Pages are numbered from 1. The first request in onCreate uses this starting value.
     */
    private int page = 1;   //当前页数
    /**
     * onScroll writes this flag on every scroll event. onScrollStateChanged reads it once
     * scrolling stops.
     */
    private boolean isBottom = false;   //记录listView是否到底部
    private HelpCategoryAdapter mAdapter;
    private View vFooterMore;
    private ProgressBar pbLoadProgress;
    private TextView tvLoadMore;
    private ListView listView;
    /**
     * Running collection of every entry parsed so far, in load order. The item click handler reads
     * it by row position.
     */
    private ArrayList<HashMap<String,String>> list;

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
        initView();
        // Integer.parseInt throws if the id extra is missing or not a decimal number, so callers
        // must pass the id as a string such as "3".
        id = Integer.parseInt(getIntent().getStringExtra("id"));
        setTitle(getIntent().getStringExtra("title"));
        // Must exist before loadPage runs, because the response callback appends to it.
        list = new ArrayList<>();
        loadPage(page);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row also reports clicks. Its position is at or past list.size(), so
                // it is ignored.
                if (position >= list.size()) return;   //底部加载提示
                Intent intent = new Intent(HelpNextActivity.this,HelpDetailsActivity.class);
                intent.putExtra("content",list.get(position).get("content"));
                intent.putExtra("title",list.get(position).get("title"));
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading starts only when scrolling stops while at the bottom. isBottom is
                // cleared first so the same stop is not counted twice. For example, with page 1
                // shown, flinging to the end and stopping sets page to 2 and calls loadPage(2).
                if (scrollState == SCROLL_STATE_IDLE && isBottom){
                    page++;
                    isBottom = false;
                    loadPage(page);
                }
            }

            // totalItemCount includes the footer view. For example, 20 rows plus the footer gives
            // 21 items, which counts as the bottom when first 15 plus 6 visible equals 21.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the bottom when the last row is visible.
                isBottom = totalItemCount == firstVisibleItem + visibleItemCount;
            }
        });
    }

    /**
     * Shows the footer as a loading indicator, makes sure an adapter exists, then requests the
     * given page. The parameter shadows the field, so the callback uses the page number this call
     * was made with.
     */
    private void loadPage(final int page){
        // The count check keeps repeated loads from stacking several copies of the footer.
        if (this.listView.getFooterViewsCount() == 0){
            this.listView.addFooterView(vFooterMore);
        }
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);
        // The adapter starts empty and is created only once. Each later page reaches it through
        // setData(newItems).
        if (listView.getAdapter() == null){
            mAdapter = new HelpCategoryAdapter(new ArrayList<HashMap<String, String>>(),this);
            listView.setAdapter(mAdapter);
        }
        try {
            WxbHttpComponent.getInstance().getHelpList(this.id, page, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    try {
                        // Each element of data must carry string title and content keys. A missing
                        // key or a malformed body throws, which is handled by the catch below.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        final JSONArray data = jsonObject.getJSONArray("data");
                        final ArrayList<HashMap<String,String>> newItems = new ArrayList<>();
                        for (int i = 0;i < data.length();i++) {
                            JSONObject object = data.getJSONObject(i);
                            HashMap<String,String> map = new HashMap<>();
                            map.put("title",object.getString("title"));
                            map.put("content",object.getString("content"));
                            // Each entry goes into two places: list, the running total used for
                            // clicks, and newItems, just this page, which is handed to the
                            // adapter.
                            list.add(map);
                            newItems.add(map);
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Cases: an empty first page keeps the footer, with a no-data text
                                // and no spinner. An empty later page removes the footer, which
                                // ends the visible loading. A non-empty page removes the footer
                                // and passes its items to the adapter.
                                if (data.length() == 0) {
                                    if (page == 1) {
                                        tvLoadMore.setText("暂无数据");
                                        pbLoadProgress.setVisibility(View.GONE);
                                    } else {
                                        listView.removeFooterView(vFooterMore);
                                    }
                                } else if (data.length() > 0) {
                                    listView.removeFooterView(vFooterMore);
                                    mAdapter.setData(newItems);
                                }

                            }
                        });

                    } catch (Exception e){
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listView.removeFooterView(vFooterMore);
                            }
                        });
                    }

                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.lv_help);
        // The footer is inflated with no parent. It holds the tvLoadMore and pbLoadProgress views
        // that loadPage updates.
        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more,null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unlike the details screen, the feedback item (id 10) is always shown here.
        menu.add(0,10,0,"反馈").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        // Home closes the screen. Any other item opens the feedback screen and defers to the
        // superclass for the return value.
        if (itemId == android.R.id.home) {
            finish();
            result = true;
        } else {
            startActivity(new Intent(this, CommentAndFeedbackActivity.class));
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
