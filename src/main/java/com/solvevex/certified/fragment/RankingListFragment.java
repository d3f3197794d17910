/*
 * Shows one SingleArticleFragment page per visible category in a ViewPager bound to a TabLayout,
 * plus a popup to jump to, remove or restore categories. initData splits CATEGORYS into titleList
 * and otherList using the removed ids saved through SPUtils under otherKey(). setAdapter then
 * rebuilds every page from titleList and runs again after each removal or restore. Removals arrive
 * as a broadcast carrying the category under extra "data", with action Remove_Rank or Remove_Blast
 * depending on type. Restores come from the other-category grid, which also rewrites the saved
 * ids.
 */
package com.solvevex.certified.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.adapter.ArticleCategoryAdapter;
import com.solvevex.certified.adapter.ArticleCategorysAdapter;
import com.solvevex.certified.adapter.ArticleDragAdapter;
import com.solvevex.certified.db.ArticleCategory;
import com.solvevex.certified.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行：每个分类一页文章。弹窗里切换分类，编辑时删除分类（id 记入 RANK_OTHERCG），点击其他分类再加回来。
 */
public class RankingListFragment extends Fragment {

    /**
     * 删除的分类 id，每个以"-"结尾，如 "3-7-"
     */
    public static final String RANK_OTHERCG = "rank_other_category";
    //分类 id 即下标，0 为全部
    private static final String[] CATEGORYS = {"全部", "科技", "生活", "美食", "旅行", "文化", "健康"};

    protected int type = 0;//0=排行 1=爆文
    private View view;
    TabLayout tabLayout;
    ViewPager viewpager;
    ArticleCategoryAdapter vpAdapter;
    private List<ArticleCategory> titleList;//显示的分类
    private List<ArticleCategory> otherList;//删除的分类
    private ArticleCategorysAdapter otherAdapter;
    private BroadcastReceiver mBroadcastReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_article, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout_discover);
        viewpager = (ViewPager) view.findViewById(R.id.vp_discover);
        view.findViewById(R.id.iv_arc_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryWindow();
            }
        });
        initData();
        // ArticleDragAdapter 已从 titleList 中删掉该分类，这里加入其他分类并重建页面
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When otherAdapter is non-null it is the open popup's grid over this same
                // otherList, so notifying it redraws the grid; with the popup closed, only the
                // list changes.
                otherList.add((ArticleCategory) intent.getParcelableExtra("data"));
                if (otherAdapter != null) {
                    otherAdapter.notifyDataSetChanged();
                }
                setAdapter();
            }
        };
        // Using a separate action per type keeps a removal in one tab set from changing the other
        // fragment's lists.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter(type == 0 ? "Remove_Rank" : "Remove_Blast"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView registers a new receiver, so this unregister has to run for every view
        // lifetime or the old receiver stays registered.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    private String otherKey() {
        return type == 0 ? RANK_OTHERCG : BlastingFragment.RANK_OTHERCG;
    }

    //按删除记录分出显示的分类和其他分类
    private void initData() {
        // The leading "-" lets every id be matched as "-id-". Stored "3-7-" becomes "-3-7-", which
        // sends 3 and 7 to otherList and 0, 1, 2, 4, 5, 6 to titleList. An empty saved value gives
        // "-", so every category is shown.
        String other = "-" + SPUtils.get(getActivity(), otherKey(), "");
        titleList = new ArrayList<>();
        otherList = new ArrayList<>();
        for (int i = 0; i < CATEGORYS.length; i++) {
            ArticleCategory category = new ArticleCategory();
            category.setId(i);
            category.setCategory(CATEGORYS[i]);
            if (other.contains("-" + i + "-")) {
                otherList.add(category);
            } else {
                titleList.add(category);
            }
        }
        setAdapter();
    }

    private void setAdapter() {
        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < titleList.size(); i++) {
            // Each page receives the category id, not its tab position. With 3 removed, titleList
            // holds ids 0, 1, 2, 4, 5, 6, so page 3 shows category 4.
            fragments.add(SingleArticleFragment.newInstance(titleList.get(i).getId(), type));
        }
        // The adapter gets its own copy of titleList, so later edits to the list do not change its
        // titles until the next rebuild.
        vpAdapter = new ArticleCategoryAdapter(fragments, new ArrayList<>(titleList), getChildFragmentManager(), getActivity());
        viewpager.setAdapter(vpAdapter);
        // setupWithViewPager recreates the tabs from the adapter, so the custom tab views have to
        // be applied after it on every rebuild.
        tabLayout.setupWithViewPager(viewpager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(vpAdapter.getTabView(i));
            }
        }
    }

    private void showCategoryWindow() {
        View anchor = view.findViewById(R.id.view_sort_top);
        final PopupWindow pop = new PopupWindow();
        View conentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_article_select, null);

        final ArticleDragAdapter dragAdapter = new ArticleDragAdapter(titleList, getActivity(), type);
        dragAdapter.setSelectPos(viewpager.getCurrentItem());
        otherAdapter = new ArticleCategorysAdapter(otherList, getActivity());
        otherAdapter.setSelectPos(-1);
        GridView gv = (GridView) conentView.findViewById(R.id.gv_arcticle_category);
        GridView gvOther = (GridView) conentView.findViewById(R.id.gv_other_category);
        conentView.findViewById(R.id.ll_other_category).setVisibility(View.VISIBLE);
        gv.setAdapter(dragAdapter);
        gvOther.setAdapter(otherAdapter);

        final TextView tvEdit = (TextView) conentView.findViewById(R.id.tv_arc_manage);
        tvEdit.setText("编辑");
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canMove marks edit mode. While it is set, taps on the grid do not switch pages
                // and the button reads 完成.
                if (dragAdapter.canMove) {
                    dragAdapter.removeDeleteTag();
                    tvEdit.setText("编辑");
                } else {
                    dragAdapter.showDeleteTag();
                    tvEdit.setText("完成");
                }
            }
        });
        conentView.findViewById(R.id.iv_arc_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (!dragAdapter.canMove) {
                    viewpager.setCurrentItem(position);
                    pop.dismiss();
                }
            }
        });
        gvOther.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //加回显示的分类，并从删除记录中去掉
                ArticleCategory category = otherList.remove(position);
                // Uses the same "-id-" matching as initData. Stored "3-7-" becomes "-3-7-",
                // restoring 3 yields "-7-", and substring(1) saves "7-". Restoring the last
                // removed id leaves "-", which is saved as an empty string.
                String other = ("-" + SPUtils.get(getActivity(), otherKey(), "")).replace("-" + category.getId() + "-", "-");
                SPUtils.put(getActivity(), otherKey(), other.substring(1));
                otherAdapter.notifyDataSetChanged();
                dragAdapter.add(category);
                setAdapter();
            }
        });
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A null otherAdapter tells the receiver there is no popup grid to refresh.
                otherAdapter = null;
            }
        });

        // The popup spans the display width below view_sort_top. The transparent background
        // drawable, together with outside touch, lets a tap outside the popup close it.
        int w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        pop.setContentView(conentView);
        pop.setWidth(w);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.showAsDropDown(anchor);
    }
}
