/*
 * Lists locally stored materials, five per page: News rows read through DBHelper, each with its
 * NewsArticle children. The list covers either the current account or all of the user's materials,
 * and selected rows can be deleted. Tab switches, onResume and deletion each reset paging,
 * selection and materialList, then call loadData. loadData queries the database on the calling
 * thread and appends the rows to the adapter. materialList holds the loaded items in adapter
 * order, so the string indices in mAdapter.selectPositions map back to items when DelMaterial
 * runs.
 */
package com.solvevex.certified.activity.material_activity;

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
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.LocalManageAdapter;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.Setting;
import com.solvevex.certified.entity.LocalMaterialItem;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.dialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalManageActivity extends AppCompatActivity {
    private ListView list_material;
    /**
     * Grows in step with the adapter rows inside loadData; index i here is row i, which
     * DelMaterial depends on.
     */
    private List<LocalMaterialItem> materialList = null;
    private LocalManageAdapter mAdapter = null;
    private int page = 1;
    /**
     * Declared long because it feeds QueryBuilder offset and limit.
     */
    private long pageSize = 5;
    private View vFooterMore;
    private int lastItemIndex;
    private TextView tvLoadMore;
    private ProgressBar pbLoadProgress;
    private LinearLayout accountTab;
    private LinearLayout addMaterialBtn;
    private RelativeLayout tabCurrent;
    private RelativeLayout tabAll;
    private View underLine1;
    private View underLine2;
    private TextView tabCurrentText;
    private TextView tabAllText;
    private int selectedColor;
    private int notSelectedColor;
    private int notSelectedUnderlineColor;
    /**
     * True lists all of the user's materials; false lists only those of the current account.
     */
    private boolean allTab = false;
    /**
     * Set by the select-all menu item and cleared by every reset. While it is true, later pages
     * are handed to the adapter with flag 1.
     */
    private boolean chooseAll = false;
    private TextView tvDel;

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
        setContentView(R.layout.activity_func_local_material);

        vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more,null);
        tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
        pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);

        tvDel = (TextView) findViewById(R.id.tv_manage_del);

        list_material = (ListView) findViewById(R.id.FLM_list);
        // The footer is attached before setAdapter; loadData removes it once any row exists.
        list_material.addFooterView(vFooterMore);
        mAdapter = new LocalManageAdapter(new ArrayList<LocalMaterialItem>(),this);
        list_material.setAdapter(mAdapter);
        list_material.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the footer is attached, the bottom child index exceeds mAdapter.getCount()
                // - 1, so a further page is requested only once rows exist and the footer is gone.
                // Example: 5 rows with children 0 to 4 visible gives 0 + 5 - 1 = 4 = 5 - 1, so
                // page 2 is requested.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == mAdapter.getCount() - 1) {
                    page++;
                    loadData(page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        initTab();

    }

    private void initTab() {

        accountTab = (LinearLayout) findViewById(R.id.account_tab);
        accountTab.setVisibility(View.VISIBLE);

        tabCurrent = (RelativeLayout) findViewById(R.id.tab_current);
        tabAll = (RelativeLayout) findViewById(R.id.tab_all);

        tabCurrentText = (TextView) findViewById(R.id.tab_current_text);
        tabAllText = (TextView) findViewById(R.id.tab_all_text);

        underLine1 = findViewById(R.id.tab_underline_1);
        underLine2 = findViewById(R.id.tab_underline_2);

        // getColor(int, Theme) exists from API 23; older versions use the single-argument form.
        selectedColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_word, null) : getResources().getColor(R.color.timer_word);
        notSelectedColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_word_black, null) : getResources().getColor(R.color.timer_word_black);
        notSelectedUnderlineColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_underline_not_selected, null) : getResources().getColor(R.color.timer_underline_not_selected);

        tabCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already active does nothing, so data reloads only on an
                // actual switch.
                if(allTab){
                    MobclickAgent.onEvent(LocalManageActivity.this,"CurrentMaterial");
                    allTab = false;
                    swipe();
                }
            }
        });

        tabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!allTab){
                    MobclickAgent.onEvent(LocalManageActivity.this,"AllMaterial");
                    allTab = true;
                    swipe();
                }
            }
        });

        addMaterialBtn = (LinearLayout) findViewById(R.id.add_material_bot);
        addMaterialBtn.setVisibility(View.VISIBLE);


        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty selection nothing happens; otherwise a confirmation dialog runs
                // DelMaterial when the user confirms.
                if(mAdapter.selectPositions.size() > 0){
                    dialogUtil.showNotice(LocalManageActivity.this, "提示", "删除后不可恢复，确认删除吗？", new dialogUtil.Callback() {
                        @Override
                        public void exec() throws IOException {
                            DelMaterial();
                        }
                    });
                }

            }
        });

    }

    /**
     * Walks every loaded item and deletes those whose index appears as a string in
     * selectPositions. For example, selection {"0","2"} with 3 items deletes items 0 and 2. The
     * reset and reload sit inside the loop at the last index, so with no loaded items there is no
     * reload and no toast.
     */
    private void DelMaterial() {
        List<String> list = mAdapter.selectPositions;
        for (int i = 0; i < materialList.size(); i++) {
            if (list.contains(i + "")) {
                deleteMaterial(materialList.get(i));
            }
            if (i == materialList.size() - 1) {
                mAdapter.clear();
                mAdapter.selectPositions = new ArrayList<String>();
                page = 1;
                chooseAll = false;
                materialList = new ArrayList<LocalMaterialItem>();
                loadData(page);
                Toast.makeText(this, "删除完成", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Removes the News row first, then for each article its cover image file (when a path is set)
     * and its row. Any exception ends the remaining steps and is swallowed.
     */
    private void deleteMaterial(LocalMaterialItem data) {
        try {
            DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao().delete(data.getNews());
            List<NewsArticle> newsArticles = data.getItems();
            for (int i = 0; i < newsArticles.size(); i++) {
                String path = newsArticles.get(i).getCoverImage();
                if (path != null && !path.equals("")) {
                    File file = new File(path);
                    ToolUtil.deleteFile(file);
                }
                DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao().delete(newsArticles.get(i));
            }
        } catch (Exception e){

        }
    }

    /**
     * Recolors both tab texts and underlines according to allTab, then reloads from page 1.
     */
    private void swipe() {
        if(allTab){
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
     * Same reset as onResume, except the adapter is null-checked first.
     */
    private void  reloadData(){
        if(mAdapter != null){
            mAdapter.clear();
            mAdapter.selectPositions = new ArrayList<String>();
        }
        page = 1;
        chooseAll = false;
        materialList = new ArrayList<LocalMaterialItem>();
        loadData(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears rows, resets selection and paging and loads the first page on every resume.
        mAdapter.clear();
        mAdapter.selectPositions = new ArrayList<String>();
        page = 1;
        chooseAll = false;
        materialList = new ArrayList<LocalMaterialItem>();
        loadData(page);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Runs the queries synchronously and appends one page of rows. page here is the parameter, not
     * the field.
     */
    public void loadData(int page) {

        if(list_material.getFooterViewsCount() == 0){
            list_material.addFooterView(vFooterMore);
        }
        tvLoadMore.setText(R.string.loading);
        pbLoadProgress.setVisibility(View.VISIBLE);

        List<LocalMaterialItem> list = new ArrayList<LocalMaterialItem>();

        try {
            // userId stays 0 when no user_id setting exists or its value is null.
            List<Setting> settings = DBHelper.getHelper(MyApplication.getMyContext()).getSettingDao().queryForEq("key", "user_id");
            int userId = 0;
            if(settings.size()> 0 && settings.get(0).getValue() != null){
                userId = Integer.valueOf(settings.get(0).getValue());
            }
            // Newest rows come first because _id sorts descending.
            long offset = (page - 1) * pageSize;
            // Example: page 3 with pageSize 5 gives offset 10, so rows 11 to 15 of the ordered
            // result are read.
            List<News> data;
            if(allTab){
                QueryBuilder<News, Integer> queryBuilder = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao().queryBuilder();
                queryBuilder.where().eq("user_id",userId);
                queryBuilder.orderBy("_id",false).offset(offset).limit(pageSize).query();
                data = queryBuilder.query();
            }else{
                // Without a current account, the current-account tab lists nothing.
                CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
                if(curAccount == null){
                    data = new ArrayList<News>();
                }else{
                    QueryBuilder<News, Integer> queryBuilder = DBHelper.getHelper(MyApplication.getMyContext()).getNewsDao().queryBuilder();
                    queryBuilder.where().eq("original_username",curAccount.getWx_origin_id()).and().eq("user_id",userId);
                    queryBuilder.orderBy("_id",false).offset(offset).limit(pageSize);
                    data = queryBuilder.query();
                }
            }
            for (int i = 0; i < data.size(); i++) {
                News news = data.get(i);
                // Each News row's articles are fetched separately, in ascending index order.
                List<NewsArticle> articles =   DBHelper.getHelper(MyApplication.getMyContext()).getNewsArticleDao().queryBuilder().orderBy("index",true).where().eq("news_id",news.get_id()).query();
                LocalMaterialItem item = new LocalMaterialItem(news,articles);
                materialList.add(item);
                list.add(item);
            }

        }catch (Exception e){

        }

        // Flag 1 is passed only for pages after the first once select-all has been chosen; every
        // other case passes 0. A database error above leaves list holding just the rows built
        // before it.
        if (page > 1 && chooseAll){
            mAdapter.add(list,1);
        }else {
            mAdapter.add(list,0);
        }

        // The footer is removed as soon as the adapter holds any row. With none, it stays as the
        // empty-state notice, its text chosen by tab.
        if(mAdapter.getCount() > 0) {
            list_material.removeFooterView(vFooterMore);
        } else {
            tvLoadMore.setText(allTab ? "暂无本地素材，请新建或到素材库合成." : "当前公众号暂无本地素材，请新建或到素材库合成.");
            pbLoadProgress.setVisibility(View.GONE);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Id 10 has no case of its own and is handled by the default branch below.
        menu.add(0, 10, 0, "全选")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                // Any item other than home, here the single 全选 entry, selects every row once.
                // chooseAll blocks repeats until the next reset.
                if(!chooseAll){
                    chooseAll = true;
                    mAdapter.selectAll();
                }
                break;
        }

        // Returns true for every item, so the event is never passed on to the superclass.
        return true;
    }

}
