/*
 * Shows follower growth statistics for the current account as header counters, a line chart of new
 * followers and a detail table. loadData fetches two ranges through WxbHttpComponent: hourly rows
 * from the day before yesterday through today go into dataHour, and daily rows for the 30 days up
 * to yesterday go into data. The response handlers post to the main looper to fill the today and
 * yesterday counters. setTodayData then calls setSevenDayData, which draws the first tab in the
 * current mode. isHour selects between three single-day hourly views and 7, 14 or 30 day views,
 * which read dataHour or data.
 */
package com.solvevex.certified.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.msg_activity.FansActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the two mode buttons, tvMessage and tvFans; every other
 * view gets its own anonymous listener in initView.
 */
public class UserAnalysisFragment extends Fragment implements View.OnClickListener {
    private View view;
    private RelativeLayout tabCurrent;
    private RelativeLayout tabAll;
    private TextView tabCurrentText;
    private TextView tabAllText;
    private View underLine1;
    private View underLine2;
    private LineChart chart;
    /**
     * Mode toggle buttons: tvMessage switches to hourly mode and tvFans to daily mode, both routed
     * through onClick.
     */
    TextView tvMessage, tvFans;
    /**
     * Its background image is the only visual sign of the current mode; onClick and initData swap
     * it between the hour and day images.
     */
    RelativeLayout rlHour;
    private TableLayout detail;
    /**
     * Three range tabs whose labels are rewritten on every draw: today, yesterday and the day
     * before in hourly mode, or 7, 14 and 30 days in daily mode.
     */
    private TextView week, two_week, month;//按七天显示
    /**
     * Indicator bars under the three tabs; each draw path makes exactly one of them visible.
     */
    private View viewWeek,viewTwo,viewMonth;
    /**
     * Registered on the application context in onCreateView and unregistered in onDestroyView, so
     * each view creation is paired with one teardown.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private TextView tvTodayAttent;//头部数据-新增
    private TextView tvTodayCancle;//头部数据-取关
    private TextView tvTodayNetgain;//头部数据-净增
    private TextView tvTodayAll;//头部数据-总用户
    private TextView tvYesAttent;//头部数据-新增
    private TextView tvYesCancle;//头部数据-取关
    private TextView tvYesNetgain;//头部数据-净增
    private TextView tvYesAll;//头部数据-总用户
    private PullToRefreshScrollView mPullRefreshScrollView;
    /**
     * Keyed by yyyy-MM-dd date; each value holds cumulate_user and a summary_user array of hourly
     * rows with ref_hour, new_user and cancel_user. initData empties it before each load.
     */
    private JSONObject dataHour;//按小时
    /**
     * Keyed by yyyy-MM-dd date; each value holds user_cumulate and a user_source array whose
     * entries carry new_user and cancel_user. Only a response with errcode 0 and a data member
     * replaces it.
     */
    private JSONObject data;//按天
    private int selectedColor;//选中颜色
    private int notSelectedColor;
    private int notSelectedUnderlineColor;
    /**
     * Thirty date strings, oldest first: index 0 is 30 days back and index 29 is yesterday, so
     * today never appears in the daily views.
     */
    private List<String> dateList;
    private int todayFans = 0;
    /**
     * Two-digit hours, so they compare as strings against ref_hour and against the zero-padded
     * HOUR_OF_DAY built in showHourData and showHourChart. The array index equals the hour number.
     */
    private String[] hourList = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
    /**
     * Computed once in onCreateView. It stays fixed while the view lives, and dataHour lookups and
     * the current-hour cutoff depend on it.
     */
    private String todayDate;//当前日期时间
    private String yes_date;//昨天日期时间
    private String yes2_date;//前天日期时间
    /**
     * True selects the hourly views and false the daily views; initData sets it back to true on
     * every load.
     */
    private boolean isHour=true;//是否按小时显示

