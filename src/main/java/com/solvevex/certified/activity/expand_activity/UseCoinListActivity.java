/*
 * Shows a paged ledger of money entries (type 0) or coin entries (type 1), filtered by optional
 * key and order_id extras. Each page is fetched on a new thread through WxbHttpComponent. The rows
 * are turned into string maps, with a month header wherever the month changes, and posted to the
 * main thread to be appended to CoinOrderAdapter. Stopping a scroll at the bottom asks for the
 * next page, and a failed load steps page back so the next scroll retries it. The footer shows
 * loading state, is removed once rows exist, and setLoading adds it back for each later load.
 */
package com.solvevex.certified.activity.expand_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.CoinOrderAdapter;
import com.solvevex.certified.api.WxbHttpComponent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseCoinListActivity extends AppCompatActivity {

    /**
     * Next page to request. It starts at 1 and grows, going back one when a page fails to load.
     * loadFinish reads this field, not the page argument, to decide whether to clear the adapter.
     */
    int page=1;

    /**
     * Set by onScroll while the last item, footer included, is in view, and cleared when
     * onScrollStateChanged acts on it.
     */
    boolean isBottom=false;
    /**
     * Compared against type, which is read from the intent's type extra with default 0, to choose
     * the endpoint, title, search screen and analytics page.
     */
    private int MONEY_TYPE=0;
    private int COIN_TYPE=1;
    /**
     * Stays 0 unless the intent carries a key extra; passed to both list calls.
     */
    private int key=0;

    private int type;
    /**
     * Every row loaded so far, across pages. It is read only to compare the first row of a new
     * page with the last row before it. loadFinish's parameter of the same name hides this field.
     */
    ArrayList<HashMap<String,String>> data=new ArrayList<HashMap<String, String>>();

    ListView listView;
    CoinOrderAdapter adapter;

    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    private View vFooterMore;
    /**
     * Empty unless given, and only getCoinList receives it.
     */
    private String order_id="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_fans);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        listView= (ListView) findViewById(R.id.fans_list);
        vFooterMore = View.inflate(this, R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);

        // Added before setAdapter, as older platform versions require for footers.
        listView.addFooterView(vFooterMore);

        type=getIntent().getIntExtra("type",0);
        if(type==COIN_TYPE){
            setTitle("金币账单");
        }else {
            setTitle("人民币账单");
        }
        // A title extra replaces the default title set just above.
        if (getIntent().hasExtra("title")){
            setTitle(getIntent().getStringExtra("title"));
        }

        if (getIntent().hasExtra("key")){
            key=getIntent().getIntExtra("key",0);
        }

        if (getIntent().hasExtra("order_id")){
            order_id=getIntent().getStringExtra("order_id");
        }

        // Starts empty; rows arrive only through setData in loadFinish.
        adapter=new CoinOrderAdapter(new ArrayList<HashMap<String, String>>(),UseCoinListActivity.this,type);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(isBottom && scrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    // Cleared before the request so that one idle event asks for only one page.
                    isBottom=false;
                    page++;
                    loadArticleData(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first 0, 10 visible and a total of 10 with the footer counted gives
                // 0+10 = 10, so the list is at its bottom. A short list that fits the screen is at
                // its bottom from the start.
                if (firstVisibleItem+visibleItemCount==totalItemCount){
                    isBottom=true;
                }else {
                    isBottom=false;
                }
            }
        });
        setData();
    }

    /**
     * 数据加载
     */
    private void setData() {
        loadArticleData(page);
    }

    /**
     * Each call starts its own thread; nothing stops an earlier load that is still running.
     */
    private void loadArticleData(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadTopArticles(page);
            }
        }).start();

    }

    private void loadTopArticles(final int page){
        // This runs on the worker thread, so all view changes go through setLoading and
        // loadFinish, which post to the main looper.
        setLoading();
        ArrayList<HashMap<String,String>> list=new ArrayList<HashMap<String,String>>();
        try {
            JSONObject joBody;
            // The money list ignores order_id.
            if (type==MONEY_TYPE) {
                joBody = WxbHttpComponent.getInstance().getMoneyList(page, key, "");

            }else {
                joBody = WxbHttpComponent.getInstance().getCoinList(page, key, order_id, "");

            }

            // A reply without a data array throws here and takes the catch path.
            JSONArray jaData = joBody.getJSONArray("data");

            // A row gets a month header when its month differs from the previous row. The first
            // row of page 1 always gets one; that of a later page is compared with the last row
            // loaded before it.
            for (int i = 0; i < jaData.length(); i++) {
                JSONObject row = jaData.getJSONObject(i);
                if (row != null) {
                    HashMap<String,String> map=new HashMap<String, String>();
                    // Example on page 1 with months 5, 5, 4: row 0 gets 5 from the check below,
                    // row 1 gets no header, and row 2 gets 4.
                    if (i>0){
                        JSONObject prevRow = jaData.getJSONObject(i-1);
                        if (getMonth(row)!= getMonth(prevRow)){
                            map.put("month",""+ getMonth(row));
                        }
                    }
                    // && binds before ||, so a later page needs earlier rows and a changed month.
                    // The last map is wrapped in a JSONObject so getMonth can read its
                    // create_time. This row is not yet in data, because it is added further down.
                    // With data empty and page above 1, no header is set.
                    if (i==0&&(page==1||!data.isEmpty()&&getMonth(row)!=getMonth(new JSONObject(data.get(data.size()-1))))){
                        map.put("month",""+ getMonth(row));
                    }
                    map.put("id", row.getString("id"));
                    map.put("type", row.getString("type"));
                    map.put("remark", row.getString("remark"));
                    map.put("pay", row.getString("pay"));
                    map.put("income", row.getString("income"));
                    map.put("create_time", row.getString("create_time"));
                    // fee is optional and is stored as an empty string when absent.
                    map.put("fee",row.has("fee")?row.getString("fee"):"");
                    list.add(map);
                    data.add(map);
                }
            }
            // Only this page's rows are handed on; data keeps the whole history.
            loadFinish(list);
        } catch (Exception e) {
            e.printStackTrace();
            // Runs on the main thread. Example: a failed page 3 sets the field to 2, and the next
            // idle scroll at the bottom increments it back to 3.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // The next scroll asks for this page again.
                    UseCoinListActivity.this.page = page - 1;
                    tvLoadMore.setText("加载失败");
                    pbLoadProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Reads the month, the second dash-separated field of create_time.
     */
    private int getMonth(JSONObject row) throws JSONException {
        // Example: a create_time whose second dash field is "05" becomes "5" and returns 5. A
        // value with no dash throws ArrayIndexOutOfBoundsException and a non-numeric field throws
        // NumberFormatException; loadTopArticles catches both.
        String month=row.getString("create_time").split("-")[1];
        if (month.startsWith("0")){
            // Runs only when the field has a leading zero, so "10" keeps its zero; replace removes
            // every zero in the field.
            month=month.replace("0","");
        }
        return Integer.parseInt(month);
    }

    private void setLoading() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 准备加载数据
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(vFooterMore);
                }
                tvLoadMore.setText(R.string.loading);
                pbLoadProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadFinish(final ArrayList<HashMap<String, String>> data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {


                // 数据加载完成
                if (data.size() > 0) {
                    // On page 1 the adapter is cleared before adding, so it holds only this page's
                    // rows; later pages append.
                    if (page==1){
                        adapter.clear();
                    }
                    adapter.setData(data);
                    tvLoadMore.setText(R.string.load_finish);

                } else {
                    // An empty page leaves the rows already in the adapter.
                    tvLoadMore.setText(R.string.load_no_data);
                }
                if (adapter.getCount() > 0) {
                    // 有数据时，删除加载更多
                    if (listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(vFooterMore);
                    }
                } else {
                    // Reached only while the adapter is empty: the footer stays and shows a
                    // no-data text with the spinner hidden.
                    tvLoadMore.setText("暂无数据.");
                    pbLoadProgress.setVisibility(View.GONE);
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search icon appears only when no title extra is given. Both search screens always
        // send a title, so lists opened from them show no icon.
        if (!getIntent().hasExtra("title")){
            menu.add(0, 10, 0, null).setIcon(R.mipmap.icon_arc_search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            // 10 is the id of the search item added in onCreateOptionsMenu; the search screen that
            // opens matches this list's type.
            case 10:
                if (type==MONEY_TYPE){
                    startActivity(new Intent(this,SearchMoneyActivity.class));
                }else {
                    startActivity(new Intent(this,SearchCoinActivity.class));
                }
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A title exactly equal to this fixed string gets its own analytics page name; otherwise
        // the page name follows type.
        if ("冻结账单".equals(getIntent().getStringExtra("title"))){
            MobclickAgent.onPageStart("RMB_FrozenAccountPage"); //统计页面
        }else {
            if (type == COIN_TYPE) {
                MobclickAgent.onPageStart("GoldBillPage"); //统计页面
            } else {
                MobclickAgent.onPageStart("RMBBillPage"); //统计页面
            }
        }
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume so that each onPageStart has a matching onPageEnd.
        if ("冻结账单".equals(getIntent().getStringExtra("title"))){
            MobclickAgent.onPageEnd("RMB_FrozenAccountPage");
        }else {
            if (type == COIN_TYPE) {
                MobclickAgent.onPageEnd("GoldBillPage"); //统计页面
            } else {
                MobclickAgent.onPageEnd("RMBBillPage"); //统计页面
            }
        }
        MobclickAgent.onPause(this);
    }
}
