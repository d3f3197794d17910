/*
 * Shows message statistics for the current account over the last 7, 14 or 30 days, fetched from
 * two datacube endpoints that cover the 30 days ending yesterday. onResume and an account-switch
 * broadcast both call loadData, which resets the shared data and dataPercent objects and requests
 * both endpoints. The first response fills yesterday's summary and redraws the chart and daily
 * table for 7 days on the main thread. The second response redraws the interval distribution
 * table. The tab labels only re-slice those cached objects through showChart, showData and
 * showPercent without making new requests, and every slice indexes into the 30-entry dateList that
 * onCreateView builds.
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
import com.solvevex.certified.MyApplication;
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
 * 此类为消息分析
 */
public class MsgAnalysisFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; initView and showData look up their children through it.
     */
    private View view;
    private LineChart chart;
    private TextView week;
    private TextView two_week;
    private TextView month;
    private TextView tvUser;//发送消息人数
    private TextView tvCount;//消息总数
    private TextView tvPre;//人均发送消息数
    private View viewWeek;//周日期
    private View viewTwo;
    private View viewMonth;//月日期
    /**
     * Maps a date string to an array of entries whose msg_user and msg_count values are summed per
     * day; it is replaced by an empty object on every loadData.
     */
    private JSONObject data;//图表数据
    /**
     * Uses the same date-keyed layout as data, but each entry also carries a count_interval
     * bucket; only getMsgPrecent reads it.
     */
    private JSONObject dataPercent;//分布数据
    /**
     * The 30 dates from 30 days ago to yesterday, oldest first, so index 29 is yesterday and the
     * last n entries are the n most recent days.
     */
    private List<String> dateList;
    /**
     * Holds the distribution rows; showData uses a separate table that it looks up itself.
     */
    private TableLayout detail;
    /**
     * Created and registered anew in every onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        view = inflater.inflate(R.layout.activity_func_msg, container, false);
        initView();
        dateList = new ArrayList<>();
        // Counting i down from 30 to 1 gives offsets -30, -29, … -1, oldest first, which matches
        // the start and end dates that loadData requests.
        for (int i = 30; i >= 1; i--) {
            dateList.add(ToolUtil.getOtherDateTime(-i));
        }
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SWAP_CURRENT_ACCOUNT");
        // Registered on the host activity, so onDestroyView has to unregister it through the same
        // activity.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        return view;
    }

    private void initView() {
        chart = (LineChart) view.findViewById(R.id.chart);
        week = (TextView) view.findViewById(R.id.week);
        two_week = (TextView) view.findViewById(R.id.two_week);
        month = (TextView) view.findViewById(R.id.month);
        viewWeek = view.findViewById(R.id.view_func_week);
        viewTwo = view.findViewById(R.id.view_func_twoweek);
        viewMonth = view.findViewById(R.id.view_func_month);
        tvUser = (TextView) view.findViewById(R.id.new_friend_cnt);
        tvCount = (TextView) view.findViewById(R.id.cancel_friend_cnt);
        tvPre = (TextView) view.findViewById(R.id.netgain_friend_cnt);
        detail = (TableLayout) view.findViewById(R.id.percent_table);
        // The week tab delegates to setSevenDayData with withPercent true, so unlike the load path
        // it also rebuilds the distribution table.
        week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSevenDayData(true);
            }
        });
        two_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the chosen label in flat_btn_color and greys the other two; the SDK
                // check picks the theme-aware getColor overload where it exists.
                two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.flat_btn_color, null) : getResources().getColor(R.color.flat_btn_color));
                month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                viewWeek.setVisibility(View.GONE);
                viewTwo.setVisibility(View.VISIBLE);
                viewMonth.setVisibility(View.GONE);
                // Redraws from the cached data and dataPercent only; no request is made, so the
                // slice reflects whatever the last loadData fetched.
                showChart(14, 0);
                showData(14);
                showPercent(14);
            }
        });
        month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.flat_btn_color, null) : getResources().getColor(R.color.flat_btn_color));
                two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                viewWeek.setVisibility(View.GONE);
                viewTwo.setVisibility(View.GONE);
                viewMonth.setVisibility(View.VISIBLE);
                showChart(30,0);
                showData(30);
                showPercent(30);
                // Only the 30-day tab reports an analytics event.
                MobclickAgent.onEvent(MyApplication.getMyContext(), "XXFX_30tian");
            }
        });
    }

    private void initData() {
        // Fresh empty objects make every slice draw zeros until a response arrives, and they drop
        // the previous account's numbers after a switch.
        data = new JSONObject();
        dataPercent = new JSONObject();
        tvUser.setText("0");
        tvCount.setText("0");
        tvPre.setText("0");
    }

    private void loadData() {
        initData();
        // With no current account nothing is requested; only the summary resets to "0", and the
        // chart and tables keep what they last drew.
        CurAccount account = WebchatComponent.getCurrentAccountInfo();
        if (account != null) {
            // The range runs from 30 days ago to yesterday, the same span as dateList.
            String start_date = ToolUtil.getOtherDateTime(-30);
            String end_date = ToolUtil.getOtherDateTime(-1);
            WxbHttpComponent.getInstance().getDataAction("/datacube/upstreamMsg", account.getWx_origin_id(), start_date, end_date, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    try {
                        // No view is touched here; setOtherData posts all view work to the main
                        // looper.
                        String res = response.body().string();
                        JSONObject jsonObject = new JSONObject(res);
                        int ret = jsonObject.getInt("errcode");
                        // errcode is passed through unchanged, and setOtherData treats anything
                        // but 0 as a failure. A body that is not JSON or lacks errcode falls to
                        // the catch and shows "-".
                        setOtherData(ret, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setOtherData(-1, new JSONObject());
                    }
                }
            });
            WxbHttpComponent.getInstance().getDataAction("/datacube/upstreamMsgDist", account.getWx_origin_id(), start_date, end_date, new WxbHttpComponent.HttpCallback() {
                @Override
                public void exec(Response response) throws IOException {
                    try {
                        String res = response.body().string();
                        JSONObject jsonObject = new JSONObject(res);
                        int ret = jsonObject.getInt("errcode");
                        // When the request fails, dataPercent keeps the empty object from
                        // initData, so the table shows three zero rows at 0.0%.
                        if (ret == 0 && jsonObject.has("data")) {
                            dataPercent = jsonObject.getJSONObject("data");
                        }
                        // Rebuilt for 7 days because setOtherData switches the tab back to the
                        // week view; the two responses may arrive in either order, since each
                        // redraws only its own part.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showPercent(7);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Redraws even after a parse failure, replacing stale rows with the zero
                        // rows built from the empty dataPercent.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showPercent(7);
                            }
                        });
                    }
                }
            });
        }
    }

    private void setOtherData(final int ret, final JSONObject jsonObject) {
        // Computed before posting; the summary always covers yesterday only, not the selected
        // range.
        final String yest_date = ToolUtil.getOtherDateTime(-1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any errcode other than 0, or a reply without data, shows "-" in all three
                // summary fields.
                if (ret == 0 && jsonObject.has("data")) {
                    try {
                        // On success data is replaced wholesale; if getJSONObject throws, data
                        // keeps the empty object from initData and the summary keeps "0".
                        data = jsonObject.getJSONObject("data");
                        if (data.has(yest_date)) {
                            int msg_user = 0;
                            int msg_count = 0;
                            JSONArray summary_user = data.getJSONArray(yest_date);
                            // An empty array for yesterday leaves the three fields at the "0" set
                            // by initData.
                            if (summary_user.length() > 0) {
                                for (int i = 0; i < summary_user.length(); i++) {
                                    JSONObject object = summary_user.getJSONObject(i);
                                    // Entries for the same date are summed, and a missing key
                                    // counts as 0.
                                    msg_user += object.has("msg_user") ? object.getInt("msg_user") : 0;
                                    msg_count += object.has("msg_count") ? object.getInt("msg_count") : 0;
                                }
                                // Average messages per sender, 0 when nobody sent; e.g. 7 messages
                                // from 3 users gives 2.333…, which rounds half up to 2.33.
                                double count = msg_user > 0 ? (double) msg_count / (double) msg_user : 0;
                                BigDecimal b = new BigDecimal(count);
                                double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                tvPre.setText("" + f1);
                                tvCount.setText("" + msg_count);
                                tvUser.setText("" + msg_user);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    tvPre.setText("-");
                    tvCount.setText("-");
                    tvUser.setText("-");
                }
                // false skips showPercent, since the distribution response redraws it. This still
                // switches the selected tab back to 7 days. A fragment no longer attached draws
                // nothing.
                if (getActivity() == null) {
                    return;
                }
                setSevenDayData(false);
            }
        });
    }

    /**
     * withPercent is true only for the week tab click, which also redraws the distribution table.
     */
    private void setSevenDayData(boolean withPercent) {
        // Highlights week and greys the others, shows only the week indicator, then redraws the
        // chart and daily table for the last 7 days.
        week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.flat_btn_color, null) : getResources().getColor(R.color.flat_btn_color));
        two_week.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        month.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
        viewWeek.setVisibility(View.VISIBLE);
        viewTwo.setVisibility(View.GONE);
        viewMonth.setVisibility(View.GONE);
        showChart(7, 0);
        showData(7);
        if (withPercent) {
            showPercent(7);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver created in the matching onCreateView, so a recreated view does
        // not leave an extra registration behind.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so returning to the fragment resets the summary and redraws
        // the week view from fresh responses.
        loadData();
        // Analytics session timing, paired with the call in onPause.
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }

    public void showPercent(int day) {
        try {
            // Cleared first so that repeated calls replace the rows rather than append to them.
            detail.removeAllViews();
            if (dataPercent != null) {
                // day must not exceed dateList's 30 entries; the list holds rows for buckets 1, 2
                // and 3 in that order, or none when a date's entries fail to parse.
                List<JSONObject> list = getMsgPrecent(day);
                for (int i = 0; i < list.size(); i++) {
                    JSONObject row = list.get(i);
                    TableRow tr = new TableRow(getActivity());

                    TextView countStr = new TextView(getActivity());
                    // Every row built by getMsgPrecent has both pre and time, so this cell shows
                    // the bucket label.
                    countStr.setText(row.has("pre") ? row.getString("time") : "");
                    countStr.setGravity(Gravity.CENTER);
                    countStr.setPadding(3, 3, 3, 3);
                    countStr.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    countStr.setTextSize(10);
                    // The fixed 100 px height of this cell sets the row height.
                    tr.addView(countStr, ViewGroup.LayoutParams.WRAP_CONTENT, 100);

                    // user defaults to 0 when the key is absent.
                    int user = row.has("user") ? row.getInt("user") : 0;
                    TextView calCount = new TextView(getActivity());
                    calCount.setText("" + user);
                    calCount.setGravity(Gravity.CENTER);
                    calCount.setPadding(3, 3, 3, 3);
                    calCount.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    calCount.setTextSize(10);
                    tr.addView(calCount);

                    TextView percentStr = new TextView(getActivity());
                    percentStr.setText(row.has("pre") ? row.getString("pre") : "-");
                    percentStr.setGravity(Gravity.CENTER);
                    percentStr.setPadding(3, 3, 3, 3);
                    percentStr.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                    percentStr.setTextSize(10);
                    tr.addView(percentStr);

                    // A 1 px divider goes in before each row, so the table starts with a divider
                    // and has one per row.
                    View divider = new View(getActivity());
                    divider.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.divider, null) : getResources().getColor(R.color.divider));
                    detail.addView(divider, new TableRow.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    detail.addView(tr, new TableLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Rows alternate by list index: rows 0 and 2 get the table tint and row 1 is
                    // white.
                    if (i % 2 != 0) {
                        tr.setBackgroundColor(Color.WHITE);
                    } else {
                        tr.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.view_func_table_bg, null) : getResources().getColor(R.color.view_func_table_bg));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception leaves the rows added so far in place and is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Sums msg_user per count_interval bucket 1, 2 or 3 over the last day dates; entries with any
     * other interval, or with none, are skipped. Each bucket becomes a row with its label, user
     * total and percentage share of all three.
     */
    private List<JSONObject> getMsgPrecent(int day) {
        List<JSONObject> list = new ArrayList<>();
        int msg_user1 = 0;
        int msg_user2 = 0;
        int msg_user3 = 0;
        try {
            // The start index 30 - day selects the most recent day dates; e.g. day 14 walks
            // indices 16 to 29. A day above 30 gives a negative index, and the resulting
            // IndexOutOfBoundsException reaches the caller instead of being caught here.
            for (int i = dateList.size() - day; i < dateList.size(); i++) {
                String date = dateList.get(i);
                if (dataPercent.has(date)) {
                    JSONArray summary_user = dataPercent.getJSONArray(date);
                    if (summary_user.length() > 0) {
                        for (int j = 0; j < summary_user.length(); j++) {
                            JSONObject object = summary_user.getJSONObject(j);
                            int count_interval = object.has("count_interval") ? object.getInt("count_interval") : 0;
                            if (count_interval == 1) {
                                msg_user1 += object.has("msg_user") ? object.getInt("msg_user") : 0;
                            } else if (count_interval == 2) {
                                msg_user2 += object.has("msg_user") ? object.getInt("msg_user") : 0;
                            } else if (count_interval == 3) {
                                msg_user3 += object.has("msg_user") ? object.getInt("msg_user") : 0;
                            }
                        }
                    }
                }
            }
            // The total across the three buckets is the base for every percentage.
            int count = msg_user1 + msg_user2 + msg_user3;
            // These checks pass for any non-negative sum, so all three rows are normally added,
            // including buckets with zero users.
            if (msg_user1 >= 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("time", "1-5次");
                jsonObject.put("user", msg_user1);
                // Share in percent, rounded half up to two places; e.g. sums 3, 1 and 0 give a
                // total of 4 and 75.0%, 25.0% and 0.0%, and a zero total gives 0.0% for all three.
                double pre = count > 0 ? ((double) msg_user1 / (double) count) * 100 : 0;
                BigDecimal b = new BigDecimal(pre);
                double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                jsonObject.put("pre", f1 + "%");
                list.add(jsonObject);
            }
            if (msg_user2 >= 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("time", "6-10次");
                jsonObject.put("user", msg_user2);
                double pre = count > 0 ? ((double) msg_user2 / (double) count) * 100 : 0;
                BigDecimal b = new BigDecimal(pre);
                double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                jsonObject.put("pre", f1 + "%");
                list.add(jsonObject);
            }
            if (msg_user3 >= 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("time", "10次以上");
                jsonObject.put("user", msg_user3);
                double pre = count > 0 ? ((double)msg_user3 / (double) count) * 100 : 0;
                BigDecimal b = new BigDecimal(pre);
                double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                jsonObject.put("pre", f1 + "%");
                list.add(jsonObject);
            }
        } catch (JSONException e) {
            // A parse failure returns whatever rows were already added, which is none when it
            // happens inside the date loop.
            e.printStackTrace();
        }
        return list;
    }

    private void showChart(int showLength, int skip) {
        // The skip argument is overwritten for the three tab lengths: 0, 1 or 2 labels are skipped
        // between shown ones, so 30 points show every third date. Any other length keeps the
        // passed value.
        if (showLength == 7) {
            skip =  0;
        }
        if (showLength == 14) {
            skip =  1;
        }
        if (showLength == 30) {
            skip = 2;
        }
        try {
            // Dates missing from data are plotted as 0 rather than left out, which keeps exactly
            // one point per day.
            if (data != null) {
                ArrayList<String> xVals = new ArrayList<String>();
                ArrayList<Entry> yVals = new ArrayList<Entry>();
                int k = 0;
                // Same start index as getMsgPrecent: the last showLength dates, with the oldest at
                // the left.
                for (int i = dateList.size() - showLength; i < dateList.size(); i++) {
                    String date = dateList.get(i);
                    int msg_user = 0;
                    if (data.has(date)) {
                        JSONArray summary_user = data.getJSONArray(date);
                        if (summary_user.length() > 0) {
                            for (int j = 0; j < summary_user.length(); j++) {
                                JSONObject object = summary_user.getJSONObject(j);
                                msg_user += object.has("msg_user") ? object.getInt("msg_user") : 0;
                            }
                        }
                    }
                    // Each label drops the first five characters of the date string.
                    xVals.add(date.substring(5));
                    // In this Entry constructor the y value comes first and the x index second; k
                    // runs from 0 to showLength - 1 in step with xVals.
                    yVals.add(new Entry(msg_user, k));
                    k++;
                }
                ArrayList<LineDataSet> dataSets = new ArrayList<>();
                LineDataSet lineDataSet = new LineDataSet(yVals, "消息发送人数趋势图");
                lineDataSet.setColor(getResources().getColor(R.color.flat_btn_color));
                lineDataSet.setCircleColor(getResources().getColor(R.color.flat_btn_color));
                lineDataSet.setHighLightColor(getResources().getColor(R.color.flat_btn_color));
                lineDataSet.setLineWidth(1.5f);
                lineDataSet.setCircleSize(2f);
                dataSets.add(lineDataSet);

                // This local LineData hides the data field for the rest of the block, so from here
                // on data is the chart object, not the JSON.
                LineData data = new LineData(xVals, dataSets);
                data.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                        // Point labels are truncated to whole numbers because the plotted values
                        // are integer counts.
                        return (int) v + "";
                    }
                });
                chart.setBackgroundColor(Color.WHITE);
                chart.setGridBackgroundColor(Color.WHITE);
                chart.setDescription("");
                chart.setAutoScaleMinMaxEnabled(true);
                // Each redraw animates both axes for 2000 ms.
                chart.animateXY(2000, 2000);
                chart.setBorderColor(R.color.color_chart_line);
                chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                chart.getXAxis().setLabelsToSkip(skip);
                chart.getAxisRight().setEnabled(false);
                // Only horizontal zoom is allowed.
                chart.setScaleYEnabled(false);
                chart.setScaleXEnabled(true);
                chart.setData(data);
                chart.invalidate();
                chart.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // The chart keeps its previous contents when anything above throws before setData.
            e.printStackTrace();
        }
    }

    public void showData(int day) {
        // Looks up the daily table; this local hides the detail field, which holds the
        // distribution table.
        TableLayout detail = (TableLayout) view.findViewById(R.id.detail_table);
        try {
            detail.removeAllViews();

            // Walks down from index 29, so the newest day is the top row; e.g. day 7 covers
            // indices 29 down to 23.
            for (int i = dateList.size() - 1; i >= dateList.size() - day; i--) {
                String time = dateList.get(i);
                int msg_user = 0;
                int msg_count = 0;
                double count = 0;
                // Dates absent from data still get a row, filled with zeros.
                if (data.has(time)) {
                    JSONArray summary_user = data.getJSONArray(time);
                    if (summary_user.length() > 0) {
                        for (int j = 0; j < summary_user.length(); j++) {
                            JSONObject object = summary_user.getJSONObject(j);
                            msg_user += object.has("msg_user") ? object.getInt("msg_user") : 0;
                            msg_count += object.has("msg_count") ? object.getInt("msg_count") : 0;
                        }
                        // The average stays 0 when nobody sent, which avoids dividing by zero.
                        if (msg_user > 0) {
                            count = (double) msg_count / (double) msg_user;
                        }
                    }
                }

                TableRow tr = new TableRow(getActivity());

                TextView date = new TextView(getActivity());
                date.setText(time);
                date.setGravity(Gravity.CENTER);
                date.setPadding(3, 3, 3, 3);
                date.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                date.setTextSize(10);
                tr.addView(date, ViewGroup.LayoutParams.WRAP_CONTENT, 100);

                TextView newUser = new TextView(getActivity());
                newUser.setText(msg_user + "");
                newUser.setGravity(Gravity.CENTER);
                newUser.setPadding(3, 3, 3, 3);
                newUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                newUser.setTextSize(10);
                tr.addView(newUser);

                TextView cancelUser = new TextView(getActivity());
                cancelUser.setText(msg_count + "");
                cancelUser.setGravity(Gravity.CENTER);
                cancelUser.setPadding(3, 3, 3, 3);
                cancelUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                cancelUser.setTextSize(10);
                tr.addView(cancelUser);

                // Rounded half up to two places; e.g. 10 messages from 4 users shows 2.5, and a
                // day with no senders shows 0.0.
                BigDecimal b = new BigDecimal(count);
                double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                TextView cumulateUser = new TextView(getActivity());
                cumulateUser.setText(f1 + "");
                cumulateUser.setGravity(Gravity.CENTER);
                cumulateUser.setPadding(3, 3, 3, 3);
                cumulateUser.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.history_voice_text, null) : getResources().getColor(R.color.history_voice_text));
                cumulateUser.setTextSize(10);
                tr.addView(cumulateUser);

                View divider = new View(getActivity());
                divider.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.divider, null) : getResources().getColor(R.color.divider));
                detail.addView(divider, new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                detail.addView(tr, new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Banding follows the list index i, not the row position; since i starts at 29,
                // the top row is white and the next one is tinted.
                if (i % 2 == 0) {
                    tr.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.view_func_table_bg, null) : getResources().getColor(R.color.view_func_table_bg));
                } else {
                    tr.setBackgroundColor(Color.WHITE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Listens for the account-switch broadcast registered in onCreateView and reloads both
     * endpoints for the new current account.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the same single action that the filter registers, so any other intent is
            // ignored.
            if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {
                loadData();
            }
        }
    }
}