    /**
     * Builds the views and the date keys and registers the account-switch receiver. No data is
     * fetched here; onResume starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_func_user, container, false);
        initView(view);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar ca = Calendar.getInstance();
        // Adding zero days leaves the calendar at the current moment, so todayDate is the local
        // date in the same yyyy-MM-dd pattern used to look up dataHour keys.
        ca.add(Calendar.DATE, 0);
        todayDate = dateFormat.format(ca.getTime());
        // These two values are looked up in dataHour alongside todayDate by the yesterday and
        // day-before-yesterday hourly tabs.
        yes_date = ToolUtil.getOtherDateTime(-1);
        yes2_date = ToolUtil.getOtherDateTime(-2);
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SWAP_CURRENT_ACCOUNT");
        // Registered on the application context rather than the activity, so onDestroyView must
        // unregister it on that same context.
        MyApplication.getMyContext().registerReceiver(mBroadcastReceiver, intentFilter);
        dateList = new ArrayList<>();
        // i runs from 30 down to 1, so offsets go from -30 to -1 and the list ends with yesterday.
        // This matches the range requested from userSummary in loadData.
        for (int i = 30; i >= 1; i--) {
            dateList.add(ToolUtil.getOtherDateTime(-i));
        }
        return view;
    }

    /**
     * Switches mode only when the tapped button names the other mode, so tapping the active mode
     * does nothing. Otherwise it swaps the rlHour image and redraws through setSevenDayData, which
     * always lands on the first tab. Example: in hourly mode, tapping tvFans sets isHour to false
     * and shows the last 7 days.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.message_bar_msg:
                if(!isHour){
                    isHour=true;
                    rlHour.setBackgroundResource(R.mipmap.iv_btn_hour);
                    setSevenDayData();
                }
                break;
            case R.id.message_bar_fans:
                if(isHour){
                    isHour=false;
                    rlHour.setBackgroundResource(R.mipmap.iv_btn_day);
                    setSevenDayData();
                }
                break;
        }
    }

    /**
     * Unregisters the receiver here because onCreateView registers a new one each time the view is
     * created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBroadcastReceiver != null) {
            MyApplication.getMyContext().unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Every resume reloads both ranges, so returning to the screen resets the counters to zero and
     * refetches. The analytics page start made here is paired with the page end in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
        MobclickAgent.onPageStart("yonghuzengzhang");
        MobclickAgent.onResume(MyApplication.getMyContext());
    }

    /**
     * Closes the analytics page session opened in onResume, using the same page name.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("yonghuzengzhang");
        MobclickAgent.onPause(MyApplication.getMyContext());
    }

    /**
     * Looks up all views, resolves the colors and wires every listener. It must run before any
     * draw method, because those methods write to the fields it assigns.
     */
    private void initView(final View view) {
        rlHour= (RelativeLayout) view.findViewById(R.id.ll_msg_tab);
        tabCurrent = (RelativeLayout) view.findViewById(R.id.tab_current);
        tabAll = (RelativeLayout) view.findViewById(R.id.tab_all);
        tabCurrentText = (TextView) view.findViewById(R.id.tab_current_text);
        tabAllText = (TextView) view.findViewById(R.id.tab_all_text);
        underLine1 = view.findViewById(R.id.tab_underline_1);
        underLine2 = view.findViewById(R.id.tab_underline_2);
        // getColor with a theme argument exists only from API 23, so older versions use the
        // single-argument form. The same pattern repeats for every color lookup in this class.
        selectedColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.fans_search_color, null) : getResources().getColor(R.color.fans_search_color);//蓝色
        notSelectedColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_word_black, null) : getResources().getColor(R.color.timer_word_black);//黑色字体
        notSelectedUnderlineColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_underline_not_selected, null) : getResources().getColor(R.color.timer_underline_not_selected);//灰色
        // These two handlers only flip isHour; they change neither rlHour nor the chart, so the
        // new mode shows up on the next draw.
        tabCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isHour){
                    isHour=true;
                }
            }
        });
        tabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isHour){
                    isHour=false;
                }
            }
        });
        tvMessage = (TextView) view.findViewById(R.id.message_bar_msg);
        tvFans = (TextView) view.findViewById(R.id.message_bar_fans);
        chart = (LineChart) view.findViewById(R.id.chart);
        week = (TextView) view.findViewById(R.id.week);
        two_week = (TextView) view.findViewById(R.id.two_week);
        month = (TextView) view.findViewById(R.id.month);
        viewWeek = view.findViewById(R.id.view_func_week);
        viewTwo = view.findViewById(R.id.view_func_twoweek);
        viewMonth = view.findViewById(R.id.view_func_month);
        tvTodayAttent = (TextView) view.findViewById(R.id.tv_new_friend_cnt);
        tvTodayCancle = (TextView) view.findViewById(R.id.tv_cancel_friend_cnt);
        tvTodayNetgain = (TextView) view.findViewById(R.id.tv_netgain_friend_cnt);
        tvTodayAll = (TextView) view.findViewById(R.id.tv_friend_cnt);
        tvYesAttent = (TextView) view.findViewById(R.id.new_friend_cnt);
        tvYesCancle = (TextView) view.findViewById(R.id.cancel_friend_cnt);
        tvYesNetgain = (TextView) view.findViewById(R.id.netgain_friend_cnt);
        tvYesAll = (TextView) view.findViewById(R.id.friend_cnt);
        mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.sc_user_activity);
        detail = (TableLayout) view.findViewById(R.id.detail_table);
        // Redraws the first tab for the current mode: today's hours, or the last 7 days.
        week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSevenDayData();
            }
        });
        tvMessage.setOnClickListener(this);
        tvFans.setOnClickListener(this);
        // Middle tab: in hourly mode it draws yesterday's hours from dataHour, and in daily mode
        // the last 14 entries of dateList with every second x label.
        two_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.flat_btn_color, null) : getResources().getColor(R.color.flat_btn_color));
                week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                viewWeek.setVisibility(View.GONE);
                viewTwo.setVisibility(View.VISIBLE);
                viewMonth.setVisibility(View.GONE);
                if(isHour){
                    week.setText("今日");
                    two_week.setText("昨日");
                    month.setText("前日");
                    showHourChart(yes_date);
                    showHourData(yes_date);
                }else{
                    week.setText("7天");
                    two_week.setText("14天");
                    month.setText("30天");
                    // skip 1 hides one label after each shown label, so 14 days get 7 labels.
                    showChart(14,1,todayFans);
                    showData(14);
                }
            }
        });
        // Last tab: in hourly mode the day before yesterday, and in daily mode all 30 entries of
        // dateList with skip 2, so one label in three is shown.
        month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.flat_btn_color, null) : getResources().getColor(R.color.flat_btn_color));
                two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                viewWeek.setVisibility(View.GONE);
                viewTwo.setVisibility(View.GONE);
                viewMonth.setVisibility(View.VISIBLE);
                if(isHour){
                    week.setText("今日");
                    two_week.setText("昨日");
                    month.setText("前日");
                    showHourChart(yes2_date);
                    showHourData(yes2_date);
                }else{
                    week.setText("7天");
                    two_week.setText("14天");
                    month.setText("30天");
                    showChart(30,2,todayFans);
                    showData(30);
                }
            }
        });
        // Only pulling down from the top starts a refresh. setOtherData is the only place that
        // calls onRefreshComplete, so the spinner ends when the daily response has been handled.
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                UserAnalysisFragment.this.loadData();
            }
        });
        // One Intent, built with the activity present at initView time, is shared by all four
        // header cells, and each of them opens FansActivity.
        final Intent intent=new Intent(getActivity(), FansActivity.class);
        view.findViewById(R.id.ll_new_fans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        view.findViewById(R.id.ll_cancle_fans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        view.findViewById(R.id.ll_add_fans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        view.findViewById(R.id.ll_all_fans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    //默认按七天显示
    private void setSevenDayData() {
        // Selects the first tab: it highlights week, shows only its indicator and relabels all
        // three tabs for the mode. Hourly mode then draws today's hours; daily mode draws the last
        // 7 days with skip 0, which labels every day. It runs after each hourly response, on a
        // mode switch and when week is tapped.
        week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.flat_btn_color, null) : getResources().getColor(R.color.flat_btn_color));
        two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        viewWeek.setVisibility(View.VISIBLE);
        viewTwo.setVisibility(View.GONE);
        viewMonth.setVisibility(View.GONE);
        if(isHour){
            week.setText("今日");
            two_week.setText("昨日");
            month.setText("前日");
            showHourChart(todayDate);
            showHourData(todayDate);
        }else{
            week.setText("7天");
            two_week.setText("14天");
            month.setText("30天");
            showChart(7,0,todayFans);
            showData(7);
        }
    }

    //加载数据，仅前30天的数据
    private void loadData() {
        // Clearing first means counters from a previous account never stay on screen while the
        // requests run; it also puts the view back in hourly mode before either response arrives.
        initData();
        //获取今日用户增长
        CurAccount account = WebchatComponent.getCurrentAccountInfo();
        // Without a current account nothing is requested, the counters stay at 0 and no code path
        // ends a pending pull-to-refresh.
        if (account == null) {
            return;
        }
        // The hourly range runs from yes2_date to todayDate, which covers exactly the three days
        // the hourly tabs can show.
        WxbHttpComponent.getInstance().getDataAction("/datacube/userHourSummary", account.getWx_origin_id(), yes2_date, todayDate, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    // A response without data skips setTodayData entirely, so nothing is redrawn
                    // and the today counters keep the zeros from initData. A missing errcode
                    // throws JSONException, and the catch below reports it as -1.
                    if (jsonObject.has("data")) {
                        dataHour = jsonObject.getJSONObject("data");
                        final int ret = jsonObject.getInt("errcode");
                        setTodayData(ret, dataHour);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // -1 makes setTodayData show dashes and hand that code to
                    // ToolUtil.reLoginWxbAccount. dataHour is whatever was assigned last, either
                    // the parsed data or the empty object from initData.
                    setTodayData(-1, dataHour);
                }


            }
        });
        //获取历史
        String start_date = ToolUtil.getOtherDateTime(-30);
        // 30 days back through yesterday is the same span as dateList, so every key the daily
        // views look up falls inside the requested range.
        String end_date = ToolUtil.getOtherDateTime(-1);
        WxbHttpComponent.getInstance().getDataAction("/datacube/userSummary", account.getWx_origin_id(), start_date, end_date, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    // A missing errcode throws here and lands in the catch, which reports -1 with
                    // an empty object so the yesterday counters show dashes.
                    final int ret = jsonObject.getInt("errcode");
                    setOtherData(ret, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setOtherData(-1, new JSONObject());
                }

            }
        });
    }

    /**
     * Resets both stores to empty objects, so a draw before any response finds no keys and shows
     * zeros. It also sets the header counters to 0 and forces hourly mode along with its button
     * image.
     */
    private void initData() {
        data = new JSONObject();
        dataHour = new JSONObject();
        tvYesAll.setText("0");
        tvYesAttent.setText("0");
        tvYesCancle.setText("0");
        tvYesNetgain.setText("0");
        tvTodayAll.setText("0");
        tvTodayAttent.setText("0");
        tvTodayCancle.setText("0");
        tvTodayNetgain.setText("0");
        rlHour.setBackgroundResource(R.mipmap.iv_btn_hour);
        isHour = true;
    }

    //昨天
    private void setOtherData(final int ret, final JSONObject jsonObject) {
        // Computed again here rather than read from yes_date, so the key follows the current date
        // even if the day has changed since onCreateView.
        final String yest_date = ToolUtil.getOtherDateTime(-1);
        // The response may arrive off the main thread. All view updates are posted to the main
        // looper.
        //执行在主线程的代码
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Success needs errcode 0 and a data member; any other outcome shows dashes in all
                // four yesterday counters. Neither branch redraws the chart or table, so daily
                // views pick up data only when they are next drawn.
                if (ret == 0 && jsonObject.has("data")) {
                    try {
                        mPullRefreshScrollView.onRefreshComplete();
                        // The only place data receives server content, which showChart and
                        // showData read later.
                        data = jsonObject.getJSONObject("data");
                        if (data.has(yest_date)) {
                            int new_user = 0;
                            int cancel_user = 0;
                            int cumulate_user = 0;//总用户
                            JSONObject object0 = data.getJSONObject(yest_date);
                            if (object0.has("user_cumulate")) {
                                cumulate_user = object0.getInt("user_cumulate");
                            }
                            if (object0.has("user_source")) {
                                JSONArray summary_user = object0.getJSONArray("user_source");
                                // An empty user_source leaves new, cancelled and net at the 0
                                // written by initData, while the total is still set below.
                                // Example: entries {new_user 5, cancel_user 2} and {new_user 3}
                                // give 8 new, 2 cancelled, net 6.
                                if (summary_user.length() > 0) {
                                    for (int i = 0; i < summary_user.length(); i++) {
                                        JSONObject object1 = summary_user.getJSONObject(i);
                                        new_user += object1.has("new_user")?object1.getInt("new_user"):0;
                                        cancel_user += object1.has("cancel_user")?object1.getInt("cancel_user"):0;
                                    }
                                    int count = (new_user - cancel_user);
                                    tvYesAttent.setText("" + new_user);
                                    tvYesCancle.setText("" + cancel_user);
                                    tvYesNetgain.setText("" + count);
                                }
                            }
                            // Set whenever yesterday's entry exists, even if it has no
                            // user_cumulate member, in which case it shows 0.
                            tvYesAll.setText("" + cumulate_user);
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops the update part way, so some counters may
                        // already show new values while others keep their old ones.
                        e.printStackTrace();
                    }
                } else {
                    mPullRefreshScrollView.onRefreshComplete();
                    tvYesAll.setText("-");
                    tvYesAttent.setText("-");
                    tvYesCancle.setText("-");
                    tvYesNetgain.setText("-");
                }
            }
        });
    }

    /**
     * Reads the dataHour field rather than its data parameter; the caller assigns that field just
     * before calling. All view work is posted to the main looper.
     */
    private void setTodayData(final int ret, JSONObject data) {
        //执行在主线程的代码
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ret == 0) {
                    // When today's key is missing, the counters keep the zeros from initData, but
                    // the redraw at the end still runs.
                    if (dataHour.has(todayDate)) {
                        int new_user = 0;
                        int cancel_user = 0;
                        int summary_user_num = 0;//今日净增
                        int cumulate_user = 0;//总用户
                        try {
                            JSONObject jsonObject = dataHour.getJSONObject(todayDate);
                            if (jsonObject.has("cumulate_user")) {
                                cumulate_user = jsonObject.getInt("cumulate_user");
                            }
                            if (jsonObject.has("summary_user")) {
                                JSONArray summary_user = jsonObject.getJSONArray("summary_user");
                                if (summary_user.length() > 0) {
                                    for (int i = 0; i < summary_user.length(); i++) {
                                        JSONObject object = summary_user.getJSONObject(i);
                                        new_user += object.has("new_user") ? object.getInt("new_user") : 0;
                                        cancel_user += object.has("cancel_user") ? object.getInt("cancel_user") : 0;
                                    }
                                    // Net growth is the sum of new minus the sum of cancelled over
                                    // all of today's hourly rows, and the total adds it to
                                    // cumulate_user. Example: cumulate_user 1000 with 12 new and 4
                                    // cancelled gives net 8 and total 1008.
                                    summary_user_num += (new_user - cancel_user);
                                    tvTodayAttent.setText("" + new_user);
                                    tvTodayCancle.setText("" + cancel_user);
                                    tvTodayNetgain.setText("" + summary_user_num);
                                }
                            }
                            // When summary_user is absent or empty, summary_user_num stays 0, so
                            // this shows cumulate_user alone.
                            tvTodayAll.setText("" + (summary_user_num + cumulate_user));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any nonzero code, including the -1 used for parse failures, blanks the
                    // counters and is passed on to ToolUtil.reLoginWxbAccount.
                    tvTodayAll.setText("-");
                    tvTodayAttent.setText("-");
                    tvTodayCancle.setText("-");
                    tvTodayNetgain.setText("-");
                    ToolUtil.reLoginWxbAccount(getActivity(), ret);
                }
                // Runs on both success and failure, so the chart and table are always redrawn
                // after the hourly response. Because initData set isHour, this draws today's
                // hourly view. A fragment no longer attached draws nothing.
                if (getActivity() == null) {
                    return;
                }
                setSevenDayData();
            }
        });
    }

    /**
     * Parses the pattern in the default time zone and returns the leading 10 digits of the epoch
     * milliseconds as a string. For a 13-digit millisecond value those digits are whole seconds;
     * for example 1500000000123 becomes "1500000000". A parse failure is caught and null is
     * returned.
     */
    public static String getTime(String user_time) {
        String re_time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
        Date d;
        try {
            d = sdf.parse(user_time);
            long l = d.getTime();
            String str = String.valueOf(l);
            re_time = str.substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re_time;
    }

    /**
     * Returns true only when date equals yesterday in yyyy-MM-dd form. On the first of a month,
     * day becomes 0 and the lenient Calendar rolls back to the last day of the previous month. A
     * null date throws NullPointerException.
     */
    public static boolean judgeLastDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DATE) - 1;
        c.set(Calendar.DATE, day);
        String lastDay = sdf.format(c.getTime());
        return date.equals(lastDay);
    }

    /**
     * @param showLength
     * @param skip       标记每隔几个显示横轴上的横坐标值
     * @param todayNum   当日用户总数
     */
    private void showChart(int showLength, int skip, int todayNum) {
        // Plots the last showLength entries of dateList, oldest to newest. For showLength 7 the
        // loop reads indices 23 through 29, and each point's value is the sum of new_user across
        // that day's user_source. Days missing from data plot as 0. A showLength above dateList's
        // size makes the start index negative; get then throws, and the catch leaves the chart
        // unchanged.
        try {
            if (data != null) {
                ArrayList<String> xVals = new ArrayList<String>();
                ArrayList<Entry> yVals = new ArrayList<Entry>();
                int k = 0;
                for (int i = dateList.size() - showLength; i < dateList.size(); i++) {
                    String date = dateList.get(i);
                    int count = 0;
                    if (data.has(date)) {
                        JSONObject row = data.getJSONObject(date);
                        if (row.has("user_source")) {
                            JSONArray user_source = row.getJSONArray("user_source");
                            for (int j = 0; j < user_source.length(); j++) {
                                JSONObject object = user_source.getJSONObject(j);
                                int new_user = object.has("new_user") ? object.getInt("new_user") : 0;
                                count += new_user;
                            }
                        }
                    }
                    // In this chart API an Entry takes the value first and the x index second, so
                    // k numbers the points from 0 in the same order as xVals.
                    yVals.add(new Entry(count, k));
                    // Dropping the first five characters removes the year and dash, leaving MM-dd
                    // as the axis label.
                    xVals.add(date.substring(5));
                    k++;
                }
                ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
                LineDataSet lineData = new LineDataSet(yVals, "新增趋势图");
                lineData.setColor(getResources().getColor(R.color.flat_btn_color));
                lineData.setCircleColor(getResources().getColor(R.color.flat_btn_color));
                lineData.setHighLightColor(getResources().getColor(R.color.flat_btn_color));
                lineData.setLineWidth(1.5f);
                lineData.setCircleSize(2f);
                lineData.setValueTextSize(8f);
                dataSets.add(lineData);
                // From here on, the name data refers to this local LineData, not the daily data
                // field; the field is not touched again in this method.
                LineData data = new LineData(xVals, dataSets);
                //设置显示数据
                data.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                        return "" + (int) v;
                    }
                });
                chart.setBackgroundColor(Color.WHITE);
                chart.setGridBackgroundColor(Color.WHITE);
                chart.setDescription("");
                chart.setAutoScaleMinMaxEnabled(true);
                chart.animateXY(2000, 2000);
                chart.setBorderColor(R.color.color_chart_line);
                chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                chart.getXAxis().setLabelsToSkip(skip);
                chart.getAxisRight().setEnabled(false);
                chart.setScaleYEnabled(false);
                chart.setScaleXEnabled(true);
                chart.setData(data);
                chart.invalidate();
                chart.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按天显示数据
     *
     * @param day
     */
    public void showData(int day) {
        // Rebuilds the table from scratch, newest day first. For day 7 it walks dateList indices
        // 29 down to 23. Each row holds MM-dd, new, cancelled, net and the cumulative total, with
        // a divider above it. A missing day gives a row of zeros. An exception leaves whatever
        // rows were added before it.
        detail.removeAllViews();
        try {
            if (data != null) {
                for (int i = dateList.size() - 1; i >= dateList.size() - day; i--) {
                    String time = dateList.get(i);
                    int allFan = 0;
                    int new_user = 0;
                    int cancel_user = 0;
                    int add_user = 0;
                    if (data.has(time)) {
                        JSONObject row = data.getJSONObject(time);
                        if (row.has("user_cumulate")) {
                            allFan = row.getInt("user_cumulate");
                        }
                        if (row.has("user_source")) {
                            JSONArray user_source = row.getJSONArray("user_source");
                            for (int j = 0; j < user_source.length(); j++) {
                                JSONObject object = user_source.getJSONObject(j);
                                new_user += object.has("new_user") ? object.getInt("new_user") : 0;
                                cancel_user += object.has("cancel_user") ? object.getInt("cancel_user") : 0;
                            }
                            add_user = (new_user - cancel_user);
                        }
                    }
                    //新建行显示数据
                    TableRow tr = new TableRow(MyApplication.getMyContext());
                    //新建文本视图,用于显示一行数据中的第一个成员
                    if (time.length() > 5) time = time.substring(5);
                    TextView date = new TextView(MyApplication.getMyContext());
                    //显示当前日期
                    date.setText(time);
                    date.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    date.setGravity(Gravity.CENTER);
                    date.setTextSize(10);
                    date.setPadding(3, 3, 3, 3);
                    //追加到行中
                    tr.addView(date, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                    //新建文本视图，用于显示明细数据
                    TextView newUser = new TextView(getActivity());
                    //显示当前日期的当前公众号的当前记录类型的记录条数
                    newUser.setText(new_user + "");
                    //居中显示
                    newUser.setGravity(Gravity.CENTER);
                    //设置字体颜色为灰色
                    newUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    //设置内边框
                    newUser.setPadding(3, 3, 3, 3);
                    newUser.setTextSize(10);
                    tr.addView(newUser);
                    //新建文本视图，用于显示明细数据
                    TextView cancelUser = new TextView(getActivity());
                    //显示当前日期的当前公众号的当前记录类型的记录条数
                    cancelUser.setText(cancel_user + "");
                    //居中显示
                    cancelUser.setGravity(Gravity.CENTER);
                    //设置字体颜色为灰色
                    cancelUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    cancelUser.setTextSize(10);
                    //设置内边框
                    cancelUser.setPadding(3, 3, 3, 3);
                    tr.addView(cancelUser);
                    TextView netgainUser = new TextView(getActivity());
                    netgainUser.setText(add_user + "");
                    netgainUser.setGravity(Gravity.CENTER);
                    netgainUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    netgainUser.setTextSize(10);
                    //设置内边框
                    netgainUser.setPadding(3, 3, 3, 3);
                    tr.addView(netgainUser);
                    TextView cumulateUser = new TextView(getActivity());
                    cumulateUser.setText(allFan + "");
                    cumulateUser.setGravity(Gravity.CENTER);
                    cumulateUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    cumulateUser.setTextSize(10);
                    //设置内边框
                    cumulateUser.setPadding(3, 3, 3, 3);
                    tr.addView(cumulateUser);
                    //新建分隔线
                    View divider = new View(getActivity());
                    divider.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.divider, null) : getResources().getColor(R.color.divider));
                    //放置在上方
                    detail.addView(divider, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    //将一行数据追加到表格中
                    detail.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Stripes follow the dateList index, not the row position. Index 29, the top
                    // row, is odd and therefore white, and index 28 gets the table color.
                    if (i % 2 == 0) {
                        tr.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.view_func_table_bg, null) : getResources().getColor(R.color.view_func_table_bg));
                    } else {
                        tr.setBackgroundColor(Color.WHITE);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the table with one row per hour, latest hour first, for the given date key. Each
     * row holds the hour, new, cancelled, net and a running total derived from cumulate_user. Any
     * exception, such as a count that is not an integer, ends the table where it stopped.
     */
    private void showHourData(String time) {
        detail.removeAllViews();
        try {
            if (dataHour != null) {
                int cumulate_user = 0;
                List<HashMap<String, String>> list = new ArrayList<>();
                if (dataHour.has(time)) {
                    JSONObject row = dataHour.getJSONObject(time);
                    if (row.has("cumulate_user")) {
                        cumulate_user = row.getInt("cumulate_user");
                    }
                    if (row.has("summary_user")) {
                        JSONArray user_source = row.getJSONArray("summary_user");
                        for (int j = 0; j < user_source.length(); j++) {
                            JSONObject jsonObject = user_source.getJSONObject(j);
                            HashMap<String, String> map = new HashMap<>();
                            // getString turns numeric counts into text so they can sit in string
                            // maps; a missing ref_hour becomes an empty string, which matches no
                            // hour in hourList.
                            map.put("ref_hour", jsonObject.has("ref_hour") ? jsonObject.getString("ref_hour") : "");
                            map.put("new_user", jsonObject.has("new_user") ? jsonObject.getString("new_user") : "0");
                            map.put("cancel_user", jsonObject.has("cancel_user") ? jsonObject.getString("cancel_user") : "0");
                            list.add(map);
                        }
                    }
                }
                int allFan = cumulate_user;
                int length = hourList.length;
                // For today, only hours before the current one are listed. At 14:xx the hour "14"
                // sits at index 14, so rows run from 13 down to 00. At 00:xx length is 0 and the
                // table stays empty.
                if (time.equals(todayDate)) {
                    Calendar c = Calendar.getInstance();
                    String hour = c.get(Calendar.HOUR_OF_DAY) + "";
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    for (int i = 0; i < hourList.length; i++) {
                        if (hour.equals(hourList[i])) {
                            length = i;
                        }
                    }
                }
                int k = 0;
                //小时从大到小倒序
                for (int i = length - 1; i >= 0; i--) {
                    int new_user = 0;
                    int cancel_user = 0;
                    int add_user = 0;
                    String hour = hourList[i];
                    int add = 0;//截至该小时的累计净增
                    // Sums the net change of each list entry, in list order, up to and including
                    // the entry for this hour. allFan is then cumulate_user plus that sum, which
                    // is a running total only if the server rows come in ascending hour order.
                    // Example: cumulate_user 1000 with nets 00:+2, 01:+5, 02:-2 gives 1005 for
                    // hour 02, 1007 for 01 and 1002 for 00.
                    for (int j = 0; j < list.size(); j++) {
                        HashMap<String, String> map = list.get(j);
                        int count = 0;
                        add += Integer.parseInt(map.get("new_user")) - Integer.parseInt(map.get("cancel_user"));
                        if (hour.equals(map.get("ref_hour"))) {
                            new_user = Integer.parseInt(map.get("new_user"));
                            cancel_user = Integer.parseInt(map.get("cancel_user"));
                            add_user = new_user - cancel_user;
                            count += add;
                            // An hour without a matching entry shows zeros for new, cancelled and
                            // net, and keeps the allFan from the previously listed, later hour, or
                            // cumulate_user if it is the first row.
                            allFan = cumulate_user + count;
                            break;
                        }
                    }
                    //新建行显示数据
                    TableRow tr = new TableRow(MyApplication.getMyContext());
                    //新建文本视图,用于显示一行数据中的第一个成员
                    TextView date = new TextView(MyApplication.getMyContext());
                    //显示当前小时
                    date.setText(hour);
                    date.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    date.setGravity(Gravity.CENTER);
                    date.setTextSize(10);
                    date.setPadding(3, 3, 3, 3);
                    //追加到行中
                    tr.addView(date, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                    //新建文本视图，用于显示明细数据
                    TextView newUser = new TextView(getActivity());
                    newUser.setText(new_user + "");
                    //居中显示
                    newUser.setGravity(Gravity.CENTER);
                    //设置字体颜色为灰色
                    newUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    //设置内边框
                    newUser.setPadding(3, 3, 3, 3);
                    newUser.setTextSize(10);
                    tr.addView(newUser);
                    //新建文本视图，用于显示明细数据
                    TextView cancelUser = new TextView(getActivity());
                    cancelUser.setText(cancel_user + "");
                    //居中显示
                    cancelUser.setGravity(Gravity.CENTER);
                    //设置字体颜色为灰色
                    cancelUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    cancelUser.setTextSize(10);
                    //设置内边框
                    cancelUser.setPadding(3, 3, 3, 3);
                    tr.addView(cancelUser);
                    TextView netgainUser = new TextView(getActivity());
                    netgainUser.setText(add_user + "");
                    netgainUser.setGravity(Gravity.CENTER);
                    netgainUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    netgainUser.setTextSize(10);
                    //设置内边框
                    netgainUser.setPadding(3, 3, 3, 3);
                    tr.addView(netgainUser);
                    TextView cumulateUser = new TextView(getActivity());
                    cumulateUser.setText(allFan + "");
                    cumulateUser.setGravity(Gravity.CENTER);
                    cumulateUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    cumulateUser.setTextSize(10);
                    //设置内边框
                    cumulateUser.setPadding(3, 3, 3, 3);
                    tr.addView(cumulateUser);
                    //新建分隔线
                    View divider = new View(getActivity());
                    divider.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.divider, null) : getResources().getColor(R.color.divider));
                    //放置在上方
                    detail.addView(divider, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    //将一行数据追加到表格中
                    detail.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Stripes count rows from the top through k, so the first row shown always
                    // gets the table color.
                    if (k % 2 == 0) {
                        tr.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.view_func_table_bg, null) : getResources().getColor(R.color.view_func_table_bg));
                    } else {
                        tr.setBackgroundColor(Color.WHITE);
                    }
                    k++;
                }

            }
        } catch (Exception e) {

        }
    }

    //按小时显示chart图表
    private void showHourChart(String date) {
        try {
            if (dataHour != null) {
                ArrayList<String> xVals = new ArrayList<String>();
                ArrayList<Entry> yVals = new ArrayList<Entry>();
                List<HashMap<String, String>> list = new ArrayList<>();
                if (dataHour.has(date)) {
                    JSONObject row = dataHour.getJSONObject(date);
                    if (row.has("summary_user")) {
                        JSONArray user_source = row.getJSONArray("summary_user");
                        for (int j = 0; j < user_source.length(); j++) {
                            JSONObject jsonObject = user_source.getJSONObject(j);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ref_hour", jsonObject.has("ref_hour") ? jsonObject.getString("ref_hour") : "");
                            map.put("new_user", jsonObject.has("new_user") ? jsonObject.getString("new_user") : "0");
                            list.add(map);
                        }
                    }
                }
                int length = hourList.length;
                if (date.equals(todayDate)) {
                    Calendar c = Calendar.getInstance();
                    String hour = c.get(Calendar.HOUR_OF_DAY) + "";
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    for (int i = 0; i < hourList.length; i++) {
                        if (hour.equals(hourList[i])) {
                            length = i;
                        }
                    }
                }
                for (int i = 0; i < length; i++) {
                    String hour = hourList[i];
                    int count = 0;//新增用户
                    for (int j = 0; j < list.size(); j++) {
                        HashMap<String, String> map = list.get(j);
                        if (hour.equals(map.get("ref_hour"))) {
                            count = Integer.parseInt(map.get("new_user"));
                        }
                    }
                    // The x index is the hour itself, which matches the position in xVals because
                    // both lists start at hour 00.
                    yVals.add(new Entry(count, i));
                    xVals.add(hour);
                }
                ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
                LineDataSet lineData = new LineDataSet(yVals, "新增趋势图");
                lineData.setColor(getResources().getColor(R.color.flat_btn_color));
                lineData.setCircleColor(getResources().getColor(R.color.flat_btn_color));
                lineData.setHighLightColor(getResources().getColor(R.color.flat_btn_color));
                lineData.setLineWidth(1.5f);
                lineData.setCircleSize(2f);
                lineData.setValueTextSize(8f);
                dataSets.add(lineData);
                LineData data = new LineData(xVals, dataSets);
                //设置显示数据
                data.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                        return "" + (int) v;
                    }
                });
                chart.setBackgroundColor(Color.WHITE);
                chart.setGridBackgroundColor(Color.WHITE);
                chart.setDescription("");
                chart.setAutoScaleMinMaxEnabled(true);
                chart.animateXY(2000, 2000);
                chart.setBorderColor(R.color.color_chart_line);
                chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                // Skipping 3 labels shows every fourth hour: 00, 04, 08 and so on.
                chart.getXAxis().setLabelsToSkip(3);
                chart.getAxisRight().setEnabled(false);
                chart.setScaleYEnabled(false);
                chart.setScaleXEnabled(true);
                chart.setData(data);
                chart.invalidate();
                chart.notifyDataSetChanged();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    //表格添加今日头部数据
    private void tableAddTodayData(int todayAddFans, int cancleFans, int addFans, int allFans, TableLayout detail) {
        //新建行显示数据
        TableRow tr = new TableRow(MyApplication.getMyContext());
        //新建文本视图,用于显示一行数据中的第一个成员
        TextView date = new TextView(MyApplication.getMyContext());
        //显示当前日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formats the current time as a full yyyy-MM-dd date, unlike showData, which shows only
        // MM-dd. The method appends a single white row with the given counts to the table it
        // receives, after a divider.
        Date d = new Date(System.currentTimeMillis());
        String today = sdf.format(d);
        date.setText(today);
        date.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        date.setGravity(Gravity.CENTER);
        date.setTextSize(10);
        date.setPadding(3, 3, 3, 3);
        //追加到行中
        tr.addView(date, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100));
        //新建文本视图，用于显示明细数据
        TextView newUser = new TextView(getActivity());
        newUser.setText(todayAddFans + "");
        //居中显示
        newUser.setGravity(Gravity.CENTER);
        //设置字体颜色为灰色
        newUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        //设置内边框
        newUser.setPadding(3, 3, 3, 3);
        newUser.setTextSize(10);
        tr.addView(newUser);
        //新建文本视图，用于显示明细数据
        TextView cancelUser = new TextView(getActivity());
        cancelUser.setText(cancleFans + "");
        //居中显示
        cancelUser.setGravity(Gravity.CENTER);
        //设置字体颜色为灰色
        cancelUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        cancelUser.setTextSize(10);
        //设置内边框
        cancelUser.setPadding(3, 3, 3, 3);
        tr.addView(cancelUser);
        TextView netgainUser = new TextView(getActivity());
        netgainUser.setText(addFans + "");
        netgainUser.setGravity(Gravity.CENTER);
        netgainUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        netgainUser.setTextSize(10);
        //设置内边框
        netgainUser.setPadding(3, 3, 3, 3);
        tr.addView(netgainUser);
        TextView cumulateUser = new TextView(getActivity());
        cumulateUser.setText(allFans + "");
        cumulateUser.setGravity(Gravity.CENTER);
        cumulateUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        cumulateUser.setTextSize(10);
        //设置内边框
        cumulateUser.setPadding(3, 3, 3, 3);
        tr.addView(cumulateUser);
        //新建分隔线
        View divider = new View(getActivity());
        divider.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.divider, null) : getResources().getColor(R.color.divider));
        //放置在上方
        detail.addView(divider, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        //将一行数据追加到表格中
        detail.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tr.setBackgroundColor(Color.WHITE);
    }

    /**
     * Orders JSON objects by ascending msg_create_time. If either object lacks the field or holds
     * a value that is not a number, the exception is swallowed and the pair compares as equal. As
     * an inner class, it can only be created through a fragment instance.
     */
    public class MessagesComparator implements Comparator<JSONObject> {

        @Override
        public int compare(JSONObject item1, JSONObject item2) {
            int i = 0;
            try {
                long id1 = item1.getLong("msg_create_time");
                long id2 = item2.getLong("msg_create_time");
                if (id1 > id2) {
                    i = 1;
                } else if (id1 < id2) {
                    i = -1;
                }
            } catch (JSONException e) {
            }
            return i;
        }
    }

    /**
     * Reloads both ranges when the current account changes. Because registerReceiver is called
     * without a handler, onReceive runs on the main thread, so loadData can safely touch views
     * from here.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {
                loadData();
            }
        }
    }
}
