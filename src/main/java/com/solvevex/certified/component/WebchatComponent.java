/*
 * Keeps the selected account and a shared image loader in static state, and shows remote images in
 * views. Loading the class reads the stored account id from preferences and configures the loader.
 * setCurrentAccount then persists a new choice, caches its record and rebuilds the loader. Account
 * records are looked up in the database by auth_id. The display methods each build fresh options
 * and hand the URL to the shared loader, which the static block has already set up.
 */
package com.solvevex.certified.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.squareup.okhttp.Response;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.utils.SPUtils;

import java.io.IOException;
import java.util.List;

public class WebchatComponent {
	public interface Callback {
		void exec(String token) throws IOException;
	}

	public interface WechatCallback {
		void exec(Response response) throws IOException;
	}

	private static ImageLoader imageLoader;


    private static String currentAccountId = "";
    private static CurAccount currentAccountInfo = null;
    /**
     * Declared before the static block, so it is already set when the block reads preferences with
     * it.
     */
    private static Context mContext = MyApplication.getMyContext();

    static {
        currentAccountId = (String) SPUtils.get(mContext, "currentAccount", "");
        initImageLoader();
    }

	public static void initImageLoader() {
        // Both branches use a 2 MB LRU memory cache (2 * 1024 * 1024 bytes). With no account
        // found, the loader gets an explicit plain downloader.
        CurAccount account = getCurrentAccountInfo();
        if ( null == account ) {
            imageLoader = ImageLoader.getInstance();
            ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(
                    MyApplication.getMyContext())
                    .imageDownloader(new BaseImageDownloader(MyApplication.getMyContext()))
                    .memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
            imageLoader.init(imageLoaderConfig);
        } else {
            // Destroying first lets the new configuration apply, since the library ignores init on
            // a loader that is already initialised.
            if (null != imageLoader) {
                imageLoader.destroy();
            }
            imageLoader = ImageLoader.getInstance();
            ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(
                    MyApplication.getMyContext())
                    .memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
            imageLoader.init(imageLoaderConfig);
        }

	}

    public static String getCurrentAccount() {
        return currentAccountId;
    }

	/**
	 * Persists the auth_id, caches the record so getAccountInfo can skip the database, and
	 * rebuilds the image loader. Passing null removes the key and clears both fields.
	 */
	public static void setCurrentAccount(CurAccount account) {
        if (null != account) {
            SPUtils.put(mContext, "currentAccount", account.getAuth_id());
            currentAccountId = account.getAuth_id();
            currentAccountInfo = account;
        } else {
            SPUtils.remove(mContext, "currentAccount");
            currentAccountId = "";
            currentAccountInfo = null;
        }
        initImageLoader();
	}

    /**
     * Stores an empty id rather than removing the key. Unlike setCurrentAccount(null), it does not
     * rebuild the image loader.
     */
    public static void delCurrentAccount() {
        SPUtils.put(mContext, "currentAccount", "");
        currentAccountId = "";
        currentAccountInfo = null;
    }

    public static CurAccount getCurrentAccountInfo() {
        return getAccountInfo(getCurrentAccount());
    }

    /**
     * Returns the first row whose auth_id matches, or null when none does. Database errors
     * propagate to getAccountInfo.
     */
    private static CurAccount getAccountInfoFromDb(String id) throws Exception {
        DBHelper helper = DBHelper.getHelper(MyApplication.getMyContext());
        List<CurAccount> accountList = helper.getCurAccountDao().queryForEq("auth_id", id);
        return (accountList.size() > 0 ? accountList.get(0) : null);
    }

    public static CurAccount getAccountInfo(String accountId) {
        CurAccount accountInfo = null;
        try {
            // Both checks compare String references, not contents. The cached record is used only
            // when the argument is the same instance as currentAccountId and the record's auth_id
            // is that instance too. Every other case queries the database. Any exception leaves
            // the result null.
            if (accountId == getCurrentAccount()) {
                if (null == currentAccountInfo ||  accountId != currentAccountInfo.getAuth_id()) {
                    accountInfo = getAccountInfoFromDb(accountId);
                } else {
                    accountInfo = currentAccountInfo;
                }
            } else {
                accountInfo = getAccountInfoFromDb(accountId);
            }
        } catch (Exception e) {

        }

        return accountInfo;

    }
	
	/**
	 * The loading resource shows while fetching, and the fail resource covers both a failed load
	 * and an empty or null URL. The view is cleared before each load.
	 */
	public static void displayImage(Context context, ImageView imageView,
			String url, int imageOnLoadingRes, int imageOnFailRes) {

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imageOnLoadingRes)
				.showImageForEmptyUri(imageOnFailRes)
				.showImageOnFail(imageOnFailRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)  //注册之前默认的是ARGB_8888，使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                .resetViewBeforeLoading(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();// 设置图片解码配置
		imageLoader.displayImage(url, imageView, options);
	}
	/**
	 * 显示大图
	 * @param context
	 * @param imageView
	 * @param url
	 * @param imageOnLoadingRes
	 * @param imageOnFailRes
	 */
	public static void displayImageBiger(Context context, ImageView imageView,
										 String url, int imageOnLoadingRes, int imageOnFailRes) {

		// Decodes with a whole-number sample size, then enlarges each bitmap by 1.5 on both axes
		// before a 500 ms fade-in. For example, a 200×100 decode becomes 300×150.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imageOnLoadingRes)
				.showImageForEmptyUri(imageOnFailRes)
				.showImageOnFail(imageOnFailRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)  //注册之前默认的是ARGB_8888，使用RGB_565会比使用ARGB_8888少消耗2倍的内存
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.postProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bitmap) {
						//等比例放大，处理和计算耗时
						Matrix matrix = new Matrix();
						matrix.postScale(1.5f, 1.5f);

						return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
								matrix, true);
					}
				})
				.displayer(new FadeInBitmapDisplayer(500))
				.build();// 设置图片解码配置
		imageLoader.displayImage(url, imageView, options);
	}
	public static Bitmap getImageBitmap(String url){
		// Goes to the library singleton directly and blocks the calling thread until the image is
		// loaded.
		return ImageLoader.getInstance().loadImageSync(url);
	}
	
	public static void displayRoundImage(Context context, ImageView imageView,
			String url, int imageOnLoadingRes, int imageOnFailRes, int roundPx) {

		// The second displayer call replaces the first in the builder, so images appear rounded
		// with radius roundPx and no other effect.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imageOnLoadingRes)
				.showImageForEmptyUri(imageOnFailRes)
				.showImageOnFail(imageOnFailRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)  //注册之前默认的是ARGB_8888，使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                .resetViewBeforeLoading(true)
				.displayer(new SimpleBitmapDisplayer())
				.displayer(new RoundedBitmapDisplayer(roundPx))
				.build();// 设置图片解码配置
		imageLoader.displayImage(url, imageView, options);
	}
	
	public static void displayAccountRoundImage(Context context, ImageView imageView,
			String url, int imageOnLoadingRes, int imageOnFailRes, int roundPx) {

		// As in displayRoundImage, the later rounded displayer overrides the fade-in one, so these
		// images appear rounded without fading.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imageOnLoadingRes)
				.showImageForEmptyUri(imageOnFailRes)
				.showImageOnFail(imageOnFailRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)  //注册之前默认的是ARGB_8888，使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                .resetViewBeforeLoading(true)
				.displayer(new FadeInBitmapDisplayer(500))
				.displayer(new RoundedBitmapDisplayer(roundPx))
				.build();// 设置图片解码配置
		imageLoader.displayImage(url, imageView, options);
	}
}
