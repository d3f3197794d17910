/*
 * Shows, for the current account, the articles sent during the last seven days and opens a detail
 * screen when one is tapped. onCreateView inflates the views, wires the click handler, builds the
 * seven date keys and registers a receiver for the account-swap broadcast. onResume and that
 * receiver both call loadData. loadData installs an empty adapter, shows the loading footer and
 * requests article totals for the date range. The callback hops to the main looper and, if its
 * adapter is still current, updates the footer and hands the JSON to setListviewData, which
 * flattens it into adapter rows.
 */
package com.solvevex.certified.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.ImgTxtDetailActivity;
import com.solvevex.certified.adapter.ImgTxtAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMaterialFragment extends Fragment {

    private View view;
    private ListView listView;
    /**
     * Footer row with the loading text and spinner; it is attached to the list only once a load
     * starts for a non-null account.
     */
    private View vFooterMore;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    /**
     * Replaced on every loadData call; pending callbacks compare against this reference to tell
     * whether their load is still the current one.
     */
    private ImgTxtAdapter mAdapter;
    private CurAccount account;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Keys looked up in the response's data object, newest first; filled in onCreateView, so
     * setListviewData depends on onCreateView having run.
     */
    private List<String> dateList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.activity_func_imgtxt, container, false);

        initView(view);
        setView();

        dateList = new ArrayList<>();
        // Uses the offsets -1 through -7, the same two ends loadData passes as endDate and
        // beginDate, so each requested day has a key here; i = 1 gives the first element, the same
        // value as endDate.
        for (int i = 1; i <= 7; i++) {
            dateList.add(ToolUtil.getOtherDateTime(-i));
        }

        // 动态注册广播接收器
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SWAP_CURRENT_ACCOUNT");
        // Registered on the hosting activity, so onDestroyView must unregister it on that same
        // activity or the activity keeps the receiver after the view is gone.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        return view;
    }

    /**
     * 广播接收器
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any account-swap broadcast reloads from scratch, since loadData rereads the current
            // account itself.
            if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {
                loadData();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the detail screen also refetches and rebuilds
        // the list.
        loadData();
        MobclickAgent.onPageStart("danpianTW");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("danpianTW");
        MobclickAgent.onPause(getActivity());
    }

    private void initView(View view) {
        vFooterMore = LayoutInflater.from(getActivity()).inflate(R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);

        listView = (ListView) view.findViewById(R.id.imgtext_list);
    }

    private void setView() {
        // 点击单篇文章查看图文信息
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast requires the adapter to have stored a String tag on each row view; that
                // string is passed on unchanged as the table_data extra.
                String tableData = (String) view.getTag();
                Intent it = new Intent(getActivity(), ImgTxtDetailActivity.class);
                it.putExtra("table_data", tableData);
                startActivity(it);
            }
        });
    }

    /**
     * 加载数据
     */
    public void loadData() {
        // With no current account the list is just reset to an empty adapter; no footer update and
        // no request follow.
        account = WebchatComponent.getCurrentAccountInfo();

        // 数据初始化
        mAdapter = new ImgTxtAdapter(MyApplication.getMyContext(), new JSONArray());
        listView.setAdapter(mAdapter);
        if (account != null) {
            // 加载footer
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(vFooterMore);
            }
            tvLoadMore.setVisibility(View.VISIBLE);
            tvLoadMore.setText(R.string.loading);
            pbLoadProgress.setVisibility(View.VISIBLE);

            // 数据初始化
            if (listView.getAdapter() == null) {
                mAdapter = new ImgTxtAdapter(MyApplication.getMyContext(), new JSONArray());
                listView.setAdapter(mAdapter);
            }

            String endDate = ToolUtil.getOtherDateTime(-1);
            String beginDate = ToolUtil.getOtherDateTime(-7);
            // An answer to an earlier load, whose adapter has since been replaced, is dropped.
            final ImgTxtAdapter adapter = mAdapter;

            WxbHttpComponent.getInstance()
                    .getDataAction("/datacube/articleTotal", account.getWx_origin_id(), beginDate, endDate, new WxbHttpComponent.HttpCallback() {
                        @Override
                        public void exec(Response response) throws IOException {
                            // This callback posts its view updates to the main looper. If parsing
                            // fails here, the footer shows the error.
                            try {
                                String res = response.body().string();
                                final JSONObject jsonObject = new JSONObject(res);
                                // getInt throws JSONException when errcode is missing, which lands
                                // in the catch below; a zero errcode without a data member still
                                // takes the error branch.
                                final int ret = jsonObject.getInt("errcode");
                                if (ret == 0 && jsonObject.has("data")) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (adapter != mAdapter) {
                                                return;
                                            }
                                            // Setting this text before parsing means that when
                                            // setListviewData finds no articles, the footer stays
                                            // visible with this message as the empty state.
                                            tvLoadMore.setText("该公众号7天内未发出过图文");
                                            pbLoadProgress.setVisibility(View.GONE);
                                            setListviewData(jsonObject);
                                        }
                                    });
                                } else {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (adapter != mAdapter) {
                                                return;
                                            }
                                            // The nonzero errcode is appended to the message, e.g.
                                            // errcode 5 gives 获取数据错误5.
                                            tvLoadMore.setText("获取数据错误" + ret);
                                            pbLoadProgress.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != mAdapter) {
                                            return;
                                        }
                                        tvLoadMore.setText("获取数据错误");
                                        pbLoadProgress.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * 解析图文数据设置给listview
     *
     * @param jsonObject
     */
    private void setListviewData(JSONObject jsonObject) {
        try {
            // A missing data object or any malformed day throws JSONException; the catch only
            // logs, so no rows from this response are added and the footer keeps its text.
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray array = new JSONArray();
            // Walks the days newest first, so rows are appended in that order; days absent from
            // data are skipped.
            for (int i = 0; i < dateList.size(); i++) {
                if (data.has(dateList.get(i))) {
                    String date = dateList.get(i);
                    // 获取单天图文数据
                    JSONObject object = data.getJSONObject(date);
                    JSONArray singleData = null;
                    // Each pass overwrites singleData, so only the array under the key the
                    // iterator yields last is used; with keys a then b, the articles under a are
                    // not shown.
                    Iterator<String> it = object.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        singleData = object.getJSONArray(key);
                    }
                    if (singleData != null) {
                        for (int j = 0; j < singleData.length(); j++) {
                            JSONObject article = singleData.getJSONObject(j);
                            if (article.has("details")) {
                                JSONArray details = article.getJSONArray("details");
                                if (details.length() > 0) {
                                    // Takes the last entry of details, e.g. index 2 when there are
                                    // three, and stamps it with the day and the article title
                                    // before adding it as one row.
                                    JSONObject detail = details.getJSONObject(details.length() - 1);
                                    detail.put("publish_date", date);
                                    detail.put("title", article.getString("title"));
                                    array.put(detail);
                                }
                            }
                        }
                    }
                }
            }
            // With no rows the adapter stays empty and the footer remains visible with the message
            // set by the caller.
            if (array.length() > 0) {
                tvLoadMore.setVisibility(View.GONE);
                // Appends to the adapter installed by the loadData call whose callback passed the
                // staleness check.
                mAdapter.addItems(array);
                mAdapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
