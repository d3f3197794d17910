/*
 * Lists locally stored news items from the ORMLite database, five per page, each paired with its
 * articles. Rows are filtered either to the current account or to every account of the user id
 * kept in the settings table. loadData runs one page query and appends the results to the adapter.
 * onResume, tab switches, reloadData and EBArticleVedio events clear the adapter and reset page to
 * 1 before loading, while an idle scroll at the last row loads the next page. allTab is the shared
 * state that picks both the query and the empty message shown in the footer.
 */
package com.solvevex.certified.activity.material_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.LocalMaterialAdapter;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.Setting;
import com.solvevex.certified.entity.EBArticleVedio;
import com.solvevex.certified.entity.LocalMaterialItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 本地素材列表，可切换当前公众号素材与全部素材
 */
public class LocalMaterialActivity extends AppCompatActivity {
    private ListView list_material;
    private LocalMaterialAdapter mAdapter;

    /**
     * Footer holding the loading text and spinner; it stays attached only while the adapter is
     * empty and is re-added at the start of each load.
     */
    private View vFooterMore;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;

    /**
     * 1-based number of the last page requested; loadData turns it into a row offset.
     */
    private int page = 1;
    /**
     * Rows per page, kept as long because it feeds the query builder's offset and limit.
     */
    private long pageSize = 5;

    /**
     * Set on every scroll to firstVisibleItem + visibleItemCount - 1, so it counts the footer
     * whenever the footer is attached.
     */
    private int lastItemIndex;//当前ListView中最后一个Item的索引

    /**
     * Replaced by a new list on each loadData call and handed to the adapter as that page's rows.
     */
    private List<LocalMaterialItem> materialList = null;

    private LinearLayout accountTab,addMaterialBtn;
    private RelativeLayout tabCurrent, tabAll;
    private TextView tabCurrentText, tabAllText;

    private int selectedColor, notSelectedColor, notSelectedUnderlineColor;
    private View underLine1, underLine2;

    /**
     * false selects the current-account tab and true the all-accounts tab; only the two tab click
     * handlers change it.
     */
    private boolean allTab = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //消除阴影
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        MyApplication.initSystemBar(this,R.color.gobal_color);

        setContentView(R.layout.activity_func_local_material);

        //更多的footerView
        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.footer_more, null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore
                .findViewById(R.id.pb_load_progress);

        list_material = (ListView) findViewById(R.id.FLM_list);
        list_material.addFooterView(vFooterMore);//添加FooterView

        mAdapter = new LocalMaterialAdapter(new ArrayList<LocalMaterialItem>(), this);
        list_material.setAdapter(mAdapter);

        //处理加载更多功能
        list_material.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Loads more only when scrolling has stopped and the last visible position equals
                // the adapter's last index. Example: with 5 rows and no footer, seeing rows up to
                // position 4 gives 4 = 5 - 1, so page becomes 2 and rows 6–10 are queried. An
                // empty page adds nothing, so each later stop at the bottom advances page again.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex == mAdapter.getCount() - 1) {//数据已经去完，开始加载更多

