/*
 * Searches articles and keeps a separate search history for each of two modes. The "tag" extra
 * picks the mode: 0 runs the ranked-article search through getSearchArticles, and any other value
 * searches followed-group articles through getFollowGroupArticles. Each mode stores its history
 * under its own preference key. Submitting a query saves it to history, resets paging and installs
 * a fresh adapter; a worker thread then fetches a page, maps each JSON row into a HashMap with
 * shared keys, and posts the rows back to the main thread. Scrolling to the end of the list and
 * stopping loads the next page, while onResume and the "Article_Mix" broadcast keep the compose
 * badge count current.
 */
package com.solvevex.certified.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.WebActivity;
import com.solvevex.certified.adapter.ArticlesAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToolUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchArticleActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Current result page. searchArticle resets it to 1, and the scroll listener increments it
	 * before requesting the next page.
	 */
	private int page = 1;
	private int pageSearch = 0;

	/**
	 * Bound to the main looper so the worker thread in showSearchResult can post view updates
	 * through it.
	 */
	private Handler handler_load = new Handler(Looper.getMainLooper());
	// ListView
	private ListView lvArticles;
	private PullToRefreshListView lvMessagesList;

	// 数据适配器
	private ArticlesAdapter articlesAdapter;
	private ImageView ivDel,ivClean;
	private TextView tvMix,tvLoadMore;
	private ProgressBar pbLoadProgress;
	private ListView lvHistory;
	private boolean isSearching = false;
	private RelativeLayout rlMix;
	private FrameLayout flContent;
	private EditText etSearch;
	private View vFooterMore;

	private LinearLayout llHistory,llNoHistory;

	/**
	 * Page size for the ranked search only; the follow search passes its own fixed 30.
	 */
	private int pageSize = 20;

	private int groupId = -2;

	/**
	 * Compared with RANK_TAG in showSearchResult; any value other than 0 selects the follow
	 * search.
	 */
	private int tag = 0;

	private int RANK_TAG = 0;

	private int ATTENT_TAG = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApplication.initSystemBar(this,R.color.gobal_color);

		setContentView(R.layout.activity_search);

		// 初始化控件
		initView();
		// Read after initView but before bindView, because bindView calls getHistory, which needs
		// SEARCH_HISTORY already set for this mode.
		tag = getIntent().getIntExtra("tag",0);
		if(tag == 0){
			SEARCH_HISTORY = "search_rank_history";
		}else {
			SEARCH_HISTORY = "search_attent_history";
		}
		bindView();

		// Registered here and unregistered in onDestroy, so the badge can update while this screen
		// exists.
		mBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Article_Mix");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	// 初始化控件
	private void initView() {
		etSearch = (EditText) findViewById(R.id.et_article_search);
		etSearch.setHint("搜索文章");
		ivClean = (ImageView) findViewById(R.id.iv_clean_search);
		vFooterMore = View.inflate(this, R.layout.footer_more, null);
		tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
		pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);
		lvArticles = (ListView) findViewById(R.id.lv_search_result);
		lvHistory = (ListView) findViewById(R.id.lv_arc_his);
		tvMix = (TextView) findViewById(R.id.tv_arc_mix);
		rlMix = (RelativeLayout) findViewById(R.id.rl_arc_mix);
		llHistory = (LinearLayout) findViewById(R.id.ll_search_harc);
		llNoHistory = (LinearLayout) findViewById(R.id.ll_no_history);
		ivDel = (ImageView) findViewById(R.id.iv_delete_his);
		flContent = (FrameLayout) findViewById(R.id.fl_arc);
	}

	/**
	 * Written by onScroll and consumed by onScrollStateChanged: a page loads only once the list
	 * has reached its end and stopped moving.
	 */
	private boolean isBottom = false;
	// 绑定事件
	private void bindView() {
		getHistory();
		lvArticles.setOnItemClickListener(SearchArticleActivity.this);
		lvArticles.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (isBottom) {
					if (scrollState == SCROLL_STATE_IDLE) {
						// For example, after a search page is 1; reaching the end and stopping
						// requests page 2, whose rows are appended to the same adapter.
						page++;
						showSearchResult(etSearch.getText().toString(),page);
						isBottom = false;
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// For example, first visible 10 plus 10 visible equals a total of 20, so the end
				// has been reached.
				isBottom = ((firstVisibleItem + visibleItemCount) == totalItemCount);
			}
		});

		rlMix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compose opens only when a current account exists; request code 20 identifies its
				// result.
				if (WebchatComponent.getCurrentAccountInfo() != null) {
					MobclickAgent.onEvent(SearchArticleActivity.this, "Compose");
					Intent it = new Intent(SearchArticleActivity.this, MixNewsActivity.class);
					startActivityForResult(it, 20);
				}
			}
		});

		findViewById(R.id.tv_cancle_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchArticleActivity.this.finish();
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
				// The clear icon is shown only while the box holds text.
				if("".equals(etSearch.getText().toString())){
					ivClean.setVisibility(View.GONE);
				}else{
					ivClean.setVisibility(View.VISIBLE);
				}
			}
		});

		ivClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etSearch.setText("");
				etSearch.requestFocus();
				// Clearing the query swaps the results back out for the history panel.
				getHistory();
			}
		});

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action submits. Other actions return false so the
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchArticle();
					return true;
				}
				return false;
			}
		});

		ivDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteHistory();
			}
		});
	}

	private void searchArticle(){
		// An empty query does nothing. The history entry is trimmed, but the untrimmed text is
		// what gets sent to the search.
		if(!"".equals(etSearch.getText().toString())){
			saveSearchHistory(etSearch.getText().toString());
			page = 1;
			// A new adapter per search gives each query its own identity, which searchFinish
			// checks to drop rows that belong to an earlier query.
			articlesAdapter = new ArticlesAdapter(MyApplication.getMyContext(), new ArrayList<HashMap<String, String>>(),
					0);
			lvArticles.setAdapter(articlesAdapter);
			showSearchResult(etSearch.getText().toString(),page);

			llHistory.setVisibility(View.GONE);
			llNoHistory.setVisibility(View.GONE);
			flContent.setVisibility(View.VISIBLE);
		}
	}

	private void getHistory(){
		rlMix.setVisibility(View.GONE);
		flContent.setVisibility(View.GONE);

		if (SPUtils.contains(this, SEARCH_HISTORY)) {
			llHistory.setVisibility(View.VISIBLE);
			llNoHistory.setVisibility(View.GONE);
			initSearchView();
		} else {
			llHistory.setVisibility(View.GONE);
			llNoHistory.setVisibility(View.VISIBLE);
		}
	}

	private void showSearchResult(final String content, final int page) {
		// Captured on the calling thread so the worker carries the adapter that was current when
		// this page was requested.
		final ArticlesAdapter adapter = articlesAdapter;
		new Thread(new Runnable() {
			public void run() {
				if(tag == RANK_TAG){
					loadSearchArticles(content,page,adapter);
				}else{
					loadFollowArticles(content, page, adapter);
				}
			}
		}).start();
	}

	/**
	 * 搜索文章列表
	 */
	private void loadSearchArticles(final String content, final int page, final ArticlesAdapter adapter) {
		// Posts through handler_load, so it can be called from this worker thread.
		setSearchLoading();
		try {
			JSONObject joBody = WxbHttpComponent.getInstance()
					.getSearchArticles(page, pageSize,content);

			JSONArray jaData = joBody.getJSONArray("data");
			ArrayList<HashMap<String, String>> alData = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < jaData.length(); i++) {
				JSONObject row = jaData.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id",row.getString("id"));
				map.put("title",row.getString("title"));
				// The row's fields are renamed to the keys shared by both modes ("nick_name",
				// "read_number" and so on), which the adapter and onItemClick read.
				map.put("nick_name",row.getString("account"));
				map.put("read_number",row.getString("read"));
				map.put("like_number",row.getString("like"));
				map.put("content_type",row.getString("content_type"));
				map.put("url",row.getString("url"));
				map.put("is_hot","0");
				map.put("is_original",row.getString("is_original"));
				map.put("push_date",row.getString("push_date"));
				alData.add(map);
			}
			searchFinish(alData,0,adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadFollowArticles(final String content, final int page, final ArticlesAdapter adapter) {
		try {
			setSearchLoading();

			// Uses a fixed page size of 30 rather than pageSize. The rows are mapped to the same
			// keys as the ranked search.
			JSONObject joBody = WxbHttpComponent.getInstance().getFollowGroupArticles(page, 30, 0,
					"",content);

			JSONArray jaData = joBody.getJSONArray("data");
			ArrayList<HashMap<String, String>> alData = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < jaData.length(); i++) {
				JSONObject row = jaData.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", row.getString("id"));
				map.put("title", row.getString("article_title"));
				map.put("nick_name", row.getString("gzh_name"));
				map.put("read_number", row.getString("read_num"));
				map.put("like_number", row.getString("like_num"));
				map.put("url", row.getString("article_url"));
				map.put("content_type", row.getString("content_type"));
				map.put("is_hot", "0");
				map.put("is_original", row.getString("is_original"));
				map.put("push_date", row.getString("publish_time"));

				alData.add(map);

			}

			searchFinish(alData,0,adapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setSearchLoading() {
		// 显示加载框和设置加载文案
		handler_load.post(new Runnable() {
			@Override
			public void run() {
				lvArticles.setVisibility(View.VISIBLE);
				// The footer is added only once, even though this runs for every page.
				if (lvArticles.getFooterViewsCount() == 0) {
					lvArticles.addFooterView(vFooterMore);
				}
				tvLoadMore.setText(R.string.loading);
				pbLoadProgress.setVisibility(View.VISIBLE);
			}
		});
	}

	private void searchFinish(final ArrayList<HashMap<String, String>> data, final int sortTag, final ArticlesAdapter adapter){
		handler_load.post(new Runnable() {
			@Override
			public void run() {
				// Stale-result guard: if the user searches "a" and then "b" before "a" returns,
				// the "a" adapter no longer equals articlesAdapter, so its rows are discarded.
				if (adapter != articlesAdapter) {
					return;
				}
				rlMix.setVisibility(View.VISIBLE);
				hideKeyboard();
				if(data.size()>0){
					long count = 0;
					try {
						// The badge shows how many rows the temp-article table holds and is hidden
						// when there are none.
						count = DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao().countOf();
						if (count > 0) {
							tvMix.setText(String.valueOf(count));
							tvMix.setVisibility(View.VISIBLE);
						} else {
							tvMix.setText("");
							tvMix.setVisibility(View.GONE);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}

					// Appends to the existing rows, so later pages accumulate below earlier ones.
					articlesAdapter.addAllData(data,0,sortTag);
					tvLoadMore.setText(R.string.load_finish);
				}else{
					tvLoadMore.setText("暂无搜索结果");
				}
				// This final text depends on the adapter's total and overrides the text set above:
				// any rows at all give "已无更多内容", and none give "暂无搜索结果". Either way the progress
				// spinner is hidden.
				if (articlesAdapter.getCount()> 0) {
					tvLoadMore.setText("已无更多内容");
					pbLoadProgress.setVisibility(View.GONE);
				} else {
					tvLoadMore.setText("暂无搜索结果");
					pbLoadProgress.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Kept as a field so the item click can map a list position back to its query text.
	 */
	private String[] history;
	private void initSearchView() {
		history = getSearchHistory();

		lvHistory.setAdapter(new ArrayAdapter(this, R.layout.item_search_history, R.id.tv_item_history, history));
		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				etSearch.setText(history[position]);
				ivClean.setVisibility(View.VISIBLE);
				Editable etext = etSearch.getText();
				Selection.setSelection(etext, etext.length());
				searchArticle();
			}
		});
	}

	private int History_Size = 20;
	private String SEARCH_HISTORY = "search_rank_history";

	/**
	 * Splits the comma-joined string and keeps at most History_Size entries. String.split drops
	 * trailing empty strings, so a stored "b,a," yields ["b","a"].
	 */
	private String[] getSearchHistory() {
		String tmpHistory = SPUtils.get(this, SEARCH_HISTORY, "").toString();
		String[] ss = tmpHistory.split(",");

		String[] tmp = null;
		if (ss.length > History_Size) {
			tmp = new String[History_Size];
			for (int i = 0; i < History_Size; i++) {
				tmp[i] = ss[i];
			}
		} else {
			tmp = ss;
		}

		return tmp;
	}

	/**
	 * Moves the query to the front and removes its first earlier occurrence. For example, stored
	 * "a,b," plus "b" gives ["a","b"], then ["a"], then ["b","a"], which is saved as "b,a,". The
	 * History_Size cap is applied only when the history is read, not here.
	 */
	private void saveSearchHistory(String str) {

		str = str.trim();
		String tmpHistory = SPUtils.get(this, SEARCH_HISTORY, "").toString();

		String[] ss = tmpHistory.split(",");
		ArrayList<String> al = new ArrayList<String>(Arrays.asList(ss));
		int i;
		if (al.size() > 0) {
			for (i = 0; i < al.size(); i++) {
				if (str.equals(al.get(i))) {
					al.remove(i);
					break;
				}
			}
			al.add(0, str);
		}
		if (al.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (i = 0; i < al.size(); i++) {
				sb.append(al.get(i) + ",");
			}

			SPUtils.put(this, SEARCH_HISTORY, sb.toString());
		} else {
			SPUtils.put(this, SEARCH_HISTORY, str);
		}
	}

	/**
	 * Removing the key makes getHistory show the empty-history panel.
	 */
	private void deleteHistory(){
		if (SPUtils.contains(this, SEARCH_HISTORY)) {
			SPUtils.remove(this, SEARCH_HISTORY);
		}
		getHistory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		long count = 0;
		try {
			// Refreshed on every resume so the badge reflects changes made while another screen
			// was in front, such as the compose screen.
			count = DBHelper.getHelper(MyApplication.getMyContext()).getTempArticleDao().countOf();
			if (count > 0) {
				tvMix.setText(String.valueOf(count));
				tvMix.setVisibility(View.VISIBLE);
			} else {
				tvMix.setText("");
				tvMix.setVisibility(View.GONE);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		Bundle bundle = null;

		// The row's ViewHolder carries that row's data map. Rows without one open nothing.
		ArticlesAdapter.ViewHolder viewHolder = (ArticlesAdapter.ViewHolder) view.getTag();
		if (viewHolder != null && viewHolder.hmData != null) {
			bundle = new Bundle();
			bundle.putString("title", "详情");
			bundle.putString("nick_name", viewHolder.hmData.get("nick_name").toString());
			bundle.putString("headline", viewHolder.hmData.get("title").toString());
			bundle.putString("url", viewHolder.hmData.get("url").toString());
			bundle.putString("read_number", viewHolder.hmData.get("read_number").toString());
			// Falls back to a "likes" key for maps that lack "like_number"; both loaders here set
			// "like_number".
			if(viewHolder.hmData.containsKey("like_number")){
				bundle.putString("like_number", viewHolder.hmData.get("like_number").toString());
			}else {
				bundle.putString("like_number", viewHolder.hmData.get("likes").toString());
			}
			bundle.putString("is_hot", viewHolder.hmData.get("is_hot").toString());
			bundle.putString("OnlyArticlePage", "OnlyArticlePage");

			Intent it = new Intent(SearchArticleActivity.this, WebActivity.class);
			it.putExtras(bundle);
			// Opens the article detail with request code 10.
			startActivityForResult(it, 10);
		}
	}

	private void hideKeyboard(){
		InputMethodManager im = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
		im.hideSoftInputFromWindow(etSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private BroadcastReceiver mBroadcastReceiver;


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Raises the shown badge by one without querying the table. Non-numeric text, such as the
	 * empty string used when the badge is hidden, restarts the count at "1".
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("Article_Mix".equals(intent.getAction())) {
				String val = tvMix.getText().toString();
				if (ToolUtil.isNumeric(val)) {
					tvMix.setText(String.valueOf(Integer.parseInt(val) + 1));
				} else {
					tvMix.setText("1");
				}
				if (tvMix.getVisibility() != View.VISIBLE) {
					tvMix.setVisibility(View.VISIBLE);
				}
				tvMix.invalidate();
			}
		}
	}

}
