/*
 * Shows a paged list of scheduled mass-send tasks with two tabs: one for the current official
 * account and one for all accounts of the logged-in user. onResume looks up the current account's
 * id on a worker thread, then reloads from page 1 on the main thread. Switching tabs or reaching
 * the list bottom calls loadPage, which asks WxbHttpComponent for a page and appends the returned
 * JSON array to the shared TimerAdpter. The fields allAccounts, curPage, hasMore and the two ids
 * are shared across these callbacks, and they are only changed on the main thread.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.adapter.TimerAdpter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定时群发发送列表
 */
public class TimingMassActivity extends AppCompatActivity {

	/**
	 * The progress bar and text live in the footer inflated in onCreate, and loadPage reuses them
	 * to show "loading" or the error text.
	 */
	private ProgressBar pbLoadProgress;
	private TextView tvLoadMore;
	protected LinearLayout emptyView;
	protected ListView listView;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		MyApplication.initSystemBar(this, R.color.gobal_color);
		setContentView(R.layout.activity_func_timer);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && actionBar != null)
			actionBar.setElevation(0);

		listView = (ListView) findViewById(R.id.timer_task);
		emptyView = (LinearLayout) findViewById(R.id.empty_notice);
		// Passed on to the adapter and to TimingSettingActivity; it defaults to 0 when the
		// launching intent has no such extra.
		message_tag = getIntent().getIntExtra("message_tag", 0);

		// Inflated once and added or removed as needed, so the same footer instance is shared by
		// every page load.
		vFooterMore = LayoutInflater.from(getApplicationContext()).inflate(R.layout.footer_more, null);
		tvLoadMore = (TextView) vFooterMore.findViewById(R.id.tv_load_more);
		pbLoadProgress = (ProgressBar) vFooterMore.findViewById(R.id.pb_load_progress);


		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Paging fires only when scrolling stops with the last visible row at the
				// adapter's last index and the server has not reported an empty page. For example,
				// with 10 items, firstVisibleItem 5 and 5 visible rows, lastItemIndex is 9, so
				// page curPage+1 is requested.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == mAdapter.getCount() - 1 && hasMore) {
					curPage++;
					if (allAccounts)
						loadPage(curPage, user_id);
					else
						loadPage(curPage, account_id);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Recorded on every scroll so the idle check above can compare it without
				// recomputing.
				lastItemIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		tabCurrent = (RelativeLayout) findViewById(R.id.tab_current);
		tabAll = (RelativeLayout) findViewById(R.id.tab_all);
		tabCurrentText = (TextView) findViewById(R.id.tab_current_text);
		tabAllText = (TextView) findViewById(R.id.tab_all_text);
		underLine1 = findViewById(R.id.tab_underline_1);
		underLine2 = findViewById(R.id.tab_underline_2);

		// On API 23 and up the two-argument getColor with a null theme is used; older versions
		// fall back to the single-argument form.
		selectedColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_word, null) : getResources().getColor(R.color.timer_word);
		notSelectedColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_word_black, null) : getResources().getColor(R.color.timer_word_black);
		notSelectedUnderlineColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.timer_underline_not_selected, null) : getResources().getColor(R.color.timer_underline_not_selected);

		tabCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloading only on an actual tab change avoids clearing and refetching when the
				// already-selected tab is tapped.
				if (allAccounts) {
					allAccounts = false;
					swipe();
				}
			}
		});
		tabAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!allAccounts) {
					allAccounts = true;
					swipe();
				}
			}
		});
		addBtn = (Button) findViewById(R.id.timer_add);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(TimingMassActivity.this, "SetTimingMassanding");
				Intent intent = new Intent(TimingMassActivity.this, TimingSettingActivity.class);
				intent.putExtra("auth_id", account_id);
				intent.putExtra("message_tag", message_tag);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Nothing is fetched when there is no current account, so account_id stays empty and
		// loadPage skips the request for the current-account tab.
		final CurAccount account = WebchatComponent.getCurrentAccountInfo();
		if (account != null) {
			final LoadingDialog dialog = new LoadingDialog(TimingMassActivity.this);
			dialog.showIndicator();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs off the main thread because it performs a blocking network call;
						// any exception, including a missing "account" key, ends in the error
						// toast below.
						final JSONObject joBody = WxbHttpComponent.getInstance().getMpWechatAuthor(account.getWx_origin_id());
						final Object data = joBody.get("account");
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									dialog.hideIndicator();
									// An "account" value serialised as a JSON array is treated as
									// no account, and the list is left unchanged.
									if (!data.toString().startsWith("[")) {
										JSONObject jsonObject = joBody.getJSONObject("account");
										int reauth = 0;
										if (jsonObject.has("reauth")) {
											reauth = jsonObject.getInt("reauth");
										}
										// When reauth is 1 the id is not stored and no reload
										// happens, so the list keeps its previous contents.
										if (reauth != 1) {
											account_id = joBody.getJSONObject("account").getString("id");
											reloadData(allAccounts ? user_id : account_id);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								dialog.hideIndicator();
								Toast.makeText(TimingMassActivity.this, "加载错误", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}
		// login_id from shared preferences is the id used for the all-accounts tab; without it
		// user_id stays empty and loadPage does nothing on that tab.
		if (SPUtils.contains(TimingMassActivity.this, "login_id")) {
			user_id = (String) SPUtils.get(TimingMassActivity.this, "login_id", "");
		}
	}

	/**
	 * Recolours the two tabs and underlines to match allAccounts, then reloads from the first page
	 * with the matching id.
	 */
	private void swipe() {
		if (allAccounts) {
			tabCurrentText.setTextColor(notSelectedColor);
			underLine1.setBackgroundColor(notSelectedUnderlineColor);
			tabAllText.setTextColor(selectedColor);
			underLine2.setBackgroundColor(selectedColor);
			reloadData(user_id);
		} else {
			tabCurrentText.setTextColor(selectedColor);
			underLine1.setBackgroundColor(selectedColor);
			tabAllText.setTextColor(notSelectedColor);
			underLine2.setBackgroundColor(notSelectedUnderlineColor);
			reloadData(account_id);
		}
	}

	/**
	 * Resets paging state before loading page 1, so earlier results and an earlier hasMore=false
	 * do not carry over.
	 */
	private void reloadData(String id) {
		if (mAdapter != null) {
			mAdapter.clear();
		}
		curPage = 1;
		hasMore = true;
		loadPage(curPage, id);
	}

	private void loadPage(final int page, final String id) {
		// Captures the tab at request time; the callback drops the response if the user has
		// switched tabs since, so results from one tab are not appended to the other.
		final boolean allAccountsAtLoad = allAccounts;
		// An empty id means the account or user is not known yet, so no request is sent and no
		// footer is shown.
		if (!"".equals(id)) {
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(vFooterMore);
			tvLoadMore.setText(R.string.loading);
			pbLoadProgress.setVisibility(View.VISIBLE);
			// The adapter is created lazily on the first load and then kept; reloadData clears it
			// rather than replacing it.
			if (listView.getAdapter() == null) {
				mAdapter = new TimerAdpter(new JSONArray(), this, message_tag);
				listView.setAdapter(mAdapter);
			}
			WxbHttpComponent.getInstance().getTimerAuthorData(page, id, allAccounts, new WxbHttpComponent.HttpCallback() {
				@Override
				public void exec(Response response) throws IOException {
					Handler handler = new Handler(Looper.getMainLooper());
					try {
						if (allAccountsAtLoad == allAccounts) {
							if (response.isSuccessful()) {
								String respStr = response.body().string();
								// An empty body, a non-zero errcode, or a non-2xx status all fall
								// through to the catch block, which shows the error text in the
								// footer.
								if (respStr.equals("")) {
									throw new Exception("加载错误");
								}
								JSONObject resp = new JSONObject(respStr);
								if (resp.getInt("errcode") != 0) throw new Exception("加载错误");
								final JSONArray data = resp.getJSONArray("data");
								final int totalCount = resp.getInt("totalCount");
								handler.post(new Runnable() {
									@Override
									public void run() {
										listView.removeFooterView(vFooterMore);
										// totalCount 0 shows the empty view; an empty page after
										// earlier pages only stops further paging.
										if (totalCount == 0) {//没有数据情况
											listView.setEmptyView(emptyView);
											hasMore = false;
										} else if (data.length() == 0) {
											hasMore = false;
										} else {
											mAdapter.addAllData(data);
											mAdapter.notifyDataSetChanged();
										}
									}
								});
							} else {
								throw new Exception("加载错误");
							}
						}
					} catch (Exception e) {
						// The footer stays attached here, so its error text remains visible until
						// the next load.
						handler.post(new Runnable() {
							@Override
							public void run() {
								tvLoadMore.setText("加载错误");
								pbLoadProgress.setVisibility(View.GONE);
							}
						});
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_timer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
			// screen.
			case android.R.id.home:
				this.finish();
				break;
			// Same action as the add button: opens TimingSettingActivity with the current account
			// id, which may still be empty.
			case R.id.action_add:
				MobclickAgent.onEvent(this, "SetTimingMassanding");
				Intent intent = new Intent(this, TimingSettingActivity.class);
				intent.putExtra("auth_id", account_id);
				intent.putExtra("message_tag", message_tag);
				startActivity(intent);
				break;
			default:
				break;
		}
		return true;
	}

	private RelativeLayout tabCurrent;
	private RelativeLayout tabAll;
	private TextView tabCurrentText;
	private TextView tabAllText;
	private View underLine1;
	private View underLine2;
	/**
	 * false means the current-account tab is selected; it also chooses which id the scroll
	 * listener passes to loadPage.
	 */
	private boolean allAccounts = false;
	/**
	 * Starts at 0 but is set to 1 by reloadData before the first request.
	 */
	protected  int curPage=0;
	private boolean hasMore=true; //是否有下一页
	private TimerAdpter mAdapter;
	private int selectedColor;
	private int notSelectedColor;
	private int notSelectedUnderlineColor;
	/**
	 * Filled in by onResume from the server response; empty until that response arrives.
	 */
	private String account_id = "";
	private String user_id = "";
	private Button addBtn;
	private int message_tag;
	private int lastItemIndex;//当前ListView中最后一个Item的索引
	private View vFooterMore;
}
