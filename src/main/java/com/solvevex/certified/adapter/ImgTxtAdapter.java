/*
 * Lists sent articles from a JSON array, one row per object with title, publish date, reach counts
 * and read rates. The array can be replaced with removeAllItem or extended with addItems, and each
 * getView inflates a new row and fills it from getItem.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvevex.certified.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImgTxtAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray mData = new JSONArray();

    public ImgTxtAdapter(Context context, JSONArray data) {
        this.mData = data;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // A null array counts as empty.
        return this.mData == null ? 0 : this.mData.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null when the index has no JSON object, since the exception is swallowed.
        JSONObject object = null;
        try {
            object = mData.getJSONObject(position);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Appends each object in order; at the first failure the loop stops silently, keeping the
     * objects already added. Callers refresh the list themselves.
     */
    public void addItems(JSONArray items) {
        try {
            for (int i = 0; i < items.length(); i++) {
                this.mData.put(items.getJSONObject(i));
            }
        } catch (Exception e) {
        }
    }

    public void removeAllItem() {
        this.mData = new JSONArray();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated for each call; convertView is not reused.
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.imgtxt_item, parent, false);
        TextView date = (TextView) view.findViewById(R.id.date);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView tv_send_man = (TextView) view.findViewById(R.id.tv_send_man);
        TextView tv_read_man = (TextView) view.findViewById(R.id.tv_read_man);
        TextView tv_read_num = (TextView) view.findViewById(R.id.tv_read_num);
        TextView tv_read_total = (TextView) view.findViewById(R.id.tv_read_total);
        TextView tv_read_orignal_man = (TextView) view.findViewById(R.id.tv_read_orignal_man);
        TextView tv_read_orignal_num = (TextView) view.findViewById(R.id.tv_read_orignal_num);
        TextView tv_read_orignal_total = (TextView) view.findViewById(R.id.tv_read_orignal_total);
        TextView tv_reSend_num = (TextView) view.findViewById(R.id.tv_reSend_num);
        TextView tv_remain_num = (TextView) view.findViewById(R.id.tv_remain_num);

        // If a field is missing or not a number, the catch leaves every view from that point on
        // with its layout values.
        try {
            JSONObject row = this.getItem(position);
            title.setText(row.getString("title"));
            date.setText(row.getString("publish_date"));
            int targetUser = row.getInt("target_user");
            int pageReadUser = row.getInt("int_page_read_user");
            tv_send_man.setText(targetUser + "");
            tv_read_man.setText(pageReadUser + "");
            tv_read_num.setText("" + row.getInt("int_page_read_count"));

            // Read rate is page readers divided by target users, times 100, to two decimals: 150
            // of 600 gives "25.00%".
            tv_read_total.setText(String.format("%.2f", ((double) pageReadUser / (double) targetUser * 100)) + "%");

            int orignalReadUser = row.getInt("ori_page_read_user");
            tv_read_orignal_man.setText(orignalReadUser + "");
            tv_read_orignal_num.setText("" + row.getInt("ori_page_read_count"));
            // The original-page rate uses the same target_user divisor: 30 of 600 gives "5.00%".
            tv_read_orignal_total.setText(String.format("%.2f", ((double) orignalReadUser / (double) targetUser * 100)) + "%");

            tv_reSend_num.setText("" + row.getInt("share_count"));
            tv_remain_num.setText("" + row.getInt("add_to_fav_count"));
            // The tag holds the row's JSON text for code that reads the view later.
            view.setTag(row.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
