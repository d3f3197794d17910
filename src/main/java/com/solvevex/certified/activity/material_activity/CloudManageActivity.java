/*
 * Shows the user's cloud materials in a paged list and lets them download selected ones into the
 * local database or delete them from the cloud. Pages come from WxbHttpComponent.getCloudMaterial
 * ten at a time. Each response fills the adapter on the main thread and appends a cloud_id map to
 * wechatList in the same order. Scrolling to the end asks for the next page while hasMore holds.
 * The delete and download buttons take the adapter's selected positions and match them against
 * wechatList indexes on a worker thread, with one request and one SQLite transaction per material
 * and a single result toast posted back to the main looper. onResume resets page, hasMore and the
 * lists and loads page 1; the menu's select-all sets chooseAll, which loadPage reads and both
 * workers reset.
 */
package com.solvevex.certified.activity.material_activity;

import android.database.sqlite.SQLiteDatabase;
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
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.CloudManageAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.Setting;
import com.solvevex.certified.view.dialog.LoadingDialog;
import com.solvevex.certified.view.dialog.dialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paging state (page, hasMore, lastItemIndex) and row state (mAdapter, wechatList) are shared by
 * the scroll listener, loadPage's callback and the two worker threads, which read them or replace
 * them.
 */
public class CloudManageActivity extends AppCompatActivity {

    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    /**
     * Footer row shown under the list while a page loads; loadPage adds it and removes it once
     * rows arrive or the request fails, except when there is no data at all.
     */
    private View vFooterMore;
    /**
     * Last visible ListView position as reported by onScroll; when the footer is attached it
     * counts as one more position after the adapter rows.
     */
    private int lastItemIndex;
    /**
     * Cleared by loadPage's callback once the last page has arrived or the total is zero; loadPage
     * then sends no further requests.
     */
    private boolean hasMore = true;
    /**
     * One map per loaded row holding only "cloud_id", appended in the same order as the adapter
     * rows, so row index k here is adapter row k.
     */
    private List<HashMap<String, String>> wechatList = new ArrayList<>();

