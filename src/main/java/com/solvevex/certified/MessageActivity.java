/*
 * Hosts a two-page ViewPager that switches between a messages fragment and a fans fragment, with a
 * tab bar whose colours track the selected page. It also offers a drop-down menu that can open
 * another message screen or mark all messages of the current account as read, both on the server
 * and in the local database. A broadcast receiver hides or shows the account avatar and reloads it
 * when the current account changes. A double press of back exits the process.
 */
package com.solvevex.certified;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solvevex.certified.activity.msg_activity.AuthorInfiniteMessageActivity;
import com.solvevex.certified.adapter.MessageFragAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.fragment.FansFragment;
import com.solvevex.certified.fragment.MessagesFragment;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends FragmentActivity implements
		View.OnClickListener {
	ImageView ivMsgMore;

	private ImageView gzhAvatar;
	private FansFragment fansFragment;
	private MessagesFragment messagesFragment;
	TextView tvMessage, tvFans;
	private BroadcastReceiver mBroadcastReceiver;
	ViewPager viewPager;
	/**
	 * Holds the index of the last page selected by swiping, 0 for messages and 1 for fans.
	 */
	int currentIndex = 0;
	private MessageFragAdapter mFragmentAdapter;
	/**
	 * The order of insertion in initView fixes the page indexes that onClick and onPageSelected
	 * rely on.
	 */
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	public static int SWAP_MSG_ACCOUNT = 0;

	/**
	 * initView must run before bindView because bindView attaches listeners to the views it finds.
	 * initWindow must run before any tap on the more icon, since onClick ignores taps while pop is
	 * null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		initView();
		bindView();
		initWindow();
		showHead();
		// The receiver is registered only after showHead has set gzhAvatar, because onReceive uses
		// that field. It is unregistered in onDestroy.
		mBroadcastReceiver = new MyBroadcastReceiver();// 注册广播接收
		IntentFilter filter = new IntentFilter();
		filter.addAction("open_sliding");
		filter.addAction("close_sliding");
		filter.addAction("SWAP_CURRENT_ACCOUNT");
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取消广播注册
		unregisterReceiver(mBroadcastReceiver);
	}

	private void initView() {
		view = findViewById(R.id.view_msg);
		viewPager = (ViewPager) findViewById(R.id.vp_message);
		tvMessage = (TextView) findViewById(R.id.message_bar_msg);
		tvFans = (TextView) findViewById(R.id.message_bar_fans);
		ivMsgMore = (ImageView) findViewById(R.id.iv_msg_more);
		messagesFragment = new MessagesFragment();
		fansFragment = new FansFragment();
		mFragmentList.add(messagesFragment);
		mFragmentList.add(fansFragment);

		mFragmentAdapter = new MessageFragAdapter(getSupportFragmentManager(),
				mFragmentList);
		viewPager.setAdapter(mFragmentAdapter);
		// Page 0 starts selected, so the tab styling is set here by hand to match it.
		viewPager.setCurrentItem(0);
		tvMessage.setTextColor(getResources().getColor(R.color.gobal_color));
		tvMessage.setBackgroundResource(R.drawable.bar_msg_left_selc);
		tvFans.setTextColor(Color.WHITE);
		tvFans.setBackgroundResource(R.drawable.bar_msg_right);
	}

	/**
	 * Looks up the avatar view and loads the current account's avatar, using the default mipmap as
	 * placeholder and error image. When there is no account or no avatar URL, it shows the default
	 * image.
	 */
	private void showHead() {
		gzhAvatar = (ImageView) findViewById(R.id.ic_my_menu);

		CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
		if (curAccount != null && curAccount.getAvatar() != null) {
			WebchatComponent.displayImage(MyApplication.getMyContext(),
					gzhAvatar, curAccount.getAvatar(),
					R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
		} else {
			gzhAvatar.setImageResource(R.mipmap.gzh_avatar);
		}

	}

	private void bindView() {
		findViewById(R.id.ic_my_menu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity.showMenu();
					}
				});
		tvMessage.setOnClickListener(this);
		tvFans.setOnClickListener(this);
		ivMsgMore.setOnClickListener(this);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// Restyles both tabs for the page that was swiped to. The more icon is visible only on
			// the messages page.
			@Override
			public void onPageSelected(int position) {
				resetView();
				switch (position) {
				case 0:
					viewPager.setCurrentItem(0);
					tvMessage.setTextColor(getResources().getColor(
							R.color.gobal_color));
					tvMessage.setBackgroundResource(R.drawable.bar_msg_left_selc);
					tvFans.setTextColor(Color.WHITE);
					tvFans.setBackgroundResource(R.drawable.bar_msg_right);
					ivMsgMore.setVisibility(View.VISIBLE);
					break;
				case 1:
					viewPager.setCurrentItem(1);
					tvFans.setTextColor(getResources().getColor(
							R.color.gobal_color));
					tvFans.setBackgroundResource(R.drawable.bar_msg_right_selc);
					tvMessage.setTextColor(Color.WHITE);
					tvMessage.setBackgroundResource(R.drawable.bar_msg_left);
					ivMsgMore.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				currentIndex = position;
			}

		});

	}

	/**
	 * Only text colours are reset here. Backgrounds are set by each case of onPageSelected.
	 */
	private void resetView() {
		tvMessage.setTextColor(Color.WHITE);
		tvFans.setTextColor(Color.WHITE);

	}

	/**
	 * Each tab tap changes page only when that page is not already shown, which avoids restyling
	 * for nothing. The more icon toggles the popup.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_bar_msg:
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
				tvMessage.setTextColor(getResources().getColor(
						R.color.gobal_color));
				tvMessage.setBackgroundResource(R.drawable.bar_msg_left_selc);
				tvFans.setTextColor(Color.WHITE);
				tvFans.setBackgroundResource(R.drawable.bar_msg_right);
				ivMsgMore.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.message_bar_fans:
			if (viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
				tvFans.setTextColor(getResources()
						.getColor(R.color.gobal_color));
				tvFans.setBackgroundResource(R.drawable.bar_msg_right_selc);
				tvMessage.setTextColor(Color.WHITE);
				tvMessage.setBackgroundResource(R.drawable.bar_msg_left);
				ivMsgMore.setVisibility(View.GONE);
			}
			break;
		case R.id.iv_msg_more:
			if (pop != null) {
				if (!pop.isShowing()) {
					// The popup drops below view_msg, shifted right by half of that view's layout
					// width and up by one pixel. The window is dimmed to 0.8 alpha until the
					// dismiss listener restores it.
					pop.showAsDropDown(view, view.getLayoutParams().width / 2,
							-1);
					// 弹出时窗口变暗，关闭时恢复
					WindowManager.LayoutParams params = getWindow().getAttributes();
					params.alpha = 0.8f;
					getWindow().setAttributes(params);
				} else {
					pop.dismiss();
				}
			}
			break;
		}
	}

	/**
	 * Each action is tested separately, so the intent's single action runs exactly one branch.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("open_sliding".equals(intent.getAction())) {
				gzhAvatar.setVisibility(View.GONE);
			}
			if ("close_sliding".equals(intent.getAction())) {
				gzhAvatar.setVisibility(View.VISIBLE);
			}
			if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {
				showHead();
			}
		}

	}

	private PopupWindow pop;
	private View view;

	/**
	 * Builds the popup once and reuses it on every tap of the more icon.
	 */
	private void initWindow() {
		pop = new PopupWindow();
		View conentView = ((LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.menu_msg_author, null);
		
		getWindowManager().getDefaultDisplay().getHeight();
		int w = getWindowManager().getDefaultDisplay().getWidth();
		pop.setContentView(conentView);
		// Half the display width plus 50; for example, a 1080-pixel display gives 590.
		pop.setWidth(w / 2 + 50);
		pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);

		// A background drawable is set so that, together with focusable and outside-touchable,
		// touches outside the popup and the back key can dismiss it.
		pop.setBackgroundDrawable(new ColorDrawable());
		// These are the window's attribute params, captured once. The dismiss listener writes
		// alpha back to 1 on them to undo the dimming applied in onClick.
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				params.alpha = 1;
				// Restoring the brightness is delayed by 200 ms after the popup is dismissed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getWindow().setAttributes(params);
					}
				}, 200);
			}
		});
		LinearLayout llSend = (LinearLayout) conentView
				.findViewById(R.id.ll_msg_allsend);
		LinearLayout llRead = (LinearLayout) conentView
				.findViewById(R.id.ll_msg_read);

		llSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
				if (WebchatComponent.getCurrentAccountInfo() != null) {
					startActivity(new Intent(MessageActivity.this,
							AuthorInfiniteMessageActivity.class));
				}
			}
		});
		llRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				final CurAccount curAccount = WebchatComponent
						.getCurrentAccountInfo();
				if (curAccount != null) {
					// The server request runs on its own thread. The local hasNewMsg flag below is
					// cleared right away on the UI thread, whatever the server replies.
					signAllReadAuthed(curAccount);
					try {
						List<CurAccount> list = DBHelper.getHelper(
								MyApplication.getMyContext())
								.getCurAccountDao()
								.queryForEq("wx_origin_id",
										curAccount.getWx_origin_id());
						// Only the first row that matches wx_origin_id is updated. If no row
						// matches, nothing is written.
						if (list.size() > 0) {
							CurAccount amodel = list.get(0);
							amodel.setHasNewMsg(0);
							DBHelper.getHelper(MyApplication.getMyContext())
									.getCurAccountDao().createOrUpdate(amodel);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// The analytics event is sent even when there is no current account.
				MobclickAgent.onEvent(MyApplication.getMyContext(),
						"XX_quanbuyidu");
			}
		});

	}

	/**
	 * Does nothing unless the HTTP component reports a logged-in session and an account is given.
	 * The network call runs off the main thread.
	 */
	private void signAllReadAuthed(final CurAccount curAccount) {
		if (WxbHttpComponent.getInstance().isLoggedIn()
				&& curAccount != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String wx_origin_id = curAccount.getWx_origin_id();
					JSONObject json;
					try {
						json = WxbHttpComponent.getInstance()
								.clearFansStateAction(wx_origin_id);
						int ret = json.getInt("errcode");
						// Only errcode 0 counts as success. Then AUTHOR_READ_ALL is broadcast from
						// the main looper. On an IO or JSON failure the trace is printed and no
						// broadcast is sent.
						if (ret == 0) {
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent();
									intent.setAction("AUTHOR_READ_ALL");
									sendBroadcast(intent);
								}

							});
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
	}

	/**
	 * onResume and onPause pair the page start and end calls for MessagelistPage in analytics.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MessagelistPage");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MessagelistPage");
		MobclickAgent.onPause(this);
	}

	private long exitTime = 0;

	/**
	 * Only the ACTION_DOWN of back is consumed. Every other key goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The first press shows a toast and stores its time. A second press within 2000 ms
			// exits. For example, a press at 10000 ms, with exitTime still 0, gives a difference
			// of 10000, so a toast is shown. A press at 11500 ms then gives 1500, so the activity
			// finishes and the process exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出微小宝",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {

				finish();
				System.exit(0);

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
