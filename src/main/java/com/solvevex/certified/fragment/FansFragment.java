/*
 * Shows the current account's fans in a pull-to-refresh list, fetched from the server one page at
 * a time, and switches between the list and an empty view. onCreateView wires the views, reads the
 * current account and calls setListAdapter, which resets to page 1, installs a fresh adapter and
 * requests the first page. Pulling down reloads page 1 and pulling up requests the next page. Each
 * response is parsed in the HTTP callback and applied on the main looper, where page 1 replaces
 * the rows and later pages append. A receiver on the application context rebuilds the list when
 * the account-swap broadcast arrives, and onDestroyView unregisters it.
 */
package com.solvevex.certified.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.msg_activity.AuthorChatActivity;
import com.solvevex.certified.activity.msg_activity.SearchFansActivity;
import com.solvevex.certified.adapter.FansListItemAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.entity.FansEntity;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.ConfirmDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansFragment extends Fragment {

    PullToRefreshListView lvMessagesList;
    FansListItemAdapter authorMessageAdapter;
    private LinearLayout llCont;
    private LinearLayout llSearch;
    private LinearLayout llNoCont;
    private TextView tvAuthor;
    TextView tvNoData;
    /**
     * Last page requested, 1-based. setListAdapter and pull-down reset it to 1, and pull-up
     * increments it before requesting. The response callback never reads this field: it uses the
     * page passed to loadAuthorMessage.
     */
    int page = 1;

    private Gson gson;
    /**
     * Account whose fans are loaded by setListAdapter. It is set at view creation and replaced on
     * each swap broadcast, while the pull handlers read the current account from WebchatComponent
     * instead.
     */
    private CurAccount account;
    private BroadcastReceiver mBroadcastReceiver;

    public FansFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View messagesView = inflater.inflate(R.layout.fragment_fan, container, false);
        lvMessagesList = (PullToRefreshListView) messagesView.findViewById(R.id.plv_messages_list);
        tvNoData = (TextView) messagesView.findViewById(R.id.tv_load_more);
        llNoCont = (LinearLayout) messagesView.findViewById(R.id.ll_article_nocontent);
        llCont =  ((LinearLayout) messagesView.findViewById(R.id.ll_msg_cont));
        tvAuthor = (TextView) messagesView.findViewById(R.id.btn_arc_attention);
        llSearch = (LinearLayout) messagesView.findViewById(R.id.rl_search);
        bindView();
        gson = new Gson();
        account = WebchatComponent.getCurrentAccountInfo();
        // False lets the authorisation dialog appear if this first load reports errcode 1.
        setListAdapter(false);
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SWAP_CURRENT_ACCOUNT");
        // Registered on the application context, so it must be unregistered there too, which
        // onDestroyView does.
        MyApplication.getMyContext().registerReceiver(mBroadcastReceiver,intentFilter);
        return messagesView;
    }

    /**
     * Rebuilds the list for the account field. If the user is logged out or there is no account,
     * only the empty view is shown and no request is made. swapAccount is passed through as swap,
     * so a rebuild caused by a swap never shows the authorisation dialog.
     */
    private void setListAdapter(boolean swapAccount) {
        llNoCont.setVisibility(View.GONE);
        if (WxbHttpComponent.getInstance().isLoggedIn()){
            llCont.setVisibility(View.VISIBLE);
            if (account !=null){
                page = 1;
                // A new empty adapter drops any rows from a previous account at once, before the
                // first page arrives.
                authorMessageAdapter = new FansListItemAdapter(MyApplication.getMyContext(), new ArrayList<FansEntity>());
                lvMessagesList.setAdapter(authorMessageAdapter);
                loadAuthorMessage(page, account,true,swapAccount);
                // The refresh listener is set again on every rebuild, and the new one replaces the
                // old.
                pulltoRefresh();
            }else{
                llNoCont.setVisibility(View.VISIBLE);
                llCont.setVisibility(View.GONE);
            }
        }else{
            llNoCont.setVisibility(View.VISIBLE);
            llCont.setVisibility(View.GONE);
        }
    }


    /**
     * The page parameter hides the field, so the callback applies rows for the page this request
     * asked for even if the field has moved on. A null account returns before any request is sent.
     */
    private void loadAuthorMessage(final int page, CurAccount currentAccount, final boolean frist , final boolean swap){
        if (currentAccount==null) return;
        WxbHttpComponent.getInstance().getFansListAction(currentAccount.getWx_origin_id(), page,"",new WxbHttpComponent.HttpCallback() {
            @Override
            public void exec(Response response) throws IOException {
                try {
                    // Parsing happens in the callback itself. Only view changes are posted to the
                    // main looper, because Android views may be touched only on that thread.
                    final JSONObject jsonObject = new JSONObject(response.body().string());
                    final int ret = jsonObject.getInt("errcode");
                    // errcode 1 (account not authorised) has no rows and takes the empty-list
                    // path, which prompts for authorisation.
                    if (ret==0 || ret==1) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // For errcode 1 an empty array stands in for "data", so that
                                    // key is never read and the flow falls into the empty-list
                                    // branch.
                                    JSONArray jsonArray = ret == 1 ? new JSONArray() : jsonObject.getJSONArray("data");
                                    if (jsonArray.length() > 0) {
                                        List<FansEntity> profileList = new ArrayList<>();
                                        for (int position = 0; position < jsonArray.length(); position++) {
                                            FansEntity entity = gson.fromJson(jsonArray.getJSONObject(position).toString(), FansEntity.class);
                                            profileList.add(entity);
                                        }
                                        // On page 1 the old rows are cleared before adding, so a
                                        // pull-down refresh replaces the list instead of appending
                                        // a duplicate first page. The search bar is shown once
                                        // there is data.
                                        if (page==1){
                                            authorMessageAdapter.clear();
                                            llSearch.setVisibility(View.VISIBLE);
                                        }
                                        authorMessageAdapter.add(profileList);
                                        tvNoData.setVisibility(View.GONE);
                                    } else {
                                        // An empty page 1 hides the search bar and shows the
                                        // no-data text. An empty later page changes nothing: for
                                        // example, pulling up to page 3 with no rows keeps the
                                        // rows of pages 1 and 2.
                                        if (page == 1) {
                                            llSearch.setVisibility(View.GONE);
                                            tvNoData.setVisibility(View.VISIBLE);
                                        }
                                        if (ret == 1) {
                                            // swap is true for every pull refresh and every
                                            // account swap, so the dialog can appear only on the
                                            // first load from onCreateView.
                                            if (!swap){
                                                ConfirmDialog.showDialog(getActivity(), "提示", "授权过的公众号可实时接收粉丝消息，已授权过的去更新授权后即可",
                                                        "去授权", new ConfirmDialog.SureCallback() {
                                                            @Override
                                                            public void exec() throws IOException {
                                                                ToolUtil.toAccountAuthorQrcode(getActivity());
                                                            }
                                                        }, new ConfirmDialog.CancleCallback() {
                                                            @Override
                                                            public void exec() throws IOException {

                                                            }
                                                        });
                                            }
                                            // With errcode 1 the whole content area gives way to
                                            // the empty view, even when the dialog was suppressed.
                                            llCont.setVisibility(View.GONE);
                                            llNoCont.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    // Every branch ends by stopping the refresh indicator,
                                    // including the error ones below, so a pull never leaves it
                                    // spinning.
                                    lvMessagesList.onRefreshComplete();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    lvMessagesList.onRefreshComplete();
                                }
                            }
                        });
                    }else{
                        // For any other errcode the list stays unchanged and only the indicator
                        // is stopped.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                lvMessagesList.onRefreshComplete();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lvMessagesList.onRefreshComplete();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void bindView() {
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchFansIntent = new Intent(getActivity(),SearchFansActivity.class);
                startActivity(searchFansIntent);
            }
        });
        // The authorisation-QR shortcut works only for a logged-in user; otherwise the click does
        // nothing.
        tvAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WxbHttpComponent.getInstance().isLoggedIn()) {
                    ToolUtil.toAccountAuthorQrcode(getActivity());
                }
            }
        });
        lvMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                Intent it = new Intent(getActivity(), AuthorChatActivity.class);
                // The row's fan data comes from the ViewHolder kept in the row's tag. A row
                // without a tag opens no chat, but the analytics event below is logged for every
                // click.
                FansListItemAdapter.ViewHolder viewHolder = (FansListItemAdapter.ViewHolder) view.getTag();
                if (viewHolder!=null){
                    FansEntity fansEntity = viewHolder.mData;
                    Bundle bundle = new Bundle();
                    bundle.putString("id", fansEntity.getOpenid());
                    bundle.putString("nick_name", fansEntity.getNickname());
                    bundle.putString("headimgurl", fansEntity.getHeadimgurl());
                    // The account is read fresh from WebchatComponent, not from the field.
                    it.putExtra("account",WebchatComponent.getCurrentAccountInfo());
                    it.putExtras(bundle);
                    // Request code 101 is the one onActivityResult checks.
                    startActivityForResult(it, 101);
                }
                MobclickAgent.onEvent(MyApplication.getMyContext(),"XX_XXLBjinruliaoLTCK");
            }
        });
    }

    private void pulltoRefresh() {
        // BOTH enables pull-down, which reloads, and pull-up, which loads more.
        lvMessagesList.setMode(PullToRefreshBase.Mode.BOTH);
        lvMessagesList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                page = 1;
                loadAuthorMessage(page, WebchatComponent.getCurrentAccountInfo(),false,true);
            }
            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pre-increment: after page 2 is shown, a pull-up sets page to 3 and requests 3.
                loadAuthorMessage(++page, WebchatComponent.getCurrentAccountInfo(),false,true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (101 == requestCode) {
            getActivity();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guards against a view destroyed without onCreateView having set the receiver.
        if (mBroadcastReceiver!=null)
        MyApplication.getMyContext().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Inner (non-static) class so it can replace the fragment's account and rebuild the list.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SWAP_CURRENT_ACCOUNT".equals(action)) {
                account = WebchatComponent.getCurrentAccountInfo();
                // True keeps the authorisation dialog from popping up when switching accounts.
                setListAdapter(true);
            }
        }
    }
}
