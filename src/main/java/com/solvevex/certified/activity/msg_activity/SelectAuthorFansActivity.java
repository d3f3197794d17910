/*
 * Shows a scrolling list of the current account's fans, loaded page by page from the
 * account-message request, and lets the user tick single fans or toggle select-all, then returns
 * the chosen openids to the caller. onCreate looks up the account and views before setView builds
 * the adapter and starts the first load, because loadMsgData needs both. Each page is parsed on
 * the main looper, filtered, deduplicated against the previous page, then appended to both the
 * adapter and the data list in the same order. min_time is the paging cursor shared by loadMsgData
 * and removeRepeat; chooseAll and active_count flow into the result intent built by selectFans.
 */
package com.solvevex.certified.activity.msg_activity;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.SelectAuthorFansAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAuthorFansActivity extends AppCompatActivity {

    private TextView tvSelect;
    private TextView tvTag;
    private LinearLayout llTip;
    /**
     * Set by onScroll whenever the last row or footer is visible and consumed once the scroll goes
     * idle, so one fling to the end triggers a single page load.
     */
    private boolean isBottom = false;

    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    private ListView lv;
    private View vFooterMore;
    /**
     * Every row handed to the adapter, in the same order, so selectFans can turn the adapter's
     * checked positions into openids by index.
     */
    private List<HashMap<String, String>> data = new ArrayList<>();
    /**
     * Paging cursor sent with each request; empty means the next response is treated as the first
     * page, with no dedup and an empty result shown as no data.
     */
    private String min_time = "";
    /**
     * Holds only the most recently loaded page, which removeRepeat checks for repeated openids.
     */
    private List<HashMap<String, String>> oldList;
    private SelectAuthorFansAdapter adapter;
    private CurAccount account;
    private boolean chooseAll;
    /**
     * Taken from the latest response (0 when absent) and returned only when select-all is still on
     * at confirm time.
     */
    private int active_count;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && actionBar != null) {
            actionBar.setElevation(0);
        }
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_local_weixin_ads);
        // Must be set before setView, since its first loadMsgData call reads the account's origin
        // id.
        account = WebchatComponent.getCurrentAccountInfo();
        initView();
        setView();

    }

    private void setView() {
        ArrayList<String> choosedFans = new ArrayList<>();
        // Only the presence of the chooseAll extra matters, not its value; without it, previously
        // chosen openids from send_ids are passed to the adapter to pre-tick rows.
        if (!getIntent().hasExtra("chooseAll")) {
            chooseAll = false;
            if (getIntent().hasExtra("send_ids")) {
                choosedFans = getIntent().getStringArrayListExtra("send_ids");
            }
        } else {
            chooseAll = true;
            tvSelect.setText("取消全选");
        }

        adapter = new SelectAuthorFansAdapter(new ArrayList<HashMap<String, String>>(), SelectAuthorFansActivity.this, choosedFans);
        lv.setAdapter(adapter);
        // The footer is the loading indicator; loadMsgData re-adds it when a finished page has
        // removed it.
        lv.addFooterView(vFooterMore);
        loadMsgData();
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading waits for the scroll to stop at the bottom, and isBottom is cleared
                // first so repeated idle events don't fire extra requests.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && isBottom) {
                    isBottom = false;
                    loadMsgData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer: with 20 rows plus footer (21), first visible
                // 12 and 9 visible gives 21, so the bottom is reached.
                isBottom = totalItemCount == firstVisibleItem + visibleItemCount;
            }
        });
        RelativeLayout ll = (RelativeLayout) findViewById(R.id.ll_add_material_btn);

        ll.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_add_material_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SelectAuthorFansActivity.this, "InfiniteReply_Check All");
                chooseAllFans();
            }
        });
    }

    private void chooseAllFans() {
        // The toggle is decided by the button's label text rather than the chooseAll field, so the
        // label and field must be changed together.
        if (tvSelect.getText().toString().equals("取消全选")) {
            adapter.cleanAll();
            chooseAll = false;
            tvSelect.setText("全选");
        } else {
            adapter.chooseAll();
            chooseAll = true;
            tvSelect.setText("取消全选");
        }
    }

    private void initView() {
        tvSelect = (TextView) findViewById(R.id.tv_ads_details_all_choose);
        tvTag = (TextView) findViewById(R.id.tv_local_ads_top);
        llTip = (LinearLayout) findViewById(R.id.ll_local_ads_top);
        lv = (ListView) findViewById(R.id.lv_weixin_ads);
        vFooterMore = View.inflate(this, R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 is not checked later; any item other than home acts as confirm.
        menu.add(0, 10, 0, "确定").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            selectFans();
            return super.onOptionsItemSelected(item);
        }

    }

    private void selectFans() {
        ArrayList<String> ids = new ArrayList<>();
        // listCheck holds row positions as strings; with listCheck {"0","2"} and three rows, the
        // openids of rows 0 and 2 are collected.
        for (int i = 0; i < data.size(); i++) {
            if (adapter.listCheck.contains("" + i)) {
                ids.add(data.get(i).get("openid"));
            }
        }

        // Adds the caller's pre-chosen openids too, skipping empty strings and ones already
        // collected, so earlier choices survive even if those rows were not loaded.
        for (int i = 0; i < adapter.choosedFans.size(); i++) {
            String id = adapter.choosedFans.get(i);
            if (!"".equals(id) && !ids.contains(id)) {
                ids.add(id);
            }
        }

        // A fan unticked in select-all mode ends it, so only the ticked fans are sent to.
        if (ids.size() < data.size()) {
            chooseAll = false;
        }

        // Reusing the launching intent returns its other extras unchanged; removing chooseAll
        // stops a flag sent in by the caller from coming back after select-all was turned off.
        Intent intent = getIntent();
        if (chooseAll) {
            intent.putExtra("chooseAll", 1);
            intent.putExtra("active_count", active_count);
        } else {
            intent.removeExtra("chooseAll");
        }
        intent.putStringArrayListExtra("ids", ids);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void loadMsgData() {
        if (lv.getFooterViewsCount() == 0) {
            lv.addFooterView(vFooterMore);
        }
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);
        // min_time is the cursor for the page to fetch; the response handling posts every view
        // change to the main looper.
        WxbHttpComponent.getInstance().getAccountMessageAction(account.getWx_origin_id(), "1", min_time, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    final JSONObject jsonObject = new JSONObject(response.body().string());
                    final int ret = jsonObject.getInt("errcode");
                    // Read before errcode is checked, so an error response still overwrites
                    // active_count.
                    active_count = jsonObject.has("active_count") ? jsonObject.getInt("active_count") : 0;
                // On a nonzero errcode the footer is removed and nothing is added; a later scroll
                // to the bottom calls loadMsgData again.
                if (ret == 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final JSONArray data_array = jsonObject.getJSONArray("data");
                                if (data_array.length() > 0) {
                                    List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                                    for (int i = 0; i < data_array.length(); i++) {
                                        JSONObject object = data_array.getJSONObject(i);
                                        JSONObject last_msg = object.getJSONObject("last_message");
                                        JSONObject fans = object.getJSONObject("fans_info");
                                        // Rows with no headimgurl, or with the literal text
                                        // "null", are left out of the list entirely.
                                        if (fans.has("headimgurl") && fans.getString("headimgurl") != null && !"null".equals(fans.getString("headimgurl"))) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("openid", object.has("openid") ? object.getString("openid") : "");
                                            // new_messages_count has no presence check, so a row
                                            // without it throws JSONException, which is caught
                                            // below and drops the whole page, leaving the footer
                                            // showing loading.
                                            map.put("new_messages_count", object.getString("new_messages_count"));
                                            map.put("id", last_msg.has("id") ? last_msg.getString("id") : "");
                                            map.put("sender", last_msg.has("sender") ? last_msg.getString("sender") : "");
                                            map.put("msg_id", last_msg.has("msg_id") ? last_msg.getString("msg_id") : "");
                                            map.put("msg_content", last_msg.has("msg_content") ? last_msg.getString("msg_content") : "");
                                            map.put("msg_type", last_msg.has("msg_type") ? last_msg.getString("msg_type") : "");
                                            map.put("msg_create_time", last_msg.has("msg_create_time") ? last_msg.getString("msg_create_time") : "");
                                            map.put("nickname", fans.has("nickname") ? fans.getString("nickname") : "");
                                            map.put("remark", fans.has("remark") ? fans.getString("remark") : "");
                                            map.put("headimgurl", fans.has("headimgurl") ? fans.getString("headimgurl") : "");
                                            removeRepeat(list,object,map);
                                        }
                                    }
                                    // Replaced by this page alone, so the next page is
                                    // deduplicated against this one only.
                                    oldList = new ArrayList<>();
                                    oldList.addAll(list);
                                    // Advances the cursor; if the response lacks min_time it
                                    // becomes empty and the next page is handled as a first page.
                                    min_time = jsonObject.has("min_time") ? jsonObject.getString("min_time") : "";
                                    lv.removeFooterView(vFooterMore);
                                    // Passing chooseAll makes rows added while select-all is on
                                    // arrive already ticked.
                                    adapter.add(list, chooseAll);
                                    data.addAll(list);
                                } else {
                                    // An empty first page shows the no-data text and hides the
                                    // spinner; an empty later page just removes the footer as the
                                    // end of the list.
                                    if ("".equals(min_time)) {
                                        tvLoadMore.setText("暂无数据");
                                        pbLoadProgress.setVisibility(View.GONE);
                                    } else {
                                        lv.removeFooterView(vFooterMore);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lv.removeFooterView(vFooterMore);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        });
    }

    // On later pages, skips fans whose openid was already in the previous page.
    private void removeRepeat(List<HashMap<String, String>> list, JSONObject object, HashMap<String, String> map) throws JSONException {
        // First page (empty cursor): every row is added with no duplicate check.
        if (!"".equals(min_time)) {
            // On a later page, if oldList is still null, the row is not added at all.
            if (oldList != null) {
                boolean hasRepeat = false;
                for (int i = 0; i < oldList.size(); i++) {
                    HashMap<String, String > hashMap = oldList.get(i);
                    // Unlike the map built by the caller, this reads openid without a presence
                    // check, so a row missing openid throws and ends the page's parsing.
                    if (object.getString("openid").equals(hashMap.get("openid"))) {
                        hasRepeat = true;
                        break;
                    }
                }
                if (!hasRepeat) {
                    list.add(map);
                }
            }
        }else {
            list.add(map);
        }
    }

}
