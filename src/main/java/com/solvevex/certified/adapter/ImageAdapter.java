/*
 * Shows images as grid rows of up to four per list row and lets the user pick one of them.
 * addItems packs JSON items into the rows. getView binds each slot, loads its picture through
 * WebchatComponent and marks the slot whose media_id matches selectedFileId. A click moves that
 * mark and stores the chosen media_id, url and row. getViewByPosition finds the row view that held
 * the old mark so its slots can be unmarked.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvevex.certified.R;
import com.solvevex.certified.component.WebchatComponent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageAdapter extends BaseAdapter {

    private Context mContext;
    private int numColumns = 4;
    /**
     * Each inner list is one list row of at most numColumns image maps with "url" and "media_id".
     */
    private ArrayList<ArrayList<HashMap<String, String>>> mData = new ArrayList<ArrayList<HashMap<String, String>>>();
    /**
     * Slot view ids in column order; both arrays must hold numColumns entries, since getView
     * indexes them up to numColumns.
     */
    private int[] imageIds = new int[]{R.id.image1, R.id.image2, R.id.image3, R.id.image4};
    private int[] iconIds = new int[]{R.id.icon_selected1, R.id.icon_selected2, R.id.icon_selected3, R.id.icon_selected4};
    private String selectedFileId;
    private String selectedCdnurl;
    /**
     * Row index of the last clicked image, used to clear that row's mark on the next click.
     */
    private int selectedPosition;
    private ListView listView;


    public ImageAdapter(Context mContext, ListView listView) {
        this.mContext = mContext;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ArrayList getItem(int position) {
        return mData.get(position);
    }

    /**
     * Fills the last row until it holds numColumns images, then opens a new row: six items give
     * rows of four and two. Items with an empty "url" are skipped. It does not call
     * notifyDataSetChanged. A failing item ends the loop, and earlier items stay added.
     */
    public void addItems(JSONArray items) {
        try {
            for (int i = 0; i < items.length(); i++) {
                int total = this.getCount();
                // A new row is started when there is none yet or the last one already holds
                // numColumns images.
                if (total == 0 || this.mData.get(total - 1).size() == this.numColumns) {
                    this.mData.add(new ArrayList());
                }
                total = this.getCount();
                ArrayList<HashMap<String, String>> row = this.mData.get(total - 1);
                HashMap<String, String> image = new HashMap<String, String>();
                JSONObject item = items.getJSONObject(i);
                if (!item.getString("url").equals("")) {
                    image.put("url", item.getString("url"));
                    image.put("media_id", item.getString("media_id"));
                    row.add(image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only rows and selectedPosition are reset; selectedFileId and selectedCdnurl stay, so a
     * reloaded image with the same media_id shows as selected again.
     */
    public void removeAllItem() {
        this.mData.clear();
        this.selectedPosition = 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_mass_image_item, parent, false);
            holder = new ViewHolder();
            for (int i = 0; i < imageIds.length; i++) {
                // The holder keeps slots in the same column order as imageIds and iconIds.
                holder.images.add((ImageView) convertView.findViewById(imageIds[i]));
                holder.icons.add((ImageView) convertView.findViewById(iconIds[i]));
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        getCount();
        final ArrayList<HashMap<String, String>> row = getItem(position);
        // Slots past the row's last image are emptied, so a recycled view keeps nothing of the row
        // it showed before.
        for (int i = row.size(); i < this.numColumns; i++) {
            holder.images.get(i).setImageBitmap(null);
            holder.images.get(i).setTag(null);
            holder.images.get(i).setOnClickListener(null);
            holder.images.get(i).setAlpha(1f);
            holder.icons.get(i).setVisibility(View.GONE);
        }
        for (int i = 0; i < this.numColumns && i < row.size(); i++) {
            HashMap<String, String> imageItem = row.get(i);
            if (!imageItem.get("url").equals("")) {
                final int j = i;
                ImageView view = holder.images.get(i);
                view.setImageBitmap(null);
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("media_id", imageItem.get("media_id"));
                data.put("url", imageItem.get("url"));
                // The tag carries media_id and url to the click handler, which reads them back
                // from the clicked view.
                view.setTag(data);
                WebchatComponent.displayImage(mContext, holder.images.get(i), imageItem.get("url"), R.mipmap.article_default, R.mipmap.article_default);
                // Selection is matched by media_id, not by position, so the mark follows the image
                // when rows are rebuilt.
                if (selectedFileId != null) {
                    if (imageItem.get("media_id").equals(selectedFileId)) {
                        holder.images.get(i).setAlpha(0.5f);
                        holder.icons.get(i).setVisibility(View.VISIBLE);
                    } else {
                        holder.images.get(i).setAlpha(1f);
                        holder.icons.get(i).setVisibility(View.GONE);
                    }
                } else {
                    holder.images.get(i).setAlpha(1f);
                    holder.icons.get(i).setVisibility(View.GONE);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unmarks every slot in the row of the earlier click and in this row, then
                        // marks the clicked slot. The stored values are read later through the
                        // getters.
                        View rowView = getViewByPosition(selectedPosition);
                        for (int x = 0; x < numColumns; x++) {
                            rowView.findViewById(iconIds[x]).setVisibility(View.GONE);
                            rowView.findViewById(imageIds[x]).setAlpha(1f);
                            holder.images.get(x).setAlpha(1f);
                            holder.icons.get(x).setVisibility(View.GONE);
                        }
                        holder.images.get(j).setAlpha(0.5f);
                        holder.icons.get(j).setVisibility(View.VISIBLE);

                        HashMap<String, String> data = (HashMap<String, String>) v.getTag();
                        selectedFileId = data.get("media_id");
                        selectedCdnurl = data.get("url");
                        selectedPosition = position;
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Returns the attached child for a visible row. For a row off screen it asks the list's
     * adapter for a fresh view that is not on screen, so changes to it are not seen. Example: with
     * rows 10 to 15 shown, row 12 is child 2.
     */
    public View getViewByPosition(int pos) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public String getSelectedFileId() {
        return this.selectedFileId;
    }

    public String getSelectedCdnurl() {
        return this.selectedCdnurl;
    }

    public class ViewHolder implements Cloneable {
        private ArrayList<ImageView> images;
        private ArrayList<ImageView> icons;

        public ViewHolder() {
            this.images = new ArrayList<ImageView>();
            this.icons = new ArrayList<ImageView>();
        }

    }
}
