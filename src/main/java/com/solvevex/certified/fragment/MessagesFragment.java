/*
 * Shows, for the account currently selected in WebchatComponent, a list with one row per fan and
 * that fan's latest message, paged from the server by a min_time cursor. setListAdapter and the
 * pull, broadcast and activity-result handlers all reset or advance the shared min_time and
 * oldList, then call loadAuthorMessage. Responses are parsed on the callback thread, and the UI is
 * updated through a main-looper Handler. A receiver is registered on the application context in
 * onCreateView and must be unregistered in onDestroyView.
 */
package com.solvevex.certified.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.R;
import com.solvevex.certified.activity.msg_activity.AuthorChatActivity;
import com.solvevex.certified.adapter.AuthorMessageAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.utils.ChatEmoji;
import com.solvevex.certified.utils.FaceConversionUtil;
import com.solvevex.certified.utils.ToolUtil;
import com.solvevex.certified.view.dialog.ConfirmDialog;
import com.solvevex.certified.view.dialog.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends Fragment {

	private CurAccount account;// 当前正在操作的公众号
	AuthorMessageAdapter authorMessageAdapter;
	public static int Login_State = 0;
	TextView tvNoData;
	/**
	 * Paging cursor: an empty string means the next request fetches the first page, which clears
	 * the adapter; otherwise it holds the min_time from the last non-empty response, so a pull-up
	 * continues from there.
	 */
	private String min_time = "";
	private String auth_id;
	private LinearLayout llNoCont, llCont;
	/**
	 * Sum of new_messages_count over rows shown since the last first-page load. It is reset only
	 * when min_time is empty and is broadcast as AUTHOR_MESSAGE_COUNT after each non-empty page.
	 */
	private int new_msg_count = 0;
	PullToRefreshListView lvMessagesList;
	/**
	 * Rows of the most recently loaded page only, since it is replaced after each load.
	 * removeRepeat checks the next page against it by openid.
	 */
	private List<HashMap<String, String>> oldList;
	private List<List<ChatEmoji>> emojis;
	private BroadcastReceiver mBroadcastReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View chatView = inflater.inflate(R.layout.frag_msg, container, false);
		lvMessagesList = (PullToRefreshListView) chatView.findViewById(R.id.plv_messages_list);
		tvNoData = (TextView) chatView.findViewById(R.id.tv_load_more);
		llNoCont = (LinearLayout) chatView.findViewById(R.id.ll_article_nocontent);
		llCont = (LinearLayout) chatView.findViewById(R.id.ll_msg_cont);
		// Must be assigned before bindView on the next line, which attaches its click listener.
		tvAuthor = (TextView) chatView.findViewById(R.id.btn_arc_attention);
		bindView();
		emojis = FaceConversionUtil.getInstace().emojiLists;
		FaceConversionUtil.getInstace().getFileText(getActivity());
		account = WebchatComponent.getCurrentAccountInfo();

		setListAdapter(false);
		pulltoRefresh();
		mBroadcastReceiver = new MyBroadcastReceiver();
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("NOTIFY_NEW_MESSAGE");
		intentFilter.addAction("SWAP_CURRENT_ACCOUNT");
		intentFilter.addAction("AUTHOR_READ_ALL");
		intentFilter.addAction("MessageFragment");
		MyApplication.getMyContext().registerReceiver(mBroadcastReceiver, intentFilter);
		return chatView;
	}

	private TextView tvAuthor;

	/**
	 * Rebuilds the list from scratch. The content pane shows only when logged in with a non-null
	 * account; otherwise the no-content pane shows and nothing is requested. swapAccount is passed
	 * through to suppress the authorisation prompt.
	 */
	private void setListAdapter(boolean swapAccount) {
		llNoCont.setVisibility(View.GONE);
		if (WxbHttpComponent.getInstance().isLoggedIn()) {

			llCont.setVisibility(View.VISIBLE);
			if (account != null) {

				// Resetting the cursor and dedup list together makes the following load a first
				// page with no rows filtered as repeats.
				min_time = "";
				oldList = new ArrayList<HashMap<String, String>>();
				authorMessageAdapter = new AuthorMessageAdapter(new ArrayList<HashMap<String, String>>(),
						MyApplication.getMyContext());
				lvMessagesList.setAdapter(authorMessageAdapter);

				loadAuthorMessage(account, true, swapAccount);
			} else {
				llNoCont.setVisibility(View.VISIBLE);
				llCont.setVisibility(View.GONE);
			}
		} else {
			llNoCont.setVisibility(View.VISIBLE);
			llCont.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests one page starting at min_time and fills the adapter on the main thread. frist only
	 * decides whether the loading indicator appears, and only on a first page; swap suppresses the
	 * authorisation dialog. Every path that ends the request calls onRefreshComplete and hides the
	 * indicator, so the pull header is always released.
	 */
	private void loadAuthorMessage(final CurAccount currentAccount, boolean frist, final boolean swap) {
		if ("".equals(min_time)) {
			new_msg_count = 0;
		}
		if (currentAccount != null) {
			final LoadingDialog dialog = new LoadingDialog(getActivity());
			if (dialog != null) {
				if ("".equals(min_time) && frist) {
					dialog.showIndicator();
				}
			}
			WxbHttpComponent.getInstance().getAccountMessageAction(currentAccount.getWx_origin_id(), "", min_time,
					new WxbHttpComponent.HttpCallback() {

						@Override
						public void exec(Response response) throws IOException {
							try {
								final JSONObject jsonObject = new JSONObject(response.body().string());
								final int ret = jsonObject.getInt("errcode");
								// errcode 1 (account not authorised) has no rows and takes the
								// empty-list path, which prompts for authorisation.
								if (ret == 0 || ret == 1) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											try {
												// An errcode of 1 is treated as an empty page even
												// if data is present, so it always reaches the else
												// branch below.
												JSONArray data = ret == 1 ? new JSONArray() : jsonObject.getJSONArray("data");
												auth_id = jsonObject.has("auth_id") ? jsonObject.getString("auth_id")
														: "";
												if (data.length() > 0) {
													List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
													JSONObject object;
													for (int i = 0; i < data.length(); i++) {
														object = data.getJSONObject(i);
														JSONObject msg = object.getJSONObject("last_message");
														JSONObject fans = object.getJSONObject("fans_info");
														// Only fans with a headimgurl that is neither absent
														// nor the literal text "null" become rows. Rows
														// without an avatar are dropped before deduplication
														// and are not counted.
														if (fans.has("headimgurl")
																&& fans.getString("headimgurl") != null && !"null"
																.equals(fans.getString("headimgurl"))) {
															HashMap<String, String> map = new HashMap<String, String>();
															map.put("openid", object.has("openid")
																	? object.getString("openid") : "");
															map.put("new_messages_count",
																	object.getString("new_messages_count"));
															map.put("id", msg.has("id") ? msg.getString("id") : "");
															map.put("sender", msg.has("sender")
																	? msg.getString("sender") : "");
															map.put("msg_id", msg.has("msg_id")
																	? msg.getString("msg_id") : "");
															map.put("msg_content", msg.has("msg_content")
																	? msg.getString("msg_content") : "");
															map.put("msg_type", msg.has("msg_type")
																	? msg.getString("msg_type") : "");
															map.put("msg_create_time",
																	msg.has("msg_create_time")
																			? msg.getString("msg_create_time") : "");
															map.put("nickname", fans.has("nickname")
																	? fans.getString("nickname") : "");
															map.put("remark", fans.has("remark")
																	? fans.getString("remark") : "");
															map.put("headimgurl", fans.has("headimgurl")
																	? fans.getString("headimgurl") : "");
															removeRepeat(list, object, map);
														}
													}
													// oldList is replaced before min_time is advanced.
													// The next page is therefore compared with this page
													// alone; earlier pages are not checked.
													oldList = new ArrayList<HashMap<String, String>>();
													oldList.addAll(list);
													// min_time still holds the request's cursor here, so
													// the adapter is cleared only when this response is
													// a first page. It is advanced just below, after the
													// check.
													if ("".equals(min_time)) {
														authorMessageAdapter.clear();
													}
													tvNoData.setVisibility(View.GONE);
													authorMessageAdapter.add(list);
													min_time = jsonObject.has("min_time")
															? jsonObject.getString("min_time") : "";
													Intent intent = new Intent("AUTHOR_MESSAGE_COUNT");
													intent.putExtra("AUTHOR_MESSAGE_COUNT", new_msg_count);
													MyApplication.getMyContext().sendBroadcast(intent);
												} else {
													// An empty later page leaves the existing rows and
													// hides nothing. Only an empty first page shows the
													// no-data text.
													if ("".equals(min_time)) {
														tvNoData.setVisibility(View.VISIBLE);
													}
													if (ret == 1) {
														// The authorisation dialog appears only for errcode
														// 1 when swap is false, which means the initial
														// load, a broadcast-triggered reload or a return
														// from chat. Pull refreshes and account switches
														// pass true.
														if (!swap) {
															ConfirmDialog.showDialog(getActivity(), "提示",
																	"授权过的公众号可实时接收粉丝消息，已授权过的去更新授权后即可", "去授权",
																	new ConfirmDialog.SureCallback() {
																		@Override
																		public void exec() throws IOException {
																			ToolUtil.toAccountAuthorQrcode(
																					getActivity());
																		}
																	}, new ConfirmDialog.CancleCallback() {
																		@Override
																		public void exec() throws IOException {

																		}
																	});
														}
														llCont.setVisibility(View.GONE);
														llNoCont.setVisibility(View.VISIBLE);
													}
												}
												lvMessagesList.onRefreshComplete();
												if (dialog != null) {
													dialog.hideIndicator();
												}
											} catch (JSONException e) {
												e.printStackTrace();
												lvMessagesList.onRefreshComplete();
												if (dialog != null) {
													dialog.hideIndicator();
												}
											}
										}
									});
								} else {
									// For any other errcode, the progress UI is closed first, and
									// then ret is passed to the re-login handling.
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											if (dialog != null) {
												dialog.hideIndicator();
											}
											lvMessagesList.onRefreshComplete();
										}
									});
									// This runs on the HTTP callback's thread, while hiding the
									// indicator is posted to the main thread above.
									ToolUtil.reLoginWxbAccount(getActivity(), ret);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if (dialog != null) {
											dialog.hideIndicator();
										}
										lvMessagesList.onRefreshComplete();
									}
								});
							}
						}
					});
		}
	}

	/**
	 * Adds map to list and adds its unread count unless a later page, with min_time non-empty,
	 * repeats an openid from oldList. For example, if the previous page held openid A and this
	 * page returns A and B, only B is added and only B's count is summed. On a first page every
	 * row is kept.
	 */
	private void removeRepeat(List<HashMap<String, String>> list, JSONObject object, HashMap<String, String> map)
			throws JSONException {
		if (!"".equals(min_time)) {
			boolean hasRepeat = false;
			if (oldList != null) {
				HashMap<String, String> map0;
				for (int j = 0; j < oldList.size(); j++) {
					map0 = oldList.get(j);
					// getString throws JSONException if the row has no openid, and the callback's
					// catch ends the whole page.
					if (object.getString("openid").equals(map0.get("openid"))) {
						hasRepeat = true;
						break;
					}
				}
				if (!hasRepeat) {
					new_msg_count += object.has("new_messages_count") ? object.getInt("new_messages_count") : 0;
					list.add(map);
				}
			}

		} else {
			new_msg_count += object.has("new_messages_count") ? object.getInt("new_messages_count") : 0;
			list.add(map);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public boolean getUserVisibleHint() {
		return super.getUserVisibleHint();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void bindView() {
		tvAuthor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (WxbHttpComponent.getInstance().isLoggedIn()) {
					ToolUtil.toAccountAuthorQrcode(getActivity());
				}
			}
		});
		// The row data comes from the ViewHolder tag set by the adapter, not from position. With
		// PullToRefreshListView, position would be offset by the header.
		lvMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(getActivity(), AuthorChatActivity.class);
				AuthorMessageAdapter.ViewHolder viewHolder = (AuthorMessageAdapter.ViewHolder) view.getTag();
				if (viewHolder != null) {
					Bundle bundle = new Bundle();
					bundle.putString("id", String.valueOf(viewHolder.hmData.get("openid")));
					bundle.putString("nick_name", viewHolder.hmData.get("nickname"));
					bundle.putString("headimgurl", viewHolder.hmData.get("headimgurl"));
					it.putExtra("account", WebchatComponent.getCurrentAccountInfo());
					it.putExtras(bundle);
					int newNumber;
					if (viewHolder.hmData.containsKey("new_messages_count")) {
						newNumber = Integer.parseInt(viewHolder.hmData.get("new_messages_count"));
					} else {
						newNumber = 0;
					}
					// A conversation with unread messages, for example new_messages_count "3", is
					// opened for a result with code 101, so onActivityResult can reload the counts
					// when the chat returns RESULT_OK. With "0", the chat is opened without a
					// result.
					if (newNumber > 0) {
						startActivityForResult(it, 101);
					} else {
						startActivity(it);
					}
				}
				// The analytics event is sent on every row tap, even when no ViewHolder was found
				// and no chat was opened.
				MobclickAgent.onEvent(MyApplication.getMyContext(), "XX_XXLBjinruliaoLTCK");
			}
		});
	}

	private void pulltoRefresh() {

		// In BOTH mode, pulling down restarts from the first page and pulling up fetches the next
		// page from min_time. Both pass frist=false, so the loading indicator stays hidden and
		// only the pull header shows progress.
		lvMessagesList.setMode(PullToRefreshBase.Mode.BOTH);
		lvMessagesList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				min_time = "";
				oldList = new ArrayList<HashMap<String, String>>();
				loadAuthorMessage(WebchatComponent.getCurrentAccountInfo(), false, true);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				loadAuthorMessage(WebchatComponent.getCurrentAccountInfo(), false, true);

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from a chat opened with unread messages forces a first-page reload. Other
		// results keep the current list.
		if (requestCode == 101) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				min_time = "";
				oldList = new ArrayList<HashMap<String, String>>();
				loadAuthorMessage(account, true, false);
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver is registered on the application context in every onCreateView, so it must
		// be unregistered in each onDestroyView to avoid a second registration when the view is
		// rebuilt.
		if (mBroadcastReceiver != null) {
			MyApplication.getMyContext().unregisterReceiver(mBroadcastReceiver);
		}
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An account switch re-reads the current account and rebuilds the adapter. The other
			// three actions keep the account and reload from the first page.
			if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {
				account = WebchatComponent.getCurrentAccountInfo();
				setListAdapter(true);
			} else if ("NOTIFY_NEW_MESSAGE".equals(intent.getAction())
					|| "AUTHOR_READ_ALL".equals(intent.getAction())
					|| "MessageFragment".equals(intent.getAction())) {
				// frist is false, so these reloads show no loading indicator; swap is false, so an
				// errcode of 1 can still prompt for authorisation.
				min_time = "";
				oldList = new ArrayList<HashMap<String, String>>();
				loadAuthorMessage(account, false, false);
			}

		}

	}
}
