/*
 * Shows two material-analysis pages in a CustomViewPager, switched by two tab rows, and keeps the
 * tab styling in step with the page. initView inflates nothing itself: it looks up the views,
 * builds an AllMaterialFragment and a SingleMaterialFragment, and hands them to a
 * MessageFragAdapter on the child fragment manager. Each tab tap sends an analytics event, then
 * restyles both tabs and moves the pager only when that page is not already showing. onDetach
 * resets the child fragment manager through reflection.
 */
package com.solvevex.certified.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.MessageFragAdapter;
import com.solvevex.certified.view.CustomViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ImgTxtAnalysisFragment extends Fragment {
    /**
     * The order here sets the pager indexes the tap handlers use: 0 is the all-materials page, 1
     * the single-material page.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    private LinearLayout llItem;
    private LinearLayout llAdd;
    private LinearLayout llCate;
    private ImageView ivAdd;
    private ImageView ivCare;
    private TextView tvAdd;
    private TextView tvCare;
    private CustomViewPager viewPager;
    private AllMaterialFragment allFragment;
    private SingleMaterialFragment singleFragment;
    private MessageFragAdapter mFragmentAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_user_analysis, container, false);
        initView(view);
        return view;
    }

    /**
     * Clears the support library's private child-manager field after detaching, so a later
     * getChildFragmentManager call on reattach builds a fresh manager instead of keeping the old
     * one.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // If the support library has no field by this name, the NoSuchFieldException is
            // rethrown unchecked and detaching crashes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must run inside onCreateView, because getChildFragmentManager and getResources need the
     * fragment to be attached.
     */
    private void initView(View view) {
        viewPager = (CustomViewPager) view.findViewById(R.id.cvp_user);
        llItem = (LinearLayout) view.findViewById(R.id.ll_user_item);
        llAdd = (LinearLayout) view.findViewById(R.id.ll_user_add);
        llCate = (LinearLayout) view.findViewById(R.id.ll_user_cate);
        tvAdd = (TextView) view.findViewById(R.id.tv_user_add);
        tvCare = (TextView) view.findViewById(R.id.tv_user_cate);
        ivAdd = (ImageView) view.findViewById(R.id.iv_user_add);
        ivCare = (ImageView) view.findViewById(R.id.iv_user_cate);

        singleFragment = new SingleMaterialFragment();
        allFragment = new AllMaterialFragment();

        mFragmentList.add(allFragment);     //全部图文页面
        mFragmentList.add(singleFragment);     //单篇图文页面

        // The child manager ties both pages to this fragment's lifecycle rather than the
        // activity's.
        mFragmentAdapter = new MessageFragAdapter(getChildFragmentManager(), mFragmentList);
        viewPager.setAdapter(mFragmentAdapter);
        viewPager.setCurrentItem(0);
        // The active tab gets gobal_color text and the icon with the 2 suffix, and the other tab
        // gets color_article_choose and the plain icon. This starting state matches page 0.
        tvAdd.setTextColor(getResources().getColor(R.color.gobal_color));
        tvCare.setTextColor(getResources().getColor(R.color.color_article_choose));
        ivAdd.setImageResource(R.mipmap.icon_all_mat2);
        ivCare.setImageResource(R.mipmap.icon_single_mat);
        tvAdd.setText("全部图文");
        tvCare.setText("单篇图文");

        //全部图文
        llAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged on every tap, even when page 0 is already showing.
                MobclickAgent.onEvent(MyApplication.getMyContext(),"AllMaterial");
                // A repeat tap on the current tab skips the restyle and page change.
                if (viewPager.getCurrentItem() != 0) {
                    tvAdd.setText("全部图文");
                    tvCare.setText("单篇图文");
                    tvAdd.setTextColor(getResources().getColor(R.color.gobal_color));
                    ivAdd.setImageResource(R.mipmap.icon_all_mat2);
                    tvCare.setTextColor(getResources().getColor(R.color.color_article_choose));
                    ivCare.setImageResource(R.mipmap.icon_single_mat);
                    viewPager.setCurrentItem(0);
                }
            }
        });

        //单篇图文
        llCate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MyApplication.getMyContext(),"SingleMaterial");
                // Mirrors the other handler with the colours and icons swapped, so the
                // single-material tab shows as active before moving to page 1.
                if (viewPager.getCurrentItem() != 1) {
                    tvAdd.setText("全部图文");
                    tvCare.setText("单篇图文");
                    tvAdd.setTextColor(getResources().getColor(R.color.color_article_choose));
                    ivAdd.setImageResource(R.mipmap.icon_all_mat);
                    tvCare.setTextColor(getResources().getColor(R.color.gobal_color));
                    ivCare.setImageResource(R.mipmap.icon_single_mat2);
                    viewPager.setCurrentItem(1);
                }
            }
        });
    }
}
