/*
 * Renders one article-statistics row passed as a JSON string in table_data. The title and dates go
 * at the top, then addRow builds one text line per metric, plus a computed read rate. KEYS and
 * LABELS are walked together by index. A JSON parse failure is only logged, which leaves the
 * layout without rows.
 */
package com.solvevex.certified.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单篇图文的数据详情，table_data 为图文分析列表中该行的 JSON。
 */
public class ImgTxtDetailActivity extends AppCompatActivity {

    /**
     * KEYS[i] is the JSON field shown under LABELS[i], so both arrays must keep the same length
     * and order.
     */
    private static final String[] KEYS = {"target_user", "int_page_read_user", "int_page_read_count",
            "ori_page_read_user", "ori_page_read_count", "share_count", "add_to_fav_count"};
    private static final String[] LABELS = {"送达人数", "图文页阅读人数", "图文页阅读次数",
            "原文页阅读人数", "原文页阅读次数", "分享转发次数", "微信收藏次数"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_imgtxt_detail);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bar.setElevation(0);
            }
        }
        setTitle("图文详情");
        try {
            JSONObject row = new JSONObject(getIntent().getStringExtra("table_data"));
            ((TextView) findViewById(R.id.tv_detail_title)).setText(row.optString("title"));
            ((TextView) findViewById(R.id.tv_detail_date)).setText("发布日期：" + row.optString("publish_date")
                    + "    统计至：" + row.optString("stat_date"));
            LinearLayout rows = (LinearLayout) findViewById(R.id.ll_detail_rows);
            for (int i = 0; i < KEYS.length; i++) {
                // A missing metric falls back to "0".
                addRow(rows, LABELS[i], row.optString(KEYS[i], "0"));
            }
            // 阅读率 = 图文页阅读人数 / 送达人数
            int target = row.optInt("target_user");
            // Skipped when target_user is 0 or missing (optInt gives 0), since dividing by it
            // would otherwise give Infinity or NaN.
            if (target > 0) {
                addRow(rows, "图文阅读率", String.format("%.2f", row.optInt("int_page_read_user") * 100.0 / target) + "%");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addRow(LinearLayout rows, String label, String value) {
        TextView tv = new TextView(this);
        // Padding values are in pixels, not dp, while setTextSize(15) is in sp.
        tv.setPadding(24, 20, 24, 20);
        tv.setTextSize(15);
        tv.setText(label + "：" + value);
        rows.addView(tv);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