    /**
     * 1-based number of the page most recently requested.
     */
    public int page = 1;
    private ListView listView;
    private TextView tvChos;
    private TextView tvDel;
    private TextView tvLoad;
    private CloudManageAdapter mAdapter;
    private List<JSONObject> datas = new ArrayList<>();
    int tag = 0;
    int LOCAL_TAG = 1;
    int CLOUD_TAG = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_manage_material);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        // Inflated once and reused for every page load; loadPage checks the footer count before
        // adding it, so it is never attached twice.
        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);

        tvChos = (TextView) findViewById(R.id.tv_manage_choose);
        tvDel = (TextView) findViewById(R.id.tv_manage_del);
        tvLoad = (TextView) findViewById(R.id.tv_manage_load);

        listView = (ListView) findViewById(R.id.FLM_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With the footer attached, the last position is the footer itself (index equal to
                // mAdapter.getCount()), so this only fires once the footer has been removed and
                // the user stops on the last real row.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex == mAdapter.getCount() - 1) {
                    // page advances on every such stop, even past the last page; loadPage then
                    // sends nothing because hasMore is false.
                    page++;
                    loadPage(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;

            }
        });

        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectPositions holds the chosen row indexes as strings; with none chosen the
                // tap does nothing.
                if (mAdapter.selectPositions.size() > 0) {
                    // DelMaterial runs only after the user confirms in the notice dialog.
                    dialogUtil.showNotice(CloudManageActivity.this, "提示", "删除后不可恢复，确认删除吗？", new dialogUtil.Callback() {
                        @Override
                        public void exec() throws IOException {
                            DelMaterial();
                        }
                    });

                }
            }
        });
        tvLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike delete, download starts without a confirmation dialog.
                if (mAdapter.selectPositions.size() > 0) {
                    loadMaterial();
                }
            }
        });
    }

    /**
     * Downloads each selected cloud material on a worker thread and merges it into the local News
     * and NewsArticle tables. result starts as the completion message and is only ever overwritten
     * with the failure message, so a single failed material makes the final toast report failure
     * even when others were saved.
     */
    private void loadMaterial() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在下载...");
        // The rows as they are now: onResume replaces wechatList while this runs.
        final List<HashMap<String, String>> rows = wechatList;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the adapter's own list, not a copy, so each index is checked against the
                // selections as they are at that moment.
                List<String> list = mAdapter.selectPositions;
                String result = "下载完成";

                for (int k = 0; k < rows.size(); k++) {
                    // Selected positions are stored as strings, so the index is turned into a
                    // string before lookup. This relies on rows being in the same order as the
                    // adapter rows.
                    if (list.contains(k + "")) {
                        String cloudId = rows.get(k).get("cloud_id");
                        //查询云素材详情
                        try {
                            Response response = WxbHttpComponent.getInstance().downloadCloudMatertial(cloudId);
                            // A null response leaves result unchanged, so that material counts as
                            // neither done nor failed.
                            if (response != null) {
                                String resp = response.body().string();
                                JSONObject respJson = new JSONObject(resp);
                                // A nonzero errcode skips this material, and the end says so.
                                if (respJson.getInt("errcode") == 0) {
                                    SQLiteDatabase db = DBHelper.getHelper(MyApplication.getMyContext())
                                            .getWritableDatabase();
                                    // The thrown exception is caught by the outer catch and
                                    // recorded as a failure for this material.
                                    if (!db.isOpen()) {
                                        throw new Exception("数据库打开失败");
                                    }
                                    //开始事务
                                    JSONArray data = respJson.getJSONArray("data");
                                    try {
                                        db.beginTransaction();
                                        // Local materials are keyed by the current account's
                                        // origin id; with no account the empty string is used both
                                        // to search and to store.
                                        CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
                                        String originalUsername = null;
                                        if (curAccount != null) {
                                            originalUsername = curAccount.getWx_origin_id();
                                        }
                                        News news;
                                        Dao<News, Integer> newsDao = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao();
                                        List<News> newss = newsDao.queryBuilder().where().eq("original_username",
                                                originalUsername != null ? originalUsername : "")
                                                .and().eq("cloud_id", cloudId).query();
                                        // An existing local copy of this cloud material is reused
                                        // and only its update time changes; otherwise a new row
                                        // gets creation time and cloud id.
                                        if (newss.size() > 0) {
                                            //存在
                                            news = newss.get(0);
                                            news.setUpdateTime(System.currentTimeMillis());
                                        } else {
                                            news = new News();
                                            news.setOriginalUsername(originalUsername != null ? originalUsername : "");
                                            news.setCreateTime(System.currentTimeMillis());
                                            news.setCloudId(cloudId);
                                        }
                                        List<Setting> settings = DBHelper.getHelper(MyApplication.getMyContext())
                                                .getSettingDao().queryForEq("key", "user_id");
                                        // user_id is stored as text in the settings table; a
                                        // non-numeric value throws here and this material is
                                        // recorded as failed.
                                        if (settings.size() > 0) {
                                            news.setUserId(Integer.valueOf(settings.get(0).getValue()));
                                        }
                                        // Saved before the articles are touched, because every
                                        // article is linked and looked up through news.get_id().
                                        newsDao.createOrUpdate(news);
                                        List<NewsArticle> localData = DBHelper.getHelper(MyApplication.getMyContext())
                                                .getNewsArticleDao().queryForEq("news_id", news.get_id());
                                        // There are three cases, matched by position: no local
                                        // articles means all are inserted. When the cloud has at
                                        // least as many, existing rows are reused and the rest
                                        // appended. When the cloud has fewer, the surplus local
                                        // rows are deleted.
                                        if (localData.size() == 0) {
                                            for (int j = 0; j < data.length(); j++) {
                                                JSONObject row = data.getJSONObject(j);
                                                NewsArticle newsArticle = new NewsArticle();
                                                newsArticle.setNewsId(news.get_id());
                                                newsArticle.setCloudArticleId(row.getString("id"));
                                                newsArticle.setTitle(row.getString("title"));
                                                newsArticle.setAuthor(row.getString("author"));
                                                File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
                                                // A failed cover download throws, so the transaction
                                                // for this material ends without being marked
                                                // successful, and its database writes are undone.
                                                // An article without a cover keeps an empty one.
                                                if (!"".equals(row.getString("fileid")) && !WxbHttpComponent.saveWxbRemoteFile(row.getString("fileid"), file)) {
                                                    throw new Exception("下载失败");
                                                }
                                                newsArticle.setCoverImage("".equals(row.getString("fileid")) ? "" : file.getAbsolutePath());
                                                newsArticle.setShowCoverpic(row.getInt("show_cover_pic"));
                                                // The remote fileid is also kept as the cdn url, so
                                                // the cloud reference stays next to the local cover
                                                // path.
                                                newsArticle.setCdnUrl(row.getString("fileid"));
                                                newsArticle.setDigest(row.getString("digest"));
                                                newsArticle.setContent(row.getString("content"));
                                                newsArticle.setSourceUrl(row.getString("sourceurl"));
                                                // The position in the cloud array becomes the
                                                // article index, the same position the three merge
                                                // cases match on.
                                                newsArticle.setIndex(j);
                                                newsArticle.setCreateTime(System.currentTimeMillis());
                                                DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao().createOrUpdate(newsArticle);
                                            }
                                        } else if (data.length() >= localData.size()) {
                                            for (int j = 0; j < data.length(); j++) {
                                                JSONObject row = data.getJSONObject(j);
                                                NewsArticle newsArticle;
                                                if (j < localData.size()) {
                                                    newsArticle = localData.get(j);
                                                } else {
                                                    newsArticle = new NewsArticle();
                                                }
                                                newsArticle.setNewsId(news.get_id());
                                                newsArticle.setCloudArticleId(row.getString("id"));
                                                newsArticle.setTitle(row.getString("title"));
                                                newsArticle.setAuthor(row.getString("author"));
                                                File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
                                                if (!"".equals(row.getString("fileid")) && !WxbHttpComponent.saveWxbRemoteFile(row.getString("fileid"), file)) {
                                                    throw new Exception("下载失败");
                                                }
                                                // The old cover file is deleted only after the new
                                                // cover has downloaded, so a failed download leaves
                                                // the existing file in place.
                                                if (newsArticle.getCoverImage() != null && !newsArticle.getCoverImage().equals("")) {
                                                    new File(newsArticle.getCoverImage()).delete();
                                                }
                                                newsArticle.setCoverImage("".equals(row.getString("fileid")) ? "" : file.getAbsolutePath());
                                                newsArticle.setShowCoverpic(row.getInt("show_cover_pic"));
                                                newsArticle.setCdnUrl(row.getString("fileid"));
                                                newsArticle.setDigest(row.getString("digest"));
                                                newsArticle.setContent(row.getString("content"));
                                                newsArticle.setSourceUrl(row.getString("sourceurl"));
                                                newsArticle.setIndex(j);
                                                // Reused rows get a fresh create time as well, not
                                                // just new ones.
                                                newsArticle.setCreateTime(System.currentTimeMillis());
                                                DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao().createOrUpdate(newsArticle);
                                            }

                                        } else if (data.length() < localData.size()) {
                                            for (int j = 0; j < localData.size(); j++) {
                                                NewsArticle newsArticle = localData.get(j);
                                                if (j >= data.length()) {
                                                    if (newsArticle.getCoverImage() != null && !newsArticle.getCoverImage().equals("")) {
                                                        new File(newsArticle.getCoverImage()).delete();
                                                    }
                                                    DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao().delete(newsArticle);
                                                } else {
                                                    JSONObject row = data.getJSONObject(j);
                                                    newsArticle.setNewsId(news.get_id());
                                                    newsArticle.setCloudArticleId(row.getString("id"));
                                                    newsArticle.setTitle(row.getString("title"));
                                                    newsArticle.setAuthor(row.getString("author"));
                                                    File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
                                                    if (!"".equals(row.getString("fileid")) && !WxbHttpComponent.saveWxbRemoteFile(row.getString("fileid"), file)) {
                                                        throw new Exception("下载失败");
                                                    }
                                                    if (newsArticle.getCoverImage() != null && !newsArticle.getCoverImage().equals("")) {
                                                        new File(newsArticle.getCoverImage()).delete();
                                                    }
                                                    newsArticle.setCoverImage("".equals(row.getString("fileid")) ? "" : file.getAbsolutePath());
                                                    newsArticle.setShowCoverpic(row.getInt("show_cover_pic"));
                                                    newsArticle.setCdnUrl(row.getString("fileid"));
                                                    newsArticle.setDigest(row.getString("digest"));
                                                    newsArticle.setContent(row.getString("content"));
                                                    newsArticle.setSourceUrl(row.getString("sourceurl"));
                                                    newsArticle.setIndex(j);
                                                    newsArticle.setCreateTime(System.currentTimeMillis());
                                                    DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao().createOrUpdate(newsArticle);
                                                }
                                            }
                                        }
                                        // Marked successful only after the merge case finished
                                        // without throwing; each material has its own transaction,
                                        // so materials committed earlier in the loop stay saved
                                        // when a later one fails.
                                        db.setTransactionSuccessful();
                                    } catch (Exception e) {
                                        result = "下载失败";
                                    } finally {
                                        db.endTransaction();
                                    }
                                } else {
                                    result = "下载失败";
                                }
                            }
                        } catch (Exception e) {
                            // Covers the HTTP call, JSON parsing and the database-open check for
                            // this material; the loop then moves on to the next index.
                            result = "下载失败";
                        }
                    }
                    // Completion is posted once, when the loop reaches the last row, whether or
                    // not that row was selected. UI work has to go through the main looper because
                    // this runs on a worker thread.
                    if (k == rows.size() - 1) {
                        final String done = result;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialog.hideIndicator();
                                    Toast.makeText(CloudManageActivity.this, done, Toast.LENGTH_SHORT).show();
                                    // Resetting chooseAll lets the select-all menu item act again
                                    // and makes later pages load with flag 0.
                                    chooseAll = false;
                                } catch (Exception e1) {
                                }
                            }
                        });
                    }
                }

            }
        }).start();
    }

    /**
     * Deletes each selected material from the cloud, then keeps the local copies but unlinks them:
     * each local News with that cloud_id gets a new update time and each of its articles gets an
     * empty cloud article id. Unlike the download, the local lookup matches on cloud_id alone,
     * across all accounts.
     */
    private void DelMaterial() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在删除...");
        // Same snapshot as in loadMaterial; the completion below replaces wechatList, not this
        // list.
        final List<HashMap<String, String>> rows = wechatList;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> list = mAdapter.selectPositions;
                String result = "删除成功";
                for (int k = 0; k < rows.size(); k++) {
                    if (list.contains(k + "")) {
                        try {
                            String cloudId = rows.get(k).get("cloud_id");
                            Response response = WxbHttpComponent.getInstance().deleteCloudMaterial(cloudId);
                            if (response != null) {
                                String resp = response.body().string();
                                JSONObject respJson = new JSONObject(resp);
                                if (respJson.getInt("errcode") == 0) {
                                    SQLiteDatabase db = DBHelper.getHelper(MyApplication.getMyContext())
                                            .getWritableDatabase();
                                    // If the database is not open the local unlinking is skipped
                                    // and result is left as it is.
                                    if (db.isOpen()) {
                                        //开始事务
                                        db.beginTransaction();
                                        try {
                                            News news;
                                            Dao<News, Integer> newsDao = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao();
                                            List<News> newss = newsDao.queryForEq("cloud_id", cloudId);
                                            if (newss.size() > 0) {
                                                // Every local News with this cloud id is touched,
                                                // not just the first.
                                                for (int i = 0; i < newss.size(); i++) {
                                                    news = newss.get(i);
                                                    news.setUpdateTime(System.currentTimeMillis());
                                                    newsDao.createOrUpdate(news);
                                                    Dao<NewsArticle, Integer> newsArticleDao =
                                                            DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao();
                                                    List<NewsArticle> newsArticles =
                                                            newsArticleDao.queryForEq("news_id", news.get_id());
                                                    for (int j = 0; j < newsArticles.size(); j++) {
                                                        NewsArticle newsArticle = newsArticles.get(j);
                                                        newsArticle.setCloudArticleId("");
                                                        newsArticleDao.createOrUpdate(newsArticle);
                                                    }
                                                }
                                            }
                                            db.setTransactionSuccessful();
                                        } catch (Exception e) {
                                            result = "删除失败";
                                        } finally {
                                            db.endTransaction();
                                        }
                                    }
                                } else {
                                    // A nonzero errcode means the cloud delete was refused; the
                                    // local rows are not touched.
                                    result = "删除失败";
                                }
                            }
                        } catch (Exception e) {
                            result = "删除失败";
                        }
                    }
                    // As in loadMaterial, one completion is posted when the loop reaches the last
                    // row.
                    if (k == rows.size() - 1) {
                        final String done = result;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialog.hideIndicator();
                                    // The list is rebuilt from page 1 whatever the result, so rows
                                    // deleted in the cloud disappear and selections are dropped
                                    // with the old adapter.
                                    mAdapter = new CloudManageAdapter(new ArrayList<JSONObject>(), CloudManageActivity.this);
                                    listView.setAdapter(mAdapter);
                                    wechatList = new ArrayList<HashMap<String, String>>();
                                    page = 1;
                                    hasMore = true;
                                    // loadPage finds the new adapter already set and only requests
                                    // the first page.
                                    loadPage(page);
                                    chooseAll = false;
                                    Toast.makeText(CloudManageActivity.this, done, Toast.LENGTH_SHORT).show();
                                } catch (Exception e1) {
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Each time the activity comes to the front, the rows and paging are reset and page 1 is
     * fetched again. wechatList and datas get new objects rather than being cleared, so a running
     * worker keeps iterating its own rows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.clear();
        }
        datas = new ArrayList<>();
        wechatList = new ArrayList<>();
        page = 1;
        hasMore = true;
        loadPage(page);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clears the shown rows early; onResume, which follows, clears again and reloads page 1.
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    /**
     * Fetches one page of cloud materials and feeds it to the adapter and wechatList. The
     * parameter shadows the page field, so the callback uses the page number requested here even
     * if the field moves on meanwhile.
     */
    private void loadPage(final int page) {
        if (listView.getFooterViewsCount() == 0) listView.addFooterView(vFooterMore);
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);

        // The adapter is created only on the first load; after onResume clears it, the same
        // adapter is kept and refilled.
        if (listView.getAdapter() == null) {
            mAdapter = new CloudManageAdapter(new ArrayList<JSONObject>(), CloudManageActivity.this);
            listView.setAdapter(mAdapter);
        }
        // Once hasMore is false, no request is sent. onResume and the delete completion reset page
        // and hasMore.
        if (!hasMore) {
            listView.removeFooterView(vFooterMore);
            return;
        }
        WxbHttpComponent.getInstance().getCloudMaterial(page, pageSize, "", 0,
                new WxbHttpComponent.HttpCallback() {
                    @Override
                    public void exec(Response response) throws IOException {
                        // View changes are posted to the main looper, while hasMore, datas and
                        // wechatList are updated directly in this callback.
                        Handler handler = new Handler(Looper.getMainLooper());
                        try {
                            String respStr = response.body().string();
                            JSONObject respJson = new JSONObject(respStr);
                            final JSONArray data = respJson.getJSONArray("data");

                            int totalCount = respJson.getInt("totalCount");
                            // With totalCount 25 and pageSize 10, totalPage is 25 / 10 + 1 = 3,
                            // the last page holding 5 rows.
                            int totalPage = totalCount / pageSize + 1;

                            // With nothing in the cloud the footer stays attached as an
                            // empty-state line showing the no-data text, with the spinner hidden.
                            if (totalCount == 0) {
                                hasMore = false;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvLoadMore.setText("暂无数据");
                                        pbLoadProgress.setVisibility(View.GONE);
                                    }
                                });

                            } else {
                                // With totalPage 3, loading page 2 gives 3 <= 3, so hasMore stays
                                // true; loading page 3 gives 4 <= 3, so it becomes false.
                                hasMore = page + 1 <= totalPage;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.removeFooterView(vFooterMore);
                                        // Flag 1 is passed only for pages after the first while
                                        // select-all is active; page 1 and any page loaded without
                                        // select-all pass 0.
                                        if (page > 1 && chooseAll) {
                                            mAdapter.addAllData(data, 1);
                                        } else {
                                            mAdapter.addAllData(data, 0);
                                        }

                                    }
                                });
                                // Built in the same order as data, keeping wechatList index k
                                // aligned with the adapter row that the selection indexes refer
                                // to.
                                for (int i = 0; i < data.length(); i++) {

                                    HashMap<String, String> map = new HashMap<String, String>();
                                    // Each item wraps its material in a "news" object whose id is
                                    // the cloud id used by the download and delete requests.
                                    JSONObject o = data.getJSONObject(i).getJSONObject("news");

                                    map.put("cloud_id", o.getString("id"));
                                    datas.add(o);
                                    wechatList.add(map);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.removeFooterView(vFooterMore);
                                }
                            });
                        }
                    }
                });

    }
    /**
     * Sent as the page size and also used to derive totalPage, so both must use the same value.
     */
    private int pageSize = 10;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The only added item; any selection other than home is treated as this select-all item.
        menu.add(0, 10, 0, "全选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Set by the select-all menu item and cleared when a download or delete finishes; loadPage
     * reads it to pick the adapter flag for later pages.
     */
    private boolean chooseAll = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity; every other item falls to the select-all branch.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Select-all is one-way: once chooseAll is set, further taps do nothing until a
                // download or delete completion resets it.
                if (!chooseAll) {
                    chooseAll = true;
                    mAdapter.selectAll();
                }
                break;
        }
        return true;
    }

}
