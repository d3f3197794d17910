/*
 * Shows the server-side material list one page at a time in a ListView with a loading footer, and
 * opens the batch-management screen from the menu. onResume clears the rows and requests page 1.
 * When scrolling comes to rest on the last row, page is incremented and loadPage runs. loadPage
 * asks WxbHttpComponent for that page; its callback parses the JSON and posts list changes through
 * a main-looper handler. page, hasMore and the single footer view are the state these calls share.
 */
package com.solvevex.certified.activity.material_activity;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.CloudMaterialAdapter;
import com.solvevex.certified.api.WxbHttpComponent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudMaterialActivity extends AppCompatActivity {

    /**
     * Built in loadPage on the first load and kept after that; it is null until the first
     * onResume.
     */
    private CloudMaterialAdapter mAdapter;
    private int page = 1;
    private int pageSize = 10;
    /**
     * Cleared when the server's totalCount leaves no page after the requested one. onResume sets
     * it back to true only when an adapter already exists; the initial value covers the first run.
     */
    private boolean hasMore = true;

    private TextView tvLoadMore;

    private int lastItemIndex;
    private ListView listView;
    private View vFooterMore;
    private ProgressBar pbLoadProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_func_local_material);

        //设置标题栏
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        listView = (ListView) findViewById(R.id.FLM_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // lastItemIndex counts the footer too, so while the footer is attached it lands
                // one past mAdapter.getCount() - 1. A new page is requested only after rows have
                // arrived and the footer is gone. Example: 10 rows, footer removed, children 5 to
                // 9 visible gives 5 + 5 - 1 = 9 = 10 - 1, so page 2 is requested.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == mAdapter.getCount() - 1) {
                    page++;
                    loadPage(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index of the bottom visible child, read later by onScrollStateChanged.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        // Inflated once and reused; loadPage attaches and detaches this same view instance.
        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more,null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mAdapter != null){
            mAdapter.clear();
            hasMore = true;
        }
        // Every return to the foreground rebuilds the list from the first page.
        page = 1;
        loadPage(page);
        MobclickAgent.onPageStart("CloudMaterialPage");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CloudMaterialPage");
        MobclickAgent.onPause(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 10 is the value matched in onOptionsItemSelected.
        menu.add(0, 10, 0, "批量管理")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                //批量管理
                MobclickAgent.onEvent(MyApplication.getMyContext(),"CloudMaterial_BulkManage");
                // Opens the batch-management screen; onResume reloads page 1 when the user comes
                // back here.
                startActivity(new Intent(CloudMaterialActivity.this, CloudManageActivity.class));
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    private void loadPage(int page){
        // The footer is added unless still attached. It is removed once a page arrives, parsing
        // fails, or nothing more is left.
        if (listView.getFooterViewsCount() == 0) listView.addFooterView(vFooterMore);
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);

        // setAdapter keeps the adapter from then on, so this branch runs only on the first load.
        if(listView.getAdapter() == null){
            mAdapter = new CloudMaterialAdapter(new ArrayList<>(),this);
            listView.setAdapter(mAdapter);
        }

        // With hasMore false, no request is sent and only the footer is detached.
        if(!hasMore){
            //没有更多了
            listView.removeFooterView(vFooterMore);
        }else{
            WxbHttpComponent.getInstance().getCloudMaterial(page,pageSize,"",0, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    // Every view update below is posted through this handler on the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    try {
                        String respStr = response.body().string();
                        JSONObject respJson = new JSONObject(respStr);
                        // A missing errcode counts as -1. Any non-zero ret posts nothing, so the
                        // footer keeps showing the loading text.
                        int ret = -1;
                        if(respJson.has("errcode")){
                            ret = respJson.getInt("errcode");
                        }
                        if(ret == 0){
                            final JSONArray data = respJson.getJSONArray("data");
                            // totalCount 记录的是数据总数
                            int totalCount = respJson.getInt("totalCount");
                            // Example: totalCount 25 and pageSize 10 give 25 / 10 + 1 = 3. After
                            // page 2, 3 <= 3 keeps hasMore true; after page 3, 4 <= 3 sets it
                            // false.
                            final int totalPage = totalCount / pageSize +1 ;
                            // An empty result keeps the footer attached as the no-data notice,
                            // with the spinner hidden.
                            if(totalCount == 0){
                                hasMore = false;
                                handler.post(new Runnable() {
                                    public void run() {
                                        tvLoadMore.setText("暂无数据");
                                        pbLoadProgress.setVisibility(View.GONE);
                                    }
                                });
                            }else{
                                // This uses the requested page.
                                hasMore = page + 1 <= totalPage;
                                handler.post(new Runnable() {
                                    public void run() {
                                        listView.removeFooterView(vFooterMore);
                                        // Rows are appended to those already shown; only onResume
                                        // clears them.
                                        mAdapter.addAllData(data);
                                    }
                                });
                            }

                        }
                    } catch (Exception e) {
                        // On a read or parse failure the footer is dropped, so the spinner does
                        // not stay on screen.
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            public void run() {
                                listView.removeFooterView(vFooterMore);
                            }
                        });
                    }
                }
            });

        }


    }


}
