package com.solvevex.certified.activity.material_activity;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.WechatMaterialAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公众号素材管理
 * 分页加载当前公众号的图文素材，每条可编辑、下载、预览、群发、删除
 */
public class WechatMaterialActivity extends AppCompatActivity {
    /**
     * 1 = 选择素材模式，列表只显示发送按钮
     */
    public static int send_tag = 0;
    private int page = 1;
    private int count = 10;
    private int lastItemIndex;
    private ListView listView;
    private WechatMaterialAdapter mAdapter;
    private View vFooterMore;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    private CurAccount account;
    private int message_tag;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_wechat_material);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        message_tag = getIntent().getIntExtra("message_tag", 0);
        account = WebchatComponent.getCurrentAccountInfo();
        listView = (ListView) findViewById(R.id.lv_wechat_material);
        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mAdapter != null && lastItemIndex == mAdapter.getCount() - 1) {
                    page++;
                    loadPage(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });
        // 删除素材成功后重新加载列表
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                page = 1;
                loadPage(page);
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter("SEND_ARTICLE_SUCCEED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        page = 1;
        loadPage(page);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    private void loadPage(final int page) {
        if (account == null)
            return;
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(vFooterMore);
        }
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);
        if (page == 1) {
            mAdapter = new WechatMaterialAdapter(new JSONArray(), this, message_tag);
            listView.setAdapter(mAdapter);
        }
        WxbHttpComponent.getInstance().batchgetMaterialAction((page - 1) * count, account.getAuth_id(), "news", count, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    JSONObject resp = new JSONObject(response.body().string());
                    if (resp.getInt("errcode") == 0) {
                        final JSONArray items = resp.getJSONObject("data").getJSONArray("item");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (items.length() == 0) {
                                    if (page == 1) {
                                        tvLoadMore.setText("暂无数据");
                                        pbLoadProgress.setVisibility(View.GONE);
                                    } else {
                                        listView.removeFooterView(vFooterMore);
                                    }
                                } else {
                                    listView.removeFooterView(vFooterMore);
                                    mAdapter.addAllData(items);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 10, 0, "批量管理").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                startActivity(new Intent(this, WechatManageActivity.class));
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
