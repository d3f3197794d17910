/*
 * Shows group rows ("group_name", "group_num", "group_id") in item_fans_group views, each with a
 * check icon whose meaning depends on the tag mode. Mode 0 checks the row at choosePosition, mode
 * 1 checks the row whose group_id equals chooseId, and any other mode hides the icon.
 * setChoosePosition, removeData, addData and setData change the list or the selection and redraw.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvevex.certified.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 粉丝分组管理页面绑定数据
 */
public class FollowGroupAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> data;
    private Context mContext;
    /**
     * Starts at 0, so in mode 0 the first row is checked until setChoosePosition is called.
     */
    private int choosePosition = 0;
    private String chooseId;
    /**
     * The selection mode set at construction; setChoosePosition forces it to 0.
     */
    private int tag;

    public FollowGroupAdapter(ArrayList<HashMap<String, String>> data,String chooseId, Context mContext,int tag) {
        this.chooseId = chooseId;
        this.data = data;
        this.mContext = mContext;
        this.tag = tag;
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
        // Inflates a new view on every call and ignores convertView, so no state carries over from
        // a recycled row.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fans_group, parent, false);
        // Any exception while binding is swallowed and the partly filled view is still returned.
        // For example, a row without "group_id" in mode 1 throws NullPointerException at equals
        // and keeps the layout's default icon.
        try {
            // UI初始化
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_fans_item);
            TextView tvName = (TextView) convertView.findViewById(R.id.item_fans_group);
            TextView tvNum = (TextView) convertView.findViewById(R.id.item_fans_group_num);
            ImageView ivTag = (ImageView) convertView.findViewById(R.id.iv_item_fans_check);

            // 数据绑定
            Map<String, String> map = data.get(position);
            tvName.setText(map.get("group_name"));
            // Example: group_num "12" shows "（12）".
            tvNum.setText("（" + map.get("group_num") + "）");
            String groupId = map.get("group_id");
            if(tag == 0) {  // 直接点击分组名
                // 判断是否设置为默认选中项，默认是设置第一项为选中项
                if (choosePosition == position) {
                    ivTag.setImageResource(R.mipmap.mass_voice_selected);
                } else {
                    ivTag.setImageResource(R.mipmap.mass_voice_not_selected);
                }
            }else if (tag == 1){
                if(groupId.equals(chooseId)){
                    ivTag.setImageResource(R.mipmap.mass_voice_selected);
                } else {
                    ivTag.setImageResource(R.mipmap.mass_voice_not_selected);
                }
            } else {
                ivTag.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
        return convertView;
    }

    // 追加数据，同时刷新ListView
    public void setData(ArrayList<HashMap<String, String>> groupData) {
        this.data.addAll(groupData);
        this.notifyDataSetChanged();
    }

    // 往列表中新插入一条数据
    public void addData( HashMap<String, String> adata, int position) {
        // Appends the row at the end of the list and redraws.
        data.add(adata);
        this.notifyDataSetChanged();
    }

    // 移除组数据，同时刷新ListView
    public void removeData( int position) {
        // Resets the selection to the first row, because after removal the old index may point
        // past the end or at another group.
        choosePosition = 0;
        data.remove(position);
        this.notifyDataSetChanged();
    }

    // 设置选中哪一个item项
    public void setChoosePosition(int choosePosition) {
        // Switches to position-based selection, even if the adapter was built in mode 1 or another
        // mode.
        tag = 0;
        this.choosePosition = choosePosition;
        this.notifyDataSetChanged();
    }

    public int getChoosePosition() {
        return choosePosition;
    }
}
