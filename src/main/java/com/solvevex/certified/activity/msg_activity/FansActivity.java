/*
 * Shows a paged list of fans for the current account, fetched over HTTP with pull-to-refresh.
 * onCreate binds views and listeners, reads the current account, then calls setListAdapter, which
 * resets the page and adapter and sends the first request. The request callback runs off the UI
 * thread, parses the JSON reply and posts every UI change to the main looper. onResume reloads
 * through setListAdapter when the current account's origin id differs from the stored one, or when
 * needChange or Login_State is set. The fields page, account, needChange and the adapter are
 * shared by these paths.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.FansListItemAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.entity.FansEntity;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.ConfirmDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansActivity extends AppCompatActivity {

    /**
     * Replaced with a new empty adapter on every setListAdapter call; the posted callbacks read
     * this field when they run, so a late reply lands in whichever adapter is current then.
     */
    FansListItemAdapter authorMessageAdapter;

    /**
     * 1 means the first page: pull-down resets it to 1 and pull-up increments it; the callback
     * compares its own captured page argument, not this field.
     */
    int page = 1;

    PullToRefreshListView lvMessagesList;

    TextView tvNoData;
    private Gson gson;
    private TextView tvAuthor;
    private LinearLayout llNoCont;
    private LinearLayout llCont;
    /**
     * Set when the user is sent to authorization; onResume consumes it and reloads the list.
     */
    private boolean needChange = false;
    private LinearLayout llSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化状态栏
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.fragment_fan);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            //显示返回图标
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Elevation 0 removes the action bar shadow on API 21 and above, where setElevation
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bar.setElevation(0);
        }


        lvMessagesList = (PullToRefreshListView) findViewById(R.id.plv_messages_list);
        tvNoData = (TextView) findViewById(R.id.tv_load_more);
        llNoCont = (LinearLayout) findViewById(R.id.ll_article_nocontent);
        llCont = (LinearLayout) findViewById(R.id.ll_msg_cont);
        tvAuthor = (TextView) findViewById(R.id.btn_arc_attention);
        llSearch = (LinearLayout) findViewById(R.id.rl_search);
        // Must run after the findViewById assignments above, since it attaches listeners to those
        // fields.
        bindView();

        gson = new Gson();
        // Assigned before setListAdapter, which loads nothing while account is null.
        account = WebchatComponent.getCurrentAccountInfo();


        setListAdapter(false);
    }

    /**
     * 请求加载数据，设置listview适配器
     */
    private void setListAdapter(final boolean swapAccount) {
        // Hide the no-content panel first; it is shown again only if the reply reports errcode 1.
        llNoCont.setVisibility(View.GONE);
        if (WxbHttpComponent.getInstance().isLoggedIn()) {
            llCont.setVisibility(View.VISIBLE);
            // With no current account, the previous adapter and contents stay in place and no
            // request is made.
            if (account != null) {
                // 加载数据
                page = 1;
                // A fresh empty adapter keeps rows from a previous account from showing while the
                // new request is pending.
                authorMessageAdapter = new FansListItemAdapter(MyApplication.getMyContext(), new ArrayList<FansEntity>());
                lvMessagesList.setAdapter(authorMessageAdapter);

                // swapAccount is false on every shown call, so the authorization dialog can appear
                // for loads started here.
                loadAuthorMessage(page, account, true, swapAccount);
                // 下拉刷新
                pulltoRefresh();
            }
        } else {
            llCont.setVisibility(View.GONE);
        }


    }

    /**
     * Requests one page for the given account; swap true suppresses the authorization dialog, and
     * both refresh gestures pass true.
     */
    private void loadAuthorMessage(final int page, final CurAccount currentAccount, final boolean frist, final boolean swap) {
        if (currentAccount != null) {
            WxbHttpComponent.getInstance().getFansListAction(currentAccount.getWx_origin_id(), page, "",
                    new WxbHttpComponent.HttpCallback() {
                        @Override
                        public void exec(Response response) throws IOException {
                            try {
                                // The body is read on the callback thread; malformed JSON or a
                                // missing errcode falls to the outer catch, which still stops the
                                // refresh indicator.
                                final JSONObject jsonObject = new JSONObject(response.body().string());
                                final int ret = jsonObject.getInt("errcode");

                                // errcode 1 (account not authorised) has no rows and takes the
                                // empty-list path, which prompts for authorisation.
                                if (ret == 0 || ret == 1) {
                                    // Views may only be changed on the main thread, so the parsed
                                    // reply is handled in a Runnable posted to the main looper.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // For errcode 1 an empty array is used, so the reply
                                                // need not contain a "data" key.
                                                JSONArray data = ret == 1 ? new JSONArray() : jsonObject.getJSONArray("data");

                                                if (data.length() > 0) {
                                                    List<FansEntity> list = new ArrayList<>();
                                                    for (int i = 0; i < data.length(); i++) {
                                                        // Each element is turned back into a string and
                                                        // parsed by Gson into a FansEntity.
                                                        FansEntity fans = gson.fromJson(data.getJSONObject(i).toString(), FansEntity.class);
                                                        list.add(fans);
                                                    }
                                                    // Page 1 clears the adapter so a refresh replaces
                                                    // rows; for example, a page 2 reply with 20 rows is
                                                    // appended after the existing ones.
                                                    if (page == 1) {
                                                        authorMessageAdapter.clear();
                                                        llSearch.setVisibility(View.VISIBLE);
                                                    }
                                                    authorMessageAdapter.add(list);
                                                    tvNoData.setVisibility(View.GONE);
                                                } else {
                                                    // An empty reply for a later page leaves the list
                                                    // and search bar unchanged and appends nothing.
                                                    if (page == 1) {
                                                        llSearch.setVisibility(View.GONE);
                                                        tvNoData.setVisibility(View.VISIBLE);
                                                    }

                                                    // errcode 1 swaps the content panel for the
                                                    // no-content panel, whose button leads to
                                                    // authorization.
                                                    if (ret == 1) {
                                                        if (!swap) {
                                                            ConfirmDialog.showDialog(FansActivity.this, "提示", "授权过的公众号可实时接收粉丝消息，已授权过的去更新授权后即可", "去授权", new ConfirmDialog.SureCallback() {
                                                                @Override
                                                                public void exec() throws IOException {
                                                                    // Flagging needChange makes onResume reload the list
                                                                    // after the user returns from authorization.
                                                                    needChange = true;
                                                                    ToolUtil.toAccountAuthorQrcode(FansActivity.this);
                                                                }
                                                            }, new ConfirmDialog.CancleCallback() {
                                                                @Override
                                                                public void exec() throws IOException {

                                                                }
                                                            });
                                                        }
                                                        llCont.setVisibility(View.GONE);
                                                        llNoCont.setVisibility(View.VISIBLE);

                                                    }
                                                }

                                                // Called on every branch so the pull-to-refresh
                                                // indicator never stays spinning.
                                                lvMessagesList.onRefreshComplete();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                lvMessagesList.onRefreshComplete();
                                            }
                                        }
                                    });
                                } else {
                                    // Any other errcode leaves the list as it is and only ends the
                                    // refresh.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            lvMessagesList.onRefreshComplete();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lvMessagesList.onRefreshComplete();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Static, so its value is shared across instances; onResume reads it, and a value of 1 forces
     * a reload before it is reset to 0.
     */
    public static int Login_State = 0; //重新登录状态
    /**
     * Compared with the current account in onResume to detect a switch.
     */
    private CurAccount account;//上次使用的公众号

    /**
     * 公众号切换、重新登录或授权后重新加载粉丝列表
     */
    @Override
    public void onResume() {
        super.onResume();

        WxbHttpComponent wxb = WxbHttpComponent.getInstance();
        //如果未登录
        if (!wxb.isLoggedIn()) {
            // Execution continues after loginRemind; the reload checks below still run.
            wxb.loginRemind(this);
        }

        //当前使用的公众号
        CurAccount myAccount = WebchatComponent.getCurrentAccountInfo();
        // If either account is null, the current one is simply adopted without a reload, unless a
        // flag below triggers one.
        if (account != null && myAccount != null) {
            //若上次使用的公众号和当前使用的公众号不同则需重新拉取聊天数据
            if (!account.getWx_origin_id().equals(myAccount.getWx_origin_id())) {
                account = myAccount;
                setListAdapter(false);
            }
        } else {
            account = myAccount;
        }

        if (needChange || Login_State == 1) {
            // Both flags are cleared before reloading, so one event leads to one reload.
            Login_State = 0;
            needChange = false;
            setListAdapter(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 绑定页面事件监听器
     *
     */
    private void bindView() {
        //去搜索页面
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FansActivity.this, SearchFansActivity.class));
            }
        });
        //打开授权
        tvAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the login check, so returning from either the login prompt or
                // authorization reloads the list.
                needChange = true;
                WxbHttpComponent wxb = WxbHttpComponent.getInstance();
                //如果未登陆
                if (!wxb.isLoggedIn()) {
                    wxb.loginRemind(FansActivity.this);
                } else {
                    ToolUtil.toAccountAuthorQrcode(FansActivity.this);
                }
            }
        });

        //打开粉丝聊天
        lvMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view, int i, long l) {
                Intent it = new Intent(FansActivity.this, AuthorChatActivity.class);
                // The entity is taken from the row's view holder rather than from position i; rows
                // without a holder open nothing.
                FansListItemAdapter.ViewHolder holder = (FansListItemAdapter.ViewHolder) view
                        .getTag();
                if (holder != null) {
                    FansEntity entity = holder.mData;
                    Bundle bundle = new Bundle();
                    bundle.putString("id", entity.getOpenid());
                    bundle.putString("nick_name", entity.getNickname());
                    bundle.putString("headimgurl", entity.getHeadimgurl());

                    // putExtra accepts this object only as a Serializable or Parcelable value.
                    it.putExtra("account", WebchatComponent.getCurrentAccountInfo());
                    it.putExtras(bundle);

                    startActivityForResult(it, 101);
                }
                // The analytics event is sent on every click, even when no chat is opened.
                MobclickAgent.onEvent(MyApplication.getMyContext(), "XX_XXLBjinruliaoLTCK");
            }
        });
    }

    /**
     * 下拉刷新
     */
    private void pulltoRefresh() {
        // 上拉拉加载
        lvMessagesList.setMode(PullToRefreshBase.Mode.BOTH);

        // 设置下拉刷新监听器
        lvMessagesList
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // Pull-down restarts from page 1, and the callback's page 1 branch clears
                        // the adapter.
                        page = 1;
                        loadAuthorMessage(page, WebchatComponent.getCurrentAccountInfo(), false, true);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // Incremented before the request: after pages 1 and 2 have loaded, a
                        // pull-up asks for page 3.
                        page++;
                        loadAuthorMessage(page, WebchatComponent.getCurrentAccountInfo(), false, true);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; the request code 101 is not checked here.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the bar shows no items, only the home arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;
        // actionbar menu 点击事件。
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
