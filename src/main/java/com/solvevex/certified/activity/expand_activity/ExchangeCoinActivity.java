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
import com.solvevex.certified.fragment.MyCoinFragment;
import com.solvevex.certified.fragment.MyMoneyFragment;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换：type 0 从人民币页进入，人民币兑换金币（"money" 为可用余额 double）；
 * type 1 从金币页进入，金币兑换人民币（"money" 为可用金币 int）。1元 = 10金币
 */
public class ExchangeCoinActivity extends AppCompatActivity {
    EditText etAmount;
    TextView tvTips;
    TextView tvRate;
    TextView tvExchange;
    private int type;
    private double money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this, R.color.gobal_color);
        setContentView(R.layout.activity_exchange_coin);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        etAmount = (EditText) findViewById(R.id.et_exchange_money);
        tvTips = (TextView) findViewById(R.id.tv_exchange_tips);
        tvRate = (TextView) findViewById(R.id.tv_exchange_rate);
        tvExchange = (TextView) findViewById(R.id.tv_exchange);

        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            money = getIntent().getDoubleExtra("money", 0.00);
            setTitle("兑换金币");
            tvTips.setText("可用余额" + money + "元");
            tvRate.setText("1元可兑换10金币");
            etAmount.setHint("请输入兑换金额（元）");
        } else {
            money = getIntent().getIntExtra("money", 0);
            setTitle("兑换人民币");
            tvTips.setText("可用金币" + (int) money + "个");
            tvRate.setText("10金币可兑换1元");
            etAmount.setHint("请输入兑换金币数（10的整数倍）");
        }

        tvExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = etAmount.getText().toString().trim();
                if ("".equals(amount) || Double.parseDouble(amount) <= 0) {
                    Toast.makeText(ExchangeCoinActivity.this, "请输入兑换数量", Toast.LENGTH_SHORT).show();
                } else if (Double.parseDouble(amount) > money) {
                    Toast.makeText(ExchangeCoinActivity.this, type == 0 ? "账户余额不足" : "金币余额不足", Toast.LENGTH_SHORT).show();
                } else {
                    exchange(amount);
                }
            }
        });
    }

    private void exchange(String amount) {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator("正在兑换...");
        WxbHttpComponent.getInstance().exchangeCoin(type, amount, new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    final int ret = object.getInt("errcode");
                    final String msg = object.optString("msg");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.hideIndicator();
                            if (ret == 0) {
                                // 两页的余额都在返回后重新加载
                                MyCoinFragment.COIN_CHANGE = 1;
                                MyMoneyFragment.MONEY_CHANGE = 1;
                                Toast.makeText(ExchangeCoinActivity.this, "兑换成功", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(ExchangeCoinActivity.this, "兑换失败" + msg, Toast.LENGTH_SHORT).show();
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
