/*
 * Lists author accounts from string maps, each row with a check mark and a label telling whether
 * the given local material has already been synced to that account. The selection lives in
 * checkList as position strings and is toggled by tapping the row. The synced label comes from a
 * NewsRelation query for each drawn row, matching the row's wx_origin_id and the material's news
 * id. addAllData swaps in a fresh copy of the rows and drops the selection.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.NewsRelation;
import com.solvevex.certified.entity.LocalMaterialItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 一对多素材-同步作者账号adapter对象
 */

public class SyncAuthorAccountAdapter extends BaseAdapter {

    List<HashMap<String, String>> mData;

    private Context mContext;

    public List<String> checkList = new ArrayList<>();
    /**
     * The material whose news id is matched against NewsRelation rows.
     */
    private LocalMaterialItem data;

    public SyncAuthorAccountAdapter(Context context, List<HashMap<String, String>> data,LocalMaterialItem item){

        mData = data;
        mContext = context;
        this.data = item;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call and convertView is ignored, so no state carries
        // over from recycled rows.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_local_ads, parent, false);
        try {


            ImageView accountLogo = (ImageView)view.findViewById(R.id.item_logo);
            RelativeLayout adLayout = (RelativeLayout)view.findViewById(R.id.rl_ads_item);
            TextView accountName = (TextView)view.findViewById(R.id.item_account) ;
            TextView accountID = (TextView)view.findViewById(R.id.item_name) ;
            final ImageView ivCheck = (ImageView)view.findViewById(R.id.iv_item_ads_check);
            final TextView tvSyncState = (TextView)view.findViewById(R.id.tv_sync_state);
            ivCheck.setVisibility(View.VISIBLE);
            final HashMap<String, String> row = mData.get(position);
            accountName.setText(row.get("name"));
            accountID.setText(row.get("wx_alias"));
            //显示网络图片
            WebchatComponent.displayImage(
                    mContext,
                    accountLogo,
                    row.get("avatar"),
                    R.mipmap.gzh_avatar,
                    R.mipmap.gzh_avatar);

            adLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Entries are positions as strings, so row 2 is "2". The listener sets the
                    // icon directly because the row is not redrawn.
                    if(!checkList.contains(position+"")){
                        ivCheck.setImageResource(R.mipmap.mass_voice_selected);
                        checkList.add(position+"");
                    }else{
                        ivCheck.setImageResource(R.mipmap.mass_voice_not_selected);
                        checkList.remove(position+"");
                    }
                }
            });
            //如果选中，在列表中显示选中状态
            if (checkList.contains(position+"")){
                ivCheck.setImageResource(R.mipmap.mass_voice_selected);
            }else{
                ivCheck.setImageResource(R.mipmap.mass_voice_not_selected);
            }

            //找到对应关系
            QueryBuilder<NewsRelation, Integer> queryBuilder = DBHelper.getHelper(MyApplication.getMyContext()).
                    getNewsRelationDao().queryBuilder();
            // This database query runs each time a row is drawn, and any matching relation marks
            // the account as synced.
            List<NewsRelation> relations = queryBuilder.where().eq("origin_id",row.get("wx_origin_id")).and().eq("news_id",this.data.getNews().get_id()).query();
            tvSyncState.setVisibility(View.VISIBLE);
            if (relations.size()>0){
                tvSyncState.setText("已同步");
                tvSyncState.setTextColor(mContext.getResources().getColor(R.color.history_voice_length));
            }else{
                tvSyncState.setText("未同步");
                tvSyncState.setTextColor(mContext.getResources().getColor(R.color.view_func_user_3));
            }


        }catch (Exception e){

        }



        // Any exception during binding is dropped, and the partly filled view is still returned.
        return view;
    }

    public void addAllData(List<HashMap<String, String>> datas) {
       // Copies into a new list rather than keeping the caller's list. checkList is reset because
       // its positions belonged to the old rows.
       mData = new ArrayList<>();//先进行清楚
       mData.addAll(datas);
       checkList = new ArrayList<>();
       notifyDataSetChanged();
    }
}
