/*
 * Exercises the WeChat material screens of account gh_0201 under Robolectric against the Stub
 * server. It covers the paged news list and its row actions, the chain of article editors, batch
 * manage, the image grid and its four-picture adapter, preview with its history, sync to other
 * accounts, and the body editor's music and video pickers. Results passed between screens are
 * delivered by hand with receiveResult, using the intent peeked before Stub.next takes the started
 * screen. Server effects are read through material, which scans the materials of Stub.state(), and
 * downloads through DBHelper. Gallery answers the media-store query for a picked cover, and
 * MusicNet, set as the default CookieHandler, sees each music search request and can fail or hold
 * it.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.activity.material_activity.AddQQMusicActivity;
import com.solvevex.certified.activity.material_activity.OnlyVedioActivity;
import com.solvevex.certified.activity.material_activity.PreviewMaterialActivity;
import com.solvevex.certified.activity.material_activity.SyncAuthorAccountActivity;
import com.solvevex.certified.activity.material_activity.WechatImageActivity;
import com.solvevex.certified.activity.material_activity.WechatManageActivity;
import com.solvevex.certified.activity.material_activity.WechatMaterialActivity;
import com.solvevex.certified.activity.material_activity.WechatMaterialAddActivity;
import com.solvevex.certified.activity.material_activity.WechatMaterialContentActivity;
import com.solvevex.certified.activity.material_activity.WechatMaterialEditActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.News;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.view.RichEditor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The current account's WeChat materials: list, edit, manage, images, preview, sync, music and video. */
@RunWith(RobolectricTestRunner.class)
public class WechatMaterialsTest {
	@Before
	public void setUp() throws Exception {
		Stub.start();
		// Every test starts with gh_0201 as the current account; tests that need another account
		// or none change it themselves.
		Stub.useAccount("gh_0201");
	}

	/** The function tile opens the list; it pages by 10 as the user scrolls and stops after the last. */
	@Test
	public void listPagesTheAccountsNewsMaterials() throws Exception {
		Activity function = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		function.findViewById(R.id.wechat_material).performClick();
		final ListView lv = (ListView) Stub.next(function).findViewById(R.id.lv_wechat_material);
		// The list shows its first page of 10 news materials.
		Stub.waitFor(() -> count(lv) == 10);
		assertEquals("news_201_1", item(lv, 0).getString("media_id"));
		String row = text(lv, 0);
		// The row's visible texts, joined one per line, must hold both article titles and all five
		// action labels.
		assertTrue(row, row.contains("新品手机体验\n新品手机体验（2）") && row.contains("编辑\n下载\n预览\n群发\n删除"));

		// The second page adds one material; a third scroll removes the footer and loads nothing
		// more.
		scrollToEnd(lv);
		Stub.waitFor(() -> count(lv) == 11);
		assertTrue(text(lv, 10).contains("年度科技盘点"));
		scrollToEnd(lv);
		Stub.waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(11, count(lv));

		// The fifth action deletes after the confirm dialog; the list then reloads its remaining
		// 10, led by the next material.
		row(lv, 0).findViewById(R.id.ll_material_item5_public).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Stub.waitFor(() -> count(lv) == 10 && "news_201_2".equals(item(lv, 0).optString("media_id")));
		assertNull(material("news_201_1"));
	}

