/*
 * Loads one bill through getCoinOrderDetails, using its id and the type extra, then fills the
 * labels on the main thread. type is sent to the server and also picks the unit label. showOrder
 * picks the sign and colour from whichever of income or pay is positive. A non-zero errcode shows
 * a toast with the server's msg. A reply that cannot be parsed only prints the stack trace.
 */
package com.solvevex.certified.activity.expand_activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条账单的详情。"id" 为账单 id，"type" 为 0（人民币账单）或 1（金币账单）
 */
public class CoinOrderDetailsActivity extends AppCompatActivity {
    /**
     * Package-private labels, filled by showOrder.
     */
    TextView tvAmount;
    TextView tvRemark;
    TextView tvTime;
    TextView tvOrderId;
    TextView tvFee;
    /**
     * Read from the intent before setData, which sends it with the request and later uses it to
     * pick the unit.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_coin_order_details);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        setTitle("账单详情");
        tvAmount = (TextView) findViewById(R.id.tv_order_amount);
        tvRemark = (TextView) findViewById(R.id.tv_order_remark);
        tvTime = (TextView) findViewById(R.id.tv_order_time);
        tvOrderId = (TextView) findViewById(R.id.tv_order_id);
        tvFee = (TextView) findViewById(R.id.tv_order_fee);
        // A missing extra defaults to 0, the yuan bill.
        type = getIntent().getIntExtra("type", 0);
        setData(getIntent().getStringExtra("id"));
    }

    private void setData(String id) {
        // The dialog is shown before the request and hidden when the reply is handled on the main
        // thread.
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator();
        WxbHttpComponent.getInstance().getCoinOrderDetails(id, type, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    final JSONObject object = new JSONObject(response.body().string());
                    // Read in the callback, so a missing errcode throws JSONException before
                    // anything is posted.
                    final int ret = object.getInt("errcode");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.hideIndicator();
                            if (ret == 0) {
                                showOrder(object.optJSONObject("data"));
                            } else {
                                Toast.makeText(CoinOrderDetailsActivity.this, "加载失败" + object.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showOrder(JSONObject order) {
        // Example: type 1 with income "50" shows "+50金币", and type 0 with pay "12.5" shows
        // "-12.5元".
        String unit = type == 0 ? "元" : "金币";
        String income = order.optString("income");
        String pay = order.optString("pay");
        // 收入为正，支出为负，冻结等无金额的显示 --
        if (!"".equals(income) && Double.parseDouble(income) > 0) {
            tvAmount.setText("+" + income + unit);
            tvAmount.setTextColor(getResources().getColor(R.color.gobal_color));
        } else if (!"".equals(pay) && Double.parseDouble(pay) > 0) {
            tvAmount.setText("-" + pay + unit);
            tvAmount.setTextColor(getResources().getColor(R.color.red_cancle));
        } else {
            tvAmount.setText("--");
            tvAmount.setTextColor(getResources().getColor(R.color.history_voice_text));
        }
        tvRemark.setText(order.optString("remark"));
        tvTime.setText(order.optString("create_time"));
        tvOrderId.setText(order.optString("order_id"));
        // The fee row stays hidden unless the reply has a fee key. The fee is always labelled in
        // yuan, whatever the type.
        if (order.has("fee")) {
            tvFee.setText(order.optString("fee") + "元");
            findViewById(R.id.ll_order_fee).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
