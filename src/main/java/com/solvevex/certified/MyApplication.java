/*
 * Holds process-wide static state that is set up when the application starts: the application
 * context, a directory for saved files, and Tencent SDK settings. onCreate must run before
 * anything reads getMyContext or appFileDir, because both stay null until then.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.tencent.tauth.Tencent;

import java.io.File;

public class MyApplication extends Application {

	private static Context mContext;

	/** 图片等文件的保存目录 */
	public static File appFileDir;

	/** 编辑中的文章暂存的键 */
	public static final String SAVE_CONTENT = "SAVE_CONTENT";

	public static Tencent mTencent;
	public static String tencentAppId = "1105000000";
	public static String tencentScope = "all";

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// Prefers app-specific external storage. getExternalFilesDir returns null when shared
		// storage is unavailable, so the internal files directory is the fallback.
		appFileDir = getExternalFilesDir(null);
		if (appFileDir == null) {
			appFileDir = getFilesDir();
		}
		// Creates the directory if it is missing. Its boolean result is ignored.
		appFileDir.mkdirs();
	}

	public static Context getMyContext() {
		return mContext;
	}

	/** 状态栏着色 */
	public static void initSystemBar(Activity activity, int colorRes) {
		// setStatusBarColor exists only from API 21, so older devices keep the default status bar
		// colour.
		if (Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
		}
	}
}
