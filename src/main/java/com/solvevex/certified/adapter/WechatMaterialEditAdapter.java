/*
 * Shows a JSON array of article objects as list rows, each with a cover image and a title.
 * getCount reads the array length on every call, so entries added or removed through the array
 * that getData returns change the count. getView builds each row directly from the entry at its
 * position.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class WechatMaterialEditAdapter extends BaseAdapter {
	private Context mContext;

	private LayoutInflater mInflater;
	/**
	 * Entries are read as JSONObjects whose "title" and "thumb_url" keys are both optional.
	 */
	private JSONArray lArticles;

	public WechatMaterialEditAdapter(Context context, JSONArray lArticles) {

		mContext = context;
		this.lArticles = lArticles;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return lArticles.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Returns null instead of throwing when the position is out of range or the entry is not a
		// JSON object.
		JSONObject object = null;
		try {
			object = lArticles.getJSONObject(position);
		} catch (Exception e) {
		}
		return object;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds a row's child views; getView fills a new one on each call and never attaches it to the
	 * row.
	 */
	public static class ViewHolder {
		public ImageView ivCoverImage;
		public ImageView ivRemoveIcon;
		public ImageView ivUpIcon;
		public ImageView ivDownIcon;
		public TextView tvTitle;
		public String id;
	}

	public JSONArray getData() {
		return lArticles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject row = lArticles.getJSONObject(position);
			// A fresh row is inflated on every call, so the convertView passed in is replaced
			// rather than reused.
			convertView = mInflater.inflate(R.layout.activity_news_edit_item,
					null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.ivCoverImage = (ImageView) convertView
					.findViewById(R.id.iv_cover_img);
			viewHolder.ivRemoveIcon = (ImageView) convertView
					.findViewById(R.id.remove_icon);
			viewHolder.ivUpIcon = (ImageView) convertView
					.findViewById(R.id.up_icon);
			viewHolder.ivDownIcon = (ImageView) convertView
					.findViewById(R.id.down_icon);

			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			// The reordering arrows are hidden, and the remove icon is left as inflated.
			viewHolder.ivUpIcon.setVisibility(View.GONE);
			viewHolder.ivDownIcon.setVisibility(View.GONE);
			// A missing key falls back to an empty title or an empty URL. An empty URL makes
			// displayImage show the fail image as its empty-URI placeholder.
			String title = "";
			if (row.has("title")) {
				title = row.getString("title");
			}
			String thumbUrl = "";
			if (row.has("thumb_url")) {
				thumbUrl = row.getString("thumb_url");
			}
			viewHolder.tvTitle.setText(title);

			WebchatComponent.displayImage(mContext,
					viewHolder.ivCoverImage, thumbUrl,
					R.mipmap.loading, R.mipmap.fail);
		} catch (Exception e) {
		}
		// If the entry lookup throws, no row is inflated and the caller's convertView, possibly
		// null, comes back unchanged. A later failure returns the partly filled row.
		return convertView;
	}
}
