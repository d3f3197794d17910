/*
 * Shows the user's coin balances (available, paid out, frozen, total and an optional gifted
 * amount) read from the account response, and sets the account row to open the exchange screen
 * with the available coin count. onCreateView binds the views and starts a load with no indicator.
 * onResume reloads with a loading indicator only when the public static COIN_CHANGE flag is 1,
 * clearing it first. setData parses the response inside the HTTP callback, then posts all view
 * updates and the dialog dismissal to the main looper. onResume and onPause bracket the page for
 * analytics.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.expand_activity.ExchangeCoinActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ Description :  余额的FRAGMENT
 */
public class MyCoinFragment  extends Fragment {


    RelativeLayout rlAddMoney;
    /**
     * Static, so every instance shares it; only the value 1 triggers a reload in onResume, which
     * resets it to 0 so one change causes one reload.
     */
    public static int COIN_CHANGE =0;
    //设置金币余额
    TextView tvCoin;
    //已使用
    TextView tvUsed;
    //冻结中
    TextView tvIce;
    //剩余
    TextView tvRemain;
    //赠送
    TextView tvGave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_my_coins, container, false);
        tvCoin=(TextView)view.findViewById(R.id.tv_enable_money);
        tvUsed=(TextView)view.findViewById(R.id.tv_money_used);
        tvGave=(TextView)view.findViewById(R.id.tv_give_money);
        tvIce=(TextView)view.findViewById(R.id.tv_money_ice);
        tvRemain=(TextView)view.findViewById(R.id.tv_money_remain);
        rlAddMoney=(RelativeLayout)view.findViewById(R.id.rl_me_account);
        // The first load passes no dialog, so nothing is shown and every hideIndicator call in
        // setData is skipped by its null check.
        setData(null);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        //判断是否需要重新加载金币余额
        if(COIN_CHANGE==1){
            // Cleared before loading so a later resume does not refetch unless the flag is set to
            // 1 again.
            COIN_CHANGE=0;
            final LoadingDialog dialog =new LoadingDialog(getActivity());
            dialog.showIndicator("正在加载...");
            setData(dialog);
        }
        MobclickAgent.onPageStart("Account_GoldPage");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Account_GoldPage");
    }
    /**
     * dialog may be null; when given, it is hidden on each path that parses the body, whether
     * errcode is 0 or non-zero or the JSON cannot be read. An IOException from reading the body
     * leaves exec without hiding it.
     */
    private  void  setData(final LoadingDialog dialog){
        WxbHttpComponent.getInstance().getAccountCoin(new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    final JSONObject jsonObject = new JSONObject(response.body().string());
                    final int ret=  jsonObject.getInt("errcode");
                    // Views may only be changed on the main thread, so the results are handed to
                    // the main looper whatever thread runs exec.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 0) {
                                try {
                                    if(dialog!=null)
                                        dialog.hideIndicator();
                                    JSONObject object = jsonObject.getJSONObject("userCoin");
                                    // A missing key leaves the field blank instead of throwing.
                                    tvCoin.setText(object.has("enable_number") ? object.getString("enable_number") : "");
                                    tvUsed.setText(object.has("total_pay_number") ? object.getString("total_pay_number") : "");
                                    tvIce.setText(object.has("freeze_number") ? object.getString("freeze_number") : "");
                                    tvRemain.setText(object.has("total_number") ? object.getString("total_number") : "");
                                    // A missing give_number defaults to "0", which, like an
                                    // explicit "0", leaves tvGave with its layout text; for "5" it
                                    // shows （含5赠送）.
                                    String gave=object.has("give_number")?object.getString("give_number"):"0";
                                    if(!"0".equals(gave)) {
                                        tvGave.setText("（含" + gave + "赠送）");
                                    }
                                    // A missing key yields 0; if enable_number is not an integer
                                    // value, getInt throws, the catch below runs, and the click
                                    // listener is not attached although the texts above are
                                    // already set.
                                    final int coin=object.has("enable_number")?object.getInt("enable_number"):0;
                                    // Replaced on each successful load, so the latest coin count
                                    // is the one passed.
                                    rlAddMoney.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(),ExchangeCoinActivity.class);
                                            intent.putExtra("type",1);
                                            intent.putExtra("money",coin);
                                            // The result for request code 10 reaches
                                            // onActivityResult, which only calls the superclass
                                            // and does not refresh the balance.
                                            startActivityForResult(intent,10);
                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                // On a non-zero errcode the views keep their previous values.
                                if(dialog!=null)
                                    dialog.hideIndicator();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Reached when the body is not a JSON object or has no integer errcode.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(dialog!=null)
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
