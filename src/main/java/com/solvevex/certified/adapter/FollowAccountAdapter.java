/*
 * Lists followed official accounts from string maps in item_follow_account rows, each with a group
 * label, an avatar and two actions. The edit action opens ManageFollowAccountActivity with the
 * account's id and group. The remove action asks for confirmation, and then cancelFollow calls
 * WxbHttpComponent.unFollow on a worker thread. The result is posted back to the main looper,
 * where the row is removed from contactData and the list is redrawn. contactData drives the rows,
 * while groupData is only held and appended to.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.ManageFollowAccountActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.fragment.AttentionFragment;
import com.solvevex.certified.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description: 关注公众号管理页面公众号列表
 */
public class FollowAccountAdapter extends BaseAdapter {

    /**
     * The row source, held by reference: cancelFollow removes from it and setData appends to it.
     */
    private ArrayList<HashMap<String, String>> contactData;
    /**
     * Appended to by setData but never read by this adapter.
     */
    private ArrayList<HashMap<String, String>> groupData;
    private Context mContext;
    public FollowAccountAdapter(ArrayList<HashMap<String, String>> contactData,
                                ArrayList<HashMap<String, String>> groupData, Context mContext) {
        this.contactData = contactData;
        this.groupData = groupData;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return contactData.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are read directly from contactData in getView and in the listeners, so no item is
        // returned here.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_follow_account, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvFansNickname = (TextView) convertView.findViewById(R.id.item_swap_account);
            viewHolder.tvFansGroupName = (TextView) convertView.findViewById(R.id.item_gzh_type);
            viewHolder.tvAccount = (TextView) convertView.findViewById(R.id.item_swap_name);
            viewHolder.ivHead = (RoundRectImageView) convertView.findViewById(R.id.item_swap_logo);
            viewHolder.ivEdit = (TextView) convertView.findViewById(R.id.tv_fans_move);
            viewHolder.ivDel = (TextView) convertView.findViewById(R.id.tv_fans_remark);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each row needs "id", "name", a numeric "group_id", "weixin_id" and "avatar", plus
        // "group_name" when group_id is not 0. A missing or non-numeric group_id makes parseInt
        // throw.
        final HashMap<String, String> row = contactData.get(position);
        final String id = row.get("id");
        final String name = row.get("name");
        final int group_id = Integer.parseInt(row.get("group_id"));
        viewHolder.tvFansNickname.setText(name);

        // 分组ID为0时显示未分组
        String group_name = "未分组";
        // Example: group_id "0" shows "未分组", and group_id "5" shows the row's group_name.
        if (group_id != 0) {
            group_name = row.get("group_name");
        }
        viewHolder.tvFansGroupName.setText(group_name);
        viewHolder.tvAccount.setText(row.get("weixin_id"));
        // The avatar URL is stored on the image view and read back for the image load.
        viewHolder.ivHead.setTag(row.get("avatar"));
        WebchatComponent.displayImage(mContext, viewHolder.ivHead, (String) viewHolder.ivHead.getTag(), R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
        // 取消关注事件
        viewHolder.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelFollowDialog(name, id, row);
            }
        });
        // 移动分组事件
        final String finalGroup_name = group_name;
        viewHolder.ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event before opening the group editor.
                MobclickAgent.onEvent(mContext, "OA_Edit Group");
                Intent intent = new Intent(mContext, ManageFollowAccountActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("group_id", group_id);
                intent.putExtra("group_name", finalGroup_name);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * 取消关注提示框
     */
    private void cancelFollowDialog(final String name, final String id, final HashMap<String, String> row){
        // Both buttons dismiss the dialog, and only the confirm button goes on to cancelFollow
        // with the captured id and row.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
        builder.setMessage("确定要取消关注"+name+"吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelFollow(id, row);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("取消", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    /**
     * 取消关注
     */
    private void cancelFollow(final String id, final HashMap<String, String> row) {
        // The request runs on a new thread. Every change to the list, the adapter or the UI is
        // posted to the main looper, because views and adapter data must be touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                try {
                    // A non-numeric id throws here and ends in the failure toast.
                    final int acid = Integer.parseInt(id);
                    // Only errcode 0 counts as success. Any other code leaves the row in place and
                    // shows no message.
                    if (0 == WxbHttpComponent.getInstance().unFollow(acid).getInt("errcode")) {  // 返回码为0表示取消关注成功
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                // Sets the shared flag on AttentionFragment to 1 before removing
                                // the row.
                                AttentionFragment.Change_State = 1;
                                // Removal is by value: remove(Object) drops the first map equal to
                                // row. That is the captured row itself unless an earlier map has
                                // identical contents.
                                contactData.remove(row);
                                notifyDataSetChanged();
                                MobclickAgent.onEvent(mContext, "OA_Unfollow");
                            }
                        });
                    }
                } catch (Exception e) {
                    // The toast shows the exception message, or the fixed failure text when the
                    // message is null.
                    if (e.getMessage() != null) {
                        msg = e.getMessage();
                    }else {
                        msg = "取消关注失败";
                    }
                    final String message = msg;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Appends both lists only when data is non-empty, and does not notify, so new rows appear on
     * the next notifyDataSetChanged.
     */
    public void setData(List<HashMap<String,String>> data,List<HashMap<String,String>> groupdata) {
        if (0 < data.size()){
            this.contactData.addAll(data);
            this.groupData.addAll(groupdata);
        }

    }

    /**
     * Holds a row's child views. One is created per inflated row and kept in its tag.
     */
    public static class ViewHolder implements Cloneable {

        private RoundRectImageView ivHead;
        public TextView ivDel;
        public TextView ivEdit;
        public TextView tvAccount;
        public TextView tvFansNickname;
        public TextView tvFansGroupName;
    }
}
