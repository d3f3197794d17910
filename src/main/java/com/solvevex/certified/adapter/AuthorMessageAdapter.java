/*
 * Shows fan messages, each a string map, as message_item rows with avatar, display name, a
 * one-line preview, a short time and an unread badge. getView builds the preview from msg_type,
 * loads the avatar through WebchatComponent, renders emoticons via FaceConversionUtil and formats
 * msg_create_time with ToolUtil. Any exception during binding is logged and the view is returned
 * as far as it was filled. add, clear and setData change messageData; only add and clear refresh
 * the list.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.FaceConversionUtil;
import com.solvevex.certified.utils.ToolUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AuthorMessageAdapter extends BaseAdapter {
    /*
     * 消息列表
     */
    private Context mContext;

    private List<String> fansIds = new ArrayList<String>();
    /**
     * Public and swappable through setData and clear, so the adapter may not hold the list its
     * caller passed in.
     */
    public List<HashMap<String, String>> messageData;

    public AuthorMessageAdapter(List<HashMap<String, String>> messageData,
                                Context mContext) {
        super();
        this.messageData = messageData;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return messageData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The whole bind sits in one try, so a bad field stops binding at that point rather than
        // crashing the list.
        try {
            String msg_content = "";
            HashMap<String, String> row = messageData.get(position);
            // Text messages preview their msg_content; image, voice, and video or shortvideo map
            // to the bracketed labels for picture, voice and video. Any other type, or no type,
            // leaves the preview empty.
            if (row.containsKey("msg_type") && row.get("msg_type") != null) {
                String msg_type = row.get("msg_type");
                if (msg_type.equals("text")) {
                    if (row.containsKey("msg_content") && row.get("msg_content") != null) {
                        msg_content = row.get("msg_content");
                    }
                } else if ("image".equals(msg_type)) {
                    msg_content = "[图片]";
                } else if ("voice".equals(msg_type)) {
                    msg_content = "[语音]";
                } else if ("video".equals(msg_type) || "shortvideo".equals(msg_type)) {
                    msg_content = "[视频]";
                }
            }

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.message_item, parent, false);
                holder = new ViewHolder();

                holder.ivFansHead = (ImageView) convertView
                        .findViewById(R.id.fans_head);
                holder.tvFansNickname = (TextView) convertView
                        .findViewById(R.id.fans_nickname);
                holder.tvMessageContent = (TextView) convertView
                        .findViewById(R.id.message_content);
                holder.tvMessageTime = (TextView) convertView
                        .findViewById(R.id.message_time);
                holder.tvNewNumber = (TextView) convertView
                        .findViewById(R.id.new_number);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String headimgurl = row.get("headimgurl");
            if (headimgurl != null && !"".equals(headimgurl)) {
                WebchatComponent.displayRoundImage(mContext,
                        holder.ivFansHead, headimgurl, R.mipmap.icon_user,
                        R.mipmap.icon_user, 10);
            } else {
                // 无头像显示默认头像，复用的行不再显示上一位粉丝的头像
                WebchatComponent.displayRoundImage(mContext,
                        holder.ivFansHead, "", R.mipmap.icon_user,
                        R.mipmap.icon_user, 10);
            }
            holder.hmData = row;

            // Set after both branches so a freshly inflated view also carries its holder for later
            // reuse.
            convertView.setTag(holder);

            String rem = row.get("remark");
            String user = row.get("nickname");
            String nickName = "";
            // A non-empty remark shows as "R（N）" with full-width parentheses for remark R and
            // nickname N; an empty remark shows N alone.
            if (user == null || rem == null) {// 昵称或备注缺失时显示为空
                nickName = "";
            } else {
                if ("".equals(rem)) {
                    nickName = user;
                } else {
                    nickName = rem + "（" + user + "）";
                }
            }
            holder.tvFansNickname.setText(nickName);

            // Line breaks are removed and the ends trimmed so the preview stays on one line before
            // emoticon codes are turned into images.
            msg_content = msg_content.replace("\n", "").trim();
            SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext, msg_content);
            holder.tvMessageContent.setText(spannableString);
            if (row.containsKey("msg_create_time") && row.get("msg_create_time") != null) {
                String time = row.get("msg_create_time");
                // The time is parsed with Integer.parseInt; a non-numeric value throws and the
                // outer catch skips the rest of the bind, badge included.
                String msgTime = ToolUtil.formatDataTime(
                        Integer.parseInt(time), "MM-dd HH:mm");
                // The "MM-dd" part is matched against yesterday and today in yyyy-MM-dd form:
                // yesterday shows the word for yesterday, today shows only "HH:mm", and any other
                // day shows "MM-dd". Yesterday is tested first.
                if (msgTime.contains(" ")) {
                    String currentTime = msgTime.split(" ")[0];
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -1);
                    Date date = cal.getTime();
                    DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                    String str_date1 = format1.format(date);

                    Calendar cal2 = Calendar.getInstance();
                    cal2.add(Calendar.DATE, 0);
                    Date date2 = cal2.getTime();
                    DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
                    String str_date2 = format2.format(date2);

                    if (str_date1.contains(currentTime)) {
                        holder.tvMessageTime.setText("昨天");
                    } else if (str_date2.contains(currentTime)) {
                        holder.tvMessageTime.setText(msgTime
                                .split(" ")[1]);
                    } else {
                        holder.tvMessageTime.setText(msgTime
                                .split(" ")[0]);
                    }
                } else {
                    holder.tvMessageTime.setText(msgTime);
                }
            }
            // A count above 0 shows the number on the badge; 0 or less clears and hides it.
            if (row.get("new_messages_count") != null) {
                int newNumber = Integer.parseInt(row
                        .get("new_messages_count"));
                if (newNumber > 0) {
                    holder.tvNewNumber.setText(newNumber + "");
                    holder.tvNewNumber.setVisibility(View.VISIBLE);
                } else {
                    holder.tvNewNumber.setText("");
                    holder.tvNewNumber.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the views of one message_item row plus the row last bound to it.
     */
    public class ViewHolder implements Cloneable {
        public ImageView ivFansHead;
        public TextView tvFansNickname;
        public TextView tvMessageContent;
        public TextView tvMessageTime;
        public TextView tvNewNumber;
        public HashMap<String, String> hmData;

    }

    /**
     * Appends and refreshes; it always returns true.
     */
    public boolean add(List<HashMap<String, String>> data) {
        messageData.addAll(data);
        notifyDataSetChanged();
        return true;
    }

    /**
     * Assigns a new empty list rather than emptying the caller's list, and empties fansIds.
     */
    public boolean clear() {
        messageData = new ArrayList<HashMap<String, String>>();

        fansIds.clear();
        this.notifyDataSetChanged();
        return true;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list view itself.
     */
    public void setData(List<HashMap<String, String>> messageData) {
        this.messageData = messageData;
    }

}
