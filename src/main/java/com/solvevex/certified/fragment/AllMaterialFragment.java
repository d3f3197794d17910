/*
 * Shows a 30-day reading-statistics screen for the current account. On every resume, and on each
 * account-switch broadcast, showView clears the shared data object and the header counts, then
 * requests /datacube/userRead for the 30 days ending yesterday. setOtherData moves the parsed
 * result to the main thread, sums yesterday's records into four header counts and redraws the
 * 7-day tab. Each tab (7, 14 or 30 days) redraws the chart and both tables from the same data
 * object, keyed by the date strings in dateList. Tab clicks send no request; they only take a
 * different slice of the data already held.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view, the receiver and dateList are created in onCreateView and released in onDestroyView.
 * Every drawing method reads the data field and dateList, so onCreateView must have run before any
 * of them.
 */
public class AllMaterialFragment extends Fragment {

    /**
     * Server payload keyed by date string. Each value is a JSONArray of per-source records holding
     * counters such as int_page_read_count and share_count. It is null until the first showView,
     * reset to an empty object at the start of each fetch, and replaced by the response's data
     * object on success.
     */
    private JSONObject data;
    /**
     * The 30 dates from 30 days ago to yesterday, oldest first, so the last n entries are always
     * the n most recent days that a tab shows.
     */
    private List<String> dateList;
    private LineChart chart;
    private TextView week;
    private TextView two_week;
    private TextView month;
    /**
     * Created and registered in onCreateView; unregistered in onDestroyView, so it lives exactly
     * as long as the fragment's view.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The three indicator views under the tab labels; each tab handler makes exactly one of them
     * VISIBLE to mark the active tab.
     */
    private View viewWeek;
    private View viewTwo;
    private View viewMonth;
    /**
     * Per-day table filled by showData, one row per date, newest first.
     */
    private TableLayout tlDetail;
    /**
     * The four header counts for yesterday: tvYesRead shows int_page_read_count, tvYesOriginRead
     * ori_page_read_count, tvYesShare share_count and tvYesFav add_to_fav_count. Each is "0" while
     * loading or when there is no data, and "-" after a failed request.
     */
    private TextView tvYesShare;
    private TextView tvYesFav;
    private TextView tvYesOriginRead;
    private TextView tvYesRead;
    private View view;
    /**
     * Per-source table filled by showOrigin: one row per traffic source, with its share of all
     * reads.
     */
    private TableLayout detailRead;
    /**
     * Refreshed on every showView; while it is null, no request is made.
     */
    private CurAccount account = null;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field as well as returned.
        view = inflater.inflate(R.layout.activity_single_imgtxt, container, false);
        initView(view);
        // Listeners are attached before any data exists. A click before the first response finds
        // data null or empty, and the tables and chart come out blank or zero.
        setChatView();
        dateList = new ArrayList<>();
        // With i running 30 down to 1, index 0 is the date 30 days back and index 29 is yesterday.
        // These are the same offsets that showView sends as start_date and end_date, so the list
        // covers exactly the requested range.
        for (int i = 30; i >= 1; i--) {
            dateList.add(ToolUtil.getOtherDateTime(-i));

        }
        // Another component broadcasts SWAP_CURRENT_ACCOUNT after changing accounts. The action
        // string here must match the sender's, or switching accounts will not refetch.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SWAP_CURRENT_ACCOUNT");
        // Registered on the host Activity, so the Activity context must be used again when
        // unregistering.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guards the case where onCreateView never reached registration.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }

    }

    private void showView(){
        // Resetting first means a slow or failed request never leaves the previous account's
        // numbers on screen.
        initData();
        account = WebchatComponent.getCurrentAccountInfo();
        // With no current account nothing is requested: the header shows zeros and the chart and
        // tables keep their last content. A later tab click redraws from the now-empty data, which
        // shows zeros.
        if(account!=null){

            // Both bounds come from the same helper as dateList: 30 days back to yesterday,
            // inclusive.
            String start_date = ToolUtil.getOtherDateTime(-30);
            String end_date = ToolUtil.getOtherDateTime(-1);
            // The callback only parses the response. All view work is handed to setOtherData,
            // which posts it to the main looper.
            WxbHttpComponent.getInstance().getDataAction("/datacube/userRead", account.getWx_origin_id(),start_date, end_date, new WxbHttpComponent.HttpCallback(){
                @Override
                public void exec(Response response) throws IOException {
                    try {
                        // An IOException while reading the body propagates out of exec, so
                        // setOtherData is not called and the header keeps the zeros from initData.
                        String res = response.body().string();
                        JSONObject jsonObject = new JSONObject(res);
                        // A missing errcode or malformed body throws JSONException here, and is
                        // shown as a failed request.
                        int ret = jsonObject.getInt("errcode");
                        setOtherData(ret, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Passing -1 sends setOtherData down its failure branch, so the header
                        // shows "-" rather than stale or zero values.
                        setOtherData(-1, new JSONObject());
                    }
                }
            });

        }
    }

    private void initData(){
        data = new JSONObject();
        tvYesFav.setText("0");
        tvYesRead.setText("0");
        tvYesOriginRead.setText("0");
        tvYesShare.setText("0");
    }

    private void setOtherData(final int ret, final JSONObject jsonObject){
        // Computed once with the same offset as end_date, so it names the last date the server was
        // asked for.
        final String yest_date = ToolUtil.getOtherDateTime(-1);
        // Posting to the main looper lets the header, tables and chart be updated no matter which
        // thread runs the HTTP callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Success needs both errcode 0 and a data key. An errcode-0 reply without data is
                // treated like an error.
                if (ret==0&&jsonObject.has("data")) {
                    try {
                        // From here on, every tab reads this object, so later clicks show this
                        // response until the next fetch.
                        data = jsonObject.getJSONObject("data");
                        if (data.has(yest_date)) {
                            int int_page_read_count=0;
                            int ori_page_read_count=0;
                            int share_count=0;
                            int add_to_fav_count=0;
                            // If this value is not an array, getJSONArray throws. The catch below
                            // leaves the header at "0", and the 7-day tab is still drawn.
                            JSONArray summary_user = data.getJSONArray(yest_date);
                            // If yesterday's array is empty or the date is absent, the four
                            // summary views keep the "0" set by initData.
                            if (summary_user.length() > 0) {
                                for (int i = 0; i < summary_user.length(); i++) {
                                    JSONObject object1 = summary_user.getJSONObject(i);
                                    // Each counter is summed over all source records for
                                    // yesterday, and a missing key adds 0. For example, records
                                    // with int_page_read_count 5 and 7 give 12.
                                    int_page_read_count += object1.has("int_page_read_count") ? object1.getInt("int_page_read_count") : 0;
                                    ori_page_read_count += object1.has("ori_page_read_count") ? object1.getInt("ori_page_read_count") : 0;
                                    share_count += object1.has("share_count") ? object1.getInt("share_count") : 0;
                                    add_to_fav_count += object1.has("add_to_fav_count") ? object1.getInt("add_to_fav_count") : 0;
                                }
                                tvYesRead.setText(int_page_read_count + "");
                                tvYesOriginRead.setText(ori_page_read_count + "");
                                tvYesShare.setText(share_count + "");
                                tvYesFav.setText(add_to_fav_count + "");
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                } else {
                    // Dashes mark a failed request, as opposed to a real count of zero.
                    tvYesFav.setText("-");
                    tvYesRead.setText("-");
                    tvYesOriginRead.setText("-");
                    tvYesShare.setText("-");
                }

                // This runs on both success and failure, so every response switches the UI back to
                // the 7-day tab. After a failure, data is still the empty object from initData, so
                // the tables and chart show zeros. A fragment no longer attached draws nothing.
                if (getActivity() == null) {
                    return;
                }
                setSevenDayData();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs a fresh request every time the fragment returns to the foreground, not only on
        // first display.
        showView();
        // Analytics page tracking under the name "QBTW". It is paired with onPageEnd under the
        // same name in onPause.
        MobclickAgent.onPageStart("QBTW");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("QBTW");
        MobclickAgent.onPause(getActivity());
    }

    private void showOrigin(int day) {
        // data is null only before the first showView; an empty object still builds rows, all of
        // them zero.
        if (data == null) {
            return;
        }

        try {
            // Clearing first keeps repeated tab clicks from stacking rows.
            detailRead.removeAllViews();
            // Five rows in the order of the category array, with source 3 omitted.
            List<JSONObject> list = getSourcePercent(day);
            for (int i = 0; i < list.size(); i++) {
                JSONObject row = list.get(i);
                TableRow tr = new TableRow(getActivity());
                TextView date = new TextView(getActivity());
                // In these rows the "time" key holds the category name, not a date.
                date.setText(row.has("time") ? row.getString("time") : "");
                date.setGravity(Gravity.CENTER);
                date.setPadding(3,3,3,3);
                date.setTextColor( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                date.setTextSize(10);
                // The first cell is given a fixed height of 100 pixels, which sets the row height.
                tr.addView(date, TableRow.LayoutParams.WRAP_CONTENT, 100);
                int user = 0;
                if(row.has("user"))
                    user = row.getInt("user");
                TextView  newUser  = new TextView(getActivity());
                newUser.setText(user+"");
                newUser.setGravity(Gravity.CENTER);
                newUser.setPadding(3,3,3,3);
                newUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                newUser.setTextSize(10);
                tr.addView(newUser);
                int count = 0;
                if(row.has("count"))
                    count = row.getInt("count");
                TextView cumulateUser = new TextView(getActivity());
                cumulateUser.setText(count+"");
                cumulateUser.setGravity(Gravity.CENTER);
                cumulateUser.setPadding(3,3,3,3);
                cumulateUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                cumulateUser.setTextSize(10);
                tr.addView(cumulateUser);
                TextView cumulateUser2 = new TextView(getActivity());
                cumulateUser2.setText(row.has("pre") ? row.getString("pre") : "");
                cumulateUser2.setGravity(Gravity.CENTER);
                cumulateUser2.setPadding(3,3,3,3);
                cumulateUser2.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                cumulateUser2.setTextSize(10);
                tr.addView(cumulateUser2);
                // A 1-pixel divider goes in before each row, so the table holds divider and row
                // pairs: ten children for five rows.
                View v = new View(getActivity());
                v.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.divider,null) :getResources().getColor(R.color.divider));
                detailRead.addView(v, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
                detailRead.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                // Rows are striped by their index in the list, starting with a shaded first row.
                if (i % 2 == 0) {

                    tr.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.view_func_table_bg, null)  : getResources().getColor(R.color.view_func_table_bg));
                } else {
                    tr.setBackgroundColor(Color.WHITE);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sums readers (int_page_read_user) and reads (int_page_read_count) per traffic source over
     * the last day dates. It then builds one JSON row per source with keys time, user, count and
     * pre. For example, counts {6,2,0,1,1,0} give a total of 10 and rows of 60.0%, 20.0%, 0.0%,
     * 10.0% and 0.0%. Source 3's 1 read has no row, so the shown percentages add up to 90%.
     */
    private List<JSONObject> getSourcePercent(int day) {
        String[] categorys = {"会话", "好友转发", "朋友圈", "腾讯微博", "历史消息页", "其它"};
        int[] users = {0,0,0,0,0,0};
        int[] counts = {0,0,0,0,0,0};
        List<JSONObject> list =  new ArrayList<>();
        try {
            // Walks the last day entries of dateList, for example indices 23 to 29 when day is 7.
            for (int i = dateList.size() - day; i < dateList.size(); i++) {
                String date = dateList.get(i);
                if (data.has(date)) {
                    JSONArray summary_user = data.getJSONArray(date);
                    if (summary_user.length() > 0) {
                        for (int j = 0; j < summary_user.length(); j++) {
                            JSONObject object = summary_user.getJSONObject(j);
                            int user_source = 0;
                            if(object.has("user_source"))
                                user_source = object.getInt("user_source");
                            int user = 0;
                            if(object.has("int_page_read_user"))
                                user = object.getInt("int_page_read_user");
                            int count = 0;
                            if(object.has("int_page_read_count"))
                                count = object.getInt("int_page_read_count");
                            // user_source (0 to 5) is the index into the six slots.
                            users[user_source] += user;
                            counts[user_source] += count;
                        }
                    }
                }
            }
            // The total spans all six sources and is the denominator for every percentage.
            int count = counts[0] + counts[1] + counts[2] + counts[3] + counts[4] + counts[5];
            for (int i = 0; i < categorys.length; i++) {
                // Source 3 gets no row, but its reads still count in the total on the line above.
                if(i!=3) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("time", categorys[i]);
                    jsonObject.put("user", users[i]);
                    jsonObject.put("count", counts[i]);
                    // no reads at all would give NaN, which BigDecimal rejects
                    double pre = count == 0 ? 0 : ((double) counts[i]) / count * 100;
                    // Rounds half-up to two places. For example, 1 of 3 reads gives 33.333… and
                    // becomes "33.33%", while 6 of 10 gives "60.0%" because a double is appended
                    // as text.
                    BigDecimal b = new BigDecimal(pre);
                    double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    jsonObject.put("pre", f1 + "%");
                    list.add(jsonObject);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The week tab hands off to setSevenDayData, which the response handler also uses. The other
     * two tabs repeat the same steps inline with 14 and 30 days.
     */
    private void setChatView() {
        week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSevenDayData();
            }
        });

        two_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The active label gets flat_btn_color and the other two get history_voice_text;
                // the month handler and setSevenDayData follow the same pattern.
                two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.flat_btn_color,null) :getResources().getColor(R.color.flat_btn_color));
                month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));

                viewWeek.setVisibility(View.GONE);
                viewTwo.setVisibility(View.VISIBLE);
                viewMonth.setVisibility(View.GONE);
                // The chart and both tables each read data on their own, so the order of these
                // three calls does not change what they show.
                showChart(14, 1);

                showOrigin(14);
                showData(14);

            }
        });

        month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.flat_btn_color,null) :getResources().getColor(R.color.flat_btn_color));
                two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                viewWeek.setVisibility(View.GONE);
                viewTwo.setVisibility(View.GONE);
                viewMonth.setVisibility(View.VISIBLE);

                // The skip value passed here matches the one that showChart forces for 30, so the
                // argument has no effect for the three tab lengths.
                showChart(30, 2);
                showOrigin(30);
                showData(30);

            }
        });
    }

    /**
     * Called from the week tab and after every response, so each fetch leaves the screen on the
     * 7-day view.
     */
    private void setSevenDayData() {
        week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.flat_btn_color,null) :getResources().getColor(R.color.flat_btn_color));
        two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
        month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
        viewWeek.setVisibility(View.VISIBLE);
        viewTwo.setVisibility(View.GONE);
        viewMonth.setVisibility(View.GONE);

        // A skip of 0 puts a label on every one of the 7 days.
        showChart(7, 0);//每个X轴之间显示几个点
        showData(7);
        showOrigin(7);

    }

    /**
     * Looks up each view once. Every later method uses these fields, so this must run before
     * setChatView and before any drawing.
     */
    private void initView(View view) {
        detailRead = (TableLayout) view.findViewById(R.id.percent_table_come);
        chart = (LineChart) view.findViewById(R.id.chart);
        week = (TextView) view.findViewById(R.id.week);
        two_week = (TextView) view.findViewById(R.id.two_week);
        month = (TextView)  view.findViewById(R.id.month);
        viewWeek = view.findViewById(R.id.view_func_week);
        viewTwo = view.findViewById(R.id.view_func_twoweek);
        viewMonth = view.findViewById(R.id.view_func_month);
        tlDetail = (TableLayout)view.findViewById(R.id.percent_table_detail);
        tvYesRead = (TextView) view.findViewById(R.id.new_friend_cnt);
        tvYesOriginRead = (TextView) view.findViewById(R.id.cancel_friend_cnt);
        tvYesShare = (TextView) view.findViewById(R.id.netgain_friend_cnt);
        tvYesFav = (TextView) view.findViewById(R.id.friend_cnt);
    }

    /**
     * Builds one table row per day for the last day dates, newest first, with columns date, reads,
     * shares and favourites. For example, day 7 walks indices 29 down to 23, so yesterday is the
     * top row.
     */
    public void showData(int day) {

        try {
            // The table is cleared before the null check, so with no data it ends up empty rather
            // than stale.
            tlDetail.removeAllViews();
            if(data==null) {
                return;
            }

            int temp = 0;
            for (int i = dateList.size()-1; i >= dateList.size()-day; i--) {
                String time = dateList.get(i);

                int int_page_read_count = 0;
                int share_count = 0;
                int add_to_fav_count=0;
                // A date missing from data, or with an empty array, still gets a row, showing
                // zeros.
                if (data.has(time)) {
                    JSONArray summary_user = data.getJSONArray(time);
                    if (summary_user.length() > 0) {
                        for (int j = 0; j < summary_user.length(); j++) {
                            JSONObject object = summary_user.getJSONObject(j);
                            // Sums across all source records of the day, and a missing key counts
                            // as 0.
                            int_page_read_count += object.has("int_page_read_count") ? object.getInt("int_page_read_count") : 0;
                            share_count += object.has("share_count") ? object.getInt("share_count") : 0;
                            add_to_fav_count += object.has("add_to_fav_count") ? object.getInt("add_to_fav_count") : 0;

                        }

                    }
                }

                TableRow tr = new TableRow(getActivity());
                TextView date = new TextView(getActivity());
                date.setText(time);
                date.setGravity(Gravity.CENTER);
                date.setPadding(3,3,3,3);
                date.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                    date.setTextSize(10);
                // The date cell has a fixed height of 100 pixels, the same as the per-source
                // table.
                tr.addView(date, TableRow.LayoutParams.WRAP_CONTENT, 100);

                TextView newUser = new TextView(getActivity());
                newUser.setText(int_page_read_count + "");
                newUser.setGravity(Gravity.CENTER);
                newUser.setPadding(3, 3, 3, 3);
                newUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                newUser.setTextSize(10);
                tr.addView(newUser);

                TextView cumulateUser = new TextView(getActivity());
                cumulateUser.setText(share_count + "");
                cumulateUser.setGravity(Gravity.CENTER);
                cumulateUser.setPadding(3,3,3,3);
                cumulateUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                cumulateUser.setTextSize(10);
                tr.addView(cumulateUser);

                TextView cumulateUser2 = new TextView(getActivity());
                cumulateUser2.setText(add_to_fav_count + "");
                cumulateUser2.setGravity(Gravity.CENTER);
                cumulateUser2.setPadding(3,3,3,3);
                cumulateUser2.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.history_voice_text,null) :getResources().getColor(R.color.history_voice_text));
                cumulateUser2.setTextSize(10);
                tr.addView(cumulateUser2);


                View v = new View(getActivity());
                v.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.divider,null) :getResources().getColor(R.color.divider));
                tlDetail.addView(v, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
                tlDetail.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                // temp counts rows in display order, so striping starts with a shaded newest row
                // regardless of the index i.
                if (temp % 2 == 0) {

                    tr.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  getResources().getColor(R.color.view_func_table_bg, null)  : getResources().getColor(R.color.view_func_table_bg));
                } else {
                    tr.setBackgroundColor(Color.WHITE);
                }
                temp++;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Plots two lines over the last showLength days, oldest on the left: daily readers and daily
     * reads. For 7, 14 and 30 the label skip is forced to 0, 1 and 2, showing every label, every
     * second or every third. Any other length uses the skip it was given.
     */
    private void showChart(int showLength, int skip) {

        if (showLength == 7) {
            skip = 0;
        }
        if (showLength == 14) {
            skip = 1;
        }
        if (showLength == 30) {
            skip = 2;
        }

        try {
            if (data == null) {
                return;
            }

            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<Entry> yVals = new ArrayList<>();
            ArrayList<Entry> zVals = new ArrayList<>();

            int i = 0;
            // j walks the tail of dateList while i counts from 0, and i becomes each point's x
            // index.
            for (int j = dateList.size() - showLength; j < dateList.size(); j++) {
                String date = dateList.get(j);
                int int_page_read_count = 0;
                int int_page_read_user = 0;
                if (data.has(date)) {
                    JSONArray summary_user = data.getJSONArray(date);
                    if (summary_user.length() > 0) {
                        for (int k = 0; k < summary_user.length(); k++) {
                            JSONObject object = summary_user.getJSONObject(k);

                            int_page_read_count +=  object.has("int_page_read_count") ?  object.getInt("int_page_read_count") : 0;
                            // Readers and reads are each summed over all sources of the day, and a
                            // missing key adds 0.
                            int_page_read_user += object.has("int_page_read_user") ?  object.getInt("int_page_read_user") : 0;

                        }
                    }
                }

                // The axis label drops the "yyyy-" of each date.
                xVals.add(date.substring(5));
                // Entry(value, xIndex): yVals carries readers, zVals carries reads, both at the
                // same x index as the label added just above.
                yVals.add(new Entry(int_page_read_user, i));
                zVals.add(new Entry(int_page_read_count, i));
                i++;
            }

            ArrayList<LineDataSet> dataSets = new ArrayList<>();

            LineDataSet set = new LineDataSet(yVals, "图文页阅读人数");
            set.setColor(getResources().getColor(R.color.view_func_user_1));
            set.setCircleColor(getResources().getColor(R.color.view_func_user_1));
            set.setHighLightColor(getResources().getColor(R.color.view_func_user_1));
            set.setLineWidth(1.5f);
            set.setCircleSize(2f);

            dataSets.add(set);

            LineDataSet set2 = new LineDataSet(zVals, "图文页阅读次数");
            set2.setColor(getResources().getColor(R.color.gobal_color));
            set2.setCircleColor(getResources().getColor(R.color.gobal_color));
            set2.setHighLightColor(getResources().getColor(R.color.gobal_color));
            set2.setLineWidth(1.5f);
            set2.setCircleSize(2f);

            dataSets.add(set2);

            // From here to the end of the try, data names this local LineData, which shadows the
            // JSON field.
            LineData data = new LineData(xVals, dataSets);
            data.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    // Entries hold floats, so the formatter drops the fraction to show whole
                    // counts, turning 12.0 into "12".
                    return (int) value + "";
                }
            });

            chart.setBackgroundColor(Color.WHITE);
            chart.setGridBackgroundColor(Color.WHITE);
            chart.setDescription("");
            // The y range follows the visible points, and the 2-second animation replays on every
            // tab switch and every response.
            chart.setAutoScaleMinMaxEnabled(true);
            chart.animateXY(2000, 2000);
            chart.setBorderColor(R.color.color_chart_line);
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);//X轴显示在底部
            // Applies the skip chosen at the top of the method.
            chart.getXAxis().setLabelsToSkip(skip);
            chart.getAxisRight().setEnabled(false);
            // Only horizontal zoom is allowed, so users can widen the dense 30-day view while the
            // count scale stays fixed.
            chart.setScaleYEnabled(false);
            chart.setScaleXEnabled(true);
            // New data replaces whatever the chart showed before; the two calls after it make the
            // chart redraw with it.
            chart.setData(data);
            chart.invalidate();
            chart.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Inner (non-static) class, so it can call the fragment's showView directly.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check keeps any other action on this receiver from starting a refetch.
            if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {

                // Refetches for the newly selected account; the header resets to zeros until the
                // response arrives.
                showView();
            }
        }
    }

}
