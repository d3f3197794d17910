/*
 * Binds a list of account maps to rows inflated from a chosen layout. Each row shows the name, the
 * wx_alias text when the layout has that view, and the avatar image. The public constructor uses
 * the grid layout, and subclasses pass their own layout through the protected one. Rows are
 * recycled, so getView resets every field it sets.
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 侧滑菜单中可切换公众号的宫格（头像与名称）
 */
public class ItemSwapAccountsAdapter extends BaseAdapter {
    protected ArrayList<HashMap<String, String>> data;
    protected Context mContext;
    private int layout;

    public ItemSwapAccountsAdapter(Context mContext, ArrayList<HashMap<String, String>> data) {
        this(mContext, data, R.layout.item_swap_accounts);
    }

    /**
     * The list is kept by reference, so changes made to it show once notifyDataSetChanged is
     * called.
     */
    protected ItemSwapAccountsAdapter(Context mContext, ArrayList<HashMap<String, String>> data, int layout) {
        this.mContext = mContext;
        this.data = data;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layout, viewGroup, false);
        }
        HashMap<String, String> map = data.get(position);
        ImageView ivLogo = (ImageView) convertView.findViewById(R.id.item_swap_logo);
        ((TextView) convertView.findViewById(R.id.item_swap_name)).setText(map.get("name"));
        TextView tvAccount = (TextView) convertView.findViewById(R.id.item_swap_account);
        // A layout without item_swap_account returns null here, so the alias is skipped.
        if (tvAccount != null) {
            tvAccount.setText(map.get("wx_alias"));
        }
        // The default is set first so that a recycled row never keeps the previous account's
        // avatar when this account's avatar is empty.
        ivLogo.setImageResource(R.mipmap.gzh_avatar);
        if (!"".equals(map.get("avatar"))) {
            WebchatComponent.displayImage(mContext, ivLogo, map.get("avatar"), R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
        }
        return convertView;
    }
}
