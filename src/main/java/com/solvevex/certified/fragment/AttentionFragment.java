/*
 * Shows articles from the user's followed accounts, split into tabs by follow group, with a pop-up
 * for choosing a group or a single account. getFollowGroups fetches the groups on a worker thread
 * and parses them on the main looper into three shared lists: groupData, childData and
 * followAccounts. It then either builds the tabs through initData and setAdapter or shows the
 * empty view, and broadcasts every followed account's origin id. Tab 0 is always "全部", so tab
 * index k maps to group index k-1 in groupData, childData and the pop-up grid. The static flags
 * Login_State and Change_State make onResume reload the groups.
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.FollowAccountActivity;
import com.solvevex.certified.activity.ManageFollowAccountActivity;
import com.solvevex.certified.activity.SearchAccountActivity;
import com.solvevex.certified.adapter.ArticleCategoryAdapter;
import com.solvevex.certified.adapter.ArticleCategorysAdapter;
import com.solvevex.certified.adapter.FollowedAccountAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.ArticleCategory;
import com.solvevex.certified.view.NoScrollGridView;
import com.solvevex.certified.view.NoScrollListview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来展示订阅文章
 */
public class AttentionFragment extends Fragment {

    /**
     * Only the value 1 triggers a reload; onResume resets it to 0 before reloading, so each flag
     * set causes one reload.
     */
    public static int Login_State = 0;//用户是否登陆->登陆清空重新获取信息
    /**
     * Checked only when Login_State is not 1, so if both are 1 this one stays set and causes a
     * second reload on the next resume.
     */
    public static int Change_State = 0;//编辑成功后
    private View view;//根布局

    private LinearLayout llContent;//有关注公众号时的内容
    private LinearLayout llNo;//没有关注公众号提示

    private TextView tvSort;//关键词tv
    private RelativeLayout rlSort;// 关键词view

    /**
     * Rebuilt from scratch by initData on every load, holding one SingleArticleFragment per tab.
     */
    private List<Fragment> fragments;
    TabLayout tabLayout;
    ViewPager viewpager;

    /**
     * Index 0 is the "全部" entry with id -1, so titleList index i corresponds to groupData index
     * i-1.
     */
    private List<ArticleCategory> titleList;

    private int keywordChoose = 1;//关键词筛选

