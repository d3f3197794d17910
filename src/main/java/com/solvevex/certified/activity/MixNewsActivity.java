/*
 * Combines the articles queued in the TempArticle table into one multi-article News saved locally.
 * onCreate loads the queue into articles, ordered by create_time, and MixAdapter shows it and lets
 * the user reorder or remove entries; a reorder changes only the in-memory order. compose
 * snapshots that order and runs saveNews on a worker thread. saveNews fetches each article's
 * content and cover, then writes the News row, the NewsArticle rows and the queue deletion inside
 * one database transaction. Success returns RESULT_OK and closes the screen, while failure shows
 * the exception message.
 */
package com.solvevex.certified.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.Setting;
import com.solvevex.certified.db.TempArticle;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 合成器：把加入合成器（TempArticle）的文章排好顺序，合成为一条多图文，保存为本地素材（News + NewsArticle），
 * 合成后清空合成器。
 */
public class MixNewsActivity extends AppCompatActivity {
    /**
     * Replaced by the query result in onCreate, and stays empty if the query fails. Its order
     * decides each article's index in the composed News.
     */
    private List<TempArticle> articles = new ArrayList<TempArticle>();
    private MixAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_mix_news);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bar.setElevation(0);
            }
        }
        setTitle("合成图文");
        tvEmpty = (TextView) findViewById(R.id.tv_mix_empty);
        adapter = new MixAdapter();
        ((ListView) findViewById(R.id.lv_mix_news)).setAdapter(adapter);
        try {
            // Ascending create_time puts the first queued article at the top.
            articles = DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao()
                    .queryBuilder().orderBy("create_time", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        refresh();
    }

    /**
     * Called after every change to articles so that the list and the empty-state label stay in
     * step.
     */
    private void refresh() {
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void compose() {
        if (articles.isEmpty()) {
            ToastUtils.showToast(this, "请先添加文章");
            return;
        }
        // A snapshot of the current order, so reorders or removals after tapping 合成 do not affect
        // the worker thread.
        final List<TempArticle> list = new ArrayList<TempArticle>(articles);
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在合成...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = null;
                try {
                    saveNews(list);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception message becomes the toast; for example, the 获取文章信息失败 message
                    // names the failing article's title. A null message falls back to 合成失败.
                    msg = e.getMessage() != null ? e.getMessage() : "合成失败";
                }
                final String error = msg;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideIndicator();
                        if (error == null) {
                            ToastUtils.showToast(MixNewsActivity.this, "合成成功，已保存到本地素材");
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showToast(MixNewsActivity.this, error);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 按顺序抓取每篇文章的内容、下载封面，和新的 News 一起在一个事务中保存，再删除合成器中的文章。
     */
    private void saveNews(List<TempArticle> list) throws Exception {
        DBHelper helper = DBHelper.getHelper(MyApplication.getMyContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Any exception thrown below skips setTransactionSuccessful, so endTransaction in finally
        // closes the transaction without marking it successful.
        db.beginTransaction();
        try {
            News news = new News();
            CurAccount account = WebchatComponent.getCurrentAccountInfo();
            if (account != null) {
                news.setOriginalUsername(account.getWx_origin_id());
            }
            List<Setting> settings = helper.getSettingDao().queryForEq("key", "user_id");
            // user_id comes from the first Setting row with that key, if there is one, parsed as
            // an integer. A non-numeric value throws NumberFormatException and aborts the whole
            // compose.
            if (settings.size() > 0 && settings.get(0).getValue() != null) {
                news.setUserId(Integer.valueOf(settings.get(0).getValue()));
            }
            news.setCreateTime(System.currentTimeMillis());
            // The News row is written first, and its get_id() is then put on each NewsArticle as
            // newsId.
            helper.getNewsDao().createOrUpdate(news);
            for (int i = 0; i < list.size(); i++) {
                TempArticle temp = list.get(i);
                JSONObject info = new JSONObject(WxbHttpComponent.getArticleInfo(temp.getUrl()).body().string());
                // A nonzero base_resp.ret, or a missing base_resp, throws and aborts the compose
                // for every article, not just this one.
                if (info.getJSONObject("base_resp").getInt("ret") != 0) {
                    throw new Exception("获取文章信息失败：" + temp.getTitle());
                }
                NewsArticle article = new NewsArticle();
                article.setNewsId(news.get_id());
                article.setTitle(temp.getTitle());
                article.setAuthor(info.optString("author"));
                article.setDigest(info.optString("desc"));
                article.setContent(info.optString("content"));
                article.setSourceUrl(info.optString("source_url"));
                article.setShowCoverpic(info.optInt("show_cover_pic"));
                article.setCdnUrl(temp.getCoverUrl());
                // File names combine the current millis with the index (i = 2 gives
                // <millis>_2.jpg), so covers saved within the same millisecond still get different
                // names.
                File cover = new File(MyApplication.appFileDir, System.currentTimeMillis() + "_" + i + ".jpg");
                // A failed cover download does not abort the compose. The article is kept with an
                // empty cover path.
                article.setCoverImage(WxbHttpComponent.saveWxbRemoteFile(temp.getCoverUrl(), cover) ? cover.getAbsolutePath() : "");
                // index is the position in the snapshot, which is the user's final order, starting
                // at 0.
                article.setIndex(i);
                article.setCreateTime(System.currentTimeMillis());
                helper.getNewsArticleDao().createOrUpdate(article);
            }
            // Removes the composed articles from the queue inside the same transaction as the
            // inserts.
            helper.getTempArticleDao().delete(list);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 triggers compose in onOptionsItemSelected.
        menu.add(0, 10, 0, "合成").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == 10) {
            compose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //合成器中的文章：上移、下移、移出合成器
    class MixAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_mix_news, parent, false);
            }
            final TempArticle temp = articles.get(position);
            ((TextView) convertView.findViewById(R.id.tv_mix_title)).setText(temp.getTitle());
            WebchatComponent.displayImage(MixNewsActivity.this, (ImageView) convertView.findViewById(R.id.iv_mix_cover),
                    temp.getCoverUrl(), R.mipmap.article_default, R.mipmap.article_default);
            convertView.findViewById(R.id.iv_mix_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is fixed when the row is bound, and refresh rebinds the visible
                    // rows so their listeners get the new positions. The first row cannot move up,
                    // and the last row cannot move down.
                    if (position > 0) {
                        Collections.swap(articles, position, position - 1);
                        refresh();
                    }
                }
            });
            convertView.findViewById(R.id.iv_mix_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < articles.size() - 1) {
                        Collections.swap(articles, position, position + 1);
                        refresh();
                    }
                }
            });
            convertView.findViewById(R.id.iv_mix_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The TempArticle row is deleted first. The in-memory list changes only if
                        // that database delete does not throw.
                        DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao().delete(temp);
                        articles.remove(position);
                        refresh();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }
    }
}
