/*
 * Shows saved local material in a management list where each item holds up to eight articles with
 * titles and cover images, plus its creation time and a select icon. Selection is kept in the
 * public selectPositions as row indices written as strings, so "3" marks row 3. Clicking a row
 * toggles its entry, add can preselect the appended items and selectAll adds every index.
 * removeData drops the rows whose index is in that list. The data list is the caller's list, held
 * by reference.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.entity.LocalMaterialItem;
import com.solvevex.certified.utils.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalManageAdapter extends BaseAdapter {
    private Context mContext;
    private List<LocalMaterialItem> mData;
    /**
     * Entries are decimal strings of row indices; contains and remove compare by string equality,
     * so "" + position must be used.
     */
    public List<String> selectPositions = new ArrayList<String>();
    /**
     * Each array lists the views of article slots one to eight in order; getView reads exactly
     * eight entries from each.
     */
    private int[] iDividerRID = new int[] {R.id.article_divider_1, R.id.article_divider_2, R.id.article_divider_3, R.id.article_divider_4, R.id.article_divider_5, R.id.article_divider_6, R.id.article_divider_7, R.id.article_divider_8};
    private int[] iLayoutRID = new int[] {R.id.article_layout_1, R.id.article_layout_2, R.id.article_layout_3, R.id.article_layout_4, R.id.article_layout_5, R.id.article_layout_6, R.id.article_layout_7, R.id.article_layout_8};
    private int[] iTitleRID = new int[] {R.id.article_title_1, R.id.article_title_2, R.id.article_title_3, R.id.article_title_4, R.id.article_title_5, R.id.article_title_6, R.id.article_title_7, R.id.article_title_8};
    private int[] iCoverImageRID = new int[] {R.id.article_cover_image_1, R.id.article_cover_image_2, R.id.article_cover_image_3, R.id.article_cover_image_4, R.id.article_cover_image_5, R.id.article_cover_image_6, R.id.article_cover_image_7, R.id.article_cover_image_8};

    public LocalManageAdapter(List<LocalMaterialItem> data, Context context) {
        mData = data;
        mContext = context;
    }

    @Override
    public int getCount() {
        return this.mData.size();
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
        // Fetched before the try, so a bad position throws out of getView instead of being
        // swallowed.
        final LocalMaterialItem row = this.mData.get(position);
        // Any exception inside is caught and ignored, and the view is returned in whatever state
        // it reached.
        try {
            final ViewHolder viewHolder;
            // Check for reusable view, if not available inflate a new one.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.activity_func_local_material_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_create_time);
                viewHolder.lButtonGroup = (LinearLayout) convertView.findViewById(R.id.button_group_item);
                viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_manage_material);
                viewHolder.item = (LinearLayout)convertView.findViewById(R.id.ll_manage_material);
                // 图文布局
                for (int i = 0; i < 8; i++) {
                    viewHolder.lLayout.add((RelativeLayout) convertView.findViewById(iLayoutRID[i]));
                    viewHolder.lTvTitle.add((TextView) convertView.findViewById(iTitleRID[i]));
                    viewHolder.lIvCoverImage.add((ImageView) convertView.findViewById(iCoverImageRID[i]));
                    viewHolder.lIvDivider.add((ImageView) convertView.findViewById(iDividerRID[i]));
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The holder records the item bound last, set again on every bind.
            viewHolder.lmData = row;
            // Get the data item for this position and assign it to the views
            convertView.setTag(viewHolder);
            // The creation time is divided by 1000 with integer division before formatting, so
            // 1500 becomes 1.
            viewHolder.tvCreateTime.setText(ToolUtil.formatDataTime(Math.round(row.getNews().getCreateTime() / 1000L), "yyyy-MM-dd HH:mm:ss"));
            // 图文布局
            for (int i = 0; i < 8; i++) {
                viewHolder.lLayout.add((RelativeLayout) convertView.findViewById(iLayoutRID[i]));
                viewHolder.lTvTitle.add((TextView) convertView.findViewById(iTitleRID[i]));
                viewHolder.lIvCoverImage.add((ImageView) convertView.findViewById(iCoverImageRID[i]));
                viewHolder.lIvDivider.add((ImageView) convertView.findViewById(iDividerRID[i]));
                // Slots up to the item's article count are filled and shown. The rest are blanked
                // and hidden, so a reused view shows no article of its previous item.
                if (i < row.getItems().size()) {
                    viewHolder.lTvTitle.get(i).setText(row.getItems().get(i).getTitle());
                    ImageView ivCoverImage = viewHolder.lIvCoverImage.get(i);
                    NewsArticle article = row.getItems().get(i);
                    // A cover image is loaded from its local path only when the path is non-null
                    // and non-empty; otherwise the slot's bitmap is cleared.
                    if (null != article.getCoverImage() && !"".equals(article.getCoverImage())) {
                        ivCoverImage.setImageBitmap(ToolUtil.getLoacalBitmap(article.getCoverImage()));
                    } else {
                        ivCoverImage.setImageBitmap(null);
                    }
                    viewHolder.lLayout.get(i).setVisibility(View.VISIBLE);
                    viewHolder.lIvDivider.get(i).setVisibility(View.VISIBLE);
                } else {
                    viewHolder.lTvTitle.get(i).setText("");
                    viewHolder.lIvCoverImage.get(i).setImageBitmap(null);
                    viewHolder.lLayout.get(i).setVisibility(View.GONE);
                    viewHolder.lIvDivider.get(i).setVisibility(View.GONE);
                }
            }
            // 管理页面样式处理
            viewHolder.lButtonGroup.setVisibility(View.GONE);
            viewHolder.ivSelect.setVisibility(View.VISIBLE);
            // The icon reflects selectPositions each time the view is bound.
            if (this.selectPositions.contains("" + position)) {
                viewHolder.ivSelect.setImageResource(R.mipmap.mass_voice_selected);
            } else {
                viewHolder.ivSelect.setImageResource(R.mipmap.mass_voice_not_selected);
            }
            // The click flips the position in selectPositions and swaps the icon directly, without
            // notifyDataSetChanged.
            viewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LocalManageAdapter.this.selectPositions.contains("" + position)) {
                        LocalManageAdapter.this.selectPositions.remove("" + position);
                        viewHolder.ivSelect.setImageResource(R.mipmap.mass_voice_not_selected);
                    } else {
                        LocalManageAdapter.this.selectPositions.add("" + position);
                        viewHolder.ivSelect.setImageResource(R.mipmap.mass_voice_selected);
                    }
                }
            });
        } catch (Exception e) {
        }
		// Return the completed view to render on screen
        return convertView;
	}


    // M: adapter 数据处理
    public boolean add(List<LocalMaterialItem> data, int tag) {
        // With tag 1 the appended items are preselected. Their positions count on from the size
        // before the append.
        int length = this.mData.size();
        for (int i = 0; i < data.size(); i++) {
            LocalMaterialItem item = data.get(i);
            this.mData.add(item);
            if (tag == 1) {
                // Example: with 5 items and 2 appended, "5" and "6" are added.
                this.selectPositions.add("" + (length + i));
            }
        }
        this.notifyDataSetChanged();
        return true;
    }
    /**
     * Adds each missing index as a string, leaving existing entries alone, then refreshes.
     */
    public void selectAll() {
        for (int i = 0; i < this.mData.size(); i++) {
            if (!this.selectPositions.contains("" + i)) {
                this.selectPositions.add("" + i);
            }
        }
        this.notifyDataSetChanged();
    }
    public boolean removeData() {
        // Walk backwards so removals do not shift the indices still to be checked
        for (int i = this.mData.size() - 1; i >= 0; i--) {
            // Rows are chosen by index from selectPositions; selectPositions itself is not changed
            // here.
            if (this.selectPositions.contains("" + i)) {
                LocalMaterialItem item = this.mData.get(i);
                // remove(Object) drops the first element equal to item, which is the one at i
                // unless an equal item sits earlier.
                this.mData.remove(item);
            }
        }
        this.notifyDataSetChanged();
        return true;
    }
    /**
     * Empties the data but leaves selectPositions as it is.
     */
    public boolean clear() {
        this.mData.clear();
        this.notifyDataSetChanged();
        return true;
    }

    /**
     * Created once per inflated layout and kept in its tag; the four lists hold the eight slot
     * views by index.
     */
    public class ViewHolder implements Cloneable {
        public LinearLayout item;
        private ImageView ivSelect;
        public TextView tvCreateTime;
        public LinearLayout lButtonGroup;
        public LocalMaterialItem lmData;
        public List<RelativeLayout> lLayout = new ArrayList<RelativeLayout>();
        public List<TextView> lTvTitle = new ArrayList<TextView>();
        public List<ImageView> lIvCoverImage = new ArrayList<ImageView>();
        public List<ImageView> lIvDivider = new ArrayList<ImageView>();
    }
}
