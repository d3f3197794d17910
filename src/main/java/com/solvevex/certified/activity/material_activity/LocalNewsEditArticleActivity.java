package com.solvevex.certified.activity.material_activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.LocalMaterialArticle;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.entity.MaterialArticles;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.File;
import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑本地素材中的一篇文章：标题、作者、摘要、封面、原文链接，可从文章链接抓取；正文在
 * LocalNewsEditArticleContentActivity 中编辑。news_id / article_id 为 "-1" 时新建素材 / 文章
 */
public class LocalNewsEditArticleActivity extends AppCompatActivity {
    private EditText etMetaEditArticleUrl;
    private EditText etMetaEditTitle;
    private EditText etMetaEditAuthor;
    private EditText etMetaEditSummary;
    private EditText etMetaEditUrl;
    private ImageView ivMedaEditCover;
    private TextView tvMedaEditCoverPath;
    private TextView tvMedaEditCdnUrl;
    private SwitchCompat swMetaEditShowCover;

    private int newsId;
    private int articleId;
    private String content = "";
    private String articleUrl = "";
    private boolean coverChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_news_meta_edit);
        etMetaEditArticleUrl = (EditText) findViewById(R.id.et_meta_edit_article_url);
        etMetaEditTitle = (EditText) findViewById(R.id.et_meta_edit_title);
        etMetaEditAuthor = (EditText) findViewById(R.id.et_meta_edit_author);
        etMetaEditSummary = (EditText) findViewById(R.id.et_meta_edit_summary);
        etMetaEditUrl = (EditText) findViewById(R.id.et_meta_edit_url);
        ivMedaEditCover = (ImageView) findViewById(R.id.iv_meda_edit_cover);
        tvMedaEditCoverPath = (TextView) findViewById(R.id.tv_meda_edit_cover_path);
        tvMedaEditCdnUrl = (TextView) findViewById(R.id.tv_meda_edit_cdn_url);
        swMetaEditShowCover = (SwitchCompat) findViewById(R.id.sw_meta_edit_showcover);

        Bundle bundle = getIntent().getExtras();
        newsId = Integer.parseInt(bundle.getString("news_id"));
        articleId = Integer.parseInt(bundle.getString("article_id"));
        if (articleId != -1) {
            showArticle();
        }

        findViewById(R.id.btn_meta_edit_grab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                grabArticle();
            }
        });
        findViewById(R.id.tv_tab_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editContent();
            }
        });
        ivMedaEditCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 10);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(LocalNewsEditArticleActivity.this, "error", Toast.LENGTH_LONG).show();
                }
            }
        });
        EventBus.getDefault().register(this);
    }

    private void showArticle() {
        try {
            NewsArticle article = DBHelper.getHelper(this).getNewsArticleDao().queryForId(articleId);
            etMetaEditTitle.setText(article.getTitle());
            etMetaEditAuthor.setText(article.getAuthor());
            etMetaEditSummary.setText(article.getDigest());
            etMetaEditUrl.setText(article.getSourceUrl());
            swMetaEditShowCover.setChecked(article.getShowCoverpic() != 0);
            setCover(article.getCoverImage());
            content = article.getContent() != null ? article.getContent() : "";
            articleUrl = article.getArticleUrl() != null ? article.getArticleUrl() : "";
            etMetaEditArticleUrl.setText(articleUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCover(String path) {
        tvMedaEditCoverPath.setText(path != null ? path : "");
        if (path != null && !"".equals(path)) {
            ivMedaEditCover.setImageBitmap(ToolUtil.getLoacalBitmap(path));
        }
    }

    /**
     * 抓取文章信息，封面下载到本地
     */
    private void grabArticle() {
        final String url = etMetaEditArticleUrl.getText().toString().trim();
        if ("".equals(url)) {
            return;
        }
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在导入...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                String coverPath = "";
                try {
                    json = new JSONObject(WxbHttpComponent.getArticleInfo(url).body().string());
                    if (json.getJSONObject("base_resp").getInt("ret") != 0) {
                        json = null;
                    } else if (!"".equals(json.optString("cdn_url"))) {
                        File file = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
                        if (WxbHttpComponent.saveWxbRemoteFile(json.getString("cdn_url"), file)) {
                            coverPath = file.getAbsolutePath();
                        }
                    }
                } catch (Exception e) {
                    json = null;
                }
                final JSONObject info = json;
                final String cover = coverPath;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideIndicator();
                        if (info == null) {
                            ToastUtils.showToast(LocalNewsEditArticleActivity.this, "获取文章信息失败");
                            return;
                        }
                        articleUrl = url;
                        etMetaEditTitle.setText(info.optString("title"));
                        etMetaEditAuthor.setText(info.optString("author"));
                        etMetaEditSummary.setText(info.optString("desc"));
                        String source = info.optString("source_url");
                        etMetaEditUrl.setText(source.contains("#wechat_redirect") ? "" : source);
                        swMetaEditShowCover.setChecked(info.optInt("show_cover_pic") > 0);
                        tvMedaEditCdnUrl.setText(info.optString("cdn_url"));
                        setCover(cover);
                        coverChanged = true;
                        String text = info.has("content") ? info.optString("content") : info.optString("content_noencode");
                        if (text.contains("voice_encode_fileid")) {
                            if (text.contains("<mpvoice") && text.contains("</mpvoice>")) {
                                text = text.replace(text.substring(text.indexOf("<mpvoice"), text.indexOf("</mpvoice>")) + "</mpvoice>", "");
                            }
                            ToastUtils.showToast(LocalNewsEditArticleActivity.this, "文章中语音素材已被过滤删除");
                        }
                        content = ToolUtil.changeHtmlSpecialcharsDecode(text);
                    }
                });
            }
        }).start();
    }

    /**
     * 打开正文编辑：正文经 SharedPreferences 的 SAVE_CONTENT 传入；已有文章另传 int 的 newsId / articleId，
     * 并确保有它的正文草稿行供自动保存
     */
    private void editContent() {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("content", content);
            SPUtils.put(this, "SAVE_CONTENT", parameters.toString());
            Bundle bundle = new Bundle();
            if (articleId != -1) {
                bundle.putInt("newsId", newsId);
                bundle.putInt("articleId", articleId);
                Dao<LocalMaterialArticle, Integer> draftDao = DBHelper.getHelper(this).getLocalMaterialArticleDao();
                if (draftDao.queryBuilder().where().eq("news_id", newsId).and().eq("file_id", articleId).queryForFirst() == null) {
                    LocalMaterialArticle draft = new LocalMaterialArticle();
                    draft.setNewsId(newsId);
                    draft.setfileId(articleId);
                    draft.setContent("");
                    draft.setCreateTime(System.currentTimeMillis());
                    draftDao.create(draft);
                }
            }
            Intent it = new Intent(this, LocalNewsEditArticleContentActivity.class);
            it.putExtras(bundle);
            startActivityForResult(it, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEventMainThread(MaterialArticles event) {
        try {
            content = new JSONObject(event.getMaterial()).getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 0 && data.hasExtra("articleLink")) {
            etMetaEditUrl.setText(data.getStringExtra("articleLink"));
        } else if (requestCode == 10) {
            String path = ToolUtil.getRealFilePath(this, data.getData());
            if (path != null) {
                File toFile = new File(MyApplication.appFileDir, System.currentTimeMillis() + ".jpg");
                ToolUtil.copyfile(new File(path), toFile, true);
                if (toFile.length() > 512000 + 500)
                    ToolUtil.compressBitmap(toFile.getAbsolutePath(), 0.5f, 0.5f, 500);
                tvMedaEditCdnUrl.setText("");
                setCover(toFile.getAbsolutePath());
                coverChanged = true;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, 10, Menu.NONE, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                save();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * 写入 News / NewsArticle：新文章排在素材末尾
     */
    private void save() {
        String title = etMetaEditTitle.getText().toString().trim();
        if ("".equals(title)) {
            ToastUtils.showToast(this, "标题不能为空");
            return;
        }
        try {
            Dao<News, Integer> newsDao = DBHelper.getHelper(this).getNewsDao();
            Dao<NewsArticle, Integer> articleDao = DBHelper.getHelper(this).getNewsArticleDao();
            News news;
            if (newsId == -1) {
                news = ContentEditorActivity.createLocalNews();
                newsId = news.get_id();
            } else {
                news = newsDao.queryForId(newsId);
                news.setUpdateTime(System.currentTimeMillis());
                newsDao.update(news);
            }
            NewsArticle article;
            if (articleId == -1) {
                article = new NewsArticle();
                article.setNewsId(newsId);
                article.setIndex(articleDao.queryForEq("news_id", newsId).size());
                article.setCoverImage("");
                article.setCreateTime(System.currentTimeMillis());
            } else {
                article = articleDao.queryForId(articleId);
            }
            article.setTitle(title);
            article.setAuthor(etMetaEditAuthor.getText().toString().trim());
            article.setDigest(etMetaEditSummary.getText().toString().trim());
            article.setSourceUrl(etMetaEditUrl.getText().toString().trim());
            article.setShowCoverpic(swMetaEditShowCover.isChecked() ? 1 : 0);
            if (coverChanged) {
                article.setCoverImage(tvMedaEditCoverPath.getText().toString());
                article.setCdnUrl(tvMedaEditCdnUrl.getText().toString());
            }
            article.setContent(content);
            article.setArticleUrl(articleUrl);
            articleDao.createOrUpdate(article);
            articleId = article.get_id();
            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
            finish();
        } catch (SQLException e) {
            Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "系统错误", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
