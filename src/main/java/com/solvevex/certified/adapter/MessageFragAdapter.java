/*
 * Serves fragments from a fixed list to a ViewPager. Page n is list item n and the page count is
 * the list size. FragmentPagerAdapter keeps the fragments it creates in the given FragmentManager.
 */
package com.solvevex.certified.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 标签页 ViewPager 的页面适配器，页面按列表顺序排列
 */
public class MessageFragAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragmentList;

    public MessageFragAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
