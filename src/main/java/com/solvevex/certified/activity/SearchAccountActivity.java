/*
 * Searches accounts by keyword on a background thread and turns each result into a string map.
 * Each map gets an is_checked flag from the followed list passed in by the caller, and the rows
 * are shown through FollowedAccountAdapter. A footer row reports loading and the outcome. Tapping
 * an unchecked row follows that account through the server. On success the row is marked, its
 * original id is added to followed, and AttentionFragment.Change_State is set. The data and
 * followed lists are only changed on the main thread.
 */
package com.solvevex.certified.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.FollowedAccountAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.AttentionFragment;
import com.solvevex.certified.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索公众号并关注。"wx_origin_id" 为已关注公众号的原始id，结果中已关注的打勾，点击未关注的即关注。
 */
public class SearchAccountActivity extends Activity implements AdapterView.OnItemClickListener {
	private EditText etSearch;
	private ImageView ivClean;
	private ListView lvResult;
	private View vFooterMore;
	private TextView tvLoadMore;
	private ProgressBar pbLoadProgress;
	/**
	 * This list is shared with the adapter. It is cleared and refilled in place, so the adapter
	 * keeps the same reference.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private FollowedAccountAdapter adapter;
	/**
	 * The search thread reads this list to set is_checked, and each successful follow appends to
	 * it.
	 */
	private ArrayList<String> followed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.initSystemBar(this, R.color.gobal_color);
		setContentView(R.layout.activity_search);
		// If the extra is missing, the list is empty and every result starts unchecked.
		followed = getIntent().getStringArrayListExtra("wx_origin_id");
		if (followed == null) {
			followed = new ArrayList<String>();
		}
		etSearch = (EditText) findViewById(R.id.et_article_search);
		etSearch.setHint("搜索公众号名称或微信号");
		ivClean = (ImageView) findViewById(R.id.iv_clean_search);
		lvResult = (ListView) findViewById(R.id.lv_search_result);
		findViewById(R.id.fl_arc).setVisibility(View.VISIBLE);
		vFooterMore = View.inflate(this, R.layout.footer_more, null);
		tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
		pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
		adapter = new FollowedAccountAdapter(data, this, 0);
		lvResult.setAdapter(adapter);
		lvResult.setOnItemClickListener(this);

		findViewById(R.id.tv_cancle_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etSearch.setText("");
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon is shown only while the field has text.
				ivClean.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}
		});
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search. Other actions return false,
				// so default handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAccount();
					return true;
				}
				return false;
			}
		});
	}

	private void searchAccount() {
		final String keyword = etSearch.getText().toString().trim();
		if ("".equals(keyword)) {
			ToastUtils.showToast(this, "请输入公众号名称或微信号");
			return;
		}
		// The footer is added on the first search and then stays, carrying the status text.
		if (lvResult.getFooterViewsCount() == 0) {
			lvResult.addFooterView(vFooterMore);
		}
		tvLoadMore.setText(R.string.loading);
		pbLoadProgress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A network or parse error keeps whatever rows were built before the failure. The
				// list then shows those rows, or the "not found" text, rather than an error.
				final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				try {
					JSONArray array = WxbHttpComponent.getInstance().searchAccounts(keyword).getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject row = array.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", row.getString("id"));
						map.put("name", row.getString("name"));
						map.put("wx_origin_id", row.getString("wx_origin_id"));
						// "1" marks an account that is already followed. onItemClick compares
						// against this exact string.
						map.put("is_checked", followed.contains(row.getString("wx_origin_id")) ? "1" : "0");
						rows.add(map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Each search replaces the previous results. Doing it on the main thread
						// keeps the adapter and its list in step.
						data.clear();
						data.addAll(rows);
						adapter.notifyDataSetChanged();
						pbLoadProgress.setVisibility(View.GONE);
						tvLoadMore.setText(rows.size() > 0 ? "点击公众号即可关注" : "没有找到相关公众号");
					}
				});
			}
		}).start();
	}

	//关注
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past data.size() belong to the footer row, which has no data.
		if (position >= data.size()) {
			return;
		}
		final HashMap<String, String> row = data.get(position);
		if ("1".equals(row.get("is_checked"))) {
			ToastUtils.showToast(this, "已关注该公众号");
			return;
		}
		// Login is checked before any request. If the user is not logged in, they are reminded and
		// nothing is sent.
		if (!WxbHttpComponent.getInstance().isLoggedIn()) {
			WxbHttpComponent.loginRemind(this);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg;
				try {
					// A non-numeric id throws NumberFormatException, which ends in the generic
					// failure message.
					JSONObject result = WxbHttpComponent.getInstance().followAccount(Integer.parseInt(row.get("id")));
					// null means success. Any other value is the text to show.
					msg = result.getInt("errcode") == 0 ? null : result.optString("msg", "关注失败");
				} catch (Exception e) {
					msg = "关注失败";
				}
				final String message = msg;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (message == null) {
							// The row map is the same object held in data, so updating it and
							// notifying the adapter redraws that row as checked.
							row.put("is_checked", "1");
							followed.add(row.get("wx_origin_id"));
							adapter.notifyDataSetChanged();
							AttentionFragment.Change_State = 1;
							ToastUtils.showToast(SearchAccountActivity.this, "关注成功");
						} else {
							ToastUtils.showToast(SearchAccountActivity.this, message);
						}
					}
				});
			}
		}).start();
	}
}