                    page++;
                    loadData(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });
        //初始化标签控件
        initTab();
        // Registered here and unregistered in onDestroy, so EBArticleVedio events reach this
        // activity for its whole life.
        EventBus.getDefault().register(this);
    }

    private void initTab(){
        //初始化控件
        accountTab = (LinearLayout) findViewById(R.id.account_tab);
        accountTab.setVisibility(View.VISIBLE);
        tabCurrent = (RelativeLayout) findViewById(R.id.tab_current);
        tabAll = (RelativeLayout) findViewById(R.id.tab_all);
        tabCurrentText = (TextView) findViewById(R.id.tab_current_text);
        tabAllText = (TextView) findViewById(R.id.tab_all_text);
        underLine1 = findViewById(R.id.tab_underline_1);
        underLine2 = findViewById(R.id.tab_underline_2);

        //获取颜色值
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){//6.0适配
            selectedColor = getResources().getColor(R.color.timer_word,null);
            notSelectedColor =getResources().getColor(R.color.timer_word_black,null);
            notSelectedUnderlineColor=getResources().getColor(R.color.timer_underline_not_selected,null);
        }else{
            selectedColor = getResources().getColor(R.color.timer_word);
            notSelectedColor =getResources().getColor(R.color.timer_word_black);
            notSelectedUnderlineColor=getResources().getColor(R.color.timer_underline_not_selected);
        }

        tabCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when switching away from the all tab, so tapping the tab that is
                // already selected neither logs nor reloads.
                if (allTab){
                    MobclickAgent.onEvent(LocalMaterialActivity.this, "CurrentMaterial");
                    allTab = false;
                    swipe();
                }
            }
        });

        tabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!allTab){
                    MobclickAgent.onEvent(LocalMaterialActivity.this, "AllMaterial");
                    allTab = true;
                    swipe();
                }
            }
        });

        addMaterialBtn = (LinearLayout) findViewById(R.id.add_material_btn);
        addMaterialBtn.setVisibility(View.VISIBLE);
        addMaterialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(LocalMaterialActivity.this, "NewLocalMaterial");
                addMaterial();
            }
        });

    }

    /**
     * Gives the selected tab's text and underline selectedColor and greys the other, then reloads
     * from page 1 under the new filter.
     */
    private void swipe(){
        //切换标签颜色并刷新视图
        if (allTab){
            tabCurrentText.setTextColor(notSelectedColor);
            underLine1.setBackgroundColor(notSelectedUnderlineColor);
            tabAllText.setTextColor(selectedColor);
            underLine2.setBackgroundColor(selectedColor);
        }else{
            tabCurrentText.setTextColor(selectedColor);
            underLine1.setBackgroundColor(selectedColor);
            tabAllText.setTextColor(notSelectedColor);
            underLine2.setBackgroundColor(notSelectedUnderlineColor);
        }

        reloadData();
    }

    /**
    *swipe后刷新视图
    */

    private void reloadData(){
        if (mAdapter!=null){
            mAdapter.clear();
        }
        // Page is reset before loading so the new tab's query starts at offset 0.
        page = 1;
        loadData(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the rows and shows the first page, also after a pause without a stop.
        mAdapter.clear();
        page = 1;
        loadData(page);

    }

    @Override
    protected void onPause() { //页面统计结束
        super.onPause();
        MobclickAgent.onPageEnd("BDSCGL");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Empties the rows and page number; onResume, which follows a restart, clears again and
        // loads page 1.
        mAdapter.clear();
        page=1;
       MobclickAgent.onPageStart("BDSCGL");
       MobclickAgent.onResume(this);
    }

    /**
     * Queries one page for the selected tab, builds a LocalMaterialItem per news row with its
     * articles, and appends them to the adapter. Any exception is swallowed, so items built before
     * it are still appended, and a failure on the first page shows the empty message.
     */
    public void loadData(int page) {

        // An earlier load removes the footer once rows exist, so it is put back here to show the
        // loading state.
        if(list_material.getFooterViewsCount()==0){
            list_material.addFooterView(vFooterMore);
        }

        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);

        materialList = new ArrayList<>();

        try {
            List<News> li;
            int user_id = 0;
            // user_id stays 0 when no settings row with key user_id exists or its value is null; a
            // non-numeric value throws and ends the load through the catch below.
            List<Setting> settings = DBHelper.getHelper(MyApplication.getMyContext()).getSettingDao().queryForEq("key", "user_id");
            if (settings.size() > 0) {
                if (settings.get(0).getValue() != null) {
                    user_id = Integer.valueOf(settings.get(0).getValue());
                }
            }

            // Example: page 3 gives offset (3 - 1) * 5 = 10, so rows 11–15 in descending _id order
            // are returned.
            long offset = (page - 1) * pageSize; // 例如第1页的话offset=0


            // The all-accounts query filters only by user_id.
            if (allTab) { // 全部公众号素材
                QueryBuilder<News, Integer> qb = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao().queryBuilder();
                qb.where().eq("user_id", user_id);

                // Newest first by descending _id; the list kept is the one returned by qb.query()
                // on the next line.
                qb.orderBy("_id", false).offset(offset).limit(pageSize).query(); // offset	起始条数  pageSize  查几条
                li = qb.query();
            } else {  // 当前公众号素材
                // With no current account this tab gets an empty page without querying.
                CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
                if (curAccount == null) {
                    li = new ArrayList<>();
                } else {

                    QueryBuilder<News, Integer> qb = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao().queryBuilder();

                    // Matches news rows whose original_username equals the current account's wx
                    // origin id, limited to this user.
                    qb.where().eq("original_username", curAccount.getWx_origin_id())
                            .and().eq("user_id", user_id);

                    qb.orderBy("_id", false)
                            .offset(offset).limit(pageSize); // offset	起始条数  pageSize  查几条
                    li = qb.query();
                }

            }
            // Articles are fetched with one query per news row, ordered by their index field
            // ascending so they keep their saved order.
            for (int i = 0; i < li.size(); i++) {

                News news = li.get(i);
                // 文章列表初始化
                List<NewsArticle> articleList = DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao().queryBuilder()
                        .orderBy("index", true) // 升序
                        .where().eq("news_id", news.get_id())
                        .query();
                LocalMaterialItem materialItem = new LocalMaterialItem(news, articleList);
                materialList.add(materialItem);
            }
        } catch (Exception e) {
        }
        mAdapter.add(materialList);
        // The footer is removed as soon as the adapter holds any row; it remains only to show the
        // empty message, which differs by tab.
        if (mAdapter.getCount() > 0) {
            list_material.removeFooterView(vFooterMore);
        } else {
            tvLoadMore.setText(allTab?"暂无本地素材，请新建或到素材库合成.":"当前公众号暂无本地素材，请新建或到素材库合成.");
            pbLoadProgress.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 10 is the one onOptionsItemSelected matches to open bulk management.
        menu.add(Menu.NONE, 10, Menu.NONE, "批量操作")
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no break or return here, so after starting LocalManageActivity control
            // falls through to default and returns super's result.
            case 10: {
                MobclickAgent.onEvent(MyApplication.getMyContext(), "LocalMaterial_BulkManage");
                startActivity(new Intent(this, LocalManageActivity.class));
            }
            default:
                break;
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void addMaterial() {
        try { // 若失败，无需做什么，只是没法添加
            Intent mIntent = new Intent(getApplicationContext(), LocalNewsEditArticleActivity.class);
            //设置bundle
            Bundle bundle = new Bundle();
            bundle.putString("news_id", "-1");// 传递编辑id -1，新建
            bundle.putString("article_id", "-1");
            //绑定bundle
            mIntent.putExtras(bundle);
            startActivity(mIntent);
        } catch (Exception e) {
        }

    }

    @Subscribe
    public void onEventMainThread(EBArticleVedio ebArticleVedio) {
        mAdapter.clear();
        page = 1;
        loadData(page);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
