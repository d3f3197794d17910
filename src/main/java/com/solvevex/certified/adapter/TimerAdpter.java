/*
 * Lists scheduled mass sends from a JSONArray, one row per entry with its title, send time,
 * account name and a status label. Rows are reused through a ViewHolder kept in the view's tag.
 * Tapping a row starts TimingSettingActivity with the row as JSON text, plus its auth_id and this
 * adapter's message_tag. clear and addAllData let paging replace or extend the data.
 */
package com.solvevex.certified.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvevex.certified.R;
import com.solvevex.certified.activity.TimingSettingActivity;
import com.solvevex.certified.utils.ToolUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定时群发列表：每行一条定时群发（素材标题、群发时间、公众号、状态），点击打开 TimingSettingActivity 修改或取消。
 */
public class TimerAdpter extends BaseAdapter {
	private JSONArray mData;
	private Context mContext;
	/**
	 * Passed unchanged to TimingSettingActivity on every row tap.
	 */
	private int message_tag;

	public TimerAdpter(JSONArray data, Context ctx, int message_tag) {
		this.mData = data;
		this.mContext = ctx;
		this.message_tag = message_tag;
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		return mData.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		mData = new JSONArray();
		notifyDataSetChanged();
	}

	/**
	 * Appends each entry without calling notifyDataSetChanged, so the new rows show only once
	 * something notifies the adapter.
	 */
	public void addAllData(JSONArray data) {
		for (int i = 0; i < data.length(); i++) {
			mData.put(data.opt(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null root means the layout_* parameters on the row's root element
			// are not applied.
			convertView = View.inflate(mContext, R.layout.item_timer, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_timer_title);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_timer_time);
			holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_timer_account);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_timer_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final JSONObject row = mData.optJSONObject(position);
		holder.tvTitle.setText(row.optString("title"));
		holder.tvTime.setText(ToolUtil.formatDataTime(row.optLong("send_time"), "yyyy-MM-dd HH:mm"));
		holder.tvAccount.setText(row.optString("name"));
		// 状态 0 为等待群发，只有这时可以取消
		if (row.optInt("status") == 0) {
			// A missing status is also read as 0 by optInt and lands here; any other value, such
			// as 1, shows as already sent.
			holder.tvStatus.setText("等待群发");
			holder.tvStatus.setTextColor(ToolUtil.getResourceColor(mContext, R.color.timer_word));
		} else {
			holder.tvStatus.setText("已群发");
			holder.tvStatus.setTextColor(ToolUtil.getResourceColor(mContext, R.color.history_voice_length));
		}

		// A new listener is set on every bind so that it captures this position's row, not the row
		// the recycled view showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TimingSettingActivity.class);
				intent.putExtra("update_row", row.toString());
				intent.putExtra("auth_id", row.optString("auth_id"));
				intent.putExtra("message_tag", message_tag);
				intent.putExtra("TimingMassanding", 1);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Has the same name as the package-level ViewHolder class; inside this adapter the nested
	 * class is the one used.
	 */
	private static class ViewHolder {
		private TextView tvTitle;
		private TextView tvTime;
		private TextView tvAccount;
		private TextView tvStatus;
	}
}
