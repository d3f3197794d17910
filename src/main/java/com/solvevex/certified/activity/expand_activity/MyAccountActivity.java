package com.solvevex.certified.activity.expand_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.MessageFragAdapter;
import com.solvevex.certified.fragment.MyCoinFragment;
import com.solvevex.certified.fragment.MyMoneyFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的账户：人民币（第 0 页）与金币（第 1 页）两页，菜单"账单"打开当前页的账单列表
 */
public class MyAccountActivity extends AppCompatActivity {
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_my_account);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        viewPager = (ViewPager) findViewById(R.id.vp_my_account);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tl_my_account);
        // 页序与账单的 type 一致：0 人民币，1 金币
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new MyMoneyFragment());
        fragments.add(new MyCoinFragment());
        viewPager.setAdapter(new MessageFragAdapter(getSupportFragmentManager(), fragments));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText("人民币");
        tabLayout.getTabAt(1).setText("金币");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 10, 0, "账单").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 10:
                Intent intent = new Intent(this, UseCoinListActivity.class);
                intent.putExtra("type", viewPager.getCurrentItem());
                startActivity(intent);
                break;
        }
        return true;
    }
}
