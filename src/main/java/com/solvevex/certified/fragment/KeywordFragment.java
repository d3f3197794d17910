/*
 * Shows the user's subscribed keywords as tabs over a ViewPager, each page holding an article list
 * for one keyword, or an empty-state prompt when there are none or the user is logged out.
 * onCreateView finds the views, attaches the header listeners, then loads keywords on a background
 * thread; the result is posted to the main thread, where initData and setAdapter build the tabs.
 * titleList, the ViewPager position and keywordChoose are shared by the tabs, the category grid
 * popup and the sort popup. A sort choice is sent as an "Article_Sort" broadcast with the current
 * keyword. The list reloads when the keyword manager returns RESULT_OK, or on resume when
 * Login_State is 1.
 */
package com.solvevex.certified.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.ArticleKeywordActivity;
import com.solvevex.certified.adapter.ArticleCategoryAdapter;
import com.solvevex.certified.adapter.ArticleCategorysAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.ArticleCategory;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类描述: 关键词
 */

public class KeywordFragment extends Fragment {

    /**
     * Root view from onCreateView; setNoView and showSortWindow find their children through it, so
     * they depend on onCreateView having run.
     */
    private View view;
    private LinearLayout llContent;
    private LinearLayout llNo;

    private TextView tvSort;
    private ImageView ivPop;
    private RelativeLayout rlSort;
    /**
     * Static, so it is shared by every instance; when it is 1 at onResume it is set back to 0 and
     * the keywords reload once.
     */
    public static int Login_State = 0;

     TabLayout tabLayout;
     ViewPager viewpager;
    private List<Fragment> fragments;
    /**
     * Tab labels built in initData, where row i gets id i; loadKeywordArticles indexes this list
     * by ViewPager position, so it must stay in step with the pages.
     */
    private List<ArticleCategory> titleList;
    ArticleCategoryAdapter vpAdapter;
    /**
     * Backs the category grid popup; it is created in initData, so it stays null until keywords
     * have loaded at least once.
     */
    private ArticleCategorysAdapter articleCategoryAdapter;//更多
    /**
     * Current sort: 1 time, 2 read count, 3 like count. It returns to 1 whenever a tab is
     * selected, so a freshly shown tab is marked as sorted by time.
     */
    private int keywordChoose = 1;

