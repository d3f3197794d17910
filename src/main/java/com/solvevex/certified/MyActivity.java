/*
 * Runs the "me" screen: it shows either a login box or the signed-in user's id and nickname, and
 * sends taps to the account, feedback, about, settings, notice and login screens. Logout and
 * user-info requests run on plain threads and post their screen changes back through a main-looper
 * Handler, while the version check runs through the WxbHttpComponent request callback. The share
 * popup is built by initShareView and shown by shareView, and its option clicks come back to this
 * activity's onClick, which needs the window field that shareView sets. State shared between
 * methods includes hasNew, version_url and version (written by the version check, read by the
 * settings click), plus login data spread across the SPUtils keys login_id and login_nickname, the
 * three fragments' static Login_State fields and the CurAccount table.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.solvevex.certified.activity.expand_activity.MyAccountActivity;
import com.solvevex.certified.activity.othactivity.AboutUsActivity;
import com.solvevex.certified.activity.othactivity.CommentAndFeedbackActivity;
import com.solvevex.certified.activity.othactivity.MySettingActivity;
import com.solvevex.certified.activity.othactivity.NoticeActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.fragment.AttentionFragment;
import com.solvevex.certified.fragment.KeywordFragment;
import com.solvevex.certified.fragment.MessagesFragment;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.view.ShareWindow;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that every option in the inflated share popup routes to the single
 * onClick below.
 */
public class MyActivity extends Activity implements OnClickListener{
	
	private RelativeLayout rlOutLogin,rlLogin;
	private TextView tvOutLogin,tvID;
	
