/*
 * Adds multi-select on top of CloudMaterialAdapter's row display. Each bound row shows a select
 * icon chosen from selectPositions, and a tap toggles that row's entry. addAllData with mode 1
 * pre-selects the rows it appends, and selectAll marks every current row.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solvevex.certified.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云端素材批量管理：点击行切换选中，选中的行位置以字符串保存在 selectPositions
 */
public class CloudManageAdapter extends CloudMaterialAdapter {
    /**
     * Selected positions stored as decimal strings, e.g. row 3 as "3"; contains and remove compare
     * by equals, so a newly built "3" still matches.
     */
    public List<String> selectPositions = new ArrayList<String>();

    public CloudManageAdapter(List<JSONObject> data, Context context) {
        super(data, context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        // The tag is the ViewHolder that the parent's getView set on the row.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.ivSelect.setVisibility(View.VISIBLE);
        holder.ivSelect.setImageResource(selectPositions.contains("" + position) ? R.mipmap.mass_voice_selected : R.mipmap.mass_voice_not_selected);
        // The listener is reset on every bind so a recycled row toggles its current position, not
        // the one it showed before.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectPositions.contains("" + position)) {
                    selectPositions.remove("" + position);
                    holder.ivSelect.setImageResource(R.mipmap.mass_voice_not_selected);
                } else {
                    selectPositions.add("" + position);
                    holder.ivSelect.setImageResource(R.mipmap.mass_voice_selected);
                }
            }
        });
        return convertView;
    }

    /**
     * mode 1：新加的行同时选中（全选状态下加载下一页）
     */
    public boolean addAllData(JSONArray data, int mode) {
        // The size is read before appending, so new rows are numbered from the old count: 10
        // existing rows plus 3 new adds "10", "11" and "12".
        int length = mData.size();
        if (mode == 1) {
            for (int i = 0; i < data.length(); i++) {
                selectPositions.add("" + (length + i));
            }
        }
        // The parent's addAllData appends the rows and refreshes the list.
        return addAllData(data);
    }

    public void selectAll() {
        for (int i = 0; i < mData.size(); i++) {
            // Checked first so a position is never stored twice, which keeps a single remove
            // enough to deselect it.
            if (!selectPositions.contains("" + i)) {
                selectPositions.add("" + i);
            }
        }
        notifyDataSetChanged();
    }
}