    /**
     * Each map holds "name", "id" and "num" (the account count as a string), in server order.
     */
    private ArrayList<HashMap<String, String>> groupData;//分类信息
    /**
     * Parallel to groupData: childData.get(i) holds the accounts of groupData.get(i).
     */
    private ArrayList<List<HashMap<String, String>>> childData;//各分类的订阅信息
    private FollowedAccountAdapter accountAdapter;//指定group下的子类账号列表
    ArticleCategoryAdapter vpAdapter;
    private LinearLayout llManage;//管理button
    /**
     * Set from the current pop-up selection and passed to FollowAccountActivity; "-1" means no
     * single group is selected.
     */
    private String group_id = "-1";//当前展示的分类id
    private ArticleCategorysAdapter articleCategoryAdapter;//弹窗上分类数据
    /**
     * Flat list of every followed account across all groups; its maps are the same objects as
     * those held in childData.
     */
    public List<HashMap<String, String>> followAccounts;//所有的关注子公众号
    /**
     * Tab index to select when the pop-up closes. It is set to group position + 1 by a grid click,
     * and -1 means nothing is pending.
     */
    private int choosePos = -1;
    private ImageView ivPop;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before getFollowGroups, because the loader toggles llContent and llNo
        // and may call setNoView.
        view = inflater.inflate(R.layout.frag_article, container, false);
        initView(view);
        getFollowGroups();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Consumes one pending reload flag per resume, so returning from login or from editing
        // refreshes the tabs.
        if (Login_State == 1) {
            Login_State = 0;
            getFollowGroups();
        } else if (Change_State == 1) {//编辑成功后
            Change_State = 0;
            //重新加载列表
            getFollowGroups();
        }
        // The page name "GZ" is paired with onPageEnd("GZ") in onPause so analytics sessions open
        // and close symmetrically.
        MobclickAgent.onPageStart("GZ");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GZ");
        MobclickAgent.onPause(getActivity());
    }

    private void initView(View view) {
        ivPop = (ImageView) view.findViewById(R.id.iv_arc_up);
        //有订阅内容和没有订阅的两个布局
        llContent = (LinearLayout) view.findViewById(R.id.ll_article_content);
        llNo = (LinearLayout) view.findViewById(R.id.ll_article_nocontent);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout_discover);
        viewpager = (ViewPager) view.findViewById(R.id.vp_discover);
        rlSort = (RelativeLayout) view.findViewById(R.id.rl_keyword_sort);
        tvSort = (TextView) view.findViewById(R.id.read_index_sort);
    }

    //有组内关注返回的列表
    private void getFollowGroups() {
        // When the user is not logged in, the empty view is shown and no network request is made.
        if (!WxbHttpComponent.getInstance().isLoggedIn()) {
            llContent.setVisibility(View.GONE);
            llNo.setVisibility(View.VISIBLE);
            setNoView();
            return;
        } else {
            // The follow-groups request runs off the main thread. An exception from it is only
            // logged at the catch below, leaving the current UI unchanged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONObject accounts = WxbHttpComponent.getInstance().followAccountsGroup();
                        Handler handler1 = new Handler(Looper.getMainLooper());
                        {//在主线程执行
                            // JSON parsing is posted to the main looper; the results are then
                            // handed to a second main-thread post that updates the fields and
                            // views.
                            handler1.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ArrayList<HashMap<String, String>> groups = new ArrayList<>();//分类信息
                                    final ArrayList<List<HashMap<String, String>>> children = new ArrayList<>();
                                    final List<HashMap<String, String>> accountList = new ArrayList<>();
                                    int num = 0;//关注账号总数
                                    try {
                                        // Without a "data" key nothing further is posted, so
                                        // neither the views nor the shared lists change.
                                        if (accounts.has("data")) {
                                            final JSONArray data = accounts.getJSONArray("data");
                                            if (data.length() > 0) {
                                                for (int i = 0; i < data.length(); i++) {
                                                    JSONObject group = data.getJSONObject(i);
                                                    HashMap<String, String> map = new HashMap<>();
                                                    // Example:
                                                    // {"group_name":"A","group_id":"3","accounts":[x,y]}
                                                    // becomes the map name=A, id=3, num="2", and x and y
                                                    // are added to both childList and accountList.
                                                    map.put("name", group.getString("group_name"));
                                                    map.put("id", group.getString("group_id"));
                                                    groups.add(map);

                                                    JSONArray array = group.getJSONArray("accounts");
                                                    map.put("num", array.length() + "");
                                                    num = num + array.length();

                                                    ArrayList<HashMap<String, String>> childList = new ArrayList<>();
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject child = array.getJSONObject(j);

                                                        HashMap<String, String> cmap = new HashMap<>();
                                                        cmap.put("name", child.getString("name"));
                                                        cmap.put("id", child.getString("id"));
                                                        // Every account starts unchecked ("0") on each load.
                                                        cmap.put("is_checked", "0");
                                                        cmap.put("wx_origin_id", child.getString("wx_origin_id"));
                                                        accountList.add(cmap);

                                                        childList.add(cmap);
                                                    }
                                                    children.add(childList);
                                                }
                                            }
                                            // Fields are assigned only here, after the activity
                                            // check, so a fragment that has detached meanwhile
                                            // discards the parsed result.
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Returning early also avoids calling sendBroadcast
                                                    // on a null activity below.
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    groupData = groups;
                                                    childData = children;
                                                    followAccounts = accountList;
                                                    // This tests the number of groups, not accounts: a
                                                    // response containing only empty groups still shows
                                                    // the tab content.
                                                    if (data.length() > 0) {
                                                        llContent.setVisibility(View.VISIBLE);
                                                        llNo.setVisibility(View.GONE);
                                                        initData(groupData);
                                                    } else {
                                                        llContent.setVisibility(View.GONE);
                                                        llNo.setVisibility(View.VISIBLE);
                                                        setNoView();
                                                    }

                                                    //广播所有关注账号的原始id，没有关注时为空
                                                    Intent it = new Intent("Follow_Account");
                                                    // Ids are collected in group order, then account
                                                    // order, matching followAccounts.
                                                    ArrayList<String> wx_origin_ids = new ArrayList<>();
                                                    for (int i = 0; i < followAccounts.size(); i++) {
                                                        wx_origin_ids.add(followAccounts.get(i).get("wx_origin_id"));
                                                    }
                                                    it.putExtra("wx_origin_id", wx_origin_ids);
                                                    // Sent on every completed load, including when the
                                                    // list is empty.
                                                    getActivity().sendBroadcast(it);
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    //无订阅时提示文案
    private void setNoView() {
        TextView view1 = (TextView) view.findViewById(R.id.tv_arc_tip1);
        TextView view2 = (TextView) view.findViewById(R.id.tv_arc_tip2);
        // Re-assigning the listener on each call replaces the previous one. A logged-out user gets
        // the login reminder; a logged-in user goes to account search.
        Button btn = (Button) view.findViewById(R.id.btn_arc_attention);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WxbHttpComponent.getInstance().isLoggedIn()) {
                    WxbHttpComponent.loginRemind(getActivity());
                } else {
                    startActivity(new Intent(getActivity(), SearchAccountActivity.class));
                }
            }
        });
    }

    //订阅
    private void initData(List<HashMap<String, String>> groupList) {
        // Each call creates fresh fragments, tab titles and adapters, replacing whatever the
        // ViewPager showed before.
        titleList = new ArrayList<>();
        fragments = new ArrayList<>();
        List<ArticleCategory> categoryList = new ArrayList<>();

        // The leading "全部" tab uses id -1, which setAdapter passes to its fragment as "-1".
        ArticleCategory artic = new ArticleCategory();
        artic.setCategory("全部");
        artic.setId(-1);//全部
        titleList.add(artic);

        for (int i = 0; i < groupList.size(); i++) {
            ArticleCategory articleCategory = new ArticleCategory();
            String id = groupList.get(i).get("id");
            // Group id "0" is the ungrouped bucket and is always titled "未分组", whatever name the
            // server sent.
            if ("0".equals(id)) {
                articleCategory.setCategory("未分组");
            } else {
                articleCategory.setCategory(groupList.get(i).get("name"));
            }

            // Group ids must be numeric strings for Integer.parseInt.
            articleCategory.setId(Integer.parseInt(groupList.get(i).get("id")));
            titleList.add(articleCategory);
            // categoryList leaves out "全部", so pop-up grid positions equal groupData indexes.
            categoryList.add(articleCategory);
        }
        setAdapter(titleList, fragments);

        articleCategoryAdapter = new ArticleCategorysAdapter(categoryList, getActivity());

        // Tapping the arrow builds a new pop-up each time, reflecting the current tab.
        ivPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortWindow(0);
            }
        });

    }

    //关键词和分组Viewpage对应
    public void setAdapter(List<ArticleCategory> labels, List<Fragment> fragments) {
        // One fragment per label, keyed by the label id as a string with mode 2. For example, tab
        // 0 gets "-1" and a group with id 3 gets "3".
        for (int i = 0; i < labels.size(); i++) {
            SingleArticleFragment fragment = SingleArticleFragment.newAttention(labels.get(i).getId() + "", 2);
            fragments.add(fragment);
        }
        //传递进来fragment
        vpAdapter = new ArticleCategoryAdapter(fragments, labels, getChildFragmentManager(), getActivity());
        viewpager.setAdapter(vpAdapter);
        // setupWithViewPager creates one tab per adapter page. The loop then swaps in each
        // adapter-provided custom view, skipping any null tab.
        tabLayout.setupWithViewPager(viewpager);
        //添加自定义的view，同样的需要判空
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(vpAdapter.getTabView(i));
            }
        }
        viewpager.setCurrentItem(0);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab resets the keyword filter to 1 before switching pages.
                keywordChoose = 1;
                viewpager.setCurrentItem(tab.getPosition());
                // Tab 0 ("全部") sends no broadcast. Tab k broadcasts group k-1; for example, tab 2
                // sends groupData.get(1)'s id.
                if (tab.getPosition() > 0) {
                    if (groupData != null && groupData.size() > 0) {
                        String group_id = groupData.get(tab.getPosition() - 1).get("id");
                        Intent intent = new Intent();
                        // An empty child_id means the whole group is selected rather than one
                        // account.
                        intent.putExtra("child_id", "");
                        intent.putExtra("group_id", group_id);
                        intent.setAction("Article_Attention");
                        getActivity().sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // This assumes every tab's custom view is a TextView, which the loop in setAdapter
                // installs; it resets the tab text color state list.
                TextView tv = (TextView) tab.getCustomView();
                tv.setTextColor(getResources().getColorStateList(R.color.article_tab_text));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                // Reselecting a tab only logs its position.
                Log.e("===onTabReselected===", tabPosition + "");
            }
        });
    }

    private void showSortWindow(final int type) {

        // The pop-up is anchored below this view.
        View view1 = view.findViewById(R.id.view_sort_top);

        final PopupWindow pop = new PopupWindow();
        View conentView = ((LayoutInflater) getActivity().getSystemService(
                getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.pop_article_attention, null);

        // Listeners and lists are wired into the content before it is attached to the window.
        initSelectView(conentView, pop);

        getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // The pop-up spans the full display width.
        int w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        //设置弹窗的View
        pop.setContentView(conentView);
        //设置弹窗的宽
        pop.setWidth(w);
        //设置弹窗的高
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置弹窗可点击
        pop.setFocusable(true);
        // Together with the transparent background set below, focus and outside touchability let a
        // tap outside close the pop-up and fire its dismiss listener.
        pop.setOutsideTouchable(true);
        pop.update();
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        //设置弹窗的背景
        pop.setBackgroundDrawable(dw);
        // The pop-up is freshly created, so isShowing is false here and the drop-down branch is
        // the one that runs.
        if (!pop.isShowing()) {
            pop.showAsDropDown(view1, view1.getLayoutParams().width, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            pop.dismiss();
        }
    }

    //弹窗选项功能
    private void initSelectView(View conentView, final PopupWindow pop) {
        // The field is re-bound to the newest pop-up's manage row each time the pop-up is built.
        llManage = (LinearLayout) conentView.findViewById(R.id.ll_keyword_manage);
        final View vdivide = conentView.findViewById(R.id.v_keyword_manage);

        conentView.findViewById(R.id.iv_arc_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });

        conentView.findViewById(R.id.tv_arc_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //编辑
                Intent intent = new Intent(getActivity(), ManageFollowAccountActivity.class);
                intent.putExtra("canChoose", 1);
                // Both the edit and the manage entries use request code 100, which
                // onActivityResult checks.
                startActivityForResult(intent, 100);
                pop.dismiss();
            }
        });

        conentView.findViewById(R.id.tv_arc_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //分组内管理
                Intent intent = new Intent(getActivity(), FollowAccountActivity.class);
                // When the pop-up opened on "全部", this stays "-1", although the manage row is
                // hidden in that case.
                intent.putExtra("group_id", group_id);
                startActivityForResult(intent, 100);
                pop.dismiss();
            }
        });

        GridView gv = (NoScrollGridView) conentView.findViewById(R.id.gv_arcticle_category);
        final ListView lv = (NoScrollListview) conentView.findViewById(R.id.lv_arcticle_category);
        final TextView tv = (TextView) conentView.findViewById(R.id.tv_account_count);

        gv.setAdapter(articleCategoryAdapter);

        // Converts the current tab index to a group index: tab 0 gives -1 (no group) and tab 3
        // gives group 2.
        int position = viewpager.getCurrentItem() - 1;

        if (position >= 0) {
            articleCategoryAdapter.setSelectPos(position);
            lv.setVisibility(View.VISIBLE);
            // The account list for the group shown by the current tab.
            List<HashMap<String, String>> list = childData.get(position);
            accountAdapter = new FollowedAccountAdapter((ArrayList<HashMap<String, String>>) list, getActivity(), 0);
            lv.setAdapter(accountAdapter);
            llManage.setVisibility(View.VISIBLE);
            vdivide.setVisibility(View.VISIBLE);
            group_id = groupData.get(position).get("id");
            // Example: group "A" with 2 accounts shows "A（2）".
            tv.setText(groupData.get(position).get("name") + "（" + list.size() + "）");
        } else {
            // No group is selected, so the account list, the manage row and its divider are hidden
            // and no grid item is highlighted.
            group_id = "-1";
            articleCategoryAdapter.setSelectPos(-1);
            lv.setVisibility(View.GONE);
            tv.setText("");
            llManage.setVisibility(View.GONE);
            vdivide.setVisibility(View.GONE);
        }
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A grid click only previews the group's accounts. The matching tab, position + 1,
                // is recorded in choosePos and selected when the pop-up closes.
                articleCategoryAdapter.setSelectPos(position);
                lv.setVisibility(View.VISIBLE);
                llManage.setVisibility(View.VISIBLE);
                vdivide.setVisibility(View.VISIBLE);
                List<HashMap<String, String>> list = childData.get(position);
                accountAdapter = new FollowedAccountAdapter((ArrayList<HashMap<String, String>>) list, getActivity(), 0);
                lv.setAdapter(accountAdapter);
                group_id = groupData.get(position).get("id");
                tv.setText(groupData.get(position).get("name") + "（" + list.size() + "）");
                choosePos = position + 1;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's selected position is a group index, so its tab is pos + 1.
                int pos = articleCategoryAdapter.getSelectPos();
                tabLayout.getTabAt(pos + 1).select();
                // Looks up the account in the selected group's list; it needs a selected group,
                // which is the case whenever the list is visible.
                String child_id = childData.get(pos).get(position).get("id");
                String group_id = groupData.get(pos).get("id");
                Intent intent = new Intent();
                intent.putExtra("child_id", child_id);
                intent.putExtra("group_id", group_id);
                intent.setAction("Article_Attention");
                getActivity().sendBroadcast(intent);
                // Cleared before dismiss so the dismiss listener does not select a tab a second
                // time.
                choosePos = -1;
                pop.dismiss();
            }
        });

        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Only values above 0 are acted on, so this path never selects the "全部" tab, and
                // -1 means no grid pick is pending.
                if (choosePos > 0) {
                    tabLayout.getTabAt(choosePos).select();
                    choosePos = -1;
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 comes from both the edit and the manage launches in the pop-up.
        if (requestCode == 100) {
            getActivity();
        }
    }
}
