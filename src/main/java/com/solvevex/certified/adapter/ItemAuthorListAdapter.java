/*
 * Lists accounts from string maps, showing avatar, "name", "wx_alias" and, when the row has time
 * fields, the last message time and a new-message marker. getView reuses a holder kept in the view
 * tag and hands it to initializeViews. initializeViews formats the time and passes it to
 * showDifferDayTime, which picks a yesterday label, a clock time or a month-day string.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.RoundRectImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ItemAuthorListAdapter extends BaseAdapter {
    private List<HashMap<String, String>> objects;
    private Context context;
    private LayoutInflater layoutInflater;

    public ItemAuthorListAdapter(Context context, List<HashMap<String, String>> objects) {
        this.objects = objects;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_author_list, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        initializeViews(getItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    /**
     * Both "newMsgTime" and "hasNewMsg" must be present for the time and marker to be touched;
     * otherwise a reused view keeps the previous row's values. Both must parse as integers.
     */
    private void initializeViews(HashMap<String, String> object, ViewHolder holder) {
        WebchatComponent.displayImage(context, holder.rrivHeadimg, object.get("avatar"), R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
        holder.tvNickNameItem.setText(object.get("name"));
        holder.tvAliasItem.setText(object.get("wx_alias"));
        if (object.containsKey("newMsgTime") && object.containsKey("hasNewMsg")) {
            int newTime = Integer.parseInt(object.get("newMsgTime"));
            int hasNewMsg = Integer.parseInt(object.get("hasNewMsg"));
            // A time of 0 means no message: the time is blanked and the marker hidden.
            if (newTime != 0) {
                String time = ToolUtil.formatDataTime(newTime, "MM-dd HH:mm");
                showDifferDayTime(time, holder.tvItemTime);
                // The marker shows only when "hasNewMsg" is 1.
                if (hasNewMsg == 1) {
                    holder.newNumber.setVisibility(View.VISIBLE);
                } else {
                    holder.newNumber.setVisibility(View.GONE);
                }
            } else {
                holder.tvItemTime.setText("");
                holder.newNumber.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 时间处理方法
     *
     * @param dateTime
     */
    private void showDifferDayTime(String dateTime, TextView textView) {
        // Expects the "MM-dd HH:mm" form; text without a space leaves the view unchanged.
        if (dateTime.contains(" ")) {
            // d is the MM-dd part. It is found by substring match in yesterday's and today's
            // yyyy-MM-dd strings, so the year is not compared.
            String d = dateTime.split(" ")[0];
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            Date date = calendar.getTime();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String day = df.format(date);

            Calendar calendar2 = Calendar.getInstance();
            // Adding zero days leaves today's date.
            calendar2.add(Calendar.DATE, 0);
            Date date2 = calendar2.getTime();
            String day2 = df.format(date2);

            // Yesterday is tested first. A time from today shows only its HH:mm part, for example
            // 09:15, and any other day shows only its MM-dd part.
            if (day.contains(d)) {
                textView.setText("昨天");
            } else if (day2.contains(d)) {
                textView.setText(dateTime.split(" ")[1]);
            } else {
                textView.setText(dateTime.split(" ")[0]);
            }

        }
    }

    /**
     * Caches the row's views once per inflated layout.
     */
    protected class ViewHolder {
        private TextView tvNickNameItem;
        private RoundRectImageView rrivHeadimg;
        private TextView tvAliasItem;
        private TextView newNumber;
        private TextView tvItemTime;

        public ViewHolder(View view) {
            rrivHeadimg = (RoundRectImageView) view.findViewById(R.id.rriv_headimg);
            newNumber = (TextView) view.findViewById(R.id.new_number);
            tvNickNameItem = (TextView) view.findViewById(R.id.tv_nick_name_item);
            tvAliasItem = (TextView) view.findViewById(R.id.tv_alias_item);
            tvItemTime = (TextView) view.findViewById(R.id.tv_item_time);
        }
    }

}
