/*
 * Grid adapter for article categories that highlights one position. getView inflates a fresh cell
 * on every call and shows the category name. The cell at selectPos gets white text on the selected
 * background, and the others get the unselected color and background. setSelectPos, add and delete
 * each change state and then refresh the grid.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.db.ArticleCategory;

import java.util.List;

public class ArticleCategorysAdapter extends BaseAdapter {
    private List<ArticleCategory> data;
    private Context mContext;
    /**
     * Index of the highlighted cell, 0 by default. add and delete do not adjust it, so after an
     * earlier item is removed the highlight falls on whatever now sits at this index.
     */
    private int selectPos = 0;

    public ArticleCategorysAdapter(List<ArticleCategory> list, Context context) {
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
        // convertView is never reused; a new cell is inflated for every position on each redraw.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gv_arc, parent, false);
        try {
            TextView textView = (TextView) convertView.findViewById(R.id.tv_arc_acc);
            final ArticleCategory category = data.get(position);
            textView.setText(category.getCategory());
            if (selectPos == position) {
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundResource(R.drawable.bg_swap_article2);

            } else {
                textView.setTextColor(mContext.getResources().getColor(R.color.material_chose_ok));
                textView.setBackgroundResource(R.drawable.bg_swap_article);
            }

        } catch (Exception e) {

        }

        return convertView;
    }

    public void setSelectPos(int selectPos) {
        this.selectPos = selectPos;
        notifyDataSetChanged();
    }

    public int getSelectPos() {
        return selectPos;
    }

    public void add(ArticleCategory category) {
        data.add(category);
        notifyDataSetChanged();
    }
    public void delete(ArticleCategory category) {
        // Removes the first element that category's equals matches. If none matches, nothing is
        // removed, but the grid still refreshes.
        data.remove(category);
        notifyDataSetChanged();
    }


}
