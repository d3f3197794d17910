/*
 * Lists one account's news materials from the remote material API, one page at a time, and lets
 * the user download the selected ones into the local database or delete them remotely. loadPage
 * fetches a page and appends each item both to wechatList and to the adapter. Rows therefore line
 * up by index with the adapter's selectPositions, which holds indexes as strings. Scrolling to the
 * bottom loads the next page, and onResume and a finished delete restart from page 1. Network and
 * database work runs on worker threads, and every UI change is posted back through a main-looper
 * Handler.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.WechatManageAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.Setting;
import com.solvevex.certified.utils.ToolUtil;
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
 * 图文信息管理界面
 * 分页加载公众号的图文素材，支持下载到本地和删除
 */
public class WechatManageActivity extends AppCompatActivity {
    static public int send_tag = 0;
    /**
     * Current 1-based page. loadPage turns it into an offset of (page - 1) * count.
     */
    public int page = 1;
    private ListView listView;
    private WechatManageAdapter mAdapter;
    private View vFooterMore;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    private TextView tvChos, tvDel, tvLoad;
    /**
     * Last visible list position, kept current by onScroll and compared with the adapter's last
     * row to decide when to fetch the next page.
     */
    private int lastItemIndex;
    /**
     * Page size, used both as the request count and as the offset step.
     */
    private int count = 10;
    /**
     * One map per loaded material, in adapter order: "media_id" for deletion and "array", the
     * news_item JSON text used for download. Index k here matches selection entry k + "".
     */
    private List<HashMap<String, String>> wechatList = new ArrayList<>();
    /**
     * Read once in onCreate. While null, loadPage returns at once, so mAdapter stays null and the
     * delete, download and select-all actions do nothing.
     */
    private CurAccount curAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_manage_material);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        // Footer is inflated once and reused; loadPage adds it while loading and removes it once
        // items arrive.
        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
        tvChos = (TextView) findViewById(R.id.tv_manage_choose);
        tvDel = (TextView) findViewById(R.id.tv_manage_del);
        tvLoad = (TextView) findViewById(R.id.tv_manage_load);
        listView = (ListView) findViewById(R.id.FLM_list);
        curAccount = WebchatComponent.getCurrentAccountInfo();

        //动态加载数据，判断ListView是否滑动到底部
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example: with 10 rows loaded and rows 5 to 9 on screen, lastItemIndex is 9,
                // equal to 10 - 1. When scrolling stops, page becomes 2 and the request starts at
                // offset 10.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mAdapter != null &&
                        lastItemIndex == mAdapter.getCount() - 1) {
                    page++;
                    loadPage(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 4 with 6 visible gives 4 + 6 - 1 = 9.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // 删除按钮
        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation appears only when at least one row is selected. Otherwise, or
                // with no list (no current account), the tap is ignored.
                if (mAdapter != null && mAdapter.selectPositions.size() > 0) {
                    dialogUtil.showNotice(WechatManageActivity.this, "提示", "删除后不可恢复，确认删除吗？", new dialogUtil.Callback() {
                        @Override
                        public void exec() throws IOException {
                            DelMaterial();
                        }
                    });
                }

            }
        });
        // 下载按钮
        tvLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download starts only when at least one row is selected and an adapter exists.
                if (mAdapter != null && mAdapter.selectPositions.size() > 0) {
                    loadMaterial();
                }
            }
        });
    }

    int tag = 0;
    int LOCAL_TAG = 1;
    int CLOUD_TAG = 2;
    /**
     * Set by the select-all menu item and cleared after a download or delete. While set, later
     * pages are added with flag 1 instead of 0.
     */
    boolean chooseAll = false;

    //下载图文资源
    private void loadMaterial() {
        // Walks wechatList on a worker thread and handles every index whose string form is in
        // selectPositions. Each selected material becomes one News row plus one NewsArticle per
        // element of its stored array, all inside one transaction on its own database handle. A
        // failure in one material shows a toast and leaves that material uncommitted, and the loop
        // goes on to the next one. The completion toast is posted when the loop reaches the last
        // index.
        final CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在下载...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> list = mAdapter.selectPositions;
                for (int k = 0; k < wechatList.size(); k++) {
                    if (list.contains(k + "")) {
                        //获取某条素材的缓存信息
                        HashMap<String, String> map = wechatList.get(k);
                        final SQLiteDatabase db = DBHelper.getHelper(getApplicationContext())
                                .getWritableDatabase();
                        if (db.isOpen()) {
                            try {
                                // The stored JSON text is parsed back into the news_item array
                                // that loadPage saved for this row.
                                JSONArray responseData = new JSONArray(map.get("array"));
                                // setTransactionSuccessful is reached only after every article is
                                // written. Any exception skips it, so endTransaction in finally
                                // closes the transaction without marking it successful.
                                db.beginTransaction();
                                News news = new News();
                                if (curAccount != null)
                                    news.setOriginalUsername(curAccount.getWx_origin_id());
                                // userId comes from the "user_id" setting. A null value stores 0;
                                // with no such row, userId is left unset.
                                List<Setting> settings = DBHelper.getHelper(WechatManageActivity.this).getSettingDao().queryForEq("key", "user_id");
                                if (settings.size() > 0) {
                                    if (settings.get(0).getValue() != null)
                                        news.setUserId(Integer.valueOf(settings.get(0).getValue()));
                                    else
                                        news.setUserId(0);
                                }
                                news.setCreateTime(System.currentTimeMillis());
                                // The News row is written before the loop so that news.get_id()
                                // can be set on each article.
                                DBHelper.getHelper(WechatManageActivity.this).getNewsDao().createOrUpdate(news);
                                for (int i = 0; i < responseData.length(); i++) {
                                    JSONObject row = responseData.getJSONObject(i);
                                    NewsArticle newsArticle = new NewsArticle();
                                    // The cover defaults to an empty path when the item has no
                                    // thumb_url, or when thumb_url is empty.
                                    newsArticle.setCoverImage("");
                                    String imgUrl = "";
                                    if (row.has("thumb_url")) {
                                        imgUrl = row.getString("thumb_url");
                                    }
                                    if (!imgUrl.equals("")) {
                                        // Each cover is saved under MyApplication.appFileDir and
                                        // named by the current milliseconds plus ".jpg".
                                        File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
                                        Boolean res;
                                        // The format parameter is appended only when it is absent,
                                        // e.g. ".../abc" is fetched as ".../abc?wx_fmt=jpeg",
                                        // while a URL that already contains it is used as is.
                                        if (!imgUrl.contains("?wx_fmt=jpeg")) {
                                            res = WxbHttpComponent.saveWxbRemoteFile(imgUrl + "?wx_fmt=jpeg", file);
                                        } else {
                                            res = WxbHttpComponent.saveWxbRemoteFile(imgUrl, file);
                                        }

                                        // When saving fails, the dialog is hidden and an exception
                                        // is thrown. The catch then toasts "保存文件失败" and this
                                        // material's transaction is not marked successful.
                                        if (!res) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.hideIndicator();
                                                }
                                            });
                                            throw new Exception("保存文件失败");
                                        }
                                        newsArticle.setCoverImage(file.getAbsolutePath());
                                    }
                                    newsArticle.setNewsId(news.get_id());
                                    newsArticle.setTitle(row.has("title") ? row.getString("title") : "");
                                    newsArticle.setAuthor(row.has("author") ? row.getString("author") : "");
                                    // show_cover_pic is read as text and parsed. If absent it
                                    // becomes 0; non-numeric text throws, which fails this
                                    // material.
                                    newsArticle.setShowCoverpic(Integer.parseInt(row.has("show_cover_pic") ? row.getString("show_cover_pic") : "0"));
                                    newsArticle.setDigest(row.has("digest") ? row.getString("digest") : "");
                                    // The CDN URL keeps the original thumb_url without the
                                    // appended format parameter, while the cover holds the local
                                    // file path.
                                    newsArticle.setCdnUrl(row.has("thumb_url") ? row.getString("thumb_url") : "");
                                    // Article HTML is passed through
                                    // ToolUtil.htmlspecialcharsDecode before storage.
                                    newsArticle.setContent(ToolUtil.htmlspecialcharsDecode(row.has("content") ? row.getString("content") : ""));
                                    newsArticle.setSourceUrl(row.has("content_source_url") ? row.getString("content_source_url") : "");
                                    // Index i keeps the article order within its news.
                                    newsArticle.setIndex(i);
                                    newsArticle.setCreateTime(System.currentTimeMillis());
                                    DBHelper.getHelper(WechatManageActivity.this).getNewsArticleDao().createOrUpdate(newsArticle);
                                }
                                db.setTransactionSuccessful();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            } catch (final Exception e) {
                                // Exceptions without a message are shown as "系统错误".
                                final String msg = e.getMessage() != null ? e.getMessage() : "系统错误";
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(WechatManageActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }
                    // Runs on the final pass whether or not the last row was selected, so the
                    // toast and hiding appear once, after all selected materials have been tried.
                    if (k == wechatList.size() - 1) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialog.hideIndicator();
                                    chooseAll = false;
                                    Toast.makeText(WechatManageActivity.this, "素材已保存到本地", Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                }
                            }
                        });

                    }

                }

            }
        }).start();
    }

    //删除
    private void DelMaterial() {
        // Deletes each selected material remotely on a worker thread, in index order, using the
        // account's auth id and the row's media_id. A nonzero errcode stops the loop at once:
        // materials already deleted stay deleted and no reload happens. When the last index is
        // reached, the list is reset and page 1 is fetched again. Any exception posts a "删除失败"
        // toast.
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在删除...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> list = mAdapter.selectPositions;
                    for (int i = 0; i < wechatList.size(); i++) {
                        if (list.contains(i + "")) {
                            String media_id = wechatList.get(i).get("media_id");
                            // mAdapter only exists after loadPage passed its curAccount check, so
                            // curAccount is set whenever this runs.
                            JSONObject response = WxbHttpComponent.getInstance().delMaterialAction(curAccount.getAuth_id(), media_id);
                            int errcode = response.getInt("errcode");
                            if (errcode != 0) {
                                dialog.hideIndicator();
                                return;
                            }
                        }
                        if (i == wechatList.size() - 1) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialog.hideIndicator();
                                        // The adapter, wechatList and page are all reset together
                                        // so the reload rebuilds rows and indexes from offset 0.
                                        // Without this, old and new indexes would mix.
                                        mAdapter = new WechatManageAdapter(new JSONArray(), WechatManageActivity.this, 0);
                                        listView.setAdapter(mAdapter);
                                        chooseAll = false;
                                        wechatList = new ArrayList<>();
                                        page = 1;
                                        loadPage(page);
                                        Toast.makeText(WechatManageActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                    }
                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.hideIndicator();
                            Toast.makeText(WechatManageActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }).start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first after onCreate, drops the loaded rows and starts again
        // from page 1. Replacing wechatList keeps it aligned with the fresh adapter that
        // loadPage(1) creates.
        wechatList = new ArrayList<>();
        page = 1;
        loadPage(page);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs before onResume, so the old rows are cleared just before the reload.
        if (mAdapter != null)
            mAdapter.clear();
    }

    /**
     * Requests count news materials starting at (page - 1) * count. The callback parses the
     * response off the main thread, then posts the list and adapter updates to the main looper. A
     * nonzero errcode or a parse failure changes nothing, so the footer keeps showing the loading
     * state.
     */
    public void loadPage(final int page) {
        if (curAccount == null)
            return;
        // The footer shows progress during a load. It is removed when items arrive or when a later
        // page comes back empty. On an empty first page it stays and shows "暂无数据". It is
        // added only when absent.
        if (listView.getFooterViewsCount() == 0) listView.addFooterView(vFooterMore);
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);
        // Page 1 replaces the adapter with an empty one. wechatList is not cleared here; callers
        // reset it before asking for page 1.
        if (page == 1) {
            mAdapter = new WechatManageAdapter(new JSONArray(), this, 0);
            listView.setAdapter(mAdapter);
        }
        // Example: page 3 with count 10 gives offset 20.
        int offset = (page - 1) * count;
        WxbHttpComponent.getInstance().batchgetMaterialAction(offset, curAccount.getAuth_id(), "news", count, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    JSONObject resp = new JSONObject(response.body().string());
                    // Only errcode 0 is handled; any other value is dropped without a message.
                    int errcode = resp.getInt("errcode");
                    if (errcode == 0) {
                        JSONObject jsonObject = resp.getJSONObject("data");
                        final JSONArray items = jsonObject.getJSONArray("item");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (items.length() == 0) {
                                        if (page == 1) {
                                            tvLoadMore.setText("暂无数据");
                                            pbLoadProgress.setVisibility(View.GONE);
                                        } else {
                                            listView.removeFooterView(vFooterMore);
                                        }
                                    } else {
                                        for (int i = 0; i < items.length(); i++) {
                                            HashMap<String, String> map = new HashMap<>();
                                            // Each item's content.news_item array is kept as JSON
                                            // text, so a later download can rebuild its articles
                                            // without another request.
                                            JSONArray multiItem = items.getJSONObject(i).getJSONObject("content").getJSONArray("news_item");
                                            map.put("media_id", items.getJSONObject(i).getString("media_id"));
                                            map.put("array", String.valueOf(multiItem));
                                            wechatList.add(map);
                                        }
                                        listView.removeFooterView(vFooterMore);
                                        // Page 1 always uses flag 0. Later pages use 1 only while
                                        // select-all is active, so rows loaded after a select-all
                                        // match the rows already selected.
                                        if (page > 1 && chooseAll) {
                                            mAdapter.addAllData(items, 1);
                                        } else
                                            mAdapter.addAllData(items, 0);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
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
        super.onCreateOptionsMenu(menu);
        // The single item, id 10 "全选", is always shown as an action; every item except home falls
        // to the default branch.
        menu.add(0, 10, 0, "全选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Select-all acts once until chooseAll is cleared by a download or delete; tapping
                // it again does not undo the selection.
                if (!chooseAll && mAdapter != null) {
                    chooseAll = true;
                    mAdapter.selectAll();
                }
                break;
        }
        return true;
    }

}
