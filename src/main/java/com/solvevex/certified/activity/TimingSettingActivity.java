/*
 * A screen for creating or editing a scheduled mass send: the user picks a send time, picks a
 * material through another activity, and enters a mobile number, then the result is posted to the
 * server. All request state lives in the JSONObject row, which onCreate builds from the optional
 * "update_row" extra. The time dialog, onActivityResult and getSendData write into row and its
 * companion fields. setView, run on every resume, copies row back into the views. Saving goes
 * through a confirm dialog, then getSendData validates and saveSendSetting sends row. The cancel
 * button deletes an already saved schedule by its id on a worker thread.
 */
package com.solvevex.certified.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.ConfirmDialog;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class TimingSettingActivity extends AppCompatActivity {

    private int message_tag;

    private RelativeLayout datetimePicker;
    private TextView datetimeText;
    /**
     * Chosen send time as "yyyy-MM-dd HH:mm:ss". It stays empty until the dialog or update_row
     * sets it, and getSendData rejects an empty value, so a time must be picked or preloaded
     * before saving.
     */
    private String datetimeStr = "";

    private RelativeLayout materialPicker;
    private TextView materialText;

    private EditText mobileEditText;

    private LinearLayout btnCancel;
    private LinearLayout errorLinear;

    /**
     * -1000 marks that update_row carried no status; setView shows the cancel button only when the
     * status is 0.
     */
    private int status = -1000;

    /**
     * Request body shared by every handler; it is assigned near the end of onCreate, before any
     * click or onResume can read it.
     */
    private JSONObject row;

    /**
     * Media id of the chosen material, taken from update_row or from the picker's result; when it
     * is non-null the material counts as set.
     */
    private String newAppId;
    private String title;
    private String total_count;
    private String auth_id;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);

        setContentView(R.layout.activity_func_timer_editor);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        // auth_id is forwarded to the material picker and copied into row before saving.
        auth_id = getIntent().getStringExtra("auth_id");
        message_tag = getIntent().getIntExtra("message_tag", 0);
        btnCancel = (LinearLayout) findViewById(R.id.ll_button_cancel);
        datetimePicker = (RelativeLayout) findViewById(R.id.datetime_picker);
        materialPicker = (RelativeLayout) findViewById(R.id.material_picker);
        datetimeText = (TextView) findViewById(R.id.datetimeText);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A row without an id has never been saved on the server, so there is nothing to
                // remove and the screen just closes.
                try {
                    String id = null;
                    if (row.has("id")) {
                        id = row.getString("id");
                    }

                    if (id == null || id.equals("")) {
                        finish();
                        return;
                    }

                    final LoadingDialog dialog = new LoadingDialog(TimingSettingActivity.this);
                    dialog.showIndicator();

                    final String timingId = id;
                    // The removal call runs off the main thread, and both outcomes are posted back
                    // to the main looper, because the dialog and Toast must be touched on the UI
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                JSONObject resp = WxbHttpComponent.getInstance().removeSendTiming(timingId);
                                // Success needs errcode present and equal to 0; any other reply
                                // throws, so it shares the catch below that hides the indicator
                                // and shows the failure toast.
                                if (resp.has("errcode") && resp.getInt("errcode") == 0) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.hideIndicator();
                                            finish();
                                        }
                                    });
                                } else {
                                    throw new Exception("取消失败");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.hideIndicator();
                                        Toast.makeText(TimingSettingActivity.this, "取消失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }catch (Exception e) {}
            }
        });

        materialText = (TextView) findViewById(R.id.material_text);
        mobileEditText = (EditText) findViewById(R.id.mobile_edit);

        datetimePicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(TimingSettingActivity.this);
                final View datetimePickerView = getLayoutInflater().inflate(R.layout.activity_datetime_picker, null);

                final DatePicker datePicker = (DatePicker) datetimePickerView.findViewById(R.id.date_picker);
                final TimePicker timePicker = (TimePicker) datetimePickerView.findViewById(R.id.time_picker);

                // Pre-fills the pickers from the stored time. getString throws when send_time is
                // absent, which leaves dateTime null and the pickers on their defaults.
                String dateTime = null;

                try {
                    dateTime = row.getString("send_time");
                }catch (Exception e) {}

                if (dateTime != null && !dateTime.equals("")) {
                    try {

                        // Fixed substring positions assume the "yyyy-MM-dd HH:mm:ss" layout: chars
                        // 0-3 year, 5-6 month, 8-9 day, 11-12 hour, 14-15 minute. DatePicker
                        // months are zero-based, hence the -1; any parse error keeps the defaults.
                        datePicker.init(
                                Integer.valueOf(dateTime.substring(0, 4)),
                                Integer.valueOf(dateTime.substring(5, 7)) - 1,
                                Integer.valueOf(dateTime.substring(8, 10)),
                                null
                        );

                        // setHour/setMinute exist from API 23; older devices use the deprecated
                        // setCurrentHour/setCurrentMinute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            timePicker.setHour(Integer.valueOf(dateTime.substring(11, 13)));
                            timePicker.setMinute(Integer.valueOf(dateTime.substring(14, 16)));
                        }else {
                            timePicker.setCurrentHour(Integer.valueOf(dateTime.substring(11, 13)));
                            timePicker.setCurrentMinute(Integer.valueOf(dateTime.substring(14, 16)));
                        }

                    }catch (Exception e) {}
                }

                timePicker.setIs24HourView(true);

                // Blocking descendant focus keeps the pickers' inner text fields from taking
                // focus, so values change only through the spinners.
                datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

                // No dialog buttons are added; the inflated layout's own btn_cancel and btn_sure
                // do that job.
                builder.setView(datetimePickerView)
                        .setPositiveButton(null, null);
                final AlertDialog alertDialog = builder.create();

                datetimePickerView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                // "now" is captured once, at minute precision, when the dialog opens; the sure
                // handler compares against this snapshot.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date curDate = new Date(System.currentTimeMillis());
                final String now = formatter.format(curDate);

                datetimePickerView.findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int year = datePicker.getYear();
                            int month = datePicker.getMonth() + 1;
                            int day = datePicker.getDayOfMonth();

                            int hour;
                            int minute;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                hour = timePicker.getHour();
                            }else {
                                hour = timePicker.getCurrentHour();
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                minute = timePicker.getMinute();
                            }else {
                                minute = timePicker.getCurrentMinute();
                            }

                            // The candidate string is unpadded, e.g. month 3, day 7, hour 9,
                            // minute 5 gives "...-3-7 9:5", which SimpleDateFormat still parses.
                            // The time must be strictly later than the snapshot, so the current
                            // minute is refused.
                            if (compareDate(now, year + "-" + month + "-" + day + " " + hour + ":" + minute) == false) {
                                Toast.makeText(TimingSettingActivity.this, "设置时间错误", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String localYear = year + "";
                            // Zero-pads to the stored layout: month 3 becomes "03", and hour 9
                            // with minute 5 becomes "09:05:00". Seconds are always 00.
                            String localMonth = month < 10 ? "0" + month : "" + month;
                            String localDay = day < 10 ? "0" + day : "" + day;
                            String ymdString = localYear + "-" + localMonth + "-" + localDay;

                            String localHour = hour < 10 ? "0" + hour : "" + hour;
                            String localMinute = minute < 10 ? "0" + minute : "" + minute;
                            String hmString = localHour + ":" + localMinute + ":00";

                            datetimeStr = ymdString + " " + hmString;

                            // Writing send_time into row as well lets setView restore the label
                            // after the activity resumes.
                            row.put("send_time", datetimeStr);

                            datetimeText.setText(datetimeStr);
                            alertDialog.dismiss();
                        } catch (Exception e) {e.getMessage();}

                    }
                });

                alertDialog.show();
            }
        });

        materialPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is what onActivityResult checks. The current media id goes along
                // as itemId so the picker can show the existing choice.
                Intent it = new Intent(TimingSettingActivity.this, TimerAuthorMaterialActivity.class);
                String itemId = null;

                if (newAppId != null) {
                    itemId = newAppId;
                }

                if (itemId != null) {
                    it.putExtra("itemId", itemId);
                    materialText.setText("已设定");
                }

                it.putExtra("auth_id", auth_id);

                startActivityForResult(it, 0);
            }
        });

        errorLinear = (LinearLayout) findViewById(R.id.protect_opened_msg);

        Intent it = getIntent();

        try {
            row = new JSONObject();

            // Without update_row this is a new schedule. org.json's put with a null value removes
            // the key, so row ends up holding only total_count 0, and later has("id") checks
            // report false.
            if (it == null || it.hasExtra("update_row") == false) {

                row.put("id",null);
                row.put("raw_id",null);
                row.put("password",null);
                row.put("media_id",null);
                row.put("send_time",null);
                row.put("mobile",null);
                row.put("title",null);
                row.put("total_count",0);

                newAppId = null;
            }else {

                JSONObject item = new JSONObject(it.getStringExtra("update_row"));
                newAppId = item.has("media_id") ? item.getString("media_id") : null;
                title = item.has("title") ? item.getString("title") : null;
                // total_count is kept as a string, defaulting to "0" here. It is copied into row
                // again in getSendData.
                total_count = item.has("total_count") ? item.getString("total_count") : "0";

                row.put("id", item.has("id") ? item.getString("id") : null);
                row.put("raw_id", item.has("raw_id") ? item.getString("raw_id") : null);
                row.put("password", item.has("password") ? item.getString("password") : null);
                row.put("media_id", item.has("media_id") ? item.getString("media_id") : null);

                if (item.has("send_time")) {
                    // The server gives send_time as an integer. It is reformatted into the same
                    // pattern the dialog writes, so the pre-fill substrings and the label line up.
                    String time = ToolUtil.formatDataTime(item.getInt("send_time"), "yyyy-MM-dd HH:mm:ss");
                    row.put("send_time", time);
                    datetimeStr = time;
                } else {
                    row.put("send_time", null);
                }

                row.put("mobile", item.has("mobile") ? item.getString("mobile") : null);
                row.put("title", item.has("title") ? item.getString("title") : null);
                row.put("total_count", item.has("total_count") ? item.getString("total_count") : null);

                // Only an explicit status from update_row changes the -1000 default; setView reads
                // it to decide on the cancel button.
                if (item.has("status")) {
                    status = item.getInt("status");
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Returns true only when time e is strictly later than time s.
    private boolean compareDate(String s, String e) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        try {
            c1.setTime(df.parse(e));
            c2.setTime(df.parse(s));
        } catch (ParseException es) {

            System.err.println("格式不正确");
        }
        // compareTo is negative, zero or positive. Equal minutes and earlier times both map to
        // false.
        int result = c1.compareTo(c2);

        if (result == 0)
            return false;
        else if (result < 0)
            return false;
        else
            return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request 0 that carries newAppId replaces the material. title
        // and total_count are replaced with it, so the three stay consistent.
        if (requestCode == 0 && RESULT_OK == resultCode) {
            if (data.hasExtra("newAppId")) {
                newAppId = data.getStringExtra("newAppId");
                title = data.getStringExtra("title");
                total_count = data.getStringExtra("total_count");
                materialText.setText("已设定");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again after returning from the material picker or the
        // background, so the views are refilled from row each time.
        setView();
    }

    private void setView() {
        if (newAppId != null) {
            materialText.setText("已设定");
        }

        try {

            // The has check comes first, so getString is not reached for a missing key. A new row
            // has no mobile key, which triggers the fetch of the account's number.
            if (row.has("mobile") == false
                    || row.getString("mobile") == null
                    || row.getString("mobile").equals("")) {

                try {
                    // The callback runs off the UI thread. It stores the mobile in row and posts
                    // only the EditText update to the main looper.
                    WxbHttpComponent.getInstance().userInfo(new WxbHttpComponent.HttpCallback() {
                        @Override
                        public void exec(Response response) throws IOException {
                            try {
                                JSONObject responseJson = new JSONObject(response.body().string());
                                if (responseJson.has("mobile")) {
                                    final String mobile = responseJson.getString("mobile");
                                    row.put("mobile", mobile);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mobileEditText.setText(mobile);
                                        }
                                    });
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e) {}

            }else {
                mobileEditText.setText(row.getString("mobile"));
            }

            // getString throws when send_time is absent; the has check skips the label for a new
            // schedule.
            if (row.has("send_time") && row.getString("send_time") != null) {
                datetimeText.setText(row.getString("send_time"));
            }

            // The button is only ever made visible here, never hidden again.
            if (status == 0) {
                btnCancel.setVisibility(View.VISIBLE);
            }
        }catch (Exception e) { e.printStackTrace();}
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_timer_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            // Saving always goes through the confirm dialog. Confirming runs getSendData, while
            // declining closes the screen without saving.
            case R.id.action_save:



                ConfirmDialog.showDialog(
                        this, "提示",
                        "1.若此篇素材中的图文开启了留言，定时群发后会自动关闭此篇素材里的留言<br/>" +
                                "2.若群发的图文中有与微信原创库中的文章相似，将自动替换成原文章内容，且系统将会自动为文章注明转载来源" +
                                "是否仍然设置定时群发？", "确定", new ConfirmDialog.SureCallback() {

                            @Override
                            public void exec() throws IOException {
                                getSendData();
                            }
                        },
                        new ConfirmDialog.CancleCallback() {

                            @Override
                            public void exec() throws IOException {
                                finish();
                            }
                        }
                );


                break;
        }
        return true;
    }

    /**
     * The indicator is shown before the request, and its hide is posted after the try block, so it
     * is hidden whether or not the reply parsed.
     */
    private void saveSendSetting() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator();
        WxbHttpComponent.getInstance().setSendTimerAction(row, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {

                try {
                    String responseText = response.body().string();
                    JSONObject json = new JSONObject(responseText);
                    int errcode = json.getInt("errcode");
                    // The server's msg is shown when present, otherwise a default success text,
                    // even when errcode is non-zero.
                    final String msg = json.has("msg") ? json.getString("msg") : "设置成功";
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimingSettingActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The screen closes only on errcode 0; on other codes it stays open with the
                    // server message shown.
                    if (errcode == 0) {
                        finish();
                    }

                }catch (Exception e) {}

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideIndicator();
                    }
                });
            }
        });
    }

    private void getSendData() {

        // An analytics event is sent only when the launching intent carried the "TimingMassanding"
        // extra.
        if (getIntent().hasExtra("TimingMassanding")) {
            MobclickAgent.onEvent(this, "EditTimingMassanding2");
        }

        final CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();

        // Without a current account nothing is saved and no message is shown.
        if (curAccount == null) {
            return;
        }

        String id = null;
        try {
            if (row.has("id")) {
                id = row.getString("id");
            }
        }catch (Exception e) {}

        try {
            // The current UI values overwrite row right before validation. A null newAppId or
            // title removes that key, per org.json's put semantics.
            row.put("mobile", mobileEditText.getText().toString());
            row.put("send_time", datetimeStr);
            row.put("media_id", newAppId);
            row.put("title", title);
            row.put("total_count", total_count);
            row.put("auth_id", auth_id);
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {

            // Checks run in order (time, material, mobile); the first failure shows its toast and
            // stops the save.
            if (row.getString("send_time") == null || row.getString("send_time").equals("")) {
                Toast.makeText(TimingSettingActivity.this, "未设置群发时间", Toast.LENGTH_SHORT).show();
                return;
            }

            // optString returns "" for a missing key, so a material that was never chosen (key
            // removed by the null put) is caught here.
            if (row.optString("media_id").equals("")) {
                Toast.makeText(TimingSettingActivity.this, "未设置群发素材", Toast.LENGTH_SHORT).show();
                return;
            }

            // EditText text is never null, so an empty field is the case caught here.
            if (row.getString("mobile") == null || row.getString("mobile").equals("")) {
                Toast.makeText(TimingSettingActivity.this, "未设置手机号", Toast.LENGTH_SHORT).show();
                return;
            }

            saveSendSetting();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
