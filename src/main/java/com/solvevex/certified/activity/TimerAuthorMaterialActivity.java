/*
 * Pages through the news materials of the account given by auth_id and appends each page to one
 * JSONArray that backs an inner adapter. The next page loads when the list comes to rest on its
 * last row. A tapped material is unpacked into result extras, and the screen finishes with
 * RESULT_OK. The material whose media_id equals the itemId extra is drawn with a check mark. The
 * footer view shows loading, errors and the empty state, and is removed once any material is
 * shown.
 */
package com.solvevex.certified.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择群发用的微信图文素材（定时群发、无限回复）。点一条即返回 newAppId（media_id）、title、total_count（篇数）和 news（文章数组）。
 */
public class TimerAuthorMaterialActivity extends AppCompatActivity {

	private ListView listView;
	private View vFooterMore;
	private TextView tvLoadMore;
	private ProgressBar pbLoadProgress;
	/**
	 * This array grows across pages and never shrinks. Both the adapter and the click handler
	 * index into it.
	 */
	private JSONArray materials = new JSONArray();
	private MaterialAdapter mAdapter;
	private String auth_id;
	/**
	 * The media_id of the current selection, used only to draw the check mark. It is null when the
	 * extra is not passed.
	 */
	private String itemId;
	private int page = 1;
	/**
	 * The page size, which is also used to decide hasMore.
	 */
	private int count = 10;
	/**
	 * Becomes false when a page returns fewer than count rows, which stops further loads from
	 * scrolling.
	 */
	private boolean hasMore = true;
	/**
	 * The last visible position. onScroll writes it and onScrollStateChanged reads it.
	 */
	private int lastItemIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.initSystemBar(this, R.color.gobal_color);
		setContentView(R.layout.activity_timer_material);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				actionBar.setElevation(0);
		}

		auth_id = getIntent().getStringExtra("auth_id");
		itemId = getIntent().getStringExtra("itemId");

		listView = (ListView) findViewById(R.id.lv_timer_material);
		vFooterMore = LayoutInflater.from(this).inflate(R.layout.footer_more, null);
		tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
		pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
		listView.addFooterView(vFooterMore);
		mAdapter = new MaterialAdapter();
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer sits after the last material, so clicks on it are ignored.
				if (position < materials.length()) {
					choose(materials.optJSONObject(position));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: with 10 materials getCount is 10, so the last row is index 9. A load
				// starts when onScroll last reported 9 and the scroll has come to rest.
				if (scrollState == SCROLL_STATE_IDLE && lastItemIndex == mAdapter.getCount() - 1 && hasMore) {
					page++;
					loadPage(page);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastItemIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});

		loadPage(page);
	}

	private void loadPage(final int page) {
		// The footer is removed after a successful page, so it is added back for the next load.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(vFooterMore);
		}
		tvLoadMore.setText(R.string.loading);
		pbLoadProgress.setVisibility(View.VISIBLE);
		// The offset is (page-1)*count. For example, page 3 with count 10 starts at item 20.
		WxbHttpComponent.getInstance().batchgetMaterialAction((page - 1) * count, auth_id, "news", count, new WxbHttpComponent.HttpCallback() {
			@Override
			public void exec(Response response) throws IOException {
				// Used when the reply cannot be parsed, or has a non-zero errcode without msg.
				String text = "加载错误";
				JSONArray items = null;
				try {
					// The reply is parsed in the callback's thread, and only the results are
					// carried to the main thread.
					JSONObject resp = new JSONObject(response.body().string());
					if (resp.getInt("errcode") == 0) {
						items = resp.getJSONObject("data").getJSONArray("item");
					} else if (resp.has("msg")) {
						text = resp.getString("msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONArray rows = items;
				final String error = text;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						pbLoadProgress.setVisibility(View.GONE);
						// null means the page failed. The footer keeps the error text, and hasMore
						// keeps its earlier value.
						if (rows == null) {
							tvLoadMore.setText(error);
							return;
						}
						// A full page of 10 means more may follow. A page of 7 marks the last
						// page.
						hasMore = rows.length() == count;
						for (int i = 0; i < rows.length(); i++) {
							materials.put(rows.opt(i));
						}
						mAdapter.notifyDataSetChanged();
						// The footer is kept only when there is nothing to show, so it can carry
						// the empty text.
						if (materials.length() == 0) {
							tvLoadMore.setText("暂无图文素材");
						} else {
							listView.removeFooterView(vFooterMore);
						}
					}
				});
			}
		});
	}

	private void choose(JSONObject material) {
		// Requires content with at least one news_item. The first article supplies the title.
		JSONArray news = material.optJSONObject("content").optJSONArray("news_item");
		Intent intent = new Intent();
		intent.putExtra("newAppId", material.optString("media_id"));
		intent.putExtra("title", news.optJSONObject(0).optString("title"));
		// The count is sent as a string, so three articles give "3".
		intent.putExtra("total_count", news.length() + "");
		// The whole article array is sent as JSON text for the caller to parse.
		intent.putExtra("news", news.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	/**
	 * The adapter reads materials directly, so notifyDataSetChanged after appending is enough to
	 * show new rows.
	 */
	private class MaterialAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return materials.length();
		}

		@Override
		public Object getItem(int position) {
			return materials.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, but every field is refilled on each call, so no old values stay
			// visible.
			if (convertView == null) {
				convertView = View.inflate(TimerAuthorMaterialActivity.this, R.layout.item_timer_material, null);
			}
			ImageView ivCover = (ImageView) convertView.findViewById(R.id.iv_material_cover);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_material_title);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_material_count);
			ImageView ivCheck = (ImageView) convertView.findViewById(R.id.iv_material_check);

			JSONObject material = materials.optJSONObject(position);
			JSONArray news = material.optJSONObject("content").optJSONArray("news_item");
			JSONObject first = news.optJSONObject(0);
			tvTitle.setText(ToolUtil.htmlspecialcharsDecode(first.optString("title")));
			// update_time is formatted with a day-level pattern.
			tvCount.setText("共" + news.length() + "篇图文  " + ToolUtil.formatDataTime(material.optLong("update_time"), "yyyy-MM-dd"));
			WebchatComponent.displayImage(TimerAuthorMaterialActivity.this, ivCover, first.optString("thumb_url"), R.mipmap.article_default, R.mipmap.article_default);
			// 当前已选的素材打勾
			ivCheck.setImageResource(material.optString("media_id").equals(itemId) ? R.mipmap.mass_voice_selected : R.mipmap.mass_voice_not_selected);
			return convertView;
		}
	}
}
