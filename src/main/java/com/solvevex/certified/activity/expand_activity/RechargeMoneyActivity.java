package com.solvevex.certified.activity.expand_activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.MyMoneyFragment;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝充值人民币。"money" 为当前可用余额；下单后订单已支付才算充值成功
 */
public class RechargeMoneyActivity extends AppCompatActivity {
    EditText etMoney;
    TextView tvTips;
    TextView tvRecharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_recharge_money);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        etMoney = (EditText) findViewById(R.id.et_recharge_money);
        tvTips = (TextView) findViewById(R.id.tv_recharge_tips);
        tvRecharge = (TextView) findViewById(R.id.tv_recharge);
        tvTips.setText("当前余额" + getIntent().getDoubleExtra("money", 0.00) + "元");

        tvRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = etMoney.getText().toString().trim();
                if ("".equals(amount) || ".".equals(amount) || Double.parseDouble(amount) <= 0) {
                    Toast.makeText(RechargeMoneyActivity.this, "请输入充值金额", Toast.LENGTH_SHORT).show();
                } else {
                    recharge(amount);
                }
            }
        });
    }

    private void recharge(String amount) {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在提交订单...");
        WxbHttpComponent.getInstance().recharge(amount, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    final int ret = object.getInt("errcode");
                    final int paid = object.optInt("paid");
                    final String msg = object.optString("msg");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.hideIndicator();
                            if (ret == 0 && paid == 1) {
                                MyMoneyFragment.MONEY_CHANGE = 1;
                                Toast.makeText(RechargeMoneyActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else if (ret == 0) {
                                Toast.makeText(RechargeMoneyActivity.this, "订单未支付，充值未到账", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(RechargeMoneyActivity.this, "充值失败" + msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
