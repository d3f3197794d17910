/*
 * Lists advice entries, each a JSONObject, in item_advice_answer rows showing the question's time
 * and text and, when answered, the reply with its time. getView toggles the reply block and dashed
 * divider from is_replied. addAllData appends from a JSONArray and clear empties the list the
 * adapter was built with.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvevex.certified.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientAdviceAdapter extends BaseAdapter {
    private List<JSONObject> mData;
    private Context mContext;

    public ClientAdviceAdapter(Context context, List<JSONObject> data) {
        this.mContext = context;
        this.mData = data;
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
        ViewHolder viewHolder = null;
        // Views are looked up once per inflated row and reused through the tag afterwards.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_advice_answer, null);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_advice_time);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_advice_content);
            viewHolder.tvReplyTime = (TextView) convertView.findViewById(R.id.tv_answer_time);
            viewHolder.tvReplyContent = (TextView) convertView.findViewById(R.id.tv_answer_content);
            viewHolder.llReply = (LinearLayout) convertView.findViewById(R.id.lv_answer_content);
            viewHolder.line = convertView.findViewById(R.id.line_dash);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        JSONObject object = mData.get(position);
        try {
            viewHolder.tvTime.setText(object.getString("create_time"));
            String content = object.getString("content");
            // Text from the first "[" onward is dropped: "Hello[x]" shows "Hello", and content
            // starting with "[" shows empty.
            if (content.contains("[")) {
                viewHolder.tvContent.setText(content.substring(0, content.indexOf("[")));
            } else {
                viewHolder.tvContent.setText(content);
            }
            // Linkify.ALL makes web addresses, emails, phone numbers and map addresses in the
            // reply clickable.
            viewHolder.tvReplyContent.setAutoLinkMask(Linkify.ALL);
            // Any value other than "0" counts as replied; both visibilities are set on every bind
            // so recycled rows do not keep the previous row's state.
            if (!("0".equals(object.getString("is_replied")))) {
                viewHolder.llReply.setVisibility(View.VISIBLE);
                viewHolder.line.setVisibility(View.VISIBLE);
                viewHolder.tvReplyTime.setText(object.getString("reply_time"));
                viewHolder.tvReplyContent.setText(object.getString("reply"));
            } else {
                viewHolder.llReply.setVisibility(View.GONE);
                viewHolder.line.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A missing key throws here; fields set before it keep their new values and the rest
            // keep what the recycled row showed.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * If reading an element fails partway, the objects already added stay in mData, the refresh is
     * skipped and false is returned.
     */
    public boolean addAllData(JSONArray array) {
        boolean added = true;
        try {
            for (int i = 0; i < array.length(); i++) {
                mData.add(array.getJSONObject(i));
            }
            this.notifyDataSetChanged();
        } catch (Exception e) {
            added = false;
        }
        return added;
    }

    public boolean clear() {
        // Empties the list passed to the constructor in place, so the caller's list is emptied
        // too.
        mData.clear();
        this.notifyDataSetChanged();
        return true;
    }

    public static class ViewHolder {
        private TextView tvTime, tvContent, tvReplyTime, tvReplyContent;
        private LinearLayout llReply;
        private View line;
    }
}
