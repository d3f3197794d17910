/*
 * Shows song search results as rows. Each row has the song name and a "singer - album" line, read
 * from the map keys songname, singername and albumname. Later result pages are appended through
 * setData.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvevex.certified.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * QQ音乐搜索结果，每行显示歌名和歌手-专辑
 */
public class SearchMusicAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> mData;
    private Context mContext;

    public SearchMusicAdapter(ArrayList<HashMap<String, String>> data, Context context) {
        mData = data;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_music, parent, false);
        }
        // A missing singer or album key comes out as the text null through string concatenation;
        // for example, an absent albumname gives "singer - null".
        HashMap<String, String> row = mData.get(position);
        ((TextView) convertView.findViewById(R.id.tv_music_name)).setText(row.get("songname"));
        ((TextView) convertView.findViewById(R.id.tv_music_singer)).setText(row.get("singername") + " - " + row.get("albumname"));
        return convertView;
    }

    /**
     * 追加一页结果
     */
    public void setData(ArrayList<HashMap<String, String>> data) {
        // Appends into the list that was given to the constructor, so the caller's list grows as
        // well, and then redraws the rows.
        mData.addAll(data);
        notifyDataSetChanged();
    }
}
