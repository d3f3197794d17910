/*
 * Binds the same account rows as ItemSwapAccountsAdapter, but inflates the item_left_swap layout,
 * so the parent also fills the alias text when that layout has it.
 */
package com.solvevex.certified.adapter;

import android.content.Context;

import com.solvevex.certified.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 侧滑菜单中全部可切换公众号的列表（头像、名称与微信号）
 */
public class ItemLeftSwapAdapter extends ItemSwapAccountsAdapter {

    public ItemLeftSwapAdapter(Context mContext, ArrayList<HashMap<String, String>> data) {
        super(mContext, data, R.layout.item_left_swap);
    }
}
