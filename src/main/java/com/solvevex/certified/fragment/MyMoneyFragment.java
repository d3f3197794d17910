/*
 * Shows the user's money balance (available, frozen, total) and routes its rows to the exchange,
 * withdrawal, recharge and frozen-bill screens. onCreateView binds the views, starts a load and
 * sets the frozen row's listener. onResume reloads only when the public static MONEY_CHANGE flag
 * is 1, clearing it first. setData shows a loading indicator, parses the account response in the
 * HTTP callback, and posts the view updates, the dismissal and the money-dependent click listeners
 * to the main looper. onResume and onPause bracket the page for analytics.
 */
package com.solvevex.certified.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.expand_activity.ExchangeCoinActivity;
import com.solvevex.certified.activity.expand_activity.RechargeMoneyActivity;
import com.solvevex.certified.activity.expand_activity.UseCoinListActivity;
import com.solvevex.certified.activity.expand_activity.WithdrawFundsActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ Description :  金钱的FRAGMENT
 */
public class MyMoneyFragment extends Fragment {
    RelativeLayout rlGetMoney;
    RelativeLayout rlAddMoney;
    //转为金币
    RelativeLayout rlMoneytoCoin;
    //冻结中
    LinearLayout llIce;
    //设置余额
    TextView tvMoney;
    //冻结中
    TextView tvIce;
    TextView tvRemain;
    /**
     * Static, so all instances share it; only the value 1 triggers a reload, and onResume resets
     * it to 0 so one change causes one reload.
     */
    public static int MONEY_CHANGE=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_my_money, container, false);
        tvMoney=(TextView)view.findViewById(R.id.tv_enable_money);
        tvIce=(TextView)view.findViewById(R.id.tv_money_ice);
        tvRemain=(TextView)view.findViewById(R.id.tv_money_remain);
        rlAddMoney=(RelativeLayout)view.findViewById(R.id.rl_me_addfans);
        rlGetMoney=(RelativeLayout)view.findViewById(R.id.rl_me_getfans);
        rlMoneytoCoin=(RelativeLayout)view.findViewById(R.id.rl_me_account);
        llIce=(LinearLayout)view.findViewById(R.id.ll_money_ice);
        // Unlike the coin screen, every load here shows the indicator, the first one included.
        setData();
        // Does not depend on the balance, so it is set once here instead of inside setData; the
        // extras type 0, the title and key 70 are passed to the bill list as given.
        llIce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),UseCoinListActivity.class);
                intent.putExtra("type",0);
                intent.putExtra("title","冻结账单");
                MobclickAgent.onEvent(getActivity(), "RMB_FrozenAccount");
                intent.putExtra("key",70);
                startActivity(intent);
            }
        });
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        //判断是否需要重新加载余额
        if(MONEY_CHANGE==1){
            // Reset before reloading so later resumes do not refetch unless the flag is set again.
            MONEY_CHANGE=0;
            setData();
        }
        MobclickAgent.onPageStart("Account_RMBPage");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Account_RMBPage");
    }


    private  void  setData(){
        final LoadingDialog dialog =new LoadingDialog(getActivity());
        dialog.showIndicator("正在加载");
        // Uses the same account request as the coin screen but reads the userAccount object
        // instead of userCoin.
        WxbHttpComponent.getInstance().getAccountCoin(new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    final JSONObject jsonObject = new JSONObject(response.body().string());
                    final int ret=  jsonObject.getInt("errcode");
                    // Results are posted to the main looper because views may only be changed on
                    // the main thread, whatever thread runs exec.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 0) {
                                // Hidden before parsing so the indicator goes away even if reading
                                // userAccount fails below.
                                dialog.hideIndicator();
                                try {
                                    JSONObject object = jsonObject.getJSONObject("userAccount");
                                    // Parsed first as a double so the same value goes to all three
                                    // target screens; if enable_money is missing or not numeric,
                                    // getDouble throws before any text is set and no row listener
                                    // is attached.
                                    final double money= object.getDouble("enable_money");
                                    // Each of these getString calls throws if its key is missing,
                                    // which leaves the later fields and all three listeners unset.
                                    tvMoney.setText(object.getString("enable_money"));
                                    tvIce.setText(object.getString("freeze_money"));
                                    tvRemain.setText(object.getString("total_money"));
                                    // Listeners are replaced on each successful load, so they
                                    // carry the latest money value.
                                    rlMoneytoCoin.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MobclickAgent.onEvent(getActivity(), "ConvertibleIntoGold");
                                            Intent intent = new Intent(getActivity(),ExchangeCoinActivity.class);
                                            intent.putExtra("type",0);
                                            intent.putExtra("money",money);
                                            // The result for request code 10 reaches
                                            // onActivityResult, which only calls the superclass
                                            // and does not refresh the balance itself.
                                            startActivityForResult(intent,10);
                                        }
                                    });
                                    rlGetMoney.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MobclickAgent.onEvent(getActivity(), "Recharge");
                                            Intent intent = new Intent(getActivity(),WithdrawFundsActivity.class);
                                            intent.putExtra("type",0);
                                            intent.putExtra("money",money);
                                            startActivity(intent);
                                        }
                                    });
                                    rlAddMoney.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MobclickAgent.onEvent(getActivity(), "Withdrawals");
                                            Intent intent = new Intent(getActivity(),RechargeMoneyActivity.class);
                                            intent.putExtra("money",money);
                                            startActivity(intent);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                // A non-zero errcode leaves the previous values and listeners in
                                // place.
                                dialog.hideIndicator();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Reached when the body is not JSON or has no integer errcode; the indicator
                    // is still dismissed on the main thread. An IOException from reading the body
                    // leaves exec with the indicator still showing.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.hideIndicator();
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