	/**
	 * Null until the first shareView call; each share tap replaces it with a new PopupWindow,
	 * which onClick then dismisses.
	 */
	private PopupWindow window = null;
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * The same link is used as the shared target and as the text put on the clipboard by copyLink.
	 */
	private String URL = "http://www.app.example/download";
	private String content = "最好用的公众号助手，移动端管理多个公众号，实时收发公众号消息，编辑、群发微信图文利器，让您的运营事半功倍。";
	private String share_imgurl = "http://cdn.app.example/ic_launcher.png";
	/**
	 * version_url and version are filled only when the server reports a higher version_code, and
	 * hasNew is then set from 0 to 1.
	 */
	private String version_url;
	private String version;
	private int hasNew = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		initView();
		bindView();
		// The version check runs once per creation, whereas judgeLogin runs on every onResume.
		judgeNewVersion();
	}

	private void initView(){
		rlOutLogin = (RelativeLayout)findViewById(R.id.logout_for_wxb_box);
		rlLogin = (RelativeLayout)findViewById(R.id.logout_for_wxb_box_ok);
		tvOutLogin = (TextView)findViewById(R.id.tv_logout_for_wxb_out);
		tvID = (TextView)findViewById(R.id.tv_logout_for_wxb_ok);
	}

	private void bindView(){

		tvOutLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);  
				builder.setMessage("确定要退出微小宝帐号吗？"); 
				builder.setTitle("提示"); 
				builder.setPositiveButton("确定",   
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								MobclickAgent.onEvent(MyActivity.this, "ExitWA");
								dialog.dismiss();
								// The logout request runs off the main thread, and every later
								// view change is posted back to the main looper.
								new Thread(new Runnable() {

									public void run() {
										try {
											JSONObject json = WxbHttpComponent.getInstance().logout();
											// Only errcode 0 clears the login state; any other
											// code leaves the screen and stored data unchanged and
											// shows no message.
											if (json.getInt("errcode") == 0) {
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													public void run() {
														rlOutLogin.setVisibility(View.VISIBLE);
														rlLogin.setVisibility(View.GONE);
														// Removing the cached id and nickname stops
														// judgeLogin from showing a stale id on the next
														// resume.
														if (SPUtils.contains(MyActivity.this, "login_id")) {
															SPUtils.remove(MyActivity.this, "login_id");
															SPUtils.remove(MyActivity.this, "login_nickname");
														}

                                                        // The three fragments learn of the logout through
                                                        // their static Login_State fields, all of which are
                                                        // set to 1 here.
                                                        AttentionFragment.Login_State = 1;
                                                        KeywordFragment.Login_State = 1;
                                                        MessagesFragment.Login_State = 1;

														// 清除当前公众号
														try {
															// Deletes every stored CurAccount row, then clears
															// the in-memory current account, so both places
															// agree there is none.
															List<CurAccount> curAccounts =
																	DBHelper.getHelper(MyApplication.getMyContext()).getCurAccountDao().queryForAll();
															if (curAccounts != null && curAccounts.size() > 0) {
																DBHelper.getHelper(MyApplication.getMyContext())
																		.getCurAccountDao().delete(curAccounts);
															}
															WebchatComponent.setCurrentAccount(null);
														} catch (SQLException e) {
															e.printStackTrace();
														}
														// The broadcast is sent only after the account is
														// cleared, so receivers see no current account.
														sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
														startActivity(new Intent(MyActivity.this, LoginActivity.class));
													}
												});
											}
										} catch (final Exception e) {
											e.printStackTrace();
											// Falls back to a generic text when the exception
											// carries no message, so the toast is never given
											// null.
											final String message = e.getMessage() != null ?
													e.getMessage() : "请求失败";
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												public void run() {
													Toast.makeText(MyActivity.this, message, Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								}).start();

							}  
						});  
				builder.setNegativeButton("取消",   
						new android.content.DialogInterface.OnClickListener() {  
							@Override
							public void onClick(DialogInterface dialog, int which) {  
								dialog.dismiss();  
							}  
						});  
				builder.create().show();  
			}
		});
		
		rlOutLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MyActivity.this, "LoginWA");
				// The login box opens LoginActivity only when the user is not already logged in;
				// otherwise the tap only logs the event.
				if (!WxbHttpComponent.getInstance().isLoggedIn()) {
					startActivity(new Intent(MyActivity.this, LoginActivity.class));
				}
			}
		});
		
		// 我的账户（人民币与金币），需登录
		findViewById(R.id.tv_me_account).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (WxbHttpComponent.getInstance().isLoggedIn()) {
					startActivity(new Intent(MyActivity.this, MyAccountActivity.class));
				} else {
					WxbHttpComponent.loginRemind(MyActivity.this);
				}
			}
		});

		findViewById(R.id.tv_me_advice).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent it = new Intent(MyActivity.this,CommentAndFeedbackActivity.class);
				startActivity(it);
			}
		});
		
		findViewById(R.id.tv_me_aboout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent it = new Intent(MyActivity.this,AboutUsActivity.class);
				startActivity(it);
			}
		});
		
		findViewById(R.id.tv_me_ads2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent it = new Intent(MyActivity.this,MySettingActivity.class);
				// The extras are added only after the version check found a newer build; otherwise
				// settings opens without url or version.
				if (hasNew == 1) {
					it.putExtra("url", version_url);
					it.putExtra("version", version);
				}
				startActivity(it);
			}
		});
		findViewById(R.id.rl_me_ads).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Unlike the account entry, this tap does nothing at all when the user is logged
				// out.
				if (WxbHttpComponent.getInstance().isLoggedIn()) {
					MobclickAgent.onEvent(MyActivity.this, "SystemMessage");
					MobclickAgent.onEvent(MyActivity.this, "SystemMessage1");
					Intent it = new Intent(MyActivity.this,NoticeActivity.class);
					startActivity(it);
				}
			}
		});

		findViewById(R.id.tv_me_recommand).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//分享内容
				ShareWindow.initWeixinSocialSDK(MyActivity.this, getResources().getString(R.string.app_name),
						share_imgurl, content, URL);
				ShareWindow.initQQSocialSDK(MyActivity.this, getResources().getString(R.string.app_name),
						share_imgurl, content, URL);
						
				shareView(initShareView());
				
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onPageStart("MyWxbPage");
		MobclickAgent.onResume(this);
		// Called on every resume, so returning from LoginActivity refreshes which box is visible.
		judgeLogin();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPageEnd("MyWxbPage");
		MobclickAgent.onPause(this);
	}
    
	
	private void judgeLogin(){
		
		if (!WxbHttpComponent.getInstance().isLoggedIn()) {
			rlOutLogin.setVisibility(View.VISIBLE);
			rlLogin.setVisibility(View.GONE);
		}else{
			// Shows the cached id at once, then replaces it with fresh server data below; missing
			// keys default to "".
			if (SPUtils.contains(this, "login_id")) {
				rlOutLogin.setVisibility(View.GONE);
				rlLogin.setVisibility(View.VISIBLE);
				tvID.setText(SPUtils.get(this, "login_id","")+"（"+SPUtils.get(this, "login_nickname","")+"）");
			}
			new Thread(new Runnable() {

				public void run() {
					try {
						JSONObject result = WxbHttpComponent.getInstance().userInfo();
						// errcode is read as a string. Example: "0" shows the id box with the new
						// id and nickname, while "401" empties the login info, shows the login box
						// and opens LoginActivity.
						String errcode = result.getString("errcode");
						if("0".equals(errcode)){
							final String userId = result.getString("id");
							final String nickName = result.getString("nickname");
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									rlOutLogin.setVisibility(View.GONE);
									rlLogin.setVisibility(View.VISIBLE);
									tvID.setText(userId+"（"+nickName+"）");
								}
							});
						}else{
							// Any errcode other than "0" replaces the stored login info with an
							// empty JSON object.
							WxbHttpComponent.getInstance().setLoginInfo(new JSONObject());
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									rlOutLogin.setVisibility(View.VISIBLE);
									rlLogin.setVisibility(View.GONE);
								}
							});
							if (errcode.equals("401")) {
								startActivity(new Intent(MyActivity.this, LoginActivity.class));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
	}
	
	private void shareView(View v) {

		// The popup takes the full width and the height of its content.
		window = new PopupWindow(v,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // 这里的 v 是一个布局，第一个方法的参数就是使用这个布局的；后面两个参数是窗口的宽高。
		window.setFocusable(true);
        ColorDrawable dw = new ColorDrawable();    
        window.setBackgroundDrawable(dw);    
        window.setAnimationStyle(R.style.popwindow_anim_style);
        // Anchored to the bottom of the sv_me view, with no offset.
        window.showAtLocation((View) findViewById(R.id.sv_me), Gravity.BOTTOM, 0, 0);
		// params is the window's own attributes object; setting alpha to 0.8 dims the whole
		// activity, and the change is applied after 500 ms.
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha  =  0.8f;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getWindow().setAttributes(params);
			}
		}, 500);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {  

		    @Override  
		    public void onDismiss() {  
		        // The same params object is set back to full opacity and applied 200 ms after the
		        // popup closes.
		        params.alpha  =  1f;  
		        new Handler().postDelayed(new Runnable(){  
		  
		            @Override  
		            public void run() {  
		                //设置阴影为不透明  
		                getWindow().setAttributes(params);  
		            }  
		        }, 200);  
		    }  
		}); 

	}

	private View initShareView() {
		View v =  ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.popup_window_share, null);
		// INVISIBLE hides this entry but keeps its space in the layout.
		v.findViewById(R.id.ll_details_care).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.ll_share_weixin).setOnClickListener(this);
		v.findViewById(R.id.ll_share_friend).setOnClickListener(this);
		v.findViewById(R.id.ll_share_qq).setOnClickListener(this);
		v.findViewById(R.id.ll_share_qqzeon).setOnClickListener(this);
		v.findViewById(R.id.ll_details_copy).setOnClickListener(this);
		v.findViewById(R.id.tv_share_cancle).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here are ignored. Copy is the only option that leaves the popup open, so
		// a share target can still be chosen afterwards.
		switch (v.getId()) {
			case R.id.tv_share_cancle:
				window.dismiss();
				break;
			case R.id.ll_share_weixin:
				window.dismiss();
				ShareWindow.customShare(this, SHARE_MEDIA.WEIXIN);
				break;
			case R.id.ll_share_friend:
				window.dismiss();
				ShareWindow.customShare(this, SHARE_MEDIA.WEIXIN_CIRCLE);
				break;
			case R.id.ll_share_qq:
				window.dismiss();
				ShareWindow.customQQShare(this, SHARE_MEDIA.QQ);
				break;
			case R.id.ll_share_qqzeon:
				window.dismiss();
				ShareWindow.customQQShare(this, SHARE_MEDIA.QZONE);
				break;
			case R.id.ll_details_copy:
				copyLink();
				break;
		}
	}
	
	private void copyLink(){
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has no label; its text is the download URL.
		cmb.setPrimaryClip(ClipData.newPlainText(null, URL));
		Toast.makeText(MyActivity.this, "复制链接完成", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Time of the last back press that showed the toast. Starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: a press at time t shows the toast and stores t; a press at t+1500 gives
			// 1500 ≤ 2000 and ends the process, while a press at t+2500 shows the toast again and
			// stores the new time.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出微小宝",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// 直接结束进程
				finish();
				System.exit(0);
			}
			// Returning true consumes the back key, so one press alone never closes the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void judgeNewVersion(){
		// The response body is read and parsed on the callback's thread, and the result is then
		// posted to the main looper for the view change.
		WxbHttpComponent.getInstance().request("https://api.app.example/client/androidversion", new WxbHttpComponent.HttpCallback() {
			public void exec(Response response) throws IOException {
				String result = response.body().string();
				try {
					final JSONObject jsonObject = new JSONObject(result);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							try {
								int old_version_code = 0,new_version_code = 0;
								String newVersion = "";
								// A missing version or version_code leaves "" or 0, so no update
								// is flagged. Example: installed 12 and server 13 with a non-empty
								// version sets the flag; if package_path is absent, getString
								// throws before hasNew is set, so the flag stays 0.
								old_version_code = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
								
								if(jsonObject.has("version")){
									newVersion = jsonObject.getString("version");
								}
								if(jsonObject.has("version_code")){
									new_version_code = jsonObject.getInt("version_code");
								}
								
								if(!"".equals(newVersion)){
									if(old_version_code < new_version_code){
										version_url = jsonObject.getString("package_path");
										hasNew = 1;
										version = newVersion;
										findViewById(R.id.iv_me_new).setVisibility(View.VISIBLE);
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