	/** A recycled row is bound in full for a material without a cover URL or media id; a mass send's bad answer says so. */
	@Test
	public void rowsBindMaterialsWithoutCoverOrIdAndABadSendAnswerIsShown() throws Exception {
		// Three news items, built with single quotes that are turned into double quotes: one with
		// a media id and cover, one with an id but no cover, and one with a cover but no media id.
		String news = "{%s'content':{'news_item':[{'title':'x','content':'<p>x</p>'%s}]}}";
		String cover = ",'thumb_url':'https://api.vendor.example/files/img_201_1.png'";
		String page = ("{'errcode':0,'data':{'item':[" + String.format(news, "'media_id':'news_a',", cover) + ","
				+ String.format(news, "'media_id':'news_b',", "") + "," + String.format(news, "", cover) + "]}}").replace('\'', '"');
		WechatMaterialActivity list;
		try (AutoCloseable items = Stub.answer("/api/batchgetMaterialAction", page)) {
			list = Robolectric.buildActivity(WechatMaterialActivity.class).setup().get();
			final ListView lv = (ListView) list.findViewById(R.id.lv_wechat_material);
			Stub.waitFor(() -> count(lv) == 3);
			// Row 0's view is passed as convertView for rows 1 and 2, so the adapter has to bind
			// each field again instead of keeping row 0's values.
			View recycled = row(lv, 0);
			for (int p = 1; p < 3; p++) {
				lv.getAdapter().getView(p, recycled, lv).findViewById(R.id.ll_material_item3_public).performClick();
				// The preview action passes the item's media id as appId, or an empty string when
				// the item has none.
				assertEquals(p == 1 ? "news_b" : "", shadowOf(list).getNextStartedActivity().getStringExtra("appId"));
			}
		}
		// Built after the override is closed, so this list holds the seed materials.
		list = openList();
		// The fourth action asks to mass send; an HTML reply to the send after the confirm must
		// show the failure toast and close the dialog.
		row((ListView) list.findViewById(R.id.lv_wechat_material), 0).findViewById(R.id.ll_material_item4_public).performClick();
		try (AutoCloseable bad = Stub.answer("/api/sendMaterialAction", "<html>")) {
			clickDialog(AlertDialog.BUTTON_POSITIVE);
			Stub.waitFor(() -> "群发失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** 编辑 on a row, then an article: title, picked cover, body and source URL are saved on the server. */
	@Test
	public void editsOneArticleAndSavesItOnTheServer() throws Exception {
		WechatMaterialActivity list = openList();
		ListView lv = (ListView) list.findViewById(R.id.lv_wechat_material);
		row(lv, 0).findViewById(R.id.ll_material_item1_public).performClick();
		// After 编辑, the dialog's negative button is the choice that opens the edit screen for this
		// material.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		final WechatMaterialEditActivity edit = (WechatMaterialEditActivity) Stub.next(list);
		assertEquals("news_201_1", edit.getIntent().getStringExtra("media_id"));
		final ListView articles = (ListView) edit.findViewById(R.id.lv_material_article);
		Stub.waitFor(() -> articles.getAdapter() != null);
		// The first material has two articles, and tapping the second opens it in the add screen.
		assertEquals(2, articles.getAdapter().getCount());

		articles.performItemClick(null, 1, 1);
		// Peeked before Stub.next, so the add screen's result can later be matched to this
		// request.
		Intent addIntent = shadowOf(edit).peekNextStartedActivityForResult().intent;
		final WechatMaterialAddActivity add = (WechatMaterialAddActivity) Stub.next(edit);
		EditText title = (EditText) add.findViewById(R.id.et_meta_edit_title);
		assertEquals("新品手机体验（2）", title.getText().toString());
		title.setText("新品手机体验（修订）");
		((EditText) add.findViewById(R.id.et_meta_edit_url)).setText("https://example.com/src");
		add.findViewById(R.id.iv_meda_edit_cover).performClick();
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		// The cover tap asks the system gallery with ACTION_PICK.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Gallery.picture = File.createTempFile("picked", ".jpg");
		java.nio.file.Files.write(Gallery.picture.toPath(), "picked cover".getBytes());
		// Registering Gallery under authority media makes the content URI below resolve to the
		// temp file that holds the known bytes.
		Robolectric.buildContentProvider(Gallery.class).create("media");
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));

		add.findViewById(R.id.tv_tab_content).performClick();
		// The body screen's intent is kept for the same reason as addIntent.
		Intent bodyIntent = shadowOf(add).peekNextStartedActivityForResult().intent;
		WechatMaterialContentActivity body = (WechatMaterialContentActivity) Stub.next(add);
		RichEditor editor = (RichEditor) body.findViewById(R.id.rich_editor);
		// The body editor opens with the article's saved HTML.
		assertEquals("<p>新品手机体验正文第2篇。</p>", editor.getHtml());
		editor.setHtml("<p>改过的正文</p>");
		// Menu item 10 saves the body and finishes; its result is handed to the add screen by
		// hand.
		shadowOf(body).clickMenuItem(10);
		Stub.waitFor(body::isFinishing);
		shadowOf(add).receiveResult(bodyIntent, Activity.RESULT_OK, shadowOf(body).getResultIntent());

		// Saving the article sends title, body, source URL and the new cover to the server.
		shadowOf(add).clickMenuItem(10);
		Stub.waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		JSONObject saved = material("news_201_1").getJSONObject("content").getJSONArray("news_item").getJSONObject(1);
		assertEquals("新品手机体验（修订）", saved.getString("title"));
		assertEquals("<p>改过的正文</p>", saved.getString("content"));
		assertEquals("https://example.com/src", saved.getString("content_source_url"));
		// The picked cover was uploaded and received a new id, and the file behind its thumb_url
		// holds the picked bytes.
		assertEquals("img_201_6", saved.getString("thumb_media_id"));
		File uploaded = File.createTempFile("uploaded", ".jpg");
		assertTrue(WxbHttpComponent.saveRemoteFile(saved.getString("thumb_url"), uploaded));
		assertEquals("picked cover", new String(java.nio.file.Files.readAllBytes(uploaded.toPath())));
		// Only the edited article changed; the first article of the material keeps its title.
		assertEquals("新品手机体验", material("news_201_1").getJSONObject("content").getJSONArray("news_item").getJSONObject(0).getString("title"));

		shadowOf(edit).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		// Handing back the add screen's result refreshes the edit screen's list with the new
		// title.
		Stub.waitFor(() -> "新品手机体验（修订）".equals(((JSONObject) articles.getAdapter().getItem(1)).optString("title")));
	}

	/** An empty title or body, or no cover, is refused; the server's error is shown, the editor and its draft stay. */
	@Test
	public void editRefusesEmptyTitleOrBodyAndShowsTheServersError() throws Exception {
		Bundle extras = new Bundle();
		extras.putInt("type", 1);
		extras.putInt("position", 0);
		extras.putString("media_id", "news_201_2");
		extras.putString("thumb_media_id", "img_201_3");
		// The add screen loads the article it edits from this SAVE_CONTENT preference, so it is
		// filled with the seed article before the screen is built.
		com.solvevex.certified.utils.SPUtils.put(org.robolectric.RuntimeEnvironment.getApplication(), MyApplication.SAVE_CONTENT,
				material("news_201_2").getJSONObject("content").getJSONArray("news_item").getJSONObject(0).toString());
		final WechatMaterialAddActivity add = Robolectric.buildActivity(WechatMaterialAddActivity.class, new Intent().putExtras(extras)).setup().get();
		EditText title = (EditText) add.findViewById(R.id.et_meta_edit_title);
		// A title of only a space counts as empty.
		title.setText(" ");
		// Even a server that took an untitled article is not asked.
		try (AutoCloseable taken = Stub.answer("/api/updateNewsMaterialAction", "{\"errcode\":0}")) {
			shadowOf(add).clickMenuItem(10);
			Stub.waitFor(() -> "标题不能为空".equals(ShadowToast.getTextOfLatestToast()));
			// Lets background work finish while the override is still active, so the open editor
			// below is not just a request that had not run yet.
			Stub.waitForWorkers();
		}
		assertFalse(add.isFinishing());

		title.setText("五分钟看懂芯片（新）");
		// The material is deleted on the server first, so this save is refused with the
		// re-upload-cover message while the local draft row stays.
		WxbHttpComponent.getInstance().delMaterialAction("201", "news_201_2");
		shadowOf(add).clickMenuItem(10);
		Stub.waitFor(() -> "请重新上传封面".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		assertEquals(1, DBHelper.getHelper(add).getMaterialArticleDao().queryForEq("app_id", "news_201_2").size());

		add.findViewById(R.id.tv_tab_content).performClick();
		WechatMaterialContentActivity body = (WechatMaterialContentActivity) Stub.next(add);
		((RichEditor) body.findViewById(R.id.rich_editor)).setHtml("");
		shadowOf(body).clickMenuItem(10);
		Stub.waitFor(() -> "正文内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(body.isFinishing());

		// An empty thumb_media_id together with a draft that has no cover makes the add screen
		// refuse the save for lack of a cover.
		extras.putString("thumb_media_id", "");
		com.solvevex.certified.utils.SPUtils.put(org.robolectric.RuntimeEnvironment.getApplication(), MyApplication.SAVE_CONTENT,
				new JSONObject().put("title", "无封面").put("content", "<p>无封面</p>").toString());
		WechatMaterialAddActivity bare = Robolectric.buildActivity(WechatMaterialAddActivity.class, new Intent().putExtras(extras)).setup().get();
		shadowOf(bare).clickMenuItem(10);
		Stub.waitFor(() -> "封面不能为空".equals(ShadowToast.getTextOfLatestToast()));
		Stub.waitForWorkers();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After the workers and the main looper have run out, the cover message is still the last
		// toast, so no later request answered over it.
		assertEquals("封面不能为空", ShadowToast.getTextOfLatestToast());
	}

	/** A new article (no extras) opens its body; saving it asks for storage when none is writable, and stops. */
	@Test
	public void newArticleOpensItsBodyAndItsSaveAsksForStorage() throws Exception {
		final WechatMaterialAddActivity add = Robolectric.buildActivity(WechatMaterialAddActivity.class).setup().get();
		((EditText) add.findViewById(R.id.et_meta_edit_title)).setText("新文章");
		add.findViewById(R.id.tv_tab_content).performClick();
		Intent bodyIntent = shadowOf(add).peekNextStartedActivityForResult().intent;
		WechatMaterialContentActivity body = (WechatMaterialContentActivity) Stub.next(add);
		((RichEditor) body.findViewById(R.id.rich_editor)).setHtml("<p>正文</p>");
		shadowOf(body).clickMenuItem(10);
		Stub.waitFor(body::isFinishing);
		shadowOf(add).receiveResult(bodyIntent, Activity.RESULT_OK, shadowOf(body).getResultIntent());

		// Points external storage at a path that does not exist, so the save finds nothing it can
		// write to.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File("target/no-such-storage").toPath());
		shadowOf(add).clickMenuItem(10);
		Stub.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The save stops at a storage permission request, and its progress dialog is closed.
		assertTrue(shadowOf(add).getLastRequestedPermission() != null);
	}

	/** A fans-order article (isMedia) grabbed by its link is saved on the server; its editor stays open, the indicator gone. */
	@Test
	public void savesAGrabbedFansOrderArticleAndStaysOpen() throws Exception {
		Bundle extras = new Bundle();
		extras.putInt("type", 1);
		extras.putInt("position", 0);
		extras.putString("media_id", "news_201_2");
		extras.putString("thumb_media_id", "img_201_3");
		// isMedia marks the article as grabbed from a fans-order link.
		extras.putBoolean("isMedia", true);
		com.solvevex.certified.utils.SPUtils.put(org.robolectric.RuntimeEnvironment.getApplication(), MyApplication.SAVE_CONTENT,
				material("news_201_2").getJSONObject("content").getJSONArray("news_item").getJSONObject(0).toString());
		final WechatMaterialAddActivity add = Robolectric.buildActivity(WechatMaterialAddActivity.class, new Intent().putExtras(extras)).setup().get();
		final EditText title = (EditText) add.findViewById(R.id.et_meta_edit_title);
		((EditText) add.findViewById(R.id.et_meta_edit_article_url)).setText("https://api.vendor.example/fansorder/getarticle?id=1");
		add.findViewById(R.id.btn_meta_edit_grab).performClick();
		// Grabbing the link fills the title with the fetched article's title.
		Stub.waitFor(() -> "粉丝订单文章".equals(title.getText().toString()));

		shadowOf(add).clickMenuItem(10);
		Stub.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The grabbed article replaces the first article on the server, and this editor stays
		// open.
		assertEquals("粉丝订单文章", material("news_201_2").getJSONObject("content").getJSONArray("news_item").getJSONObject(0).getString("title"));
		assertFalse(add.isFinishing());
	}

	/** 批量管理: chosen materials are deleted on the server, others downloaded into the local library; a failed delete says so. */
	@Test
	public void manageDeletesOnTheServerAndDownloadsToTheLocalLibrary() throws Exception {
		WechatMaterialActivity list = openList();
		// Menu item 10 on the list opens batch manage.
		shadowOf(list).clickMenuItem(10);
		WechatManageActivity manage = (WechatManageActivity) Stub.next(list);
		final ListView lv = (ListView) manage.findViewById(R.id.FLM_list);
		Stub.waitFor(() -> count(lv) == 10);

		// Tapping a row selects it; deleting after the confirm removes only that material on the
		// server.
		row(lv, 1).performClick();
		manage.findViewById(R.id.tv_manage_del).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Stub.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(material("news_201_2"));
		assertTrue(material("news_201_1") != null && material("news_201_3") != null);
		Stub.waitFor(() -> count(lv) == 10);
		// The manage list reloads, so news_201_3 moves up to position 1.
		assertEquals("news_201_3", item(lv, 1).getString("media_id"));

		// Rows 0 and 2 are chosen after the reload and downloaded into the local library.
		row(lv, 0).performClick();
		row(lv, 2).performClick();
		manage.findViewById(R.id.tv_manage_load).performClick();
		Stub.waitFor(() -> "素材已保存到本地".equals(ShadowToast.getTextOfLatestToast()));
		DBHelper db = DBHelper.getHelper(manage);
		List<News> news = db.getNewsDao().queryForAll();
		assertEquals(2, news.size());
		assertEquals(2, db.getNewsDao().queryForEq("original_username", "gh_0201").size());
		List<NewsArticle> articles = db.getNewsArticleDao().queryForEq("news_id", news.get(1).get_id());
		// The second saved news has three articles, each with its title, body and a non-empty
		// local cover file.
		assertEquals(3, articles.size());
		assertEquals("智能家居入门（3）", articles.get(2).getTitle());
		assertEquals("<p>智能家居入门正文第3篇。</p>", articles.get(2).getContent());
		assertTrue(new File(articles.get(2).getCoverImage()).length() > 0);

		try (AutoCloseable bad = Stub.answer("/api/delMaterialAction", "<html>")) {
			// The same delete with an HTML reply shows the failure toast and closes its dialog.
			manage.findViewById(R.id.tv_manage_del).performClick();
			clickDialog(AlertDialog.BUTTON_POSITIVE);
			Stub.waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Without a current account the WeChat material screens ignore taps and scrolls. */
	@Test
	public void screensWithoutAnAccountIgnoreTapsAndScrolls() throws Exception {
		// With no current account, no tap, menu item or scroll on these screens may show any
		// dialog.
		com.solvevex.certified.component.WebchatComponent.setCurrentAccount(null);
		WechatManageActivity manage = Robolectric.buildActivity(WechatManageActivity.class).setup().get();
		manage.findViewById(R.id.tv_manage_del).performClick();
		manage.findViewById(R.id.tv_manage_load).performClick();
		shadowOf(manage).clickMenuItem(10);
		scrollToEnd((ListView) manage.findViewById(R.id.FLM_list));
		scrollToEnd((AbsListView) Robolectric.buildActivity(WechatImageActivity.class).setup().get().findViewById(R.id.id_gridView));
		scrollToEnd((ListView) Robolectric.buildActivity(WechatMaterialActivity.class).setup().get().findViewById(R.id.lv_wechat_material));
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Images of the account are picked and handed back as cdn_url and file_id; none picked is refused. */
	@Test
	public void picksAccountImagesAndHandsThemBack() throws Exception {
		// single 0 is the extra the picker is opened with in this test.
		WechatImageActivity images = Robolectric.buildActivity(WechatImageActivity.class, new Intent().putExtra("single", 0)).setup().get();
		final GridView grid = (GridView) images.findViewById(R.id.id_gridView);
		TextView confirm = (TextView) images.findViewById(R.id.id_total_count);
		Stub.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
		confirm.performClick();
		// Confirming with nothing picked is refused.
		assertEquals("请选择要添加的图片~", ShadowToast.getTextOfLatestToast());

		grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.id_item_image).performClick();
		// After taps on two pictures, one picture is chosen, as the confirm label and the
		// one-element result lists show.
		Stub.waitFor(() -> "（1）确定".equals(confirm.getText().toString()));
		confirm.performClick();
		assertTrue(images.isFinishing());
		Intent result = shadowOf(images).getResultIntent();
		assertEquals("[img_201_2]", result.getStringArrayListExtra("file_id").toString());
		assertEquals("[https://api.vendor.example/files/img_201_2.png]", result.getStringArrayListExtra("cdn_url").toString());
	}

	/** The grid pages by 24 without repeating pictures; an account without pictures, or a failed load, stops loading. */
	@Test
	public void imagePagesDoNotRepeatAndAnEmptyAccountStopsLoading() throws Exception {
		File picture = File.createTempFile("cover", ".png");
		java.nio.file.Files.write(picture.toPath(), new byte[] {1, 2, 3});
		for (int i = 0; i < 21; i++) {
			// Uploads 21 pictures to account 201, which already has 5, for 26 in all.
			assertEquals(0, WxbHttpComponent.getInstance().uploadCoverPic(picture.getPath(), "201").getInt("errcode"));
		}
		WechatImageActivity images = Robolectric.buildActivity(WechatImageActivity.class).setup().get();
		final GridView grid = (GridView) images.findViewById(R.id.id_gridView);
		// The first page holds 24 pictures.
		Stub.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 24);
		scrollToEnd(grid);
		Stub.waitFor(() -> grid.getAdapter().getCount() >= 26);
		java.util.Set<String> ids = new java.util.HashSet<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((com.solvevex.certified.entity.WeixinPicture) grid.getAdapter().getItem(i)).getMedia_id());
		}
		// After the second page the grid holds all 26 with no media id shown twice.
		assertEquals(26, ids.size());
		assertEquals(26, grid.getAdapter().getCount());

		Stub.useAccount("gh_0203");
		// Account gh_0203 has no pictures, so its grid's load must still end with the dialog
		// closed.
		Robolectric.buildActivity(WechatImageActivity.class).setup();
		Stub.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		for (String answer : new String[] {"<html>", "{\"errcode\":45009,\"msg\":\"调用超过限制\"}"}) {
			try (AutoCloseable bad = Stub.answer("/api/batchgetMaterialAction", answer)) {
				// The toast count is taken first, so the wait below needs a toast from this screen
				// and not an earlier one.
				int toasts = ShadowToast.shownToastCount();
				Robolectric.buildActivity(WechatImageActivity.class).setup();
				Stub.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && ShadowToast.shownToastCount() > toasts);
				assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
			}
		}
	}

	/** The four-picture rows: a recycled last row drops the slots it no longer fills; a reload with fewer rows keeps taps working. */
	@Test
	public void pictureRowsDropStaleSlotsAndSurviveAShorterReload() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ListView lv = new ListView(host);
		// ImageAdapter shows four pictures per row, so 5 pictures make two rows and the second row
		// fills only its first slot.
		com.solvevex.certified.adapter.ImageAdapter images = new com.solvevex.certified.adapter.ImageAdapter(host, lv);
		lv.setAdapter(images);
		images.addItems(pictures(5));
		View recycled = images.getView(0, null, lv);
		// Row 0's view is reused for row 1; its second slot has no picture, so tapping it selects
		// nothing, while the first slot selects img_5.
		images.getView(1, recycled, lv);
		recycled.findViewById(R.id.image2).performClick();
		assertNull(images.getSelectedFileId());
		recycled.findViewById(R.id.image1).performClick();
		assertEquals("img_5", images.getSelectedFileId());

		images.removeAllItem();
		// A reload with 2 pictures leaves a single row, whose second slot selects img_2.
		images.addItems(pictures(2));
		images.getView(0, null, lv).findViewById(R.id.image2).performClick();
		assertEquals("img_2", images.getSelectedFileId());
	}

