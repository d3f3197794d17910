/*
 * List adapter for keyword rows: each row shows a map's "keyword" with a delete icon, and the
 * check icon is hidden. Tapping delete shows a loading dialog and calls
 * WxbHttpComponent.delKeyword with the row's "id" on a new thread. Each handled outcome is posted
 * back to the main looper to close the dialog. On success the adapter broadcasts "Remove_Keywords"
 * and sets KeywordFragment.Login_State to 1. The adapter does not remove the row from its own list
 * here.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.KeywordFragment;
import com.solvevex.certified.utils.ToastUtils;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleKeywordAdapter extends BaseAdapter {
    /**
     * Chosen index, 0 by default. Every removal resets it to 0, and getView does not read it.
     */
    private int choosePosition = 0;
    private ArrayList<HashMap<String, String>> data;
    private Context mContext;



    public ArticleKeywordAdapter(ArrayList<HashMap<String, String>> list, Context context) {
        data = list;
        mContext = context;

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so each call also attaches a fresh delete listener.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fans_group, parent, false);
        try {


                TextView tvFansGroupItem = (TextView) convertView.findViewById(R.id.item_fans_group);
                ImageView ivItemCheck = (ImageView) convertView.findViewById(R.id.iv_item_fans_check);
                ImageView ivDelFan = (ImageView) convertView.findViewById(R.id.iv_item_fans_del);
                ivItemCheck.setVisibility(View.GONE);
                ivDelFan.setVisibility(View.VISIBLE);
                Map<String, String> map= data.get(position);
                tvFansGroupItem.setText(map.get("keyword"));
                // The id is captured at bind time, so a tap deletes the keyword this row showed
                // when it was last drawn.
                final String id = map.get("id");
                ivDelFan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(MyApplication.getMyContext(), "Keyword_Delete");
                        final LoadingDialog dialog = new LoadingDialog(mContext);
                        dialog.showIndicator("正在删除...");
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {

                                // The network call runs off the main thread. Closing the dialog,
                                // the broadcast and the toast are all posted through a Handler on
                                // the main looper, because views may only be touched there.
                                try {
                                    MobclickAgent.onEvent(mContext, "Keyword_Delete");
                                    JSONObject result = WxbHttpComponent.getInstance().delKeyword(id);
                                    // Success requires an errcode field equal to 0. A missing
                                    // errcode or any other value takes the failure branch, which
                                    // only closes the dialog and shows no message.
                                    if (result.has("errcode") && result.getInt("errcode") == 0) {  //删除成功
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //发送广播刷新列表
                                                Intent intent = new Intent("Remove_Keywords");
                                                mContext.sendBroadcast(intent);
                                                dialog.hideIndicator();
                                                KeywordFragment.Login_State=1;
                                            }
                                        });

                                    } else {
                                        //删除失败

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.hideIndicator();

                                            }
                                        });
                                    }


                                } catch (IOException | JSONException e) {
                                    // IO and JSON errors close the dialog and show the 删除失败 toast
                                    // on the main thread.
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.hideIndicator();
                                            ToastUtils.showToast(mContext, "删除失败");
                                        }
                                    });
                                }
                            }
                        };
                        new Thread(runnable).start();
                    }
                });


        } catch (Exception e) {

        }

        return convertView;
    }


    /**
     * 装载关键词
     */
    public void setData(ArrayList<HashMap<String, String>> mData) {
        // Appends after the existing rows rather than replacing them, then refreshes.
        data.addAll(mData);
        notifyDataSetChanged();
    }
    /**
     * pos is not used; the map is always appended at the end of the list.
     */
    public void addData(HashMap<String,String> map, int pos) {
        data.add(map);
        notifyDataSetChanged();

    }



    /**
     * pos must be a valid index. The chosen position is reset to 0 before the row is removed and
     * the list redrawn.
     */
    public void removeData(int pos){
        choosePosition = 0;
        data.remove(pos);
        notifyDataSetChanged();
    }


    /**
     * 设置已选择的位置
     */
    public void setChoosePosition(int pos){
        choosePosition = pos;
        notifyDataSetChanged();
    }
    public int getChoosePosition(){
        return choosePosition;
    }

}
