/*
 * Backs a single-choice list of rows held as string maps. Each row shows its "name" when tag is 0
 * or its "keyword" for any other tag, with a check mark when its "is_checked" value is "1".
 * setCheckedPosition moves the mark by rewriting "is_checked" in the shared rows and refreshing,
 * and checkedPosition remembers the marked row. addData appends keyword rows, and getItemIds and
 * getItemKeyword read a row's "id" or "keyword".
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevex.certified.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowedAccountAdapter extends BaseAdapter {
    /**
     * Index of the row last marked by setCheckedPosition; it starts at 0, so the first call clears
     * row 0 whatever its state.
     */
    private int checkedPosition = 0;
    private int tag;

    public FollowedAccountAdapter(ArrayList<HashMap<String, String>> data,
                                  Context mContext, int tag) {
        this.tag = tag;
        // The caller's list is kept by reference, so addData and setCheckedPosition change the
        // caller's rows too.
        this.data = data;
        this.mContext = mContext;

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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_keyword_list,
                    null);

            holder.child_name = (TextView) convertView
                    .findViewById(R.id.account_name);
            holder.ivCheck = (ImageView) convertView
                    .findViewById(R.id.is_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, String> row = data.get(position);
        // Every row must carry "is_checked", since a missing value makes the equals call below
        // fail.
        String isChecked = row.get("is_checked");
        if (tag == 0) {
            holder.child_name.setText(row.get("name"));
        } else {
            holder.child_name.setText(row.get("keyword"));
        }
        convertView.setTag(holder);
        if (isChecked.equals("1")) {
            holder.ivCheck.setVisibility(View.VISIBLE);
        } else {
            holder.ivCheck.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        private TextView child_name;
        private ImageView ivCheck;
    }

    /**
     * Clears the old mark first, so at most one row set through here is checked. With -1 nothing
     * is marked and checkedPosition keeps the old index. The list must not be empty.
     */
    public void setCheckedPosition(int position) {
        data.get(checkedPosition).put("is_checked", "0");
        if (position != -1) {
            data.get(position).put("is_checked", "1");
            checkedPosition = position;
        }
        notifyDataSetChanged();
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public int getItemIds(int pos) {
        // Parses the row's "id" as an integer; rows added by addData carry no "id".
        return Integer.valueOf(((HashMap<String, String>) getItem(pos))
                .get("id"));
    }

    public String getItemKeyword(int pos) {
        String key = "";
        if (tag == 1) {
            key = data.get(pos).get("keyword");
        }
        return key;
    }

    public void addData(String keyword) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("keyword", keyword);
        map.put("is_checked", "0");
        data.add(map);
        notifyDataSetChanged();
    }

    private List<HashMap<String, String>> data;
    private Context mContext;
}
