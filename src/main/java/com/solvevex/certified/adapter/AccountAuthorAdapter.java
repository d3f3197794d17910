/*
 * List adapter for authorized accounts. Each row shows a map's name and alias, loads its avatar,
 * and shows an edit control that opens AuthorQrcodeActivity only when the row's reauth flag allows
 * it. Rows are recycled through a ViewHolder kept in the view's tag. setData appends without
 * refreshing, so a notifyDataSetChanged call must follow it; removeData refreshes by itself.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.activity.AuthorQrcodeActivity;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows are string maps read by the keys "name", "wx_alias", "avatar" and "reauth".
 */
public class AccountAuthorAdapter extends BaseAdapter {
    /**
     * The constructor keeps the caller's list itself, so setData and removeData also change that
     * list.
     */
    private ArrayList<HashMap<String, String>> contactData;
    private Context mContext;



    public AccountAuthorAdapter(ArrayList<HashMap<String, String>> contactData,Context mContext) {
        this.contactData = contactData;
        this.mContext=mContext;
    }

    @Override
    public int getCount() {
        return contactData.size();
    }

    @Override
    public Object getItem(int i) {
        // Every position returns null here, so row data has to be read from the list that was
        // passed in.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

            // A null convertView means a fresh row: the four views are looked up once and stored
            // in the tag. A recycled row reuses that holder instead of searching again.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_author_account, viewGroup, false);
                holder = new ViewHolder();
                holder.tvFansNickname = (TextView) convertView.findViewById(R.id.tv_nick_name_item);
                holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_alias_item);
                holder.ivHead = (RoundRectImageView) convertView.findViewById(R.id.rriv_headimg);
                holder.ivEdit=(TextView)convertView.findViewById(R.id.tv_item_author);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

                HashMap<String,String> dataMap = contactData.get(position);
                String  fansNickname = dataMap.get("name");
                holder.tvFansNickname.setText(fansNickname);
                String account  = dataMap.get("wx_alias");
                holder.tvAccount.setText(account);
                // The URL is stored as the image view's tag and read back for the load. Only an
                // empty string skips the request; a missing key gives null, which passes this
                // check.
                holder.ivHead.setTag(dataMap.get("avatar"));
                if(!"".equals(holder.ivHead.getTag())) {
                    WebchatComponent.displayImage(mContext,holder.ivHead,(String)holder.ivHead.getTag(),
                            R.mipmap.icon_user, R.mipmap.icon_user);
                }
                // reauth must be a decimal integer string, since parseInt throws
                // NumberFormatException on null or other text. A value of 0 hides the edit control
                // and 1 shows it with a listener. Any other value leaves the visibility and
                // listener from the recycled row.
                int reauthor=Integer.parseInt(dataMap.get("reauth"));
                if(reauthor==0){
                    holder.ivEdit.setVisibility(View.GONE);
                }else if(reauthor==1){
                    holder.ivEdit.setVisibility(View.VISIBLE);
                    holder.ivEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {//点击编辑事件

                            // No extras identify which row was tapped; the activity is started
                            // from the adapter's context.
                            mContext.startActivity(new Intent(mContext, AuthorQrcodeActivity.class));
                        }
                    });
                }



        return convertView;
    }
    public void setData(List<HashMap<String,String>> list) {
        // An empty list is ignored; a nonempty one is appended with no refresh here.
        if(list.size()>0){
            contactData.addAll(list);
        }

    }
    /**
     * pos must be a valid index, otherwise remove throws IndexOutOfBoundsException. The list is
     * redrawn after the removal.
     */
    public  void removeData(int pos){
        contactData.remove(pos);
        notifyDataSetChanged();
    }
    public static class ViewHolder implements Cloneable{
        public TextView tvFansNickname,tvAccount,ivEdit;
        private RoundRectImageView ivHead;


    }
}
