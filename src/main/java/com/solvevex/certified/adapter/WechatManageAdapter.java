/*
 * Shows news materials for bulk selection. Each row lays out up to eight article slots from
 * content.news_item, hides the unused slots, and shows a check icon that a tap toggles. The chosen
 * rows are kept as decimal position strings, and selectAll, clear and addAllData keep them in step
 * with the data. Because rows are reused, getView rewrites every slot and the icon on each bind.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.ToolUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量管理公众号图文素材：每行一条素材（最多8篇文章），点击行选中或取消
 * 选中的行以位置字符串保存在selectPositions中
 */
public class WechatManageAdapter extends BaseAdapter {
    private JSONArray mData;
    private Context mContext;
    /**
     * Public so callers can read the chosen positions. Entries stay aligned with mData because
     * rows are only ever appended, or cleared together with this list.
     */
    public List<String> selectPositions = new ArrayList<String>();
    /**
     * The four id arrays are parallel: index i names the layout, title, cover and divider of
     * article slot i, for eight slots.
     */
    private int[] iLayoutRID = new int[] {R.id.article_layout_1_public, R.id.article_layout_2_public, R.id.article_layout_3_public, R.id.article_layout_4_public, R.id.article_layout_5_public, R.id.article_layout_6_public, R.id.article_layout_7_public, R.id.article_layout_8_public};
    private int[] iTitleRID = new int[] {R.id.article_title_1_public, R.id.article_title_2_public, R.id.article_title_3_public, R.id.article_title_4_public, R.id.article_title_5_public, R.id.article_title_6_public, R.id.article_title_7_public, R.id.article_title_8_public};
    private int[] iCoverImageRID = new int[] {R.id.article_cover_image_1_public, R.id.article_cover_image_2_public, R.id.article_cover_image_3_public, R.id.article_cover_image_4_public, R.id.article_cover_image_5_public, R.id.article_cover_image_6_public, R.id.article_cover_image_7_public, R.id.article_cover_image_8_public};
    private int[] iDividerRID = new int[] {R.id.article_divider_1_public, R.id.article_divider_2_public, R.id.article_divider_3_public, R.id.article_divider_4_public, R.id.article_divider_5_public, R.id.article_divider_6_public, R.id.article_divider_7_public, R.id.article_divider_8_public};

    public WechatManageAdapter(JSONArray data, Context context, int tag) {
        mData = data;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mData.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return mData.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_func_public_material_item, parent, false);
            // Done only at inflation; recycled rows already have these views hidden, and nothing
            // in this adapter shows them again.
            convertView.findViewById(R.id.button_group_public).setVisibility(View.GONE);
            convertView.findViewById(R.id.send_image_text_public).setVisibility(View.GONE);
        }
        final ImageView ivSelect = (ImageView) convertView.findViewById(R.id.iv_manage_material_public);
        ivSelect.setVisibility(View.VISIBLE);
        try {
            JSONObject row = mData.getJSONObject(position);
            // A row without content.news_item throws here. The catch below then skips the rest of
            // the slot binding, but the selection icon and click handler are still set.
            JSONArray multiItem = row.getJSONObject("content").getJSONArray("news_item");
            ((TextView) convertView.findViewById(R.id.tv_create_time_public)).setText(
                    ToolUtil.formatDataTime(row.optInt("update_time"), "yyyy-MM-dd HH:mm:ss"));
            for (int i = 0; i < 8; i++) {
                ImageView ivCover = (ImageView) convertView.findViewById(iCoverImageRID[i]);
                // For example, with three articles, slots 0 to 2 are visible and slots 3 to 7 are
                // hidden together with their dividers.
                int visibility = i < multiItem.length() ? View.VISIBLE : View.GONE;
                convertView.findViewById(iLayoutRID[i]).setVisibility(visibility);
                convertView.findViewById(iDividerRID[i]).setVisibility(visibility);
                if (i < multiItem.length()) {
                    JSONObject article = multiItem.getJSONObject(i);
                    ((TextView) convertView.findViewById(iTitleRID[i])).setText(ToolUtil.htmlspecialcharsDecode(article.optString("title")));
                    // Slot 0 passes the large placeholder as the first image resource, and every
                    // other slot passes the small one.
                    WebchatComponent.displayImage(mContext, ivCover, article.optString("thumb_url"),
                            (i == 0) ? R.mipmap.article_default_big : R.mipmap.article_default, R.mipmap.article_default);
                } else {
                    // Clears the cover of a hidden slot so a recycled row keeps no old image.
                    ivCover.setImageBitmap(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sets the icon from the selection state on every bind, because the recycled view may have
        // shown another row's state.
        ivSelect.setImageResource(selectPositions.contains("" + position) ? R.mipmap.mass_voice_selected : R.mipmap.mass_voice_not_selected);
        // Toggles the selection for this position and updates only this icon, without notifying
        // the adapter.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectPositions.contains("" + position)) {
                    selectPositions.remove("" + position);
                    ivSelect.setImageResource(R.mipmap.mass_voice_not_selected);
                } else {
                    selectPositions.add("" + position);
                    ivSelect.setImageResource(R.mipmap.mass_voice_selected);
                }
            }
        });
        return convertView;
    }

    /**
     * mode为1时，追加的行同时被选中（全选之后加载的页）
     */
    public void addAllData(JSONArray items, int mode) {
        for (int i = 0; i < items.length(); i++) {
            if (mode == 1) {
                // The index is read before the put, so it equals the new row's position. For
                // example, with 20 rows, adding two items in mode 1 selects "20" and "21".
                selectPositions.add("" + mData.length());
            }
            // Nothing notifies the adapter here; the appended rows show once it is notified.
            mData.put(items.optJSONObject(i));
        }
    }

    public void selectAll() {
        for (int i = 0; i < mData.length(); i++) {
            // The contains check keeps each position in the list only once, so repeated selectAll
            // calls add no duplicates.
            if (!selectPositions.contains("" + i)) {
                selectPositions.add("" + i);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mData = new JSONArray();
        // Clearing the selection together with the data stops old positions from marking rows of
        // the next data set.
        selectPositions.clear();
        notifyDataSetChanged();
    }
}
