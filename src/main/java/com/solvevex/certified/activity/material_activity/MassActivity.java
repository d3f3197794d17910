/*
 * Hosts three fragments in a swipeable CustomViewPager beneath a row of three tappable tab
 * headers, and keeps the header highlight in step with the visible page. onCreate calls initView
 * first, which binds the headers, loads the colors and fills mFragments. Only then is the adapter
 * built over that list, so the pager sees all three pages when it is attached. Header taps go
 * through onTabClick and swipes through the anonymous page listener; both reset the currentTab
 * header, store the new position and select it. The header tags 0, 1 and 2 must stay in the same
 * order as the fragments added to mFragments.
 */
package com.solvevex.certified.activity.material_activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.fragment.ImageFragment;
import com.solvevex.certified.fragment.ImgtxtFragment;
import com.solvevex.certified.fragment.TextFragment;
import com.solvevex.certified.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class MassActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener{

    /**
     * Reads mFragments on every call, so its count and items follow whatever the list holds.
     */
    private FragmentPagerAdapter mAdapter;

    private List<Fragment> mFragments = new ArrayList<>();
    private boolean isAllowedToGet = true;
    private Handler handler;
    private int message_tag;
    private int selectedColor;
    private int notSelectedColor;
    private int notSelectedUnderlineColor;
    /**
     * Index of the highlighted header and of the shown page; it starts at 0, matching
     * setCurrentItem(0).
     */
    private int currentTab;
    private CustomViewPager mViewPager;
    private TextView tab1,tab2,tab3,tab4,tab5;
    private View underline1,underline2,underline3,underline4,underline5;
    /**
     * Tappable header containers; each carries its page index as a tag, which onTabClick reads.
     */
    private RelativeLayout massText,massImgtxt,massImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_mass);

        mViewPager = (CustomViewPager) findViewById(R.id.mass_viewpager);
        initView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Zero elevation removes the action bar shadow; the version check limits the call to
        // Lollipop and later.
        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        // Extra read from the launching intent; it is 0 when the caller did not put it.
        message_tag = getIntent().getIntExtra("message_tag",0);

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }
        };
        mViewPager.setCanScroll(true);
        mViewPager.setAdapter(mAdapter);
        // This activity's own listener methods are empty; the highlight is moved by the anonymous
        // listener added just below.
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reached both on swipes and when onTabClick calls setCurrentItem. In the second
                // case currentTab already equals position, so the reset and the select both hit
                // the new tab and it ends up highlighted.
                resetTab(currentTab);
                currentTab = position;
                selectTab(currentTab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler = null;

    }

    //头部导航页
    protected void onTabClick(View v) {
        // The tag is the Integer set in initView, from 0 to 2; a tap on the header already shown
        // does nothing.
        int position = (Integer) v.getTag();
        if (position != currentTab) {
            //隐藏键盘状态
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the soft keyboard through the focused view's window token; with no focused
            // view or no token, the keyboard is left as it is.
            if(imm.isActive()) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null && currentFocus.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
            // currentTab is updated before setCurrentItem, so the page listener fired by that call
            // finds the new position already stored.
            resetTab(currentTab);
            currentTab = position;
            selectTab(currentTab);
            mViewPager.setCurrentItem(currentTab);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Paints header pos and its underline in selectedColor; a pos with no matching case changes
     * nothing.
     */
    protected void selectTab(int pos) {
        switch (pos) {
            case 0:
                tab1.setTextColor(selectedColor);
                underline1.setBackgroundColor(selectedColor);
                break;
            case 1:
                tab2.setTextColor(selectedColor);
                underline2.setBackgroundColor(selectedColor);
                break;
            case 2:
                tab3.setTextColor(selectedColor);
                underline3.setBackgroundColor(selectedColor);
                break;
            case 3:
                tab4.setTextColor(selectedColor);
                underline4.setBackgroundColor(selectedColor);
                break;
            case 4:
                tab5.setTextColor(selectedColor);
                underline5.setBackgroundColor(selectedColor);
                break;

            default:
                break;
        }
    }

    /**
     * Reverse of selectTab: restores the header text to notSelectedColor and the underline to the
     * separate notSelectedUnderlineColor.
     */
    protected void resetTab(int pos) {
        switch (pos) {
            case 0:
                tab1.setTextColor(notSelectedColor);
                underline1.setBackgroundColor(notSelectedUnderlineColor);
                break;
            case 1:
                tab2.setTextColor(notSelectedColor);
                underline2.setBackgroundColor(notSelectedUnderlineColor);
                break;
            case 2:
                tab3.setTextColor(notSelectedColor);
                underline3.setBackgroundColor(notSelectedUnderlineColor);
                break;
            case 3:
                tab4.setTextColor(notSelectedColor);
                underline4.setBackgroundColor(notSelectedUnderlineColor);
                break;
            case 4:
                tab5.setTextColor(notSelectedColor);
                underline5.setBackgroundColor(notSelectedUnderlineColor);
                break;
            default:
                break;
        }
    }

    private void initView() {
        massImgtxt= (RelativeLayout) findViewById(R.id.mass_imgtxt);
        massText= (RelativeLayout) findViewById(R.id.mass_text);
        massImage= (RelativeLayout) findViewById(R.id.mass_image);

        tab1= (TextView) findViewById(R.id.mass_tab1);
        tab2= (TextView) findViewById(R.id.mass_tab2);
        tab3= (TextView) findViewById(R.id.mass_tab3);

        underline1= findViewById(R.id.mass_underline_1);
        underline2= findViewById(R.id.mass_underline_2);
        underline3= findViewById(R.id.mass_underline_3);

        // The tags give each header its page index: mass_imgtxt is page 0, mass_text page 1 and
        // mass_image page 2, matching the add order below.
        massImgtxt.setTag(0);
        massText.setTag(1);
        massImage.setTag(2);

        View.OnClickListener tabClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(v);
            }
        };
        massImgtxt.setOnClickListener(tabClick);
        massText.setOnClickListener(tabClick);
        massImage.setOnClickListener(tabClick);

        // From API 23 getColor takes a theme argument, passed as null here; older versions use the
        // one-argument form.
        selectedColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_word, null) : getResources().getColor(R.color.timer_word);
        notSelectedColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.mass_tab_text_default, null) : getResources().getColor(R.color.mass_tab_text_default);
        notSelectedUnderlineColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_underline_not_selected, null) : getResources().getColor(R.color.timer_underline_not_selected);

        //添加ViewPager的内容
        ImgtxtFragment imgtxtFragment = new ImgtxtFragment();
        TextFragment textFragment =new TextFragment();
        ImageFragment imageFragment =new ImageFragment();
        // The add order fixes the page positions: indexes 0, 1 and 2 must match the header tags
        // set above.
        mFragments.add(imgtxtFragment);
        mFragments.add(textFragment);
        mFragments.add(imageFragment);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen;
        // every item is reported as handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }
}
