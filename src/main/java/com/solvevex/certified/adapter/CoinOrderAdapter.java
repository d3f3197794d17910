/*
 * Binds a list of money or coin bill rows, each a string map, into item_coin_list rows for a
 * ListView, reusing inflated rows through a ViewHolder kept in the view tag. getView fills the
 * title, time and an optional month header, then picks an icon, a signed amount and a color from
 * the row's numeric type, using one of two tables chosen by listType. Tapping a row opens
 * CoinOrderDetailsActivity with that row's id. setData appends to the shared list and redraws, and
 * clear swaps in a fresh empty list and redraws.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.activity.expand_activity.CoinOrderDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 币列表页面数据绑定
 */
public class CoinOrderAdapter extends BaseAdapter {

    /**
     * Rows are string maps read by key: "remark", "create_time", "id", "type", "income", "pay",
     * optional "month" and "fee". listType (0 money, 1 coins) picks the type table getView uses.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Used to inflate rows, resolve colors and start the details activity.
     */
    private Context mContext;
    /**
     * Fixed at construction: 0 selects the money table in getView and any other value selects the
     * coin table; it is also sent as the "type" extra.
     */
    private int listType;

    /**
     * The list is kept by reference, so setData grows the caller's list until clear replaces it.
     */
    public CoinOrderAdapter(ArrayList<HashMap<String, String>> data, Context mContext, int listType) {
        this.data = data;
        this.listType = listType;
        this.mContext = mContext;
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated.
     */
    public static class ViewHolder {
        public RelativeLayout item;
        public TextView tvName;
        public TextView tvTime;
        public TextView tvCoin;
        public TextView tvMonth;
        public View div;
        public ImageView iv;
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
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflates against parent with attachToRoot false, so layout params come from the
            // ListView while the adapter returns the view itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_coin_list, parent, false);
            // This tag is read back in the else branch when the view is reused.
            convertView.setTag(viewHolder);
            viewHolder.item = (RelativeLayout) convertView.findViewById(R.id.rl_coin_list);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_coin_title);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_coin_time);
            viewHolder.tvCoin = (TextView) convertView.findViewById(R.id.tv_coin_num);
            viewHolder.div = convertView.findViewById(R.id.view_month_div);
            viewHolder.tvMonth = (TextView) convertView.findViewById(R.id.tv_coinlist_month);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv_coin_title);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 数据绑定
        Map<String, String> map = data.get(position);

        // The title is reset from remark on every bind, so a recycled row that showed the fixed
        // type-20 money title gets its own remark back before the switch runs.
        viewHolder.tvName.setText(map.get("remark"));
        viewHolder.tvTime.setText(map.get("create_time"));
        // A row that carries "month" starts a new month group, so the header and divider are
        // shown; for example, month "3" shows "3月". Rows without it hide both, which also clears a
        // header left on a recycled view.
        if (map.containsKey("month")){
            viewHolder.tvMonth.setVisibility(View.VISIBLE);
            viewHolder.div.setVisibility(View.VISIBLE);
            viewHolder.tvMonth.setText(map.get("month") + "月");
        }else {
            viewHolder.tvMonth.setVisibility(View.GONE);
            viewHolder.div.setVisibility(View.GONE);
        }

        final String id = map.get("id");
        // Each row needs a numeric "type". A missing or non-numeric value makes parseInt throw
        // NumberFormatException, and the bind fails.
        final int type = Integer.parseInt(map.get("type"));
        // A new listener is set on each bind, so a recycled row opens the id of the row it now
        // shows, captured in the final id.
        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CoinOrderDetailsActivity.class);
                intent.putExtra("id", id);
                // The "type" extra carries the list's type, not the row's own type.
                intent.putExtra("type", listType);
                mContext.startActivity(intent);
            }
        });
        // Fee defaults to empty, so only money rows of type 80 whose map has a non-empty "fee" get
        // the fee suffix.
        String fee = "";
        if (map.containsKey("fee")){
            fee = map.get("fee");
        }
        // 根据不同的状态，设置不同的样式
        if (listType == 0) {
            // Money bills: the sign and color come from the type, and the amount comes from
            // "income" or "pay" as each case says.
            switch (type) {
                case 10:
                    viewHolder.iv.setImageResource(R.mipmap.icon_zengsong);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                // Type 20 in the money table also replaces the remark title with a fixed label.
                case 20:
                    viewHolder.tvName.setText("支付宝充值");
                    viewHolder.iv.setImageResource(R.mipmap.icon_zhifubao);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                case 30:
                    viewHolder.iv.setImageResource(R.mipmap.icon_xiaofei);
                    viewHolder.tvCoin.setText("-" + map.get("pay"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.red_cancle));
                    break;
                case 40:
                    viewHolder.iv.setImageResource(R.mipmap.icon_zhuangqu);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                case 50:
                    viewHolder.iv.setImageResource(R.mipmap.icon_kouchu);
                    viewHolder.tvCoin.setText("-" + map.get("pay"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.red_cancle));
                    break;
                case 60:
                    viewHolder.iv.setImageResource(R.mipmap.icon_tuihuan);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                // Type 70 shows a "--" placeholder instead of an amount, in the history_voice_text
                // color.
                case 70:
                    viewHolder.iv.setImageResource(R.mipmap.icon_dongjie);
                    viewHolder.tvCoin.setText("--");
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.history_voice_text));
                    break;
                case 80:
                    // Example: pay "100" with fee "2" gives "-100（手续费2元）", and with no fee the
                    // text is just "-100".
                    if (!"".equals(fee)){
                        viewHolder.tvCoin.setText("-" + map.get("pay") + "（手续费" + fee + "元）");
                    }else {
                        viewHolder.tvCoin.setText("-" + map.get("pay"));
                    }
                    viewHolder.iv.setImageResource(R.mipmap.icon_tixian);
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.red_cancle));
                    break;
                case 90:
                    viewHolder.iv.setImageResource(R.mipmap.icon_duihuanrenminbi);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                case 95:
                    viewHolder.iv.setImageResource(R.mipmap.icon_duihuanjinbi);
                    viewHolder.tvCoin.setText("-" + map.get("pay"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.red_cancle));
                    break;
                // Other types set no icon, amount or color here.
                default:
                    break;
            }
        }else {
            // Coin bills: 20 and 80 differ from the money table, 75 is added, and 90
            // and 95 are not handled.
            switch (type) {
                case 10:
                    viewHolder.iv.setImageResource(R.mipmap.icon_zengsong);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                // In the coin table, type 20 keeps the remark title and is shown as a credit.
                case 20:
                    viewHolder.iv.setImageResource(R.mipmap.icon_duihuanjinbi);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                case 30:
                    viewHolder.iv.setImageResource(R.mipmap.icon_xiaofei);
                    viewHolder.tvCoin.setText("-" + map.get("pay"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.red_cancle));
                    break;
                case 40:
                    viewHolder.iv.setImageResource(R.mipmap.icon_zhuangqu);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                case 50:
                    viewHolder.iv.setImageResource(R.mipmap.icon_kouchu);
                    viewHolder.tvCoin.setText("-" + map.get("pay"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.red_cancle));
                    break;
                case 60:
                    viewHolder.iv.setImageResource(R.mipmap.icon_tuihuan);
                    viewHolder.tvCoin.setText("+" + map.get("income"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.gobal_color));
                    break;
                case 70:
                    viewHolder.iv.setImageResource(R.mipmap.icon_dongjie);
                    viewHolder.tvCoin.setText("--");
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.history_voice_text));
                    break;
                // Type 75 shows the same placeholder as 70 but with its own icon.
                case 75:
                    viewHolder.iv.setImageResource(R.mipmap.icon_jiedong);
                    viewHolder.tvCoin.setText("--");
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.history_voice_text));
                    break;
                // Coin type 80 is a plain debit with no fee suffix.
                case 80:
                    viewHolder.iv.setImageResource(R.mipmap.icon_duihuanrenminbi);
                    viewHolder.tvCoin.setText("-" + map.get("pay"));
                    viewHolder.tvCoin.setTextColor(mContext.getResources().getColor(R.color.red_cancle));
                    break;
                default:
                    break;
            }
        }
        return convertView;
    }

    // 追加数据，同时刷新ListView
    public void setData(ArrayList<HashMap<String, String>> groupData) {
        // Appends to the list given to the constructor, or to the one made by clear, and redraws.
        this.data.addAll(groupData);
        this.notifyDataSetChanged();
    }

    // 清除ListView数据
    public void clear() {
        // Replaces the reference instead of clearing in place, so the caller's original list keeps
        // its rows and later setData calls fill the new list.
        this.data = new ArrayList<HashMap<String, String>>();
        this.notifyDataSetChanged();
    }
}
