/*
 * Pages one fragment per article category, with fragments and labels read as parallel lists: index
 * i of each belongs to the same tab. The page count comes from fragments, so labels must be at
 * least as long. getTabView builds a plain TextView tab whose color follows a state list.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.db.ArticleCategory;

import java.util.List;

/**
 * 文章分类的ViewPager：每个分类一页，标签取分类名称。页面列表每次重新加载都会整体替换，所以用
 * FragmentStatePagerAdapter，旧的页面不会被复用。
 */
public class ArticleCategoryAdapter extends FragmentStatePagerAdapter {
    /**
     * Held as given, not copied, so changes the caller makes to these lists are seen by the
     * adapter.
     */
    private List<Fragment> fragments;
    private List<ArticleCategory> labels;
    private Context mContext;

    public ArticleCategoryAdapter(List<Fragment> fragments, List<ArticleCategory> labels, FragmentManager fm, Context context) {
        super(fm);
        this.fragments = fragments;
        this.labels = labels;
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The label at the same index as the fragment supplies the tab title.
        return labels.get(position).getCategory();
    }

    /**
     * 自定义tab，选中的为主题色
     */
    public View getTabView(int position) {
        TextView tv = new TextView(mContext);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(15);
        // A color state list, so the selected tab changes color without extra code.
        tv.setTextColor(ContextCompat.getColorStateList(mContext, R.color.article_tab_text));
        tv.setText(labels.get(position).getCategory());
        return tv;
    }
}
