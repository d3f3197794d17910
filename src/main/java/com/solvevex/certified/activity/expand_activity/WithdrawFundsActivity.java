/*
 * Lets the user withdraw part of a balance, passed in by the launching screen, to a bound payout
 * account. onCreate reads the balance from the intent extra "money" and then calls setData, which
 * fetches the bound account on a worker thread. Back on the main thread, setData shows either the
 * masked account with its owner's name or the prompt to set one, and keeps the account id in a
 * field. The amount field's watcher drives the clear icon, the button background and the fee
 * preview from setWithdrawFee. The exchange button checks the amount against the balance and a
 * minimum of 50 before sending the request with the stored id. Setting an account happens in
 * another activity started with request code 10, after which setData runs again.
 */
package com.solvevex.certified.activity.expand_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.MyCoinFragment;
import com.solvevex.certified.fragment.MyMoneyFragment;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawFundsActivity extends AppCompatActivity {

    LinearLayout llNoAccount;
    LinearLayout llAccount;
    TextView tvSet;
    TextView tvAccount;
    TextView tvMoney;
    EditText etMoney;
    TextView tvExchange;
    TextView tvGet;
    private ImageView iv;
    /**
     * Server id of the bound account, assigned only inside setData; it stays null until a fetch
     * succeeds with flag 0 and is sent unchanged with each withdrawal request.
     */
    private String id;
    /**
     * Balance from the launching intent, 0.00 when the extra is absent; it is the upper limit
     * checked before any withdrawal.
     */
    private double money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.initSystemBar(this,R.color.gobal_color);
        setContentView(R.layout.activity_withdraw_funds);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0f);
        }
        initView();
        // Read after initView so tvMoney exists; the tip prints the double as Java formats it,
        // e.g. 120.5 shows as 120.5 and 100 as 100.0.
        money = getIntent().getDoubleExtra("money", 0.00);
        tvMoney.setText("最多可转出" + money + "元");
        setData();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The page name pairs with onPageEnd in onPause so the analytics library can time this
        // screen.
        MobclickAgent.onPageStart("WithdrawalsPage");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WithdrawalsPage");
        MobclickAgent.onPause(this);
    }

    /**
     * Fetches the bound account. Called again from onActivityResult after an account is set.
     */
    private void setData() {
        // Shown before the thread starts and hidden on every path below: success, a non-zero
        // errcode, or an exception.
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showIndicator();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call, hence the worker thread; a reply missing errcode or
                    // flag makes getInt throw, and the catch below only hides the dialog.
                    final JSONObject object = WxbHttpComponent.getInstance().getAlipayAccount();
                    final int ret = object.getInt("errcode");
                    final int flag = object.getInt("flag");
                    // Views are touched only on the main looper, so the parsed values are posted
                    // back there.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 0) {
                                // flag 0 means an account is bound; any other value shows the
                                // set-account prompt instead.
                                if (flag == 0) {
                                                /*匹配显示*/
                                    llNoAccount.setVisibility(View.GONE);
                                    llAccount.setVisibility(View.VISIBLE);
                                    try {
                                        JSONObject userCard = object.getJSONObject("userCard");
                                        String cardNum = userCard.getString("card_num");
                                        if (cardNum.contains("@")) {
                                            String head = cardNum.substring(0, 3);
                                            String tail = cardNum.substring(cardNum.indexOf("@"));
                                            cardNum = head + "***" + tail;
                                        } else {
                                            String head = cardNum.substring(0, 3);
                                            String tail = cardNum.substring(7);
                                            cardNum = head + "***" + tail;
                                        }
                                        String truename = userCard.getString("truename");
                                        // The only place id gets a value, so the withdrawal button
                                        // has an account id only after this branch runs.
                                        id = userCard.getString("id");
                                        // Shows the masked number followed by the real name in
                                        // full-width parentheses.
                                        tvAccount.setText(cardNum + "（" + truename + "）");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    llNoAccount.setVisibility(View.VISIBLE);
                                    llAccount.setVisibility(View.GONE);
                                }
                                dialog.hideIndicator();
                            } else {
                                /*隐藏加载条*/
                                dialog.hideIndicator();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the request or in reading errcode/flag ends here; only the
                    // dialog is hidden, and both layouts keep their current visibility.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            /*隐藏加载条*/
                            dialog.hideIndicator();
                        }
                    });
                }
            }
        }).start();

    }

    private void initView() {
        llNoAccount = (LinearLayout) findViewById(R.id.ll_no_alipay);
        llAccount = (LinearLayout) findViewById(R.id.ll_alipay);
        tvAccount = (TextView) findViewById(R.id.tv_alipay_account);
        tvMoney = (TextView) findViewById(R.id.tv_alipay_tips);
        etMoney = (EditText) findViewById(R.id.et_exchange_money);
        tvExchange = (TextView) findViewById(R.id.tv_exchange);
        tvSet = (TextView) findViewById(R.id.tv_alipay_set);
        tvGet = (TextView) findViewById(R.id.tv_exchange_money);
        iv = (ImageView) findViewById(R.id.iv_edt_clean);

        etMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text shows the clear icon, switches the button to its active
                // background and refreshes the fee preview; empty text reverts all three.
                if (!"".equals(etMoney.getText().toString())) {
                    iv.setVisibility(View.VISIBLE);
                    tvExchange.setBackgroundResource(R.drawable.button_back);
                    setWithdrawFee();
                } else {
                    iv.setVisibility(View.GONE);
                    tvExchange.setBackgroundResource(R.drawable.button_canot_back);
                    tvGet.setText("支付宝扣除0.6%手续费");
                }
                // Text equal to "0" is wiped, which re-enters this watcher with empty text and
                // takes the else branch above.
                if ("0".equals(etMoney.getText().toString())) {
                    etMoney.setText("");
                }
            }
        });
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etMoney.setText("");
            }
        });

        tvExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the empty check, so spaces alone count as no amount and the click
                // does nothing.
                final String amount = etMoney.getText().toString().trim();
                if (!"".equals(amount)) {
                    // The amount is parsed as a whole number and compared to the double balance,
                    // e.g. a balance of 120.5 allows 120 but not 121.
                    if (money >= Integer.parseInt(amount)) {
                        // Amounts below 50 are refused with a toast before any request is made.
                        if(Integer.parseInt(amount)>=50){
                            final LoadingDialog dialog = new LoadingDialog(WithdrawFundsActivity.this);
                            dialog.showIndicator();
                            // The account id from setData and the amount string go to the server;
                            // the callback posts to the main looper before it touches the dialog
                            // or shows toasts.
                            WxbHttpComponent.getInstance().getFounds(id, amount, new WxbHttpComponent.HttpCallback() {
                                @Override
                                public void exec(Response response) throws IOException {
                                    try {
                                        JSONObject object = new JSONObject(response.body().string());
                                        final int ret = object.getInt("errcode");
                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 0) {
                                                    dialog.hideIndicator();
                                                    // Sets the static change flags on the two fragment
                                                    // classes to 1 before this screen closes.
                                                    MyCoinFragment.COIN_CHANGE=1;
                                                    MyMoneyFragment.MONEY_CHANGE=1;
                                                    Toast.makeText(WithdrawFundsActivity.this, "提现成功", Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }else {
                                                    dialog.hideIndicator();
                                                    // The server's errcode is appended to the failure
                                                    // toast.
                                                    Toast.makeText(WithdrawFundsActivity.this, "提现失败"+ret, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A body that is not JSON or lacks errcode lands here and
                                        // gets the failure toast without a code.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.hideIndicator();
                                                Toast.makeText(WithdrawFundsActivity.this, "提现失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }else {
                            Toast.makeText(WithdrawFundsActivity.this, "提现金额不能低于50元", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(WithdrawFundsActivity.this, "账户余额不足", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        tvSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WithdrawFundsActivity.this, SetAlipayAccountActivity.class);
                // Request code 10 is matched in onActivityResult to reload the account.
                startActivityForResult(intent, 10);
            }
        });
    }

    /**
     * Previews the 0.6% fee and the net amount for a whole amount, e.g. 100 gives fee 0.60 and
     * 99.40 received, both to two places, with the net amount coloured through Html.fromHtml;
     * amounts under 50 show only the rate hint.
     */
    private void setWithdrawFee() {
        int amount = Integer.parseInt(etMoney.getText().toString().trim());
        double fee = amount * 0.006;
        double received = amount - fee;

        if(amount >=50){
            String feeText = String.format("%.2f", fee)+"元，实际到账为：";
            String receivedText = "<font color=\"#46c68b\">" + String.format("%.2f", received) + "</font>" + "元";
            tvGet.setText(Html.fromHtml("支付宝扣除0.6%手续费" + feeText + receivedText));
        }else {
            tvGet.setText("支付宝扣除0.6%手续费");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the set-account screen returns RESULT_OK; a cancelled screen leaves
        // the current view as it is.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            setData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the menu is empty; returning true still lets it be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen; every item, handled or not, returns
            // true.
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }
}
