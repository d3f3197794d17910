/*
 * Shows the conversation list of one account's active fans and lets the user page through it, open
 * a chat with a fan, or mark everything read. The account arrives as the "account" Parcelable
 * extra. loadAuthorMessage requests a page keyed by the min_time cursor, then on the main thread
 * builds one map per row, filters repeats through removeRepeat and appends the rows to the
 * adapter. An empty min_time means "first page": the unread total restarts, the adapter is
 * replaced and the loading dialog may show. Pull-down, a chat returning RESULT_OK and both
 * broadcasts reset min_time and oldList before reloading, while pull-up keeps the cursor to fetch
 * the next page.
 */
package com.solvevex.certified.activity.msg_activity;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.AuthorMessageAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.utils.ChatEmoji;
import com.solvevex.certified.utils.FaceConversionUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活跃粉丝
 */
public class FansMessageActivity extends AppCompatActivity {

    PullToRefreshListView lvMessagesList;

    AuthorMessageAdapter authorMessageAdapter;

    TextView tvNoData;
    /**
     * Paging cursor taken from the server's min_time; empty means the next load counts as a first
     * page, which clears the adapter on success and resets new_msg_count.
     */
    private String min_time = "";
    /**
     * Replaced on each successful load from the response's auth_id, or set empty when the response
     * lacks it.
     */
    private String auth_id;
    private LinearLayout llNoCont, llCont;
    private CurAccount account;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Rows of the most recently loaded page only; removeRepeat compares a later page against it by
     * openid, and each new page replaces it rather than adding to it.
     */
    private List<HashMap<String, String>> oldList;
    /**
     * Sum of new_messages_count over the rows accepted since the last first-page load, broadcast
     * as AUTHOR_MESSAGE_COUNT after each non-empty page.
     */
    private int new_msg_count = 0;
    private TextView tvAuthor;
    private List<List<ChatEmoji>> emojis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // 显示左侧图标
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // setElevation on the action bar exists from Lollipop on, hence the version check; zero
        // elevation removes the bar's shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        MyApplication.initSystemBar(this, R.color.gobal_color);

        setContentView(R.layout.frag_msg);

        // Every load and the title depend on this extra, so the activity must be started with an
        // "account" Parcelable.
        account = getIntent().getParcelableExtra("account");
        setTitle(account.getName());

        lvMessagesList = (PullToRefreshListView) findViewById(R.id.plv_messages_list);
        tvNoData = (TextView) findViewById(R.id.tv_load_more);
        llNoCont = (LinearLayout) findViewById(R.id.ll_article_nocontent);
        llCont = (LinearLayout) findViewById(R.id.ll_msg_cont);
        tvAuthor = (TextView) findViewById(R.id.btn_arc_attention);

        bindView();
        //表情 处理
        emojis = FaceConversionUtil.getInstace().emojiLists;
        FaceConversionUtil.getInstace().getFileText(this);

        // 获取消息列表信息
        setListAdapter(false);


        pulltoRefresh();

