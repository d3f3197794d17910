/*
 * Shows a pull-to-refresh list of articles in one of four modes chosen from the arguments bundle:
 * top, hot, followed group, or keyword search. onCreateView reads the bundle, sets up the adapter
 * and starts the first load. Each loader makes a blocking request on a worker thread and maps the
 * JSON rows to string maps with one shared set of keys. It then calls loadFinish or loadFailed,
 * which post back to the main thread to update the list. The page field is shared: pull-down
 * resets it to 1, pull-up increments it, and a failed load steps it back; a receiver registered in
 * onCreateView and unregistered in onDestroyView reloads the list on sort or account changes.
 */
package com.solvevex.certified.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.WebActivity;
import com.solvevex.certified.adapter.ArticlesAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleArticleFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The same key carries an int category id from newInstance or a String keyword from
     * newKeyword, so getArgsData must read it with the getter matching the mode it detects.
     */
    private static final String KEY_WORD = "keyWord";
    private static final String ARTICLE_TYPE = "type";
    /**
     * Its presence in the arguments is what marks the keyword mode in getArgsData, since only
     * newKeyword puts it.
     */
    private static final String ARTICLE_TAG = "category";
    private static final String GROUP_ID = "groupid";
    /**
     * Page size for the top and hot requests; the follow requests ask for 30 rows per page
     * instead.
     */
    private static final int pagesize = 15;
    /**
     * One-based page of the current list, written on the main thread by the refresh listener and
     * the receiver and read by worker threads through loadFollowArticles and loadFinish.
     */
    int page = 1;
    PullToRefreshListView lvArticles;


    int categoryId = 0;
    String keywords = "";
    /**
     * "-1" means no group was given, which makes loadFollowArticles request by account instead of
     * by group.
     */
    String groupid = "-1";//关注列表groupID
    String childid = "";//关注列表的child_id

    //0=:top_account, 1=:hot_article, 2=:plate_account, 3=:keyword
    int article_type = 0;

    //2=reading sort, 3=like sort
    int article_sort = 1;

    boolean isBottom = false;
    /**
     * Timestamp one day before the fragment was created; yestoday turns it into seconds and
     * formats it as a yyyyMMdd string sent with the top and hot requests.
     */
    private long lTempTimeMillis = (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
    public String yestoday = ToolUtil.formatDataTime(Math.round(lTempTimeMillis / 1000), "yyyyMMdd");
    private ArticlesAdapter articlesAdapter;
    private int attent_state = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be looked up before any load, because the loaders and pulltoRefresh all
        // use lvArticles.
        View view = inflater.inflate(R.layout.frag_single_article, container, false);
        initView(view);
        getArgsData();
        // Cleared so the first follow load asks for the whole group rather than a single account.
        childid = "";
        if (article_type == 0 || article_type == 1 || article_type == 2) {
            // Top, hot and follow lists start with an empty adapter and sort tag 0; the keyword
            // mode builds its own adapter inside loadKeywordArticles with the chosen sort tag.
            articlesAdapter = new ArticlesAdapter(MyApplication.getMyContext(), new ArrayList<HashMap<String, String>>(), 0);
            lvArticles.setAdapter(articlesAdapter);
            page = 1;
            loadArticleData(page);
        } else if (article_type == 3) {
            loadKeywordArticles(article_sort, keywords);
        }
        lvArticles.setOnItemClickListener(this);
        pulltoRefresh();
        // Registered on the host activity, so the receiver must be unregistered in onDestroyView,
        // or each recreation of the view would add another live receiver.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Article_Sort");
        intentFilter.addAction("Article_Attention");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Picks the request by article_type on a new thread, because the WxbHttpComponent calls run
     * inside the loaders and the main thread must not block on them; type 2 and any other value
     * take the follow branch.
     */
    private void loadArticleData(int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (article_type == 0) loadTopArticles(page);
                else if (article_type == 1) loadHotArticles(page);
                else
                    loadFollowArticles(groupid, childid);
            }
        }).start();
    }

    private void initView(View view) {
        lvArticles = (PullToRefreshListView) view.findViewById(R.id.plv_single_article);
    }

    /**
     * Decides the mode from which keys the bundle holds: a "category" key means keyword mode with
     * a sort tag, type 2 means follow mode with a group id, and anything else is read as a
     * category list. With no bundle the defaults stay: type 0, category 0.
     */
    private void getArgsData() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ARTICLE_TAG)) {
                keywords = bundle.getString(KEY_WORD);
                article_sort = bundle.getInt(ARTICLE_TAG);
                article_type = bundle.getInt(ARTICLE_TYPE);
            } else if (bundle.getInt(ARTICLE_TYPE) == 2) {
                groupid = bundle.getString(GROUP_ID);
                article_type = bundle.getInt(ARTICLE_TYPE);
            } else {
                categoryId = bundle.getInt(KEY_WORD);
                article_type = bundle.getInt(ARTICLE_TYPE);
            }
        }
    }

    /**
     * Builds the arguments for a category list (top or hot by type); getArgsData reads them back
     * through its last branch.
     */
    public static SingleArticleFragment newInstance(int categoryId, int type) {

        Bundle args = new Bundle();

        args.putInt(KEY_WORD, categoryId);
        args.putInt(ARTICLE_TYPE, type);
        SingleArticleFragment fragment = new SingleArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the arguments for a keyword search; tag is the sort order, 2 for read count and 3 for
     * like count, and other values keep the server order.
     */
    public static SingleArticleFragment newKeyword(String keyWord, int tag, int type) {

        Bundle args = new Bundle();

        args.putString(KEY_WORD, keyWord);
        args.putInt(ARTICLE_TAG, tag);
        args.putInt(ARTICLE_TYPE, type);
        SingleArticleFragment fragment = new SingleArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the arguments for a followed-group list; getArgsData treats it as follow mode only
     * when type is 2.
     */
    public static SingleArticleFragment newAttention(String groupid, int type) {

        Bundle args = new Bundle();

        args.putString(GROUP_ID, groupid);
        args.putInt(ARTICLE_TYPE, type);
        SingleArticleFragment fragment = new SingleArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row data comes from the view holder the adapter stores in the view's tag, not from
        // the position, so the header offset of the pull-to-refresh list does not shift which row
        // is opened.
        ArticlesAdapter.ViewHolder tag = (ArticlesAdapter.ViewHolder) view.getTag();
        if (tag != null && tag.hmData != null) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "详情");
            bundle.putString("nick_name", tag.hmData.get("nick_name").toString());
            bundle.putString("headline", tag.hmData.get("title").toString());
            bundle.putString("url", tag.hmData.get("url").toString());
            bundle.putString("read_number", tag.hmData.get("read_number").toString());
            // Rows built here always have like_number; the likes key is read only when the
            // holder's map came without it.
            if (tag.hmData.containsKey("like_number")) {
                bundle.putString("like_number", tag.hmData.get("like_number").toString());
            } else {
                bundle.putString("like_number", tag.hmData.get("likes").toString());
            }

            bundle.putString("is_hot", tag.hmData.get("is_hot").toString());
            bundle.putString("OnlyArticlePage", "OnlyArticlePage");

            Intent it = new Intent(getActivity(), WebActivity.class);
            it.putExtras(bundle);
            // Request code 10 marks the return from the detail page in onActivityResult.
            startActivityForResult(it, 10);
        }
    }

    /**
     * Runs on the worker thread from loadArticleData; each field falls back to an empty string
     * when the row lacks it, so a sparse row still becomes a list item instead of failing the
     * whole page.
     */
    private void loadTopArticles(int page) {
        setLoading();
        try {
            JSONObject joBody = WxbHttpComponent.getInstance().getTopArticles(page, pagesize, yestoday, categoryId);
            JSONArray jaData = joBody.getJSONArray("data");
            ArrayList<HashMap<String, String>> alData = new ArrayList<>();
            for (int i = 0; i < jaData.length(); i++) {
                JSONObject row = jaData.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("id", row.has("id") ? row.getString("id") : "");
                map.put("title", row.has("title") ? row.getString("title") : "");
                map.put("nick_name", row.has("account") ? row.getString("account") : "");
                map.put("read_number", row.has("read") ? row.getString("read") : "");
                map.put("like_number", row.has("like") ? row.getString("like") : "");
                map.put("url", row.has("url") ? row.getString("url") : "");
                map.put("content_type", row.has("content_type") ? row.getString("content_type") : "");
                map.put("is_hot", "0");
                map.put("is_original", row.has("is_original") ? row.getString("is_original") : "");
                map.put("push_date", row.has("push_date") ? row.getString("push_date") : "");
                alData.add(map);
            }
            // Tag 0 tells the adapter the rows are top articles; a network or JSON error instead
            // goes to loadFailed, which undoes a pull-up page step.
            loadFinish(alData, 0, 0);


        } catch (JSONException e) {
            e.printStackTrace();
            loadFailed();
        } catch (IOException e) {
            e.printStackTrace();
            loadFailed();
        }
    }

    /**
     * Unlike the top list, every field here is required, so one row missing a key throws
     * JSONException and the whole page is reported as failed.
     */
    private void loadHotArticles(int page) {
        setLoading();
        try {
            JSONObject joBody = WxbHttpComponent.getInstance().getHotArticles(page, pagesize, yestoday, categoryId);
            JSONArray jaData = joBody.getJSONArray("data");
            List<HashMap<String, String>> alData = new ArrayList<>();
            for (int i = 0; i < jaData.length(); i++) {
                JSONObject row = jaData.getJSONObject(i);
                double percent = row.getDouble("read_percent");
                // percentage rounded to two decimals
                float dReadPercent = Math.round(percent * 10000) / 100.0f;


                HashMap<String, String> map = new HashMap<>();
                map.put("id", row.getString("id"));
                map.put("title", row.getString("title"));
                map.put("nick_name", row.getString("weixin_name"));
                map.put("read_number", String.valueOf(dReadPercent) + "%");
                map.put("like_number", row.getString("like_num"));
                map.put("url", row.getString("article_url"));
                map.put("content_type", row.getString("content_type"));
                // Marks the row as hot so the detail page receives is_hot "1" through onItemClick.
                map.put("is_hot", "1");
                map.put("is_original", row.getString("is_original"));
                map.put("push_date", row.getString("push_date"));
                alData.add(map);
            }
            loadFinish(alData, 1, 0);


        } catch (JSONException e) {
            e.printStackTrace();
            loadFailed();
        } catch (IOException e) {
            e.printStackTrace();
            loadFailed();
        }
    }

    /**
     * Uses the page field, not a parameter, so callers set page before starting the thread. A
     * group id other than "-1" with an empty account id loads the whole group; a non-empty account
     * id, or a "-1" group, loads that one account.
     */
    private void loadFollowArticles(String groupId, String account_id) {
        try {
            setLoading();
            JSONObject joBody;
            if (!"-1".equals(groupId)) {
                if (!"".equals(account_id))
                    joBody = WxbHttpComponent.getInstance().getFollowArticles(page, 30, 0, account_id);
                else
                    joBody = WxbHttpComponent.getInstance().getFollowGroupArticles(page, 30, 0, groupId, "");
            } else
                joBody = WxbHttpComponent.getInstance().getFollowArticles(page, 30, 0, account_id);
            // The follow response uses its own field names, such as article_title, gzh_name and
            // publish_time, which are mapped to the same keys the other lists use so the adapter
            // and onItemClick can read every mode alike.
            JSONArray jaData = joBody.getJSONArray("data");
            List<HashMap<String, String>> alData = new ArrayList<>();
            for (int i = 0; i < jaData.length(); i++) {
                JSONObject row = jaData.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("id", row.getString("id"));
                map.put("title", row.getString("article_title"));
                map.put("nick_name", row.getString("gzh_name"));
                map.put("read_number", row.getString("read_num"));
                map.put("like_number", row.getString("like_num"));
                map.put("url", row.getString("article_url"));
                map.put("content_type", row.getString("content_type"));
                map.put("is_hot", "0");
                map.put("is_original", row.getString("is_original"));
                map.put("push_date", row.getString("publish_time"));
                alData.add(map);
            }
            loadFinish(alData, 2, 0);


        } catch (JSONException e) {
            e.printStackTrace();
            loadFailed();
        } catch (IOException e) {
            e.printStackTrace();
            loadFailed();
        }
    }

    /**
     * Must be called on the main thread, because it replaces the list's adapter before starting
     * the worker; that empties the visible list at once, even when the reload later fails.
     */
    private void loadKeywordArticles(int sortTag, final String keyword) {
        articlesAdapter = new ArticlesAdapter(MyApplication.getMyContext(), new ArrayList<HashMap<String, String>>(), sortTag);
        lvArticles.setAdapter(articlesAdapter);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setLoading();
                    // The keyword request carries no page, so this mode always loads one result
                    // set, which is why pull-up paging is off for it.
                    JSONObject joBody = WxbHttpComponent.getInstance().getKeywordArticle(keyword, "", 0);
                    JSONArray jaData = joBody.getJSONArray("data");
                    List<HashMap<String, String>> alData = new ArrayList<>();
                    for (int i = 0; i < jaData.length(); i++) {
                        JSONObject row = jaData.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", row.getString("id"));
                        map.put("title", row.getString("title"));
                        map.put("nick_name", row.getString("account"));
                        map.put("read_number", row.getString("read"));
                        map.put("like_number", row.getString("like"));
                        map.put("url", row.getString("url"));
                        map.put("content_type", row.getString("content_type"));
                        map.put("is_hot", "0");
                        map.put("is_original", row.getString("is_original"));
                        map.put("push_date", row.getString("push_date"));
                        alData.add(map);
                    }
                    // Sorting happens on the worker thread before the rows reach the adapter; for
                    // example counts 5, 120 and 30 sorted by read_number come out as 120, 30, 5.
                    if (sortTag == 2) {
                        sortKeywordData(alData, "read_number");
                    } else if (sortTag == 3) {
                        sortKeywordData(alData, "like_number");
                    }
                    // Passes tag 2 with the sort tag so the adapter, created here with the same
                    // sort tag, knows which count column leads.
                    loadFinish(alData, 2, sortTag);
                } catch (IOException e) {
                    e.printStackTrace();
                    loadFailed();
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFailed();
                }
            }
        }).start();
    }

    /**
     * Orders the maps by the integer value under the given key, largest first.
     */
    public void sortKeywordData(List<HashMap<String, String>> list, final String str) {
        try {
            Collections.sort(list, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    int map1value = Integer.parseInt(o1.get(str));
                    int map2value = Integer.parseInt(o2.get(str));
                    // Descending: the largest count first.
                    return map2value - map1value;
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main looper so any loading state is applied on the UI thread; the loaders call
     * it first, before the blocking request.
     */
    private void setLoading() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Stops the refresh spinner and undoes a pull-up page step so the next pull-up asks for the
     * same page again; for example a failed load of page 3 leaves page at 2, while page 1 stays 1.
     */
    private void loadFailed() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                lvArticles.onRefreshComplete();
                if (page > 1) {
                    page--;
                }
            }
        });
    }

    /**
     * Runs the adapter update on the main thread, since the caller is a worker thread.
     */
    private void loadFinish(final List<HashMap<String, String>> data, final int tag, final int sortTag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                lvArticles.onRefreshComplete();
                // An empty result leaves the adapter as it was, so a failed refresh that returns
                // no rows keeps the old items on screen.
                if (data.size() > 0) {
                    // Page 1 replaces the list and later pages append to it, which keeps pull-down
                    // from duplicating rows.
                    if (page == 1) {
                        articlesAdapter.clear();
                    }
                    articlesAdapter.addAllData(data, tag, sortTag);
                }

                // Shows the no-more-content toast only for a later page when the adapter holds no
                // rows at all; the page counter is not rolled back in this case.
                if (articlesAdapter.getCount() <= 0 && page != 1) {
                    ToastUtils.showToast(getActivity(), "已无更多内容");
                }
            }
        });
    }

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Runs on the main thread because it was registered without a handler, so it may touch the
     * list view directly and starts its own threads for the blocking requests.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Article_Sort".equals(intent.getAction())) {


                String key = intent.getStringExtra("keyword");
                // Only the keyword fragment whose keyword matches the broadcast reacts, so other
                // open keyword tabs keep their own sort.
                if (article_type == 3 && keywords.equals(key)) {
                    article_sort = intent.getIntExtra("article_sort", 1);
                    loadKeywordArticles(article_sort, keywords);
                }

            } else if ("Article_Attention".equals(intent.getAction())) {
                final String gid = intent.getStringExtra("group_id");
                // Only the follow fragment for the broadcast's group reloads; the page is reset
                // and a fresh adapter is set first so rows of the previous selection are not mixed
                // in.
                if (article_type == 2 && groupid.equals(gid)) {
                    page = 1;
                    articlesAdapter = new ArticlesAdapter(MyApplication.getMyContext(), new ArrayList<HashMap<String, String>>(), 0);
                    lvArticles.setAdapter(articlesAdapter);
                    childid = intent.getStringExtra("child_id");
                    // A non-empty child_id selects one account in the group and is loaded after a
                    // 200 ms delay; an empty one reloads the whole group at once.
                    if (!"".equals(childid)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passing "-1" as the group forces loadFollowArticles to
                                        // request by account id.
                                        loadFollowArticles("-1", childid);
                                        // Records that the list now shows one account (1) rather
                                        // than the whole group (0); the value is set after the
                                        // load has finished.
                                        attent_state = 1;
                                    }
                                }).start();
                            }
                        }, 200);

                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                attent_state = 0;
                                loadFollowArticles(gid, childid);
                            }
                        }).start();
                    }

                }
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

    /**
     * Paged lists allow pull from both ends; the keyword list allows only pull-down, because its
     * request has no page to advance.
     */
    private void pulltoRefresh() {
        if (article_type == 0 || article_type == 1 || article_type == 2) {
            lvArticles.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            lvArticles.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        lvArticles.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts from page 1 so loadFinish clears the adapter before adding
                // the fresh rows.
                if (article_type == 0 || article_type == 1 || article_type == 2) {
                    page = 1;
                    loadArticleData(page);
                } else if (article_type == 3) {
                    loadKeywordArticles(article_sort, keywords);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (article_type == 0 || article_type == 1 || article_type == 2) {
                    // Pull-up moves to the next page before loading; loadFailed steps it back if
                    // the request fails.
                    page++;
                    loadArticleData(page);
                }
            }
        });
    }

}
