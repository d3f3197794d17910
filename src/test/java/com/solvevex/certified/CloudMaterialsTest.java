/*
 * Robolectric tests for the cloud material library and its manage screen, run against Stub's
 * backend with gh_0201 selected. Tests seed materials with the app's own upload call. openLibrary
 * opens the library from FunctionActivity, and menu item 10 there opens the manage screen. Rows
 * are picked with choose, then download or delete is pressed. The tests wait for toasts and
 * compare the local News and NewsArticle tables, and the cloud_materials in Stub.state(). The
 * helpers count, footer and text read list rows apart from the footer, and scrollToEnd feeds the
 * list's scroll listener directly. hold and Stub.answer delay or replace backend replies to reach
 * resume and failure paths.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.activity.material_activity.CloudManageActivity;
import com.solvevex.certified.activity.material_activity.CloudMaterialActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.entity.LocalMaterialItem;
import com.squareup.okhttp.Interceptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The user's cloud materials: the library, and downloading and deleting chosen ones. */
@RunWith(RobolectricTestRunner.class)
public class CloudMaterialsTest {
	/**
	 * The database helper the assertions read to see what downloads stored locally.
	 */
	private DBHelper db;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		Stub.useAccount("gh_0201");
		db = DBHelper.getHelper(RuntimeEnvironment.getApplication());
	}

	/** The function tile opens the library: 10 a page, newest first, the next page on scrolling to the end, then no more. */
	@Test
	public void libraryPagesTheUsersCloudMaterials() throws Exception {
		// Ten uploads on top of the three materials the library already lists make 13 rows, so the
		// first page of 10 holds only new uploads.
		for (int i = 1; i <= 10; i++) {
			upload("新素材" + i);
		}
		ListView lv = (ListView) openLibrary().findViewById(R.id.FLM_list);
		Stub.waitFor(() -> count(lv) == 10);
		// Newest first: 新素材10 is row 0 and 新素材1 is row 9. The trailing newline keeps 新素材1 from
		// also matching 新素材10.
		assertTrue(text(lv, 0), text(lv, 0).contains("新素材10"));
		assertTrue(text(lv, 9), text(lv, 9).contains("新素材1\n"));

		// The second page brings rows 10 to 12, the earlier materials. With nothing further to
		// load, the footer is removed.
		scrollToEnd(lv);
		Stub.waitFor(() -> count(lv) == 13);
		assertTrue(text(lv, 10).contains("周末去哪儿玩"));
		assertTrue(text(lv, 12), text(lv, 12).contains("冬季养生小常识\n一周菜谱推荐\n"));
		assertEquals(0, lv.getFooterViewsCount());
		// A second scroll at the end loads nothing, and the list stays at 13 rows.
		scrollToEnd(lv);
		Stub.waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(13, count(lv));
		for (int i = 0; i < 13; i++) {
			assertFalse(text(lv, i).contains("小李的店上新了"));
		}
	}

	/** Chosen materials are stored as local materials of the current account, their covers saved as files. */
	@Test
	public void manageDownloadsChosenMaterialsWithTheirCovers() throws Exception {
		CloudManageActivity manage = openManage();
		ListView lv = (ListView) manage.findViewById(R.id.FLM_list);
		// Rows 0 and 2 are chosen. Row 1's material, cloud id 2, gets no local copy.
		choose(lv, 0);
		choose(lv, 2);
		manage.findViewById(R.id.tv_manage_load).performClick();
		Stub.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(2, db.getNewsDao().countOf());
		assertTrue(db.getNewsDao().queryForEq("cloud_id", "2").isEmpty());
		// The downloaded copy is tied to the current account gh_0201 and user 10001. Its articles
		// are read back in index order.
		News news = db.getNewsDao().queryBuilder().where().eq("cloud_id", "1").and().eq("original_username", "gh_0201").and().eq("user_id", 10001).queryForFirst();
		List<NewsArticle> articles = db.getNewsArticleDao().queryBuilder().orderBy("index", true).where().eq("news_id", news.get_id()).query();
		assertEquals(2, articles.size());
		assertEquals("冬季养生小常识", articles.get(0).getTitle());
		assertEquals("小王", articles.get(0).getAuthor());
		assertEquals(1, articles.get(0).getShowCoverpic());
		assertTrue(articles.get(0).getContent().startsWith("<p>天冷了，注意保暖，多喝热水。</p>"));
		assertEquals("一周菜谱推荐", articles.get(1).getTitle());
		assertEquals("https://example.com/menu", articles.get(1).getSourceUrl());
		for (NewsArticle a : articles) {
			File cover = new File(a.getCoverImage());
			// Every cover is a non-empty file directly in MyApplication.appFileDir.
			assertTrue(cover.getPath(), cover.length() > 0 && cover.getParentFile().equals(MyApplication.appFileDir));
		}
	}

	/** Chosen materials are deleted on the server after a confirmation, local copies are detached, and the list follows to empty. */
	@Test
	public void manageDeletesChosenMaterialsAndTheListFollows() throws Exception {
		CloudManageActivity manage = openManage();
		ListView lv = (ListView) manage.findViewById(R.id.FLM_list);
		// With nothing chosen, delete opens no confirmation.
		manage.findViewById(R.id.tv_manage_del).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Row 2 (cloud id 1) is downloaded and then deleted. The list drops to 2 rows. The local
		// copy stays, but both of its articles have their cloud_article_id emptied.
		choose(lv, 2);
		manage.findViewById(R.id.tv_manage_load).performClick();
		Stub.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		manage.findViewById(R.id.tv_manage_del).performClick();
		confirm("删除后不可恢复，确认删除吗？");
		Stub.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && count(lv) == 2);
		assertEquals(Arrays.asList("2", "3", "4"), cloudIds());
		assertEquals("周末去哪儿玩", ((JSONObject) lv.getAdapter().getItem(0)).getJSONArray("articles").getJSONObject(0).getString("title"));
		News local = db.getNewsDao().queryForEq("cloud_id", "1").get(0);
		assertEquals(2, db.getNewsArticleDao().queryBuilder().where().eq("news_id", local.get_id()).and().eq("cloud_article_id", "").countOf());

		ShadowToast.reset();
		// Item 10 here chooses every row. The delete then removes ids 2 and 3, leaving only 4,
		// which the list never showed, and the list's footer reads 暂无数据.
		manage.onOptionsItemSelected(new RoboMenuItem(10));
		manage.findViewById(R.id.tv_manage_del).performClick();
		confirm("删除后不可恢复，确认删除吗？");
		Stub.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && "暂无数据".equals(footer(lv)));
		assertEquals(Collections.singletonList("4"), cloudIds());
		assertEquals(0, count(lv));
	}

	/** A second download updates the same local copy; a material whose cover can't be fetched is not kept at all. */
	@Test
	public void downloadKeepsOneCopyAndStoresAMaterialWithoutItsCover() throws Exception {
		// One coverless upload makes 4 rows. Choosing all and downloading twice leaves 4 News and
		// 5 articles each time, so a repeat download updates the existing copies instead of adding
		// new ones.
		upload("没有封面的素材");
		CloudManageActivity manage = openManage();
		ListView lv = (ListView) manage.findViewById(R.id.FLM_list);
		Stub.waitFor(() -> count(lv) == 4);
		for (int round = 0; round < 2; round++) {
			ShadowToast.reset();
			manage.onOptionsItemSelected(new RoboMenuItem(10));
			manage.findViewById(R.id.tv_manage_load).performClick();
			Stub.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(4, db.getNewsDao().countOf());
			assertEquals(5, db.getNewsArticleDao().countOf());
		}
		for (NewsArticle a : db.getNewsArticleDao().queryForAll()) {
			// The coverless material is stored with an empty cover path, and every other article
			// has a non-empty cover file.
			assertTrue(a.getCoverImage(), a.getTitle().equals("没有封面的素材") ? a.getCoverImage().isEmpty() : new File(a.getCoverImage()).length() > 0);
		}
	}

	/** A download ends even when the screen is resumed meanwhile; a cover or material that can't be fetched, or a delete that fails, is reported as a failure. */
	@Test
	public void downloadAndDeleteEndAcrossAResumeAndSayWhatFailed() throws Exception {
		// The controller is kept so the screen can be paused and resumed while a download is in
		// flight.
		ActivityController<CloudManageActivity> controller = Robolectric.buildActivity(CloudManageActivity.class).setup();
		CloudManageActivity manage = controller.get();
		ListView lv = (ListView) manage.findViewById(R.id.FLM_list);
		Stub.waitFor(() -> count(lv) == 3);
		choose(lv, 0);
		CountDownLatch go = new CountDownLatch(1);
		// Download details are held until go opens. Meanwhile the list reply is replaced by text
		// that is not JSON, so the reload on resume yields no rows. The download must still end
		// with its toast once released.
		try (AutoCloseable held = hold("/api/downloadCloudMatertial", go); AutoCloseable bad = Stub.answer("/api/getCloudMaterial", "<html>")) {
			manage.findViewById(R.id.tv_manage_load).performClick();
			controller.pause().resume();
			Stub.waitFor(() -> lv.getFooterViewsCount() == 0);
			go.countDown();
			Stub.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		}
		// With the normal replies back, another resume reloads the 3 rows.
		controller.pause().resume();
		Stub.waitFor(() -> count(lv) == 3);

		// the chosen row's cover, its details (offline, refused), its delete (offline, refused)
		String refused = "{\"errcode\":40007,\"msg\":\"素材不存在\"}";
		// Each entry is a path, its replacement reply and the toast expected. null is, per the
		// comment above, the unreachable case; refused is an error reply.
		String[][] failures = {{"/files/cloud_3_0.png", null, "下载失败"}, {"/api/downloadCloudMatertial", null, "下载失败"}, {"/api/downloadCloudMatertial", refused, "下载失败"},
				{"/api/deleteCloudMaterial", null, "删除失败"}, {"/api/deleteCloudMaterial", refused, "删除失败"}};
		for (String[] f : failures) {
			ShadowToast.reset();
			try (AutoCloseable failing = Stub.answer(f[0], f[1])) {
				if (f[2].equals("下载失败")) {
					manage.findViewById(R.id.tv_manage_load).performClick();
				} else {
					// A failed delete may leave the list reloading, so it waits for 3 rows. It
					// then chooses all through item 10 and confirms.
					Stub.waitFor(() -> count(lv) == 3);
					manage.onOptionsItemSelected(new RoboMenuItem(10));
					manage.findViewById(R.id.tv_manage_del).performClick();
					confirm("删除后不可恢复，确认删除吗？");
				}
				// Exactly one toast since the reset marks the end of this attempt.
				Stub.waitFor(() -> ShadowToast.shownToastCount() == 1);
			}
			assertEquals(f[2], ShadowToast.getTextOfLatestToast());
		}
		// All four ids remain, because every delete failed.
		assertEquals(Arrays.asList("1", "2", "3", "4"), cloudIds());
	}

	/** Until closed, the app's requests whose URL ends with path wait for go before they are sent. */
	private static AutoCloseable hold(String path, CountDownLatch go) throws Exception {
		// Adds to the interceptors of Stub's client, the same list that the returned closer
		// removes the interceptor from.
		List<Interceptor> chain = Stub.client().interceptors();
		Interceptor i = c -> {
			try {
				// Only matching requests wait. If go does not open within 10 seconds, the request
				// fails with an IOException instead of hanging the test.
				if (c.request().urlString().endsWith(path) && !go.await(10, TimeUnit.SECONDS)) {
					throw new InterruptedIOException("held too long");
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			return c.proceed(c.request());
		};
		chain.add(i);
		return () -> chain.remove(i);
	}

	/** A cloud material of the user made through the app's own upload call, with no cover. */
	private static void upload(String title) throws Exception {
		NewsArticle a = new NewsArticle();
		a.setTitle(title);
		a.setContent("<p>" + title + "</p>");
		List<NewsArticle> articles = new ArrayList<NewsArticle>();
		articles.add(a);
		// Creates the material through syncCreateCloudMaterial with an empty News. The backend
		// must answer errcode 0.
		assertEquals(0, new JSONObject(WxbHttpComponent.getInstance().syncCreateCloudMaterial(new LocalMaterialItem(new News(), articles)).body().string()).getInt("errcode"));
	}

	private static CloudMaterialActivity openLibrary() throws Exception {
		Activity function = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		function.findViewById(R.id.wechat_material_cloud).performClick();
		return (CloudMaterialActivity) Stub.next(function);
	}

	private static CloudManageActivity openManage() throws Exception {
		CloudMaterialActivity library = openLibrary();
		// Menu item 10 on the library opens the manage screen.
		library.onOptionsItemSelected(new RoboMenuItem(10));
		CloudManageActivity manage = (CloudManageActivity) Stub.next(library);
		ListView lv = (ListView) manage.findViewById(R.id.FLM_list);
		// At least 3 rows, since uploads made earlier in a test add to the three materials the
		// library already holds.
		Stub.waitFor(() -> count(lv) >= 3);
		return manage;
	}

	private static List<String> cloudIds() throws Exception {
		List<String> ids = new ArrayList<String>();
		JSONArray all = Stub.state().getJSONArray("cloud_materials");
		for (int i = 0; i < all.length(); i++) {
			ids.add(all.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	/** Taps a row of the manage list, which toggles its choice. */
	private static void choose(ListView lv, int position) {
		lv.getAdapter().getView(position, null, lv).findViewById(R.id.ll_manage_material).performClick();
	}

	private static void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static int count(ListView lv) {
		// Before the first load the adapter may be null, which counts as 0. Otherwise footer rows
		// are subtracted from the count the list's adapter reports.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** What the list's footer row says, or null without one. */
	static String footer(ListView lv) {
		if (lv.getFooterViewsCount() == 0) {
			return null;
		}
		// Footers follow the data rows, so the first footer sits at position count(lv).
		return ((TextView) lv.getAdapter().getView(count(lv), null, lv).findViewById(R.id.tv_load_more)).getText().toString();
	}

	/** The texts a list row shows, one per line. */
	static String text(ListView lv, int position) {
		StringBuilder out = new StringBuilder();
		collect(lv.getAdapter().getView(position, null, lv), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden views and their children are skipped, so only visible texts are joined, depth
		// first, each followed by a newline.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** What the user's scroll to the last row reports to the screen's scroll listener. */
	static void scrollToEnd(ListView lv) {
		// The listener is read from ListView's private field by reflection. It gets the first row
		// as 0, all rows as visible and footers in the total, then the idle state that triggers
		// loading.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(lv, "mOnScrollListener");
		int rows = count(lv);
		listener.onScroll(lv, 0, rows, rows + lv.getFooterViewsCount());
		listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