    public KeywordFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initView must find tvSort and ivPop before setView attaches listeners to
        // them, and getKeywordList toggles llContent and llNo found there.
        view = inflater.inflate(R.layout.frag_article, container, false);
        initView(view);
        setView(view);
        getKeywordList();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (Login_State == 1) {
            Login_State = 0;
            getKeywordList();
        }
        MobclickAgent.onPageStart("GJC");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GJC");
        MobclickAgent.onPause(getActivity());
    }

    /**
     * Both lists are rebuilt from scratch, so a reload replaces the old tabs instead of appending
     * to them. For example, rows "a" and "b" give labels with ids 0 and 1, and setAdapter then
     * adds two pages.
     */
    private void initData(List<HashMap<String, String>> keywordList) {
        titleList = new ArrayList<ArticleCategory>();
        fragments = new ArrayList<Fragment>();
        for (int i = 0; i < keywordList.size(); i++) {//分类
            ArticleCategory articleCategory = new ArticleCategory();
            articleCategory.setCategory(keywordList.get(i).get("keyword"));
            articleCategory.setId(i);
            titleList.add(articleCategory);
        }
        setAdapter(titleList, fragments);//设置
        articleCategoryAdapter = new ArticleCategorysAdapter(titleList, getActivity());
    }

    //获取关键词列表
    private void getKeywordList() {
        // When logged out, no request is made: the user gets the login prompt and the empty state
        // is shown at once.
        if (!WxbHttpComponent.getInstance().isLoggedIn()) {
            WxbHttpComponent.loginRemind(getActivity());
            llContent.setVisibility(View.GONE);
            llNo.setVisibility(View.VISIBLE);
            setNoView();
        } else {
            // The dialog is captured by both posted runnables, so it is hidden after a result and
            // after an exception.
            LoadingDialog dialog = new LoadingDialog(getActivity());
            dialog.showIndicator("正在加载...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Filled only on the worker thread and read on the main thread only after the
                    // post below, which hands it over.
                    final List<HashMap<String, String>> keywordList = new ArrayList<HashMap<String, String>>();
                    try {
                        JSONObject accounts = WxbHttpComponent.getInstance().getKeywordList();
                        // A response without "data", or with an empty array, leaves the list empty
                        // and leads to the empty state rather than an error; a row lacking
                        // "keyword" makes getString throw and takes the catch path.
                        if (accounts.has("data")) {
                            JSONArray data = accounts.getJSONArray("data");
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject row = data.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("keyword", row.getString("keyword"));
                                    keywordList.add(map);
                                }
                            }
                        }
                        // View changes must run on the main looper, so the outcome is posted
                        // there.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached while the request ran;
                                // returning here avoids touching views of an activity that is
                                // gone.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (keywordList.size() > 0) {//有（不显示默认）
                                    llContent.setVisibility(View.VISIBLE);
                                    llNo.setVisibility(View.GONE);
                                    initData(keywordList);
                                } else {
                                    llContent.setVisibility(View.GONE);
                                    llNo.setVisibility(View.VISIBLE);
                                    setNoView();
                                }
                                dialog.hideIndicator();
                            }
                        });
                    } catch (Exception e) {
                        // Any failure in the request or in parsing ends in the same empty state as
                        // an empty list.
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                llContent.setVisibility(View.GONE);
                                llNo.setVisibility(View.VISIBLE);
                                setNoView();
                                dialog.hideIndicator();
                            }
                        });
                    }
                }
            }).start();
        }
    }


    /**
     * Sets the empty-state texts and the button each time it runs; the new click listener replaces
     * any earlier one.
     */
    private void setNoView() {
        TextView tv1 = (TextView) view.findViewById(R.id.tv_arc_tip1);
        TextView tv2 = (TextView) view.findViewById(R.id.tv_arc_tip2);
        tv1.setText("现在开始吧");
        tv2.setText("关键词匹配，精准文章及时送达");
        Button btn = (Button) view.findViewById(R.id.btn_arc_attention);
        btn.setText("订阅关键词");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is checked again at click time, since it may have changed after this view
                // was shown.
                if (WxbHttpComponent.getInstance().isLoggedIn()) {
                    MobclickAgent.onEvent(MyApplication.getMyContext(), "Keyword_Manage");//统计事件
                    // Request code 100 matches onActivityResult, which reloads the keywords when
                    // this activity returns RESULT_OK.
                    startActivityForResult(new Intent(getActivity(), ArticleKeywordActivity.class), 100);
                } else {
                    WxbHttpComponent.loginRemind(getActivity());
                }
            }
        });
    }


    /**
     * Creates one SingleArticleFragment per label, in order, so page i and tab i carry the same
     * keyword. The child fragment manager is used because the pages sit inside this fragment.
     */
    public void setAdapter(List<ArticleCategory> labels, List<Fragment> fragments) {
        for (int i = 0; i < labels.size(); i++) {
            Fragment fragment = SingleArticleFragment.newKeyword(labels.get(i).getCategory(), 1, 3);
            fragments.add(fragment);
        }
        vpAdapter = new ArticleCategoryAdapter(fragments, labels, getChildFragmentManager(), getActivity());
        viewpager.setAdapter(vpAdapter);
        // setupWithViewPager creates the tabs from the adapter, so custom tab views can only be
        // set after this call, which the loop below does for each tab.
        tabLayout.setupWithViewPager(viewpager);//TabLayout和Viewpager 关联起来

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(vpAdapter.getTabView(i));
            }
        }
        viewpager.setCurrentItem(0);
        // Replaces the listener that setupWithViewPager installed, so the pager change here is
        // made by hand.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                keywordChoose = 1;
                viewpager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Casts the custom view to TextView, so getTabView must return a TextView; the
                // color list resets a tab's text when it loses selection.
                TextView tv = (TextView) tab.getCustomView();
                tv.setTextColor(getResources().getColorStateList(R.color.article_tab_text));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                Log.e("===onTabReselected===", tabPosition + "");
            }
        });
    }


    /**
     * Both the content and the empty containers start hidden until getKeywordList decides which
     * one to show.
     */
    private void initView(View view) {
        ivPop = (ImageView) view.findViewById(R.id.iv_arc_up);
        llContent = (LinearLayout) view.findViewById(R.id.ll_article_content);
        llNo = (LinearLayout) view.findViewById(R.id.ll_article_nocontent);

        tabLayout = (TabLayout) view.findViewById(R.id.tablayout_discover);
        viewpager = (ViewPager) view.findViewById(R.id.vp_discover);

        rlSort = (RelativeLayout) view.findViewById(R.id.rl_keyword_sort);
        tvSort = (TextView) view.findViewById(R.id.read_index_sort);
        rlSort.setVisibility(View.VISIBLE);
        view.findViewById(R.id.view_article_div).setVisibility(View.VISIBLE);
        llContent.setVisibility(View.GONE);
        llNo.setVisibility(View.GONE);

    }

    /**
     * The sort label needs a login, while the arrow opens the category grid without a check.
     */
    public void setView(final View view) {
        tvSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(MyApplication.getMyContext(), "GJC_paixu");
                if (WxbHttpComponent.getInstance().isLoggedIn()) {
                    showSortWindow(1);
                } else {
                    WxbHttpComponent.loginRemind(getActivity());
                }
            }
        });
        ivPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortWindow(0);
            }
        });
    }

    /**
     * type 1 opens the sort menu under view_sort with wrap-content height; any other value opens
     * the category grid under view_sort_top at full height.
     */
    private void showSortWindow(int type) {
        View view;//排序
        if (type == 1) {
            view = this.view.findViewById(R.id.view_sort);
        } else {
            view = this.view.findViewById(R.id.view_sort_top);
        }
        final PopupWindow pop = new PopupWindow();
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View conentView;
        if (type == 1) {
            conentView = inflater.inflate(R.layout.pop_choose_keyword, null);
            initShareView(conentView, pop);
        } else {
            conentView = inflater.inflate(R.layout.pop_article_select, null);
            initSelectView(conentView, pop);
        }

        getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // The popup spans the full display width.
        int w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        pop.setContentView(conentView);
        pop.setWidth(w);
        if (type == 1) {
            pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Focusable plus outside-touchable with a background drawable lets a touch outside the
        // popup, or the back key, dismiss it.
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.update();
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        pop.setBackgroundDrawable(dw);
        if (!pop.isShowing()) {
            // The x offset is the anchor's layout width parameter; for MATCH_PARENT or
            // WRAP_CONTENT that is the negative constant -1 or -2, not a pixel width.
            pop.showAsDropDown(view, view.getLayoutParams().width, -1);
        } else {
            pop.dismiss();
        }
    }

    private void initSelectView(View conentView, final PopupWindow pop) {
        conentView.findViewById(R.id.iv_arc_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
            }
        });
        conentView.findViewById(R.id.tv_arc_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(MyApplication.getMyContext(), "Keyword_Manage");//统计事件
                Intent intent = new Intent(getActivity(), ArticleKeywordActivity.class);
                // "num" carries the current keyword count, and it is added only when at least one
                // tab exists.
                if (titleList != null && titleList.size() > 0) {
                    intent.putExtra("num", titleList.size());
                }
                startActivity(intent);
                pop.dismiss();
            }
        });
        GridView gv = (GridView) conentView.findViewById(R.id.gv_arcticle_category);
        gv.setAdapter(articleCategoryAdapter);
        // Highlights the grid cell of the page now shown.
        articleCategoryAdapter.setSelectPos(viewpager.getCurrentItem());
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid position equals tab position because both come from titleList; selecting
                // the tab fires onTabSelected, which moves the pager.
                tabLayout.getTabAt(position).select();
                keywordChoose = 1;
                pop.dismiss();
            }
        });
    }

    /**
     * Shows the check mark only beside the active sort, after first hiding all three.
     */
    private View initShareView(View view, final PopupWindow pop) {//排序方式选择的view
        ImageView ivTime, ivLike, ivRead;
        ivTime = (ImageView) view.findViewById(R.id.iv_keyword_time);
        ivLike = (ImageView) view.findViewById(R.id.iv_keyword_good);
        ivRead = (ImageView) view.findViewById(R.id.iv_keyword_read);
        ivTime.setVisibility(View.GONE);
        ivLike.setVisibility(View.GONE);
        ivRead.setVisibility(View.GONE);
        if (keywordChoose == 1) {//1.时间
            ivTime.setVisibility(View.VISIBLE);
        }
        if (keywordChoose == 2) {//2.阅读数
            ivRead.setVisibility(View.VISIBLE);
        }
        if (keywordChoose == 3) {//3.点赞数
            ivLike.setVisibility(View.VISIBLE);
        }
        // Each row stores its sort code, closes the popup and broadcasts the new order for the
        // current keyword.
        view.findViewById(R.id.ll_keyword_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keywordChoose = 1;
                pop.dismiss();
                loadKeywordArticles(keywordChoose);
                MobclickAgent.onEvent(MyApplication.getMyContext(), "GJC_PX_WZTSshijian");//统计事件
            }
        });
        view.findViewById(R.id.ll_keyword_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keywordChoose = 2;
                pop.dismiss();
                loadKeywordArticles(keywordChoose);
                MobclickAgent.onEvent(MyApplication.getMyContext(), "GJC_PX_yuedushu");//统计事件
            }
        });
        view.findViewById(R.id.ll_keyword_good).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keywordChoose = 3;
                pop.dismiss();
                loadKeywordArticles(keywordChoose);
                MobclickAgent.onEvent(MyApplication.getMyContext(), "GJC_PX_dianzanshu");//统计事件
            }
        });
        return view;
    }

    //关键词重新排序
    private void loadKeywordArticles(int sort) {
        // Sends an "Article_Sort" broadcast with the sort code and the keyword of the page now
        // shown.
        Intent intent = new Intent();
        String keyword = titleList.get(viewpager.getCurrentItem()).getCategory();
        intent.putExtra("article_sort", sort);
        intent.putExtra("keyword", keyword);
        intent.setAction("Article_Sort");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100, from the keyword manager, is handled; other codes pass through.
        switch (requestCode) {
            case 100:
                if (resultCode == getActivity().RESULT_OK) {
                    getKeywordList();
                }
                break;
        }
    }
}
