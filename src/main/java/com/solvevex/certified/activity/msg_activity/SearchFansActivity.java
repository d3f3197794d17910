/*
 * Searches the current account's fans by keyword, shows the matches in a pull-to-refresh list and
 * opens a chat when a row is tapped. Submitting a search from the keyboard stores the keyword,
 * sets page to 1 and installs a fresh adapter. loadAuthorMessage then requests that page, maps
 * each result to a FansEntity with Gson and posts the list changes to the main thread. Until the
 * first search there is no adapter, so pull gestures only end the refresh animation. Pull-down
 * reloads page 1 and pull-up asks for the next page, both with the stored keyword rather than the
 * field's current text.
 */
package com.solvevex.certified.activity.msg_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.FansListItemAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.entity.FansEntity;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFansActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Taken once in onCreate and used by pull refreshes; searchFans and row taps fetch the current
     * account again instead.
     */
    private CurAccount account;
    private Gson gson;
    private EditText etSearch;
    private ImageView ivClean;
    private PullToRefreshListView lvMessagesList;
    FansListItemAdapter authorMessageAdapter;
    TextView tvNoData;
    /**
     * Last page requested. Pull-up raises it before sending the request, and it keeps that value
     * even when the page comes back empty.
     */
    private int page = 1;
    /**
     * Keyword of the last submitted search; pulls reuse it even if the field has been edited
     * since.
     */
    String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_fans_search);

        account = WebchatComponent.getCurrentAccountInfo();

        gson = new Gson();


        initView();
        bindView();
        pulltoRefresh();

    }

    private void initView() {
        etSearch = (EditText) findViewById(R.id.et_article_search);
        ivClean = (ImageView) findViewById(R.id.iv_clean_search);
        lvMessagesList = (PullToRefreshListView) findViewById(R.id.lv_search_result);
        tvNoData = (TextView) findViewById(R.id.tv_load_more);
    }

    private void bindView() {
        lvMessagesList.setOnItemClickListener(this);

        findViewById(R.id.tv_cancle_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the field holds text.
                if ("".equals(etSearch.getText().toString()))
                    ivClean.setVisibility(View.GONE);
                else ivClean.setVisibility(View.VISIBLE);
            }
        });

        ivClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
                etSearch.requestFocus();
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is consumed even when the field is empty, but an empty field
                // starts no search; other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!"".equals(etSearch.getText().toString())) {//为空不进行搜索

                        keyword = etSearch.getText().toString();

                        searchFans();
                    }
                    return true;
                }
                return false;

            }
        });

    }

    /**
     * Starting with an empty adapter removes earlier results at once and stops loadAuthorMessage
     * from returning early for a missing adapter.
     */
    private void searchFans() {

        page = 1;

        authorMessageAdapter = new FansListItemAdapter(this, new ArrayList<FansEntity>());
        lvMessagesList.setAdapter(authorMessageAdapter);
        loadAuthorMessage(page, WebchatComponent.getCurrentAccountInfo());
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it = new Intent(this, AuthorChatActivity.class);
        // A row without a ViewHolder tag opens nothing. Otherwise the fan's openid, nickname and
        // avatar go to the chat under the same keys the fan message list uses.
        FansListItemAdapter.ViewHolder holder = (FansListItemAdapter.ViewHolder) view.getTag();
        if (holder != null) {
            FansEntity fansEntity = holder.mData;
            Bundle bundle = new Bundle();
            bundle.putString("id", fansEntity.getOpenid());
            bundle.putString("nick_name", fansEntity.getNickname());
            bundle.putString("headimgurl", fansEntity.getHeadimgurl());
            it.putExtra("account", WebchatComponent.getCurrentAccountInfo());
            it.putExtras(bundle);

            startActivityForResult(it, 101);
        }

    }

    /**
     * Uses the search field's window token; it is called only when a first page with results
     * arrives.
     */
    private void hideKeyboard() {
        //关闭软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Requests one page of results for the stored keyword. The page parameter, not the field,
     * decides the behaviour: only page 1 shows the dialog and clears the adapter, and later pages
     * are appended.
     */
    private void loadAuthorMessage(final int page, CurAccount currentAccount) {
        // 未搜索时下拉、上拉不加载，列表保持原样
        if (authorMessageAdapter == null) {
            lvMessagesList.onRefreshComplete();
            return;
        }
        if (currentAccount != null) {
            final LoadingDialog dialog;
            // Example: a search or pull-down passes 1 and shows the dialog; a pull-up after that
            // passes 2 with dialog null, which is why every hideIndicator below checks for null.
            if (page == 1) {
                dialog = new LoadingDialog(this);
                // 第一次加载显示进度条
                dialog.showIndicator();
            } else dialog = null;

            WxbHttpComponent.getInstance().getFansListAction(currentAccount.getWx_origin_id(), page, keyword, new
                    WxbHttpComponent.HttpCallback() {
                        @Override
                        public void exec(Response response) throws IOException {
                            try {
                                // Parsed on the callback thread; adapter and view changes are
                                // posted to the main looper.
                                final JSONObject jsonObject = new JSONObject(response.body().string());

                                final int ret = jsonObject.getInt("errcode");
                                if (ret == 0) {

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        final JSONArray data = jsonObject.getJSONArray("data");

                                                        if (data.length() > 0) {
                                                            List<FansEntity> list = new ArrayList<FansEntity>();

                                                            for (int i = 0; i < data.length(); i++) {
                                                                // Each element is turned back into a JSON string and
                                                                // mapped by Gson onto FansEntity.
                                                                FansEntity fans = gson.fromJson(data.getJSONObject(i).toString(), FansEntity.class);
                                                                list.add(fans);
                                                            }
                                                            // Old results are cleared only once page 1 has rows,
                                                            // so a page 1 that fails or comes back empty leaves
                                                            // the earlier results visible.
                                                            if (page == 1) {
                                                                if (dialog != null) dialog.hideIndicator();

                                                                // 隐藏键盘
                                                                hideKeyboard();
                                                                authorMessageAdapter.clear();
                                                            }

                                                            authorMessageAdapter.add(list);
                                                            tvNoData.setVisibility(View.GONE);


                                                        } else {
                                                            //获取列表数据为空
                                                            if (page == 1) {
                                                                // An empty page 1 hides the dialog and shows the
                                                                // no-data text without clearing the adapter; an
                                                                // empty later page only ends the refresh below.
                                                                if (dialog != null) dialog.hideIndicator();

                                                                tvNoData.setVisibility(View.VISIBLE);
                                                            }

                                                            if (ret == 1) {
                                                            }
                                                        }

                                                        /** 关闭刷新动画 **/
                                                        lvMessagesList.onRefreshComplete();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        if (dialog != null) dialog.hideIndicator();
                                                        lvMessagesList.onRefreshComplete();
                                                    }
                                                }
                                            }

                                    );
                                } else {
                                    // A non-zero errcode only stops the dialog and the refresh
                                    // animation.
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

    private void pulltoRefresh() {
        lvMessagesList.setMode(PullToRefreshBase.Mode.BOTH);
        lvMessagesList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉
                page = 1;
                loadAuthorMessage(page, account);
            }

            // Pre-increment means the field already holds the new page number when the request
            // goes out; for example, after page 1 the first pull-up asks for page 2.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉
                loadAuthorMessage(++page, account);
            }
        });
    }
}
