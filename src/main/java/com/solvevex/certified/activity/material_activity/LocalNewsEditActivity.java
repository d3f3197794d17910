/*
 * Edits one local news item whose id comes from the intent extra "id"; its articles are read from
 * the database, ordered by index, into adapterData on every onResume. Tapping a row opens
 * LocalNewsEditArticleActivity for that article, and the add button opens it for a new one unless
 * eight already exist. The menu item toggles an editing mode in which both actions are off. Saving
 * writes the adapter's current order back as article indexes, deletes articles no longer listed,
 * and deletes the whole news row when none remain.
 */
package com.solvevex.certified.activity.material_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.LocalNewsEditAdapter;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalNewsEditActivity extends AppCompatActivity {

    /**
     * Articles from the last setListData; the add button's eight-article check reads its size.
     */
    private List<NewsArticle> newsArticleList;
    /**
     * News row for newsId, reloaded by setListData; saving uses its _id to find the stored
     * articles.
     */
    private News news;
    private int newsId;
    private LocalNewsEditAdapter localNewsEditAdapter;
    /**
     * Row maps passed to the adapter at construction and again through reset; setListData clears
     * and refills this same list in place.
     */
    private List<HashMap<String,String>> adapterData = new ArrayList<HashMap<String,String>>();
    private ListView lvNewsArticle;
    private TextView btnAddArticle;
    /**
     * While true, row taps are ignored and the add button is hidden; only the menu item flips it.
     */
    private boolean isEditing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        //消除阴影
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            actionBar.setElevation(0);
        }

        MyApplication.initSystemBar(this,R.color.gobal_color);

        setContentView(R.layout.activity_news_edit);

        // The id arrives as a string extra; a missing or non-numeric value throws here.
        newsId = Integer.parseInt(getIntent().getExtras().getString("id"));


        lvNewsArticle = (ListView)findViewById(R.id.lv_news_article);


        localNewsEditAdapter= new LocalNewsEditAdapter(this, adapterData);
        lvNewsArticle.setAdapter(localNewsEditAdapter);

        lvNewsArticle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(!isEditing){
                    // The row view's tag is cast to the adapter's ViewHolder to get the article
                    // id.
                    LocalNewsEditAdapter.ViewHolder viewHolder = (LocalNewsEditAdapter.ViewHolder)view.getTag();

                    Intent mIntent = new Intent(LocalNewsEditActivity.this, LocalNewsEditArticleActivity.class);

                    Bundle bundle =new Bundle();
                    bundle.putString("news_id", String.valueOf(newsId));// 传递新闻id
                    bundle.putString("article_id", String.valueOf(viewHolder.id));

                    mIntent.putExtras(bundle);

                    startActivity(mIntent);

                }
            }
        });


        btnAddArticle = (TextView)findViewById(R.id.btn_add_article);
        btnAddArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MyApplication.getMyContext(), "BDSC_xinzengyipian ");
                // At most eight articles per news item; the count comes from the last load, and a
                // null list, before any load, allows adding.
                if(newsArticleList != null && newsArticleList.size() >= 8 ) {
                    Toast.makeText(LocalNewsEditActivity.this, "已满8篇", Toast.LENGTH_SHORT).show();

                } else {
                    Intent mIntent = new Intent(LocalNewsEditActivity.this, LocalNewsEditArticleActivity.class);

                    Bundle bundle =new Bundle();
                    bundle.putString("news_id", String.valueOf(newsId));// 传递新闻id
                    bundle.putString("article_id", "-1");// 文章id -1，新建

                    mIntent.putExtras(bundle);

                    startActivity(mIntent);

                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clears the shown rows; onResume, which follows, refills them from the database.
        localNewsEditAdapter.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WXTWBJY"); //页面统计
        MobclickAgent.onResume(this);
        // Reloading on every resume shows articles added or changed in the article editor.
        setListData();
    }

    /**
     * Rebuilds adapterData from the database. If no news row matches newsId, news is null, the
     * exception is printed and the adapter is not reset, though adapterData has already been
     * cleared.
     */
    private void setListData() {
        adapterData.clear();
        try {

            news = DBHelper.getHelper(this).getNewsDao().queryBuilder()
                    .where().eq("_id", newsId).queryForFirst();

            newsArticleList = DBHelper.getHelper(this).getNewsArticleDao().queryBuilder()
                    .orderBy("index",true) //升序
                    .where().eq("news_id", news.get_id())
                    .query();
            for(int i=0;i<newsArticleList.size();i++) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("id", String.valueOf(newsArticleList.get(i).get_id()));
                hashMap.put("title", newsArticleList.get(i).getTitle());
                // A null url is stored as an empty string, while a null cover image leaves the
                // cover_image key absent.
                if(newsArticleList.get(i).getArticleUrl() != null ) {
                    hashMap.put("article_url", newsArticleList.get(i).getArticleUrl());
                } else {
                    hashMap.put("article_url", "");
                }

                NewsArticle newsArticle = newsArticleList.get(i);
                if(newsArticle.getCoverImage() != null){
                    hashMap.put("cover_image", newsArticleList.get(i).getCoverImage()); // 封面图
                }

                hashMap.put("status","0");// 表示不可编辑（0）、编辑中（1）
                adapterData.add(hashMap);

            }
            localNewsEditAdapter.reset(adapterData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WXTWBJY"); //页面统计
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, 10, Menu.NONE, "编辑")
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

       return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                // First press enters editing: every row's status becomes "1", the title turns to
                // save and adding is hidden. Second press saves.
                if(!isEditing) {
                    isEditing = true;
                    for(int i=0;i<adapterData.size();i++) {
                        adapterData.get(i).put("status", "1");
                    }
                    item.setTitle("保存");
                    btnAddArticle.setVisibility(View.GONE);
                } else {
                    MobclickAgent.onEvent(MyApplication.getMyContext(), "WZBJ_baocun");
                    isEditing = false;
                    btnAddArticle.setVisibility(View.VISIBLE);
                    for(int i=0;i<adapterData.size();i++) {
                        adapterData.get(i).put("status", "0");
                    }

                    item.setTitle("编辑");

                    try {

                        // 文章宫格处理，即写入数据库代码
                        List<NewsArticle> oldNewsArticles = DBHelper.getHelper(this).getNewsArticleDao().queryBuilder()
                                .orderBy("index",true) //升序
                                .where().eq("news_id", news.get_id())
                                .query();

                        // Ids of articles still listed in the adapter; any stored article missing
                        // from it is deleted below. Example: stored ids [3, 5, 7] and adapter
                        // order [7, 3] give 7 index 0, 3 index 1, and 5 deleted.
                        List<Integer> keptIds = new ArrayList<Integer>();

                        // Indexes are rewritten from the adapter's list order, starting at zero.
                        if(localNewsEditAdapter.getData().size()>0) {
                            for(int i=0;i<localNewsEditAdapter.getData().size();i++) {

                                // The order comes from localNewsEditAdapter.getData(), and each id
                                // is looked up again so its stored row gets the new index.
                                int _id = Integer.parseInt(localNewsEditAdapter.getData().get(i).get("id"));
                                NewsArticle newsArticle = DBHelper.getHelper(this).getNewsArticleDao().queryBuilder()
                                        .where().eq("_id", _id)
                                        .queryForFirst();
                                newsArticle.setIndex(i);
                                DBHelper.getHelper(this).getNewsArticleDao().update(newsArticle);

                                keptIds.add(_id);
                            }
                        } else { // 已无文章，删除整条图文
                            // Removing every article deletes the whole news row, and the screen
                            // closes. Its articles are then removed by the loop below.
                            DBHelper.getHelper(this).getNewsDao().delete(news);
                            finish();
                        }


                        // Any old article whose id is not in keptIds is no longer in the adapter,
                        // so it is deleted here.
                        for(int i=0;i<oldNewsArticles.size();i++) {
                            if(!keptIds.contains(oldNewsArticles.get(i).get_id())) {
                                DBHelper.getHelper(this).getNewsArticleDao().delete(oldNewsArticles.get(i));
                            }
                        }

                        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();

                        // Reloads rows from the database so the list shows the saved order with
                        // status "0".
                        setListData();

                    } catch (SQLException e) {

                        // Falls back to a fixed message when the SQLException has no message.
                        Toast.makeText(this, e.getMessage()!=null?e.getMessage():"系统错误", Toast.LENGTH_SHORT).show();
                    }
                }
                // Pushes the changed status flags to the adapter after either press; with no
                // break, control then falls into default and returns super's result.
                localNewsEditAdapter.reset(adapterData);
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                // Up closes the screen without saving any edit in progress.
                finish();
                return true;


        }
    }


}
