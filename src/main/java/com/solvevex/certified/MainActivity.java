package com.solvevex.certified;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.solvevex.certified.activity.AccountAuthorListActivity;
import com.solvevex.certified.activity.AuthorQrcodeActivity;
import com.solvevex.certified.activity.msg_activity.AccountMessageActivity;
import com.solvevex.certified.activity.othactivity.SettingActivity;
import com.solvevex.certified.adapter.ItemLeftSwapAdapter;
import com.solvevex.certified.adapter.ItemSwapAccountsAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.view.CircleImageView;
import com.solvevex.certified.view.dialog.VersionRemindDialog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityGroup implements View.OnClickListener {

	public static int SWAP_ACCOUNT = 0;

	public static final int PAGE_ONE = 0;

	public static final int PAGE_TWO = 1;

	public static final int PAGE_THREE = 2;

	public static final int PAGE_FOUR = 3;

	/**
	 * Static so that showMenu can be called without an instance. It holds the menu of the most
	 * recently created MainActivity.
	 */
	public static SlidingMenu menu;
	TabHost tabHost;
	ImageView tabData, tabFunc, tabMsg, tabArticle, tabMe;
	TextView txtData, txtFunc, txtMsg, txtArticle, txtMe;


	String TAB_DATA = "data", TAB_FUNC = "func", TAB_MSG = "msg",
			TAB_ARC = "article", TAB_ME = "me";
	/**
	 * 下列视图为侧滑菜单的参数对象
	 */
	private ListView listAccount;
	private LinearLayout llAllAccount, llGivw, llUpList, llFunc, llUp;
	private ImageView ivMore, ivRenzhen;
	private GridView gridView;
	private RelativeLayout rlAccount;
	private TextView tvUpList, tvLogin, tvNewMsg;
	ArrayList<HashMap<String, String>> dataAcount;
	ArrayList<HashMap<String, String>> gridAcount;
	private CircleImageView ivHead;
	private LinearLayout wx_account;
	private BroadcastReceiver mBroadcastReceiver;
	private TextView tvMessageNumber;

	private void culAuthorMessageNumber(int num) {
		if (num == 0) {
			tvMessageNumber.setVisibility(View.GONE);
		}else {
			tvMessageNumber.setVisibility(View.VISIBLE);
			if (num > 99) {
				tvMessageNumber.setText("99+");
			}else {
				tvMessageNumber.setText(""+num);

			}
		}


	}

	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("AUTHOR_READ_ALL".equals(intent.getAction())) {
				tvMessageNumber.setVisibility(View.GONE);
			} else if (intent.getAction().equals("AUTHOR_MESSAGE_COUNT")) {
				// The count is applied only when the extra is present. Without it the badge keeps
				// its current state.
				if (intent.hasExtra("AUTHOR_MESSAGE_COUNT")) {
					int num = intent.getIntExtra("AUTHOR_MESSAGE_COUNT", 0);
					culAuthorMessageNumber(num);
				}
			} else if ("SWAP_CURRENT_ACCOUNT".equals(intent.getAction())) {
				tvMessageNumber.setVisibility(View.GONE);
			}

		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApplication.initSystemBar(this, R.color.gobal_color);
		setContentView(R.layout.activity_main);

		initView();// 创建导航按钮
		setTabHost();// 创建菜单栏
		// This must run before setListView, which binds listeners to views looked up inside the
		// sliding menu.
		intSlidingMenu();// 创建侧滑栏
		setListView();// 侧滑栏绑定事件
		// false lets the update check run on mobile data as well as Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		judgeNewVersion();// 判断是否为新版本
		mBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("AUTHOR_READ_ALL");//清空未读消息数
		intentFilter.addAction("AUTHOR_MESSAGE_COUNT");//接收未读消息
		intentFilter.addAction("NOTIFY_NEW_MESSAGE");
		intentFilter.addAction("SWAP_CURRENT_ACCOUNT");//切换账号广播
		// Registered here and unregistered in onDestroy, so the two calls stay paired for each
		// activity instance.
		registerReceiver(mBroadcastReceiver,intentFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The token is pushed 2000 ms after every onStart. pushToken does its network call on a
		// separate thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				pushToken();
			}
		}, 2000);

	}

	@Override
	protected void onResume() {
		super.onResume();
		CurAccount curAccount = WebchatComponent.getCurrentAccountInfo();
		if (menu != null) {
			setSlindingView(curAccount);
		}

		showAccountList();
		// Only the presence of the key matters, not its stored value.
		if (SPUtils.contains(MyApplication.getMyContext(), "SP_NEW_MESSAGE")) {
			tvNewMsg.setVisibility(View.VISIBLE);
		} else {
			tvNewMsg.setVisibility(View.GONE);
		}
	}

	private void showAccountList() {
		try {
			dataAcount = new ArrayList<HashMap<String, String>>();
			gridAcount = new ArrayList<HashMap<String, String>>();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WxbHttpComponent.getInstance().getMpWechatList(
								new WxbHttpComponent.HttpCallback() {
									@Override
									public void exec(Response response) throws IOException {
										String res = response.body().string();
										try {
											JSONObject jsonObject = new JSONObject(res);
											if (jsonObject.has("errcode")
													&& jsonObject.getInt("errcode") == 0) {
												JSONArray jaData = jsonObject.getJSONArray("data");
												if (jaData.length() != 0) {
													for (int i = 0; i < jaData.length(); i++) {
														JSONObject row = jaData.getJSONObject(i);
														HashMap<String, String> map = new HashMap<String, String>();
														if (row.has("is_verify")&& row.getInt("is_verify") == 1) {
															String orgin_id = "";
															if (row.has("wx_origin_id")) {
																orgin_id = row.getString("wx_origin_id");
															}
															CurAccount account = WebchatComponent.getCurrentAccountInfo();
															// The current account is left out, so the grid and
															// list only offer accounts to switch to. With no
															// current account, every verified account is listed.
															if (account == null
																	|| !account.getWx_origin_id().equals(orgin_id)) {
																map.put("id", row.has("id") ? row.getString("id") : "");
																map.put("name", row.has("name") ? row.getString("name") : "");
																map.put("wx_origin_id", orgin_id);
																map.put("wx_alias", row.has("wx_alias") ? row.getString("wx_alias") : "");
																map.put("avatar", row.has("avatar") ? row.getString("avatar") : "");
																map.put("service_type_info", row.has("service_type_info") ? row.getString("service_type_info") : "0");
																map.put("status", row.has("status") ? row.getString("status") : "");
																map.put("reauth", row.has("reauth") ? row.getString("reauth") : "0");
																map.put("is_verify", row.has("is_verify")? row.getString("is_verify"): "");
																map.put("biz", row.has("biz") ? row.getString("biz") : "");
																dataAcount.add(map);
																// The grid shows the first four accounts and shares
																// the same map objects with dataAcount, in the same
																// order.
																if (gridAcount.size() < 4) {
																	gridAcount.add(map);
																}
															}
														}
													}
												}
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													@Override
													public void run() {
														// With no other verified account, the grid section
														// and the expand section are both hidden.
														if (dataAcount.size() == 0) {
															llUp.setVisibility(View.GONE);
															llGivw.setVisibility(View.GONE);
														} else {
															gridView.setAdapter(new ItemSwapAccountsAdapter(MainActivity.this, gridAcount));
															listAccount.setAdapter(new ItemLeftSwapAdapter(MainActivity.this, dataAcount));
															saveDBAccount(dataAcount);
															llUp.setVisibility(View.VISIBLE);
															llGivw.setVisibility(View.VISIBLE);
														}
													}
												});
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setListView() {
		try {
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes dataAcount for both the grid and the list. This works
					// for the grid only because gridAcount is a prefix of dataAcount.
					if (dataAcount != null && dataAcount.size() > 0) {
						setCurrentAccount(dataAcount, position);
						sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
					}
					MobclickAgent.onEvent(MainActivity.this, "SwitchAccount_Succeed");
				}
			});

			ivMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// showAllAccount tracks which of llFunc and llAllAccount is visible. The two
					// are always shown opposite each other.
					if (!showAllAccount) {
						showAllAccount = true;
						llFunc.setVisibility(View.GONE);
						llAllAccount.setVisibility(View.VISIBLE);
					}
				}
			});
			llUpList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (showAllAccount) {
						showAllAccount = false;
						llFunc.setVisibility(View.VISIBLE);
						llAllAccount.setVisibility(View.GONE);
					}
				}
			});
			rlAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (showAllAccount) {
						showAllAccount = false;
						llFunc.setVisibility(View.VISIBLE);
						llAllAccount.setVisibility(View.GONE);
					}
				}
			});
			listAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (dataAcount != null && dataAcount.size() > 0) {
						setCurrentAccount(dataAcount, position);
						sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
					}
					MobclickAgent.onEvent(MainActivity.this, "SwitchAccount_Succeed");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置当前显示账号
	 *
	 * @param datas
	 * @param position
	 */
	private void setCurrentAccount(ArrayList<HashMap<String, String>> datas, int position) {
		try {
			HashMap<String, String> map = datas.get(position);
			CurAccount amodel = null;
			// If no stored record matches, amodel stays null. The current account is then cleared
			// and the sliding header falls back to the login prompt.
			List<CurAccount> accounts = DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().queryForEq("wx_origin_id", map.get("wx_origin_id"));
			if (accounts.size() != 0) {
				amodel = accounts.get(0);
			}
			WebchatComponent.setCurrentAccount(amodel);
			setSlindingView(amodel);
			// The list is reloaded so the newly chosen account drops out of the list and the
			// previous one reappears.
			showAccountList();
			menu.showContent();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * save Account info
	 *
	 * @param datas
	 */
	private void saveDBAccount(ArrayList<HashMap<String, String>> datas) {
		try {
			for (int i = 0; i < datas.size(); i++) {
				HashMap<String, String> map = datas.get(i);
				CurAccount amodel;
				List<CurAccount> accounts = DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().queryForEq("wx_origin_id", map.get("wx_origin_id"));
				// Records are matched by wx_origin_id. An unknown id gets a new record, and a
				// known one is updated in place by createOrUpdate.
				if (accounts.size() == 0) {
					amodel = new CurAccount();
					amodel.setWx_origin_id(map.get("wx_origin_id"));
				} else {
					amodel = accounts.get(0);
				}
				amodel.setAuth_id(map.get("id"));
				amodel.setAvatar(map.get("avatar"));
				amodel.setName(map.get("name"));
				amodel.setWx_alias(map.get("wx_alias"));
				amodel.setService_type_info(Integer.parseInt(map.get("service_type_info")));
				amodel.setIs_verify(Integer.parseInt(map.get("is_verify")));
				amodel.setStatus(map.get("status"));
				amodel.setReauth(Integer.parseInt(map.get("reauth")));
				amodel.setBiz(map.get("biz"));
				DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().createOrUpdate(amodel);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化菜单按钮
	 */

	private void initView() {
		tvMessageNumber = (TextView) findViewById(R.id.tv_message_number);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabData = (ImageView) findViewById(R.id.home_tab_dataImg);
		tabFunc = (ImageView) findViewById(R.id.home_tab_funcImg);
		tabMsg = (ImageView) findViewById(R.id.home_tab_msgImg);
		tabArticle = (ImageView) findViewById(R.id.home_tab_artImg);
		tabMe = (ImageView) findViewById(R.id.home_tab_meImg);
		txtData = (TextView) findViewById(R.id.home_tab_dataText);
		txtFunc = (TextView) findViewById(R.id.home_tab_funcText);
		txtMsg = (TextView) findViewById(R.id.home_tab_msgText);
		txtArticle = (TextView) findViewById(R.id.home_tab_artText);
		txtMe = (TextView) findViewById(R.id.home_tab_meText);

		findViewById(R.id.home_tab_data).setOnClickListener(this);
		findViewById(R.id.home_tab_func).setOnClickListener(this);
		findViewById(R.id.home_tab_msg).setOnClickListener(this);
		findViewById(R.id.home_tab_art).setOnClickListener(this);
		findViewById(R.id.home_tab_me).setOnClickListener(this);

	}

	/**
	 * 初始化菜单栏
	 */
	private void setTabHost() {
		tabHost.setup();
		// Tabs whose content is an Intent need the LocalActivityManager form of setup. Without it,
		// addTab throws IllegalStateException.
		tabHost.setup(getLocalActivityManager());
		tabHost.addTab(tabHost.newTabSpec(TAB_DATA).setIndicator(TAB_DATA)
				.setContent(new Intent(this, DataActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_FUNC).setIndicator(TAB_FUNC)
				.setContent(new Intent(this, FunctionActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_MSG).setIndicator(TAB_MSG)
				.setContent(new Intent(this, MessageActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_ARC).setIndicator(TAB_ARC)
				.setContent(new Intent(this, ArticleActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_ME).setIndicator(TAB_ME)
				.setContent(new Intent(this, MyActivity.class)));

		// Only the data tab is highlighted at start; the other tabs keep the icons and colours
		// from the layout.
		tabData.setImageResource(R.mipmap.ic_data_select);
		txtData.setTextColor(getResources().getColor(R.color.gobal_color));
		tabHost.setCurrentTabByTag(TAB_DATA);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		setTab(id);
		// curId keeps the last clicked view id, even when setTab ignored it.
		curId = id;
	}

	int curId;
	int curTab;

	public void setTab(int id) {
		if (id == R.id.home_tab_data) {
			MobclickAgent.onEvent(MyApplication.getMyContext(), "DataTab");
			// All tabs are reset first, so exactly one tab is highlighted after a click. Unknown
			// ids change nothing.
			resetState();
			tabData.setImageResource(R.mipmap.ic_data_select);
			txtData.setTextColor(getResources().getColor(R.color.gobal_color));
			tabHost.setCurrentTabByTag(TAB_DATA);
		} else if (id == R.id.home_tab_func) {
			MobclickAgent.onEvent(MyApplication.getMyContext(), "FunctionTab");
			resetState();
			tabFunc.setImageResource(R.mipmap.ic_function_select);
			txtFunc.setTextColor(getResources().getColor(R.color.gobal_color));
			tabHost.setCurrentTabByTag(TAB_FUNC);
		} else if (id == R.id.home_tab_msg) {
			MobclickAgent.onEvent(MyApplication.getMyContext(), "MessageTab");
			resetState();
			tabMsg.setImageResource(R.mipmap.ic_home_select);
			txtMsg.setTextColor(getResources().getColor(R.color.gobal_color));
			tabHost.setCurrentTabByTag(TAB_MSG);
		} else if (id == R.id.home_tab_art) {
			MobclickAgent.onEvent(MyApplication.getMyContext(), "ArticleTab");
			resetState();
			tabArticle.setImageResource(R.mipmap.ic_materical_select);
			txtArticle.setTextColor(getResources().getColor(R.color.gobal_color));
			tabHost.setCurrentTabByTag(TAB_ARC);
		} else if (id == R.id.home_tab_me) {
			MobclickAgent.onEvent(MyApplication.getMyContext(), "AccountTab");
			resetState();
			tabMe.setImageResource(R.mipmap.ic_my_select);
			txtMe.setTextColor(getResources().getColor(R.color.gobal_color));
			tabHost.setCurrentTabByTag(TAB_ME);
		}
	}

	private void resetState() {
		tabData.setImageResource(R.mipmap.ic_data);
		tabFunc.setImageResource(R.mipmap.ic_function);
		tabMsg.setImageResource(R.mipmap.ic_home);
		tabArticle.setImageResource(R.mipmap.ic_materical);
		tabMe.setImageResource(R.mipmap.ic_my);

		txtData.setTextColor(getResources().getColor(R.color.material_chose_ok));
		txtFunc.setTextColor(getResources().getColor(R.color.material_chose_ok));
		txtMsg.setTextColor(getResources().getColor(R.color.material_chose_ok));
		txtArticle.setTextColor(getResources().getColor(R.color.material_chose_ok));
		txtMe.setTextColor(getResources().getColor(R.color.material_chose_ok));
	}

	private void intSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);// 设置是左滑还是右滑，还是左右都可以滑动出菜单
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// 240 px of the content stays visible beside the open menu.
		menu.setBehindOffset(240);
		menu.setFadeDegree(0.40f);

		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.slidemenu_account_swap);

		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {

				Intent intent = new Intent();
				intent.setAction("open_sliding");
				sendBroadcast(intent);
				if (SPUtils.contains(MyApplication.getMyContext(),
						"SP_NEW_MESSAGE")) {
					tvNewMsg.setVisibility(View.VISIBLE);
				} else {

					tvNewMsg.setVisibility(View.GONE);
				}

			}
		});

		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				Intent intent = new Intent();
				intent.setAction("close_sliding");
				sendBroadcast(intent);
				// Closing the menu always collapses the full account list back to the function
				// view.
				if (showAllAccount) {
					showAllAccount = false;
					llFunc.setVisibility(View.VISIBLE);
					llAllAccount.setVisibility(View.GONE);
				}
			}
		});
		// The views looked up here live in slidemenu_account_swap, which exists only after
		// setMenu.
		initSlingmenuView();
		binSlindingView();

	}

	private boolean showAllAccount = false;// 是否显示全部公众账号

	private void binSlindingView() {
		setAnimation();
		//添加账号
		findViewById(R.id.rl_add_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainActivity.this, "AddAccount");
				Intent it = new Intent(MainActivity.this, AuthorQrcodeActivity.class);
				startActivityForResult(it, 100);
				menu.showContent();
			}
		});

		findViewById(R.id.func_gzh_avatar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While the account list is open, a tap on the avatar only collapses it.
						// Settings opens only from the collapsed state.
						if (showAllAccount) {
							showAllAccount = false;
							llFunc.setVisibility(View.VISIBLE);
							llAllAccount.setVisibility(View.GONE);
						} else {
							MobclickAgent.onEvent(MyApplication.getMyContext(), "HeadPortrait");
							menu.showContent();
							startActivity(new Intent(MainActivity.this, SettingActivity.class));
						}
					}
				});

		findViewById(R.id.rl_swap_authorize).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(MainActivity.this, "AuthorizationManagementEntrance");
						// When not logged in, the tap records the analytics event and does nothing
						// else.
						if (WxbHttpComponent.getInstance().isLoggedIn()) {
							menu.showContent();
							Intent intent = new Intent(MainActivity.this, AccountAuthorListActivity.class);
							startActivity(intent);
						}

					}
				});
		//账号消息
		findViewById(R.id.rl_account_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (WxbHttpComponent.getInstance().isLoggedIn()) {
					menu.showContent();
					Intent intent = new Intent(MainActivity.this, AccountMessageActivity.class);
					startActivity(intent);
				}

			}
		});
		//登录账号
		findViewById(R.id.tv_swap_acc).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(MainActivity.this,
								AuthorQrcodeActivity.class);
						startActivity(it);
						menu.showContent();
					}
				});
	}

	/**
	 * Requires a MainActivity to have been created, since menu is set only in intSlidingMenu. In
	 * both branches the menu ends up shown.
	 */
	public static void showMenu() {
		if (menu.isMenuShowing()) {
			menu.showMenu();
		} else {
			menu.toggle();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	private AlphaAnimation animationGone, animationVisible;

	private void setAnimation() {
		animationGone = new AlphaAnimation(1.0f, 0.0f);
		animationGone.setDuration(1000);
		animationGone.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				llAllAccount.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		animationVisible = new AlphaAnimation(0.0f, 1.0f);
		animationVisible.setDuration(1000);
		animationVisible.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				llAllAccount.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private void setSlindingView(CurAccount curAccount) {
		if (curAccount != null) {
			wx_account.setVisibility(View.VISIBLE);
			tvLogin.setVisibility(View.GONE);
			TextView gzhName = (TextView) findViewById(R.id.func_gzh_name);
			TextView gzhType = (TextView) findViewById(R.id.func_gzh_type);
			TextView gzhId = (TextView) findViewById(R.id.func_gzh_id);
			// A null avatar leaves whatever image the header already shows.
			if (curAccount.getAvatar() != null) {
				WebchatComponent.displayImage(this, ivHead, curAccount.getAvatar(), R.mipmap.gzh_avatar, R.mipmap.gzh_avatar);
			}
			gzhName.setText(curAccount.getName());
			gzhId.setText(curAccount.getWx_alias());
			// A service_type_info of 2 shows 服务号; any other value shows 订阅号.
			gzhType.setText(curAccount.getService_type_info() == 2 ? "服务号" :
					"订阅号");
			ivRenzhen.setVisibility(View.VISIBLE);


		} else {
			// With no account, the header resets to the default avatar and shows the login prompt
			// instead of the account details.
			ivRenzhen.setVisibility(View.GONE);
			ivHead.setImageResource(R.mipmap.gzh_avatar);
			wx_account.setVisibility(View.GONE);
			tvLogin.setVisibility(View.VISIBLE);
		}

	}

	private void initSlingmenuView() {
		listAccount = (ListView) findViewById(R.id.lv_swap_account);
		llAllAccount = (LinearLayout) findViewById(R.id.ll_all_account);
		llUpList = (LinearLayout) findViewById(R.id.ll_up_aclist);
		llGivw = (LinearLayout) findViewById(R.id.ll_givw_account);
		ivMore = (ImageView) findViewById(R.id.iv_account_more);
		ivRenzhen = (ImageView) findViewById(R.id.iv_has_renzhen);
		llFunc = (LinearLayout) findViewById(R.id.ll_slind_func);
		llUp = (LinearLayout) findViewById(R.id.ll_up_account);
		//授权账号消息列表
		rlAccount = (RelativeLayout) findViewById(R.id.rl_account_msgs);
		gridView = (GridView) findViewById(R.id.gv_account);
		tvLogin = (TextView) findViewById(R.id.tv_swap_acc);
		tvNewMsg = (TextView) findViewById(R.id.new_number);
		ivHead = (CircleImageView) findViewById(R.id.func_gzh_avatar);
		wx_account = (LinearLayout) findViewById(R.id.ll_func_gzh_name);
	}

	private void pushToken() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WxbHttpComponent.getInstance().pushToken();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 判断是否新版本
	 */
	private void judgeNewVersion() {
		WxbHttpComponent.getInstance();
		WxbHttpComponent.request("https://api.vendor.example/client/androidversion",
				new WxbHttpComponent.HttpCallback() {
					@Override
					public void exec(Response response)
							throws IOException {
						String str = response.body()
								.string();
						try {
							final JSONObject jsonObject = new JSONObject(str);
							// The dialog needs the UI thread, so the comparison is posted to the
							// main looper.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									try {
										int old_version_code = MainActivity.this
												.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
										String version = "";
										if (jsonObject.has("version"))
											version = jsonObject.getString("version");
										int version_code = 0;
										if (jsonObject.has("version_code"))
											version_code = jsonObject.getInt("version_code");
										if (!"".equals(version)) {
											if (old_version_code < version_code) {
												String package_path = jsonObject.getString("package_path");
												String msg = jsonObject.getString("msg");
												if (!SPUtils.contains(MainActivity.this, "ANDROID_VERSION" + version)) {
													VersionRemindDialog.showNotice(MainActivity.this, version, package_path, msg);
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

}
