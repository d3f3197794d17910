/*
 * Grid adapter for article categories with an optional delete mode. Selection is tracked by
 * category name in chooseTag, and the cell whose name matches gets the selected style. While
 * canMove is on, each cell after the first shows a remove icon. Tapping the icon appends the
 * category id to a stored string under a preference key chosen by tag, broadcasts the removed
 * category, and drops it from the list.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.db.ArticleCategory;
import com.solvevex.certified.fragment.BlastingFragment;
import com.solvevex.certified.fragment.RankingListFragment;
import com.solvevex.certified.utils.SPUtils;

import java.util.List;

public class ArticleDragAdapter extends BaseAdapter {
    private List<ArticleCategory> data;
    private Context mContext;
    /**
     * Compared against each category's name to pick the highlighted cell. "全部" is both the
     * starting value and the fallback when the selected category is deleted.
     */
    private String chooseTag = "全部";//默认全部
    /**
     * Only setSelectPos(int) sets this field. The string overload and deletions leave it
     * unchanged, so it can disagree with chooseTag.
     */
    private int selectPos = 0;//默认
    /**
     * Chooses the target of a deletion. A value of 0 uses RankingListFragment's key and the
     * "Remove_Rank" action; any other value uses BlastingFragment's key and "Remove_Blast".
     */
    private int tag;
    public boolean canMove = false;

    public ArticleDragAdapter(List<ArticleCategory> list, Context context, int tag) {
        data = list;
        mContext = context;
        this.tag = tag;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gv_arc, parent, false);
        try {
            final ImageView iv = (ImageView) convertView.findViewById(R.id.iv_remove_);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_arc_acc);
            final ArticleCategory category = data.get(position);
            textView.setText(category.getCategory());

            if (chooseTag.equals(category.getCategory())) {
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundResource(R.drawable.bg_swap_article2);
            } else {
                textView.setTextColor(mContext.getResources().getColor(R.color.material_chose_ok));
                textView.setBackgroundResource(R.drawable.bg_swap_article);
            }
            // Position 0 never gets the icon. This code only ever sets VISIBLE, so in all other
            // cases the icon keeps the item layout's own visibility.
            if(canMove){
                if(position>0){
                    iv.setVisibility(View.VISIBLE);
                }
            }
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击删除
                    Intent intent = new Intent();
                    // Deleting the selected category resets the selection to "全部", so no cell
                    // stays matched to a removed name.
                    if(chooseTag.equals(category.getCategory())){
                        chooseTag="全部";
                    }
                    if(tag==0) {
                        // The stored value is a run of ids, each followed by "-". For example, a
                        // stored "3-" with id 7 deleted becomes "3-7-". When the key is absent,
                        // the value starts as just "7-".
                        if (SPUtils.contains(mContext, RankingListFragment.RANK_OTHERCG)) {
                            String other = (String) SPUtils.get(mContext,RankingListFragment.RANK_OTHERCG,"-");
                            String ids = category.getId()+"-";
                            SPUtils.put(mContext,RankingListFragment.RANK_OTHERCG,other+ids);
                        }else {
                            SPUtils.put(mContext,RankingListFragment.RANK_OTHERCG,category.getId()+"-");
                        }
                        intent.setAction("Remove_Rank");
                    }else {
                        if (SPUtils.contains(mContext, BlastingFragment.RANK_OTHERCG)) {
                            String other = (String) SPUtils.get(mContext,BlastingFragment.RANK_OTHERCG,"-");
                            String ids = category.getId()+"-";
                            SPUtils.put(mContext,BlastingFragment.RANK_OTHERCG,other+ids);
                        }else {
                            SPUtils.put(mContext,BlastingFragment.RANK_OTHERCG,category.getId()+"-");
                        }
                        intent.setAction("Remove_Blast");
                    }


                    // The item is read before data.remove so the broadcast still carries it.
                    intent.putExtra("data", data.get(position));
                    mContext.sendBroadcast(intent);
                    // Removal uses the position captured when this cell was bound.
                    // notifyDataSetChanged then rebinds every cell so the later positions shift
                    // correctly.
                    data.remove(position);
                    ArticleDragAdapter.this.notifyDataSetChanged();
                }
            });


        } catch (Exception e) {

        }

        return convertView;
    }
    /**
     * 更新字符串
     */
    public void setSelectPos(String tag) {
        chooseTag = tag;
        notifyDataSetChanged();
    }public void setSelectPos(int pos) {
        selectPos = pos;
        chooseTag = data.get(pos).getCategory();
        notifyDataSetChanged();
    }

    /**
     * 获取选择的位置
     */
    public int getSelectPos() {
        return selectPos;
    }

    /**
     * 获取被选择的文章类型
     */
    public String getSelectTag() {
        return chooseTag;
    }
    public void showDeleteTag(){
        canMove=true;
        notifyDataSetChanged();
    }
    public void removeDeleteTag(){
        canMove=false;
        notifyDataSetChanged();
    }

    /**
     * Turns delete mode off without refreshing, so icons already shown stay until the grid next
     * redraws.
     */
    public void setCanMove(){
        canMove=false;
    }

    public void add(ArticleCategory category) {
        data.add(category);
        notifyDataSetChanged();
    }
    public void delete(ArticleCategory category) {
        data.remove(category);
        notifyDataSetChanged();
    }


}
