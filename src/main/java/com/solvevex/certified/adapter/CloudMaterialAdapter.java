/*
 * Lists cloud material items, each showing a creation time and up to eight article slots. The slot
 * views are found once per inflated row through four parallel id arrays and stored in ViewHolder
 * lists at the same index. getView fills the first articles.length slots and hides and clears the
 * others, so recycled rows never keep an earlier item's articles. addAllData appends JSON objects
 * and clear empties the list, both refreshing the view.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.ToolUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端素材列表。每项为 getCloudMaterial 返回的 {news:{id, create_time}, articles:[{id, title, fileid}]}，
 * 最多显示 8 篇文章
 */
public class CloudMaterialAdapter extends BaseAdapter {
    /**
     * The caller's list is held as passed, so addAllData and clear also change that list.
     */
    protected List<JSONObject> mData;
    protected Context mContext;
    /**
     * The four id arrays are parallel: index i is slot i+1 in each, and each has eight entries to
     * match the loop bound of 8.
     */
    private int[] iDividerRID = new int[] {R.id.article_divider_1, R.id.article_divider_2, R.id.article_divider_3, R.id.article_divider_4, R.id.article_divider_5, R.id.article_divider_6, R.id.article_divider_7, R.id.article_divider_8};
    private int[] iLayoutRID = new int[] {R.id.article_layout_1, R.id.article_layout_2, R.id.article_layout_3, R.id.article_layout_4, R.id.article_layout_5, R.id.article_layout_6, R.id.article_layout_7, R.id.article_layout_8};
    private int[] iTitleRID = new int[] {R.id.article_title_1, R.id.article_title_2, R.id.article_title_3, R.id.article_title_4, R.id.article_title_5, R.id.article_title_6, R.id.article_title_7, R.id.article_title_8};
    private int[] iCoverImageRID = new int[] {R.id.article_cover_image_1, R.id.article_cover_image_2, R.id.article_cover_image_3, R.id.article_cover_image_4, R.id.article_cover_image_5, R.id.article_cover_image_6, R.id.article_cover_image_7, R.id.article_cover_image_8};

    public CloudMaterialAdapter(List<JSONObject> data, Context context) {
        mData = data;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_func_local_material_item, parent, false);
            holder = new ViewHolder();
            holder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_create_time);
            holder.item = (LinearLayout) convertView.findViewById(R.id.ll_manage_material);
            holder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_manage_material);
            // The button group and send icon of the shared item layout are hidden for these rows.
            convertView.findViewById(R.id.button_group_item).setVisibility(View.GONE);
            convertView.findViewById(R.id.iv_manage_send).setVisibility(View.GONE);
            // Slot lists are filled only when the view is inflated; a recycled view keeps its
            // holder and lists.
            for (int i = 0; i < 8; i++) {
                holder.lLayout.add((RelativeLayout) convertView.findViewById(iLayoutRID[i]));
                holder.lTvTitle.add((TextView) convertView.findViewById(iTitleRID[i]));
                holder.lIvCoverImage.add((ImageView) convertView.findViewById(iCoverImageRID[i]));
                holder.lIvDivider.add((ImageView) convertView.findViewById(iDividerRID[i]));
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject row = mData.get(position);
            // create_time is formatted as read, without scaling.
            holder.tvCreateTime.setText(ToolUtil.formatDataTime(row.getJSONObject("news").getLong("create_time"), "yyyy-MM-dd HH:mm:ss"));
            JSONArray articles = row.getJSONArray("articles");
            // Every one of the eight slots is set on each bind: with 3 articles, slots 0 to 2 are
            // shown and slots 3 to 7 are cleared and set GONE.
            for (int i = 0; i < 8; i++) {
                if (i < articles.length()) {
                    JSONObject article = articles.getJSONObject(i);
                    // optString yields "" for a missing title, and HTML entities in the title are
                    // decoded before display.
                    holder.lTvTitle.get(i).setText(ToolUtil.htmlspecialcharsDecode(article.optString("title")));
                    // The "fileid" value is the image source, with article_default shown if
                    // loading fails.
                    WebchatComponent.displayImage(mContext, holder.lIvCoverImage.get(i), article.optString("fileid"), R.mipmap.loading, R.mipmap.article_default);
                    holder.lLayout.get(i).setVisibility(View.VISIBLE);
                    holder.lIvDivider.get(i).setVisibility(View.VISIBLE);
                } else {
                    holder.lTvTitle.get(i).setText("");
                    // Clears any cover left from an earlier row using this view.
                    holder.lIvCoverImage.get(i).setImageBitmap(null);
                    holder.lLayout.get(i).setVisibility(View.GONE);
                    holder.lIvDivider.get(i).setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Entries that are not JSON objects are skipped; the list is refreshed once after the loop and
     * the result is always true.
     */
    public boolean addAllData(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null) {
                mData.add(item);
            }
        }
        notifyDataSetChanged();
        return true;
    }

    public boolean clear() {
        mData.clear();
        notifyDataSetChanged();
        return true;
    }

    /**
     * Lists are indexed by slot, matching the id arrays.
     */
    public class ViewHolder {
        public LinearLayout item;
        public ImageView ivSelect;
        public TextView tvCreateTime;
        public List<RelativeLayout> lLayout = new ArrayList<RelativeLayout>();
        public List<TextView> lTvTitle = new ArrayList<TextView>();
        public List<ImageView> lIvCoverImage = new ArrayList<ImageView>();
        public List<ImageView> lIvDivider = new ArrayList<ImageView>();
    }
}
