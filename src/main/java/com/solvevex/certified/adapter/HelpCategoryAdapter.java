/*
 * Shows one "title" per row for help categories and the entries under them. Rows are maps of
 * strings held in the list passed to the constructor. setData appends to that list and refreshes.
 * Row views cache their title TextView in a tag.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvevex.certified.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Description: 帮助分类及分类下条目的列表，每行显示 "title"
 */
public class HelpCategoryAdapter extends BaseAdapter {

    /**
     * Held as passed and grown by setData, so the caller's list grows too.
     */
    private ArrayList<HashMap<String, String>> data;
    private Context mContext;

    public HelpCategoryAdapter(ArrayList<HashMap<String, String>> data, Context mContext) {
        this.data = data;
        this.mContext = mContext;
    }

    public static class ViewHolder {
        public TextView tvTitle;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflated only for new rows; recycled rows reuse the cached TextView from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_help_category, parent, false);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_help_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A row without a "title" key sets null text.
        viewHolder.tvTitle.setText(data.get(position).get("title"));
        return convertView;
    }

    // 追加数据，同时刷新ListView
    public void setData(ArrayList<HashMap<String, String>> rows) {
        this.data.addAll(rows);
        this.notifyDataSetChanged();
    }
}
