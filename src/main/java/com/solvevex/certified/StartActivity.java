/*
 * Sends the launch to the main screen when WxbHttpComponent reports a logged-in session, and
 * otherwise to the login screen with a START_APP flag. It then finishes itself so that Back does
 * not return here.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvevex.certified.api.WxbHttpComponent;

/**
 * 启动入口：未登录时打开登录页，否则直接进入主页
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		if (WxbHttpComponent.getInstance().isLoggedIn()) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
			intent.putExtra("START_APP", true);
		}
		startActivity(intent);
		finish();
	}
}
