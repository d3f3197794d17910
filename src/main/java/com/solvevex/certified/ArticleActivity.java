/*
 * Shows four article pages in a ViewPager, switched by four tab labels whose click handler
 * restyles the tabs and toggles the search and add icons for the chosen page. A broadcast receiver
 * is registered in onCreate and removed in onDestroy. It keeps a badge count on the compose entry
 * and stores the latest list of followed account ids. onResume resets that badge from the row
 * count of the temporary article table. The add icon passes the stored ids to the account search
 * screen while the third page is shown, and a second back press within two seconds ends the
 * process.
 */
package com.solvevex.certified;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.activity.ArticleKeywordActivity;
import com.solvevex.certified.activity.MixNewsActivity;
import com.solvevex.certified.activity.SearchAccountActivity;
import com.solvevex.certified.activity.SearchArticleActivity;
import com.solvevex.certified.adapter.MessageFragAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.fragment.AttentionFragment;
import com.solvevex.certified.fragment.BlastingFragment;
import com.solvevex.certified.fragment.KeywordFragment;
import com.solvevex.certified.fragment.RankingListFragment;
import com.solvevex.certified.utils.ToolUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ArticleActivity extends FragmentActivity implements OnClickListener {

    /**
     * Created and registered in onCreate; onDestroy unregisters it only when it is non-null.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private RankingListFragment rankingListFragment;
    private BlastingFragment blastingFragment;
    private AttentionFragment attentionFragment;
    private KeywordFragment keywordFragment;

    /**
     * The order of this list sets the ViewPager indices that the click handlers test: 0 ranking, 1
     * blasting, 2 attention, 3 keyword.
     */
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();

    private MessageFragAdapter mFragmentAdapter;

    TextView tvRank, tvBlast, tvAttent, tvKey;
    TextView tvMix;
    ImageView ivSearch, ivAdd;

    ViewPager viewPager;
    /**
     * Set only by a Follow_Account broadcast and null until one arrives; while it is null or
     * empty, the add icon opens account search without the id extra.
     */
    private ArrayList<String> wx_origin_ids;

    /* 点击两次退出微小宝 */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // initView must run before bindView, because bindView attaches listeners to the tab views
        // that initView looks up.
        initView();
        bindView();
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Article_Mix");
        intentFilter.addAction("Follow_Account");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The badge shows how many rows the temporary article table holds, so 3 rows gives a
            // visible "3"; on a SQLException the trace is printed and the badge keeps its previous
            // text and visibility.
            long count = DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao().countOf();
            if (count > 0) {
                tvMix.setText(String.valueOf(count));
                tvMix.setVisibility(View.VISIBLE);
            } else {
                // Clearing the text lets the receiver see a non-numeric value later and restart
                // the badge at 1.
                tvMix.setText("");
                tvMix.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.vp_message);
        tvRank = (TextView) findViewById(R.id.message_bar_msg);
        tvBlast = (TextView) findViewById(R.id.message_bar_middle);
        tvAttent = (TextView) findViewById(R.id.message_bar_middle2);
        tvKey = (TextView) findViewById(R.id.message_bar_fans);
        ivSearch = (ImageView) findViewById(R.id.iv_arc_search);
        ivAdd = (ImageView) findViewById(R.id.iv_arc_add);
        tvMix = (TextView) findViewById(R.id.tv_arc_mix);
        findViewById(R.id.rl_arc_mix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ArticleActivity.this, "Compose");
                Intent it = new Intent(ArticleActivity.this, MixNewsActivity.class);
                startActivityForResult(it, 20);
            }
        });
        ivAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 2 is the attention fragment, so the add icon opens account search there and
                // the keyword screen on every other page.
                if (viewPager.getCurrentItem() == 2) {
                    Intent it = new Intent(ArticleActivity.this, SearchAccountActivity.class);
                    // The extra is attached only for a non-empty list, so otherwise the search
                    // screen receives no wx_origin_id key.
                    if (wx_origin_ids != null && wx_origin_ids.size() > 0) {
                        it.putStringArrayListExtra("wx_origin_id", wx_origin_ids);
                    }
                    startActivity(it);
                } else {
                    Intent intent = new Intent(ArticleActivity.this, ArticleKeywordActivity.class);
                    startActivity(intent);
                }
            }
        });

        ivSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ArticleActivity.this, SearchArticleActivity.class);
                // The ranking page sends tag 0; any other page sends tag 1 only while logged in,
                // and sends no tag extra at all when logged out.
                if (viewPager.getCurrentItem() == 0) {
                    intent.putExtra("tag", 0);
                } else {
                    if (WxbHttpComponent.getInstance().isLoggedIn()) {
                        intent.putExtra("tag", 1);
                    }
                }
                startActivity(intent);
            }
        });
        rankingListFragment = new RankingListFragment();
        blastingFragment = new BlastingFragment();
        attentionFragment = new AttentionFragment();
        keywordFragment = new KeywordFragment();
        mFragmentList.add(rankingListFragment);
        mFragmentList.add(blastingFragment);
        mFragmentList.add(attentionFragment);
        mFragmentList.add(keywordFragment);
        mFragmentAdapter = new MessageFragAdapter(
                getSupportFragmentManager(), mFragmentList);
        // The adapter takes the list built above, so its order must match the page indices used in
        // onClick.
        viewPager.setAdapter(mFragmentAdapter);
        viewPager.setCurrentItem(0);
        // Only the first tab gets its selected style here, matching the initial page 0; the other
        // tabs keep their layout styling until a tab is clicked.
        tvRank.setTextColor(getResources().getColor(R.color.gobal_color));
        tvRank.setBackgroundResource(R.drawable.bar_msg_left_selc);
    }

    private void bindView() {
        tvRank.setOnClickListener(this);
        tvBlast.setOnClickListener(this);
        tvAttent.setOnClickListener(this);
        tvKey.setOnClickListener(this);
    }

    private void resetView() {
        // Returns every tab to its unselected white style and hides the search icon, so onClick
        // only has to apply the selected look to one tab; each case sets the add icon itself.
        ivSearch.setVisibility(View.GONE);
        tvRank.setTextColor(Color.WHITE);
        tvRank.setBackgroundResource(R.drawable.bar_msg_left);
        tvAttent.setTextColor(Color.WHITE);
        tvAttent.setBackgroundResource(R.drawable.bar_msg_mid);
        tvBlast.setTextColor(Color.WHITE);
        tvBlast.setBackgroundResource(R.drawable.bar_msg_mid);
        tvKey.setTextColor(Color.WHITE);
        tvKey.setBackgroundResource(R.drawable.bar_msg_right);
    }

    @Override
    public void onClick(View v) {
        resetView();
        // Each case moves the pager only when it is on a different page, then sets both icons and
        // the selected style: the search icon shows on pages 0 and 2, and the add icon on pages 2
        // and 3.
        switch (v.getId()) {
            case R.id.message_bar_msg:
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
                ivSearch.setVisibility(View.VISIBLE);
                ivAdd.setVisibility(View.GONE);
                tvRank.setTextColor(getResources().getColor(R.color.gobal_color));
                tvRank.setBackgroundResource(R.drawable.bar_msg_left_selc);
                break;
            case R.id.message_bar_middle:
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
                ivSearch.setVisibility(View.GONE);
                ivAdd.setVisibility(View.GONE);
                tvBlast.setTextColor(getResources().getColor(R.color.gobal_color));
                tvBlast.setBackgroundResource(R.drawable.bar_msg_middle_selc);
                break;
            case R.id.message_bar_middle2:
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2);
                }
                ivSearch.setVisibility(View.VISIBLE);
                ivAdd.setVisibility(View.VISIBLE);
                tvAttent.setTextColor(getResources().getColor(R.color.gobal_color));
                tvAttent.setBackgroundResource(R.drawable.bar_msg_middle_selc);
                break;
            case R.id.message_bar_fans:
                if (viewPager.getCurrentItem() != 3) {
                    viewPager.setCurrentItem(3);
                }
                ivSearch.setVisibility(View.GONE);
                ivAdd.setVisibility(View.VISIBLE);
                tvKey.setTextColor(getResources().getColor(R.color.gobal_color));
                tvKey.setBackgroundResource(R.drawable.bar_msg_right_selc);
                break;
        }
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On Article_Mix the badge counts up from its shown text, so "3" becomes "4"; when
            // ToolUtil.isNumeric rejects the text, such as the empty string set in onResume, it
            // restarts at "1".
            if ("Article_Mix".equals(intent.getAction())) {
                String val = tvMix.getText().toString();
                if (ToolUtil.isNumeric(val)) {
                    tvMix.setText(String.valueOf(Integer.parseInt(val) + 1));
                } else {
                    tvMix.setText("1");
                }
                if (tvMix.getVisibility() != View.VISIBLE) {
                    tvMix.setVisibility(View.VISIBLE);
                }
                tvMix.invalidate();
            }
            if ("Follow_Account".equals(intent.getAction())) {
                // Replaces the stored ids with the list carried by the broadcast, which is null
                // when the intent has no such extra.
                wx_origin_ids = intent.getStringArrayListExtra("wx_origin_id");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so that broadcasts no longer reach this
        // activity's views.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * 双击退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Only a BACK key-down is handled here, and it is always consumed; every other key goes to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // A press more than 2000 ms after the last recorded one only warns and restarts the
            // window. With exitTime 0, a press at 10000 shows the toast and stores 10000; a press
            // at 11500 (1500 ms later) exits, and one at 12500 (2500 ms later) warns again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出微小宝", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // System.exit ends the whole process after finish, not just this activity.
                System.exit(0);
            }
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