        // Registered on the application context, so both the AUTHOR_READ_ALL broadcast this
        // activity sends itself and new-message notifications trigger a reload; onDestroy
        // unregisters it from that same context.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTIFY_NEW_MESSAGE");
        intentFilter.addAction("AUTHOR_READ_ALL");
        MyApplication.getMyContext().registerReceiver(mBroadcastReceiver, intentFilter);


    }


    /**
     * When logged in, starts the list over with a fresh empty adapter and loads the first page;
     * otherwise prompts for login and hides the content area. The no-content layout is hidden in
     * both cases.
     */
    private void setListAdapter(boolean isRefresh) {
        llNoCont.setVisibility(View.GONE);

        if (WxbHttpComponent.getInstance().isLoggedIn()) {
            llCont.setVisibility(View.VISIBLE);
            if (account != null) {
                // Clearing the cursor and oldList first makes loadAuthorMessage treat this as a
                // first page.
                min_time = "";
                oldList = new ArrayList<HashMap<String, String>>();
                authorMessageAdapter = new AuthorMessageAdapter(new ArrayList<HashMap<String, String>>(), MyApplication.getMyContext());
                lvMessagesList.setAdapter(authorMessageAdapter);
                loadAuthorMessage(account, true, isRefresh);
            }

        } else {
            WxbHttpComponent.loginRemind(this);
            llCont.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the page after min_time and applies it on the main thread. frist only decides the
     * loading dialog, which appears when it is true and min_time is empty.
     */
    private void loadAuthorMessage(CurAccount currentAccount, boolean frist, boolean swap) {
        // Resetting before the request means a first-page load recounts unread messages from zero,
        // while later pages keep adding to the running total.
        if ("".equals(min_time)) new_msg_count = 0;
        if (currentAccount != null) {
            final LoadingDialog dialog = new LoadingDialog(this);
            // 第一次加载显示进度条
            if (dialog != null && "".equals(min_time) && frist) {
                dialog.showIndicator();

            }

            WxbHttpComponent.getInstance().getAccountMessageAction(currentAccount.getWx_origin_id(), "", min_time, new WxbHttpComponent
                    .HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    try {
                        // Runs on the HTTP callback thread; the body is parsed here, but every
                        // view change is posted to the main looper because views may only be
                        // touched there.
                        final JSONObject jsonObject = new JSONObject(response.body().string());

                        // A non-zero errcode only stops the dialog and the refresh animation; the
                        // list stays as it was.
                        int ret = jsonObject.getInt("errcode");
                        if (ret == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray data = jsonObject.getJSONArray("data");

                                        if (jsonObject.has("auth_id"))
                                            auth_id = jsonObject.getString("auth_id");
                                        else auth_id = "";


                                        if (data.length() > 0) {
                                            List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                                            for (int i = 0; i < data.length(); i++) {
                                                JSONObject object = data.getJSONObject(i);
                                                JSONObject msg = object.getJSONObject("last_message");
                                                // last_message and fans_info must both be present,
                                                // or JSONException drops the whole page into the
                                                // catch below. A row is kept only when fans_info has
                                                // a headimgurl other than the text "null"; otherwise
                                                // it is neither shown nor counted.
                                                JSONObject fans = object.getJSONObject("fans_info");
                                                //没有 头像 则 不显示 item
                                                if (fans.has("headimgurl") && fans.getString("headimgurl") != null && !"null".equals(fans.getString("headimgurl"))) {
                                                    HashMap<String, String> map = new HashMap<String, String>();

                                                    map.put("openid", object.has("openid") ? object.getString("openid") : "");
                                                    // Unlike the neighbouring fields this one has no
                                                    // fallback, so a row without new_messages_count
                                                    // throws and the page goes to the catch.
                                                    map.put("new_messages_count", object.getString("new_messages_count"));
                                                    map.put("id", msg.has("id") ? msg.getString("id") : "");
                                                    map.put("sender", msg.has("sender") ? msg.getString("sender") : "");
                                                    map.put("msg_id", msg.has("msg_id") ? msg.getString("msg_id") : "");
                                                    map.put("msg_content", msg.has("msg_content") ? msg.getString("msg_content") : "");
                                                    map.put("msg_type", msg.has("msg_type") ? msg.getString("msg_type") : "");
                                                    map.put("msg_create_time", msg.has("msg_create_time") ? msg.getString("msg_create_time") : "");
                                                    map.put("nickname", fans.has("nickname") ? fans.getString("nickname") : "");
                                                    map.put("remark", fans.has("remark") ? fans.getString("remark") : "");
                                                    map.put("headimgurl", fans.has("headimgurl") ? fans.getString("headimgurl") : "");
                                                    //去除重复
                                                    removeRepeat(list, object, map);
                                                }

                                            }
                                            //添加
                                            oldList = new ArrayList<HashMap<String, String>>();
                                            // oldList now holds only this page, so the following
                                            // page is checked for repeats against this one, not
                                            // against everything on screen.
                                            oldList.addAll(list);
                                            // min_time still holds the cursor this request used,
                                            // so an empty one means this response is a first page
                                            // and replaces the list instead of extending it.
                                            if ("".equals(min_time)) {
                                                authorMessageAdapter.clear();
                                            }

                                            tvNoData.setVisibility(View.GONE);
                                            authorMessageAdapter.add(list);
                                            // Advances the cursor for the next pull-up. A response
                                            // without min_time sets it empty, which makes the next
                                            // pull-up a first-page reload.
                                            min_time = jsonObject.has("min_time") ? jsonObject.getString("min_time") : "";
                                            // Example: a first page with rows carrying 3 and 2 new
                                            // messages broadcasts 5; a following page adding one
                                            // unseen fan with 1 broadcasts 6.
                                            Intent intent = new Intent("AUTHOR_MESSAGE_COUNT");
                                            intent.putExtra("AUTHOR_MESSAGE_COUNT", new_msg_count);
                                            MyApplication.getMyContext().sendBroadcast(intent);
                                        } else {
                                            // Only an empty first page shows the no-data text, and
                                            // even then the adapter is not cleared; an empty later
                                            // page changes nothing.
                                            if ("".equals(min_time)) {
                                                tvNoData.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // The refresh is completed and the dialog hidden on every
                                        // path, including the error paths below, so the pull
                                        // indicator always stops.
                                        lvMessagesList.onRefreshComplete();
                                        if (dialog != null) dialog.hideIndicator();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        lvMessagesList.onRefreshComplete();
                                        if (dialog != null) dialog.hideIndicator();
                                    }
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    /** 关闭刷新动画 **/
                                    if (dialog != null) dialog.hideIndicator();
                                    lvMessagesList.onRefreshComplete();
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) dialog.hideIndicator();
                                lvMessagesList.onRefreshComplete();
                            }
                        });
                    }

                }
            }

            );
        }

    }

    /**
     * Appends map to list unless it is a repeat, and adds the row's new_messages_count to
     * new_msg_count only when the row is appended. On a first page every row is kept. On a later
     * page a row is a repeat when its openid equals that of any row in oldList. Rows repeated
     * within the same page are not checked against each other. Here openid must be present,
     * although the caller's map falls back to an empty string.
     */
    private void removeRepeat(List<HashMap<String, String>> list, JSONObject object, HashMap<String, String> map) throws JSONException {
        if (!"".equals(min_time)) {//过滤重复 包括 接收消息和加载类表消息
            boolean isHasRepeat = false;
            if (oldList != null) {
                for (int j = 0; j < oldList.size(); j++) {
                    HashMap<String, String> map0 = oldList.get(j);
                    if (object.getString("openid").equals(map0.get("openid"))) {
                        isHasRepeat = true;
                        break;//中断
                    }
                }
                //不重复
                if (!isHasRepeat) {
                    new_msg_count += object.has("new_messages_count") ? object.getInt("new_messages_count") : 0;
                    list.add(map);
                }
            }

        } else {
            //每次加载不重复 则 显示红点
            new_msg_count += object.has("new_messages_count") ? object.getInt("new_messages_count") : 0;
            list.add(map);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();


    }


    /**
     * Opens the chat for a tapped row, passing the fan's openid, nickname and avatar from the
     * ViewHolder's data along with the account; request code 101 routes the result to
     * onActivityResult.
     */
    private void bindView() {

        //聊天应答列表
        lvMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent it = new Intent(FansMessageActivity.this, AuthorChatActivity.class);
                AuthorMessageAdapter.ViewHolder holder = (AuthorMessageAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", String.valueOf(holder.hmData.get("openid")));
                    bundle.putString("nick_name", holder.hmData.get("nickname"));
                    bundle.putString("headimgurl", holder.hmData.get("headimgurl"));
                    it.putExtra("account", account);
                    it.putExtras(bundle);
                    startActivityForResult(it, 101);


                }
                // Recorded on every tap, even when the row has no holder and no chat opens.
                MobclickAgent.onEvent(MyApplication.getMyContext(), "XX_XXLBjinruliaoLTCK");
            }
        });


    }

    /**
     * Both pull directions are enabled. Pull-down clears the cursor and oldList to reload from the
     * top; pull-up keeps min_time so the server returns the page after the last one. Neither shows
     * the loading dialog, because frist is false.
     */
    private void pulltoRefresh() {
        lvMessagesList.setMode(PullToRefreshBase.Mode.BOTH);
        lvMessagesList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉
                min_time = "";        //最小
                oldList = new ArrayList<HashMap<String, String>>();
                loadAuthorMessage(account, false, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉

                loadAuthorMessage(account, false, true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a chat started from this list that finishes with RESULT_OK rebuilds the list from
        // the first page, with the loading dialog.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            min_time = "";
            oldList = new ArrayList<HashMap<String, String>>();
            loadAuthorMessage(account, true, false);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0, item id 10. onOptionsItemSelected never checks this id and treats any non-home
        // item as this action.
        MenuItem itemAdd = menu.add(0, 10, 0, "全标已读");
        // 绑定到ActionBar
        itemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {

            // Starts the server call in the background and at once clears hasNewMsg for the
            // account in the local database, without waiting for the server's answer.
            if (account != null) {
                signAllReadAuthed(account);

                CurAccount amodel = null;
                try {
                    // Only the first stored account with the same wx_origin_id is updated; when
                    // none matches, nothing is written.
                    List<CurAccount> accountList = DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao()
                            .queryForEq("wx_origin_id", account.getWx_origin_id());
                    if (accountList.size() > 0) {
                        amodel = accountList.get(0);
                        //清楚小红点
                        amodel.setHasNewMsg(0);
                        DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().createOrUpdate(amodel);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Makes the blocking clearFansStateAction call on a new thread. On errcode 0 it broadcasts
     * AUTHOR_READ_ALL from the main thread, and this activity's own receiver catches it and
     * reloads the list. Network and parse failures are only logged.
     */
    private void signAllReadAuthed(final CurAccount account) {
        if (WxbHttpComponent.getInstance().isLoggedIn() && account != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = WxbHttpComponent.getInstance().clearFansStateAction(account.getWx_origin_id());
                        int ret = object.getInt("errcode");
                        if (ret == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.setAction("AUTHOR_READ_ALL");
                                    sendBroadcast(intent);
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            MyApplication.getMyContext().unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * On a new message or after everything was marked read, reloads from the first page without
     * the loading dialog.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("NOTIFY_NEW_MESSAGE".equals(intent.getAction()) || "AUTHOR_READ_ALL".equals(intent.getAction())) {

                min_time = "";        //最小ID
                oldList = new ArrayList<HashMap<String, String>>();
                loadAuthorMessage(account, false, false);

            }
        }
    }
}