	private static JSONArray pictures(int n) throws Exception {
		// The pictures get ids img_1 to img_n, each with a matching file URL.
		JSONArray items = new JSONArray();
		for (int i = 1; i <= n; i++) {
			items.put(new JSONObject().put("media_id", "img_" + i).put("url", "https://api.vendor.example/files/img_" + i + ".png"));
		}
		return items;
	}

	/** 预览 on a row sends the material to each typed WeChat id; a bad id shows the server's error; good ids are kept. */
	@Test
	public void previewsToTypedIdsAndKeepsTheirHistory() throws Exception {
		WechatMaterialActivity list = openList();
		ListView lv = (ListView) list.findViewById(R.id.lv_wechat_material);
		row(lv, 0).findViewById(R.id.ll_material_item3_public).performClick();
		// Kept so the preview screen can be built again with the same intent further down.
		Intent previewIntent = shadowOf(list).peekNextStartedActivity();
		PreviewMaterialActivity preview = (PreviewMaterialActivity) Stub.next(list);
		// No preview has been sent yet, so the history panel is hidden.
		assertEquals(View.GONE, preview.findViewById(R.id.ll_preview_history).getVisibility());
		final EditText ids = (EditText) preview.findViewById(R.id.et_preview);
		// Ids are separated by commas; the second one is not a valid WeChat id.
		ids.setText("wxid_abc123,12");
		shadowOf(preview).clickMenuItem(10);
		// Answering the dialog with its negative button sends the preview to each id.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		// Each id gets its own toast: success for the first, and the server's error with code
		// 40132 for the second.
		Stub.waitFor(() -> ShadowToast.showedToast("预览成功") && ShadowToast.showedToast("预览失败不合法的微信号40132"));
		JSONArray previews = Stub.state().getJSONArray("previews");
		// Only the valid id reaches the server's previews.
		assertEquals(1, previews.length());
		assertEquals("news_201_1", previews.getJSONObject(0).getString("media_id"));
		assertEquals("wxid_abc123", previews.getJSONObject(0).getString("wx_name"));

		PreviewMaterialActivity again = Robolectric.buildActivity(PreviewMaterialActivity.class, previewIntent).setup().get();
		ListView history = (ListView) again.findViewById(R.id.lv_preview_history);
		// A screen built again shows the history with the one valid id, and tapping it puts that
		// id in the input.
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_preview_history).getVisibility());
		assertEquals(1, history.getAdapter().getCount());
		history.performItemClick(null, 0, 0);
		assertEquals("wxid_abc123", ((EditText) again.findViewById(R.id.et_preview)).getText().toString());
	}

	/** Deleting an id from the history keeps the others in their order. */
	@Test
	public void previewHistoryDeletesOneIdAndKeepsTheOrder() throws Exception {
		// The history is stored as one comma-separated string with a trailing comma, which makes
		// three ids here.
		com.solvevex.certified.utils.SPUtils.put(org.robolectric.RuntimeEnvironment.getApplication(), "preview_history", "wxid_c,wxid_b,wxid_a,");
		PreviewMaterialActivity preview = Robolectric.buildActivity(PreviewMaterialActivity.class, new Intent().putExtra("appId", "news_201_1")).setup().get();
		ListView history = (ListView) preview.findViewById(R.id.lv_preview_history);
		// Long-pressing position 1, wxid_b, and confirming deletes it while c and a keep their
		// order.
		history.getOnItemLongClickListener().onItemLongClick(history, null, 1, 1);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("wxid_c", history.getAdapter().getItem(0));
		assertEquals("wxid_a", history.getAdapter().getItem(1));
	}

	/** A finger held on a history id asks to delete it, and lifting it doesn't also put the id in the input. */
	@Test
	public void previewHistoryLongPressDoesNotFillTheInput() throws Exception {
		com.solvevex.certified.utils.SPUtils.put(org.robolectric.RuntimeEnvironment.getApplication(), "preview_history", "wxid_a,");
		PreviewMaterialActivity preview = Robolectric.buildActivity(PreviewMaterialActivity.class, new Intent().putExtra("appId", "news_201_1")).setup().get();
		ListView history = (ListView) preview.findViewById(R.id.lv_preview_history);
		// Lets the list lay out its rows, so child 0 exists and has a position the touch events
		// can hit.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View item = history.getChildAt(0);
		long down = android.os.SystemClock.uptimeMillis();
		float x = item.getLeft() + 1, y = item.getTop() + 1;
		history.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// Holds the finger 200 ms longer than the long-press timeout, so the long press fires
		// before the up event arrives.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 200));
		history.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The delete question is shown, and the input stays empty, so releasing the finger did not
		// also count as a tap.
		assertEquals("是否删除该微信号？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", ((EditText) preview.findViewById(R.id.et_preview)).getText().toString());
	}

	/** A downloaded material is synced to the checked verified accounts, each of which receives it. */
	@Test
	public void syncsALocalMaterialToCheckedAccounts() throws Exception {
		WechatMaterialActivity list = openList();
		ListView lv = (ListView) list.findViewById(R.id.lv_wechat_material);
		// The second action downloads the material into the local library; that News record is
		// then passed to the sync screen.
		row(lv, 1).findViewById(R.id.ll_material_item2_public).performClick();
		Stub.waitFor(() -> "素材已保存到本地".equals(ShadowToast.getTextOfLatestToast()));
		News news = DBHelper.getHelper(list).getNewsDao().queryForAll().get(0);

		Bundle extras = new Bundle();
		extras.putParcelable("news", news);
		SyncAuthorAccountActivity sync = Robolectric.buildActivity(SyncAuthorAccountActivity.class, new Intent().putExtras(extras)).setup().get();
		final ListView accounts = (ListView) sync.findViewById(R.id.lv_weixin_ads);
		Stub.waitFor(() -> accounts.getAdapter() != null);
		// The sync screen lists 6 accounts.
		assertEquals(6, accounts.getAdapter().getCount());
		shadowOf(sync).clickMenuItem(10);
		// Syncing with no account checked is refused.
		assertEquals("请选择要同步的公众号", ShadowToast.getTextOfLatestToast());

		int[] chosen = {position(accounts, "gh_0202"), position(accounts, "gh_0203")};
		for (int p : chosen) {
			// Tapping an account's row checks it.
			row(accounts, p).findViewById(R.id.rl_ads_item).performClick();
		}
		shadowOf(sync).clickMenuItem(10);
		Stub.waitFor(() -> "同步完成".equals(ShadowToast.getTextOfLatestToast()));
		for (String auth : new String[] {"202", "203"}) {
			JSONObject got = null;
			JSONArray all = Stub.state().getJSONArray("materials");
			for (int i = 0; i < all.length(); i++) {
				JSONObject m = all.getJSONObject(i);
				if (m.getString("auth_id").equals(auth) && m.getString("type").equals("news")
						&& m.getJSONObject("content").getJSONArray("news_item").getJSONObject(0).getString("title").equals("五分钟看懂芯片")) {
					got = m.getJSONObject("content").getJSONArray("news_item").getJSONObject(0);
				}
			}
			// Each checked account receives the article with a cover uploaded under its own id and
			// with the same body.
			assertTrue(auth, got != null && got.getString("thumb_media_id").startsWith("img_" + auth + "_"));
			assertEquals("<p>五分钟看懂芯片正文第1篇。</p>", got.getString("content"));
		}
		assertTrue(text(accounts, chosen[0]).contains("已同步"));
		// Checked accounts show as synced, and the others as not synced.
		assertTrue(text(accounts, position(accounts, "gh_0204")).contains("未同步"));
	}

	/** A bad account list, a refused or failed cover upload and a failed sync each end the spinner and say so; a refused cover stops only its own account. */
	@Test
	public void syncSaysEachFailureAndGoesOnToTheOtherAccounts() throws Exception {
		DBHelper db = DBHelper.getHelper(org.robolectric.RuntimeEnvironment.getApplication());
		// Builds a local news with one article and a cover file, without going through the list
		// screen.
		News news = new News();
		news.setOriginalUsername("gh_0201");
		news.setUserId(10001);
		db.getNewsDao().create(news);
		NewsArticle article = new NewsArticle();
		article.setNewsId(news.get_id());
		article.setTitle("要同步的文章");
		article.setContent("<p>正文</p>");
		article.setSourceUrl("");
		File cover = new File(MyApplication.appFileDir, "sync_cover.png");
		assertTrue(WxbHttpComponent.saveRemoteFile("https://api.vendor.example/files/cloud_1_0.png", cover));
		article.setCoverImage(cover.getPath());
		db.getNewsArticleDao().create(article);
		Bundle extras = new Bundle();
		extras.putParcelable("news", news);
		Intent intent = new Intent().putExtras(extras);

		// An HTML account list shows the load-failure toast and closes the dialog.
		try (AutoCloseable bad = Stub.answer("/api/getMpWechatList", "<html>")) {
			Robolectric.buildActivity(SyncAuthorAccountActivity.class, intent).setup();
			Stub.waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		SyncAuthorAccountActivity sync = Robolectric.buildActivity(SyncAuthorAccountActivity.class, intent).setup().get();
		final ListView accounts = (ListView) sync.findViewById(R.id.lv_weixin_ads);
		Stub.waitFor(() -> accounts.getAdapter() != null);
		// Two accounts are checked, so one sync click works through both.
		row(accounts, position(accounts, "gh_0202")).findViewById(R.id.rl_ads_item).performClick();
		row(accounts, position(accounts, "gh_0203")).findViewById(R.id.rl_ads_item).performClick();
		// Each row holds the path, the answer that replaces it, the expected last toast and the
		// total number of toasts one click should show.
		String[][] failures = {{"/api/uploadCoverPic", "{\"errcode\":45009,\"msg\":\"接口调用超过限制\"}", "上传失败 接口调用超过限制", "2"},
				{"/api/uploadCoverPic", null, "上传失败 offline", "2"}, {"/api/syncAuthorMaterial", null, "同步失败 offline", "1"}};
		for (String[] f : failures) {
			// Clearing the toasts first makes the count in f[3] apply to this click alone.
			ShadowToast.reset();
			try (AutoCloseable failing = Stub.answer(f[0], f[1])) {
				shadowOf(sync).clickMenuItem(10);
				Stub.waitFor(() -> ShadowToast.shownToastCount() == Integer.parseInt(f[3]) && f[2].equals(ShadowToast.getTextOfLatestToast()));
			}
			// Whatever step fails, the spinner must be closed afterwards.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** The body editor's music search pages by 10 and hands a song back; the video choice is handed back too. */
	@Test
	public void searchesMusicAndChoosesHowAVideoIsInserted() throws Exception {
		Bundle extras = new Bundle();
		extras.putInt("type", 1);
		extras.putInt("position", 0);
		// The body starts with a paragraph and a video iframe, which the video choice below
		// replaces.
		com.solvevex.certified.utils.SPUtils.put(org.robolectric.RuntimeEnvironment.getApplication(), MyApplication.SAVE_CONTENT,
				new JSONObject().put("content", "<p>开头</p><iframe class=\"video_iframe\" src=\"https://v.qq.com/iframe/preview.html?vid=v1\"></iframe>").toString());
		WechatMaterialContentActivity editor = Robolectric.buildActivity(WechatMaterialContentActivity.class, new Intent().putExtras(extras)).setup().get();
		editor.findViewById(R.id.tv_editor_music).performClick();
		Intent musicIntent = shadowOf(editor).getNextStartedActivity();
		AddQQMusicActivity music = Robolectric.buildActivity(AddQQMusicActivity.class, musicIntent).setup().get();
		EditText search = (EditText) music.findViewById(R.id.et_search_account);
		// The search box is given focus before the search action is sent to it.
		shadowOf(music).setCurrentFocus(search);
		// 3 is EditorInfo.IME_ACTION_SEARCH; searching with an empty box is refused.
		search.onEditorAction(3);
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		search.setText("夏");
		search.onEditorAction(3);
		final ListView lv = (ListView) music.findViewById(R.id.lv_search_music);
		// The music search gives 10 songs and then 1 more; the next scroll only adds the
		// no-more-data footer, at position 11.
		Stub.waitFor(() -> count(lv) == 10);
		scrollToEnd(lv);
		Stub.waitFor(() -> count(lv) == 11);
		scrollToEnd(lv);
		Stub.waitFor(() -> lv.getFooterViewsCount() == 1 && text(lv, 11).contains("暂无更多数据."));
		assertEquals(11, count(lv));
		assertTrue(text(lv, 10).contains("夏末\n许安 - 晚安"));
		// Tapping the footer leaves the screen open, while tapping the song hands it back.
		lv.performItemClick(null, 11, 11);
		assertFalse(music.isFinishing());
		lv.performItemClick(null, 10, 10);
		assertTrue(music.isFinishing());
		shadowOf(editor).receiveResult(musicIntent, Activity.RESULT_OK, shadowOf(music).getResultIntent());
		String html = ((RichEditor) editor.findViewById(R.id.rich_editor)).getHtml();
		// The song is put into the body with its music id and its title and singer.
		assertTrue(html, html.contains("musicid=\"200111\"") && html.contains("夏末 - 许安"));

		editor.findViewById(R.id.tv_editor_vedio).performClick();
		Intent videoIntent = shadowOf(editor).peekNextStartedActivityForResult().intent;
		OnlyVedioActivity video = (OnlyVedioActivity) Stub.next(editor);
		video.findViewById(R.id.ll_only_vedio).performClick();
		shadowOf(video).clickMenuItem(10);
		// Choice 2 is what the video screen hands back after its option and menu item 10.
		assertEquals(2, shadowOf(video).getResultIntent().getIntExtra("choose", 0));
		// the body becomes the first video alone, as in the local editor
		shadowOf(editor).receiveResult(videoIntent, Activity.RESULT_OK, shadowOf(video).getResultIntent());
		html = ((RichEditor) editor.findViewById(R.id.rich_editor)).getHtml();
		// The body becomes the first video alone, with no paragraph and no music, and its ratio is
		// 0.50.
		assertTrue(html, !html.contains("开头") && !html.contains("musicid") && html.contains("data-ratio=\"0.50\""));
	}

	/** A music page that fails says so and comes on the next scroll; a page of an earlier search that answers late is dropped. */
	@Test
	public void musicSearchSaysAFailedPageAndDropsAnEarlierSearchsPage() throws Exception {
		AddQQMusicActivity music = Robolectric.buildActivity(AddQQMusicActivity.class).setup().get();
		EditText search = (EditText) music.findViewById(R.id.et_search_account);
		shadowOf(music).setCurrentFocus(search);
		final ListView lv = (ListView) music.findViewById(R.id.lv_search_music);
		MusicNet net = new MusicNet();
		// Errors from background threads are collected, so a late answer that failed would show
		// here instead of passing unseen.
		List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// From here on, each music request goes through MusicNet; the finally block puts both
		// global handlers back.
		java.net.CookieHandler.setDefault(net);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			search.setText("夏");
			search.onEditorAction(3);
			Stub.waitFor(() -> count(lv) == 10);
			// An offline page 2 shows the network-failure text in the footer, and the next scroll
			// loads it.
			net.offline = true;
			scrollToEnd(lv);
			Stub.waitFor(() -> lv.getFooterViewsCount() == 1 && text(lv, 10).contains("网络连接失败"));
			net.offline = false;
			scrollToEnd(lv);
			Stub.waitFor(() -> count(lv) == 11);

			// a new search while the next page of the last one is on its way
			search.onEditorAction(3);
			Stub.waitFor(() -> count(lv) == 10);
			net.held = new java.util.concurrent.CountDownLatch(1);
			// The scroll starts a page-2 request that MusicNet holds, and the new search gives 2
			// songs meanwhile.
			scrollToEnd(lv);
			search.setText("许安");
			search.onEditorAction(3);
			Stub.waitFor(() -> count(lv) == 2);
			// Counting starts now, so answered reaches 1 only when the held page-2 reply arrives.
			net.answered = 0;
			net.held.countDown();
			Stub.waitFor(() -> net.answered == 1);
			// Gives the late reply's handler time to post its work, and then runs it on the main
			// looper.
			Thread.sleep(200);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} finally {
			java.net.CookieHandler.setDefault(null);
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", crashes.toString());
		// The late page was dropped: no crash, the list still holds the 2 songs of the newer
		// search, and tapping one hands it back.
		assertEquals(2, count(lv));
		lv.performItemClick(null, 1, 1);
		assertTrue(shadowOf(music).getResultIntent().getStringExtra("musicData").contains("冬日暖阳"));
	}

	/** What the music search's requests go through: offline they fail; a held page 2 waits until let go; answers are counted. */
	private static class MusicNet extends java.net.CookieHandler {
		/**
		 * volatile because the test thread sets these fields while request threads read them.
		 */
		volatile boolean offline;
		/**
		 * A count of 0 means await returns at once, so nothing is held until a test puts in a
		 * latch of 1.
		 */
		volatile java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(0);
		volatile int answered;

		@Override
		public java.util.Map<String, List<String>> get(java.net.URI uri, java.util.Map<String, List<String>> headers) throws java.io.IOException {
			// Only requests to the music search host are touched; other requests pass through with
			// no cookies.
			if (uri.getHost().equals("auth-external.music.qq.com")) {
				if (offline) {
					throw new java.net.ProtocolException("offline");
				}
				try {
					// Page 2 waits until the latch is released, and fails after 10 seconds so that
					// a stuck test ends.
					if (uri.getQuery().endsWith("curpage=2") && !held.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
						throw new java.net.ProtocolException("held too long");
					}
				} catch (InterruptedException e) {
					throw new java.io.InterruptedIOException();
				}
			}
			return java.util.Collections.emptyMap();
		}

		@Override
		public void put(java.net.URI uri, java.util.Map<String, List<String>> headers) {
			// put runs after a response has been received, so this counts the music replies that
			// came back.
			if (uri.getHost().equals("auth-external.music.qq.com")) {
				answered++;
			}
		}
	}

	/** The gallery's media store: every picture is the one file the test picks. */
	public static class Gallery extends android.content.ContentProvider {
		static File picture;

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever is asked, the cursor has one row holding the picked file's path, so the
			// projection must name a single column.
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			cursor.addRow(new Object[] {picture.getPath()});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static WechatMaterialActivity openList() throws Exception {
		// Opened with message_tag 0, and returned only once its first page of 10 has loaded.
		WechatMaterialActivity list = Robolectric.buildActivity(WechatMaterialActivity.class, new Intent().putExtra("message_tag", 0)).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.lv_wechat_material);
		Stub.waitFor(() -> count(lv) == 10);
		return list;
	}

	private static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Runs the work the click posts, so its effects can be checked right away.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The server's material of this media id, or null. */
	private static JSONObject material(String mediaId) throws Exception {
		// Scans the server's materials for the media id; a deleted material gives null.
		JSONArray all = Stub.state().getJSONArray("materials");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("media_id").equals(mediaId)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private static int position(ListView lv, String wxOriginId) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Account rows are HashMaps keyed by wx_origin_id; an unknown id throws instead of
			// returning -1.
			if (wxOriginId.equals(((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("wx_origin_id"))) {
				return i;
			}
		}
		throw new IllegalArgumentException(wxOriginId);
	}

	private static int count(ListView lv) {
		// Data rows only: the footer is subtracted, and a list with no adapter yet counts as 0.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	private static JSONObject item(ListView lv, int position) {
		return (JSONObject) lv.getAdapter().getItem(position);
	}

	/** A list row as the adapter builds it, with its listeners. */
	private static View row(ListView lv, int position) {
		// A null convertView makes the adapter build a new row and attach its click listeners.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** The texts a list row shows, one per line. */
	private static String text(ListView lv, int position) {
		StringBuilder out = new StringBuilder();
		collect(row(lv, position), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden views and everything inside them are skipped, so only what the user sees is
		// collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Each TextView adds its text and a newline, in depth-first order.
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** What the user's scroll to the last row reports to the screen's scroll listener. */
	private static void scrollToEnd(AbsListView lv) {
		// Goes to the private listener field, since the grid and the lists both register the
		// screen's listener there.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(lv, "mOnScrollListener");
		// For a ListView the row count leaves out the footer; a grid uses its adapter's count, or
		// 0 when it has no adapter.
		int rows = lv instanceof ListView ? count((ListView) lv) : lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
		listener.onScroll(lv, 0, rows, rows);
		// The idle state after the scroll is what lets the screen load its next page.
		listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
