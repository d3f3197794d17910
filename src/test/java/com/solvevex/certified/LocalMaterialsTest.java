/*
 * Robolectric tests cover local materials: the library's two tabs that page by 5, deleting from
 * the manage screen, editing a material's articles, the rich body editor, and saving from the
 * Function tab's editor. setUp starts Stub, makes gh_0201 the current account and opens the
 * DBHelper. Each test seeds News rows and their NewsArticle rows directly in the database through
 * material(), then drives screens with clicks, menu items 10 or 11 and lifecycle steps on
 * ActivityController, checking rows, toasts and the stored rows. count, footer, text and
 * scrollToEnd come from CloudMaterialsTest. type() feeds HTML to the editor as its page script
 * would, and waitFinished idles the main looper until a screen finishes.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.activity.material_activity.ContentEditorActivity;
import com.solvevex.certified.activity.material_activity.LocalManageActivity;
import com.solvevex.certified.activity.material_activity.LocalMaterialActivity;
import com.solvevex.certified.activity.material_activity.LocalNewsEditActivity;
import com.solvevex.certified.activity.material_activity.LocalNewsEditArticleActivity;
import com.solvevex.certified.activity.material_activity.LocalNewsEditArticleContentActivity;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.LocalMaterialArticle;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static com.solvevex.certified.CloudMaterialsTest.count;
import static com.solvevex.certified.CloudMaterialsTest.footer;
import static com.solvevex.certified.CloudMaterialsTest.scrollToEnd;
import static com.solvevex.certified.CloudMaterialsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local materials: the library and its manage screen, editing a material's articles, the body editor, and new articles from the Function tab. */
@RunWith(RobolectricTestRunner.class)
public class LocalMaterialsTest {
	/**
	 * Used both to seed materials and to check what the screens stored or deleted.
	 */
	private DBHelper db;
	/**
	 * The current account set in setUp; its auth id must be on pictures that the body editor
	 * uploads.
	 */
	private CurAccount account;

	@Before
	public void setUp() throws Exception {
		// Gives every test the same backend data before the account is chosen.
		Stub.start();
		account = Stub.useAccount("gh_0201");
		db = DBHelper.getHelper(RuntimeEnvironment.getApplication());
	}

	/** Both tabs page the user's materials by 5, newest first (current account / all accounts), and say when there are none. */
	@Test
	public void libraryPagesBothTabs() throws Exception {
		LocalMaterialActivity library = openLibrary();
		ListView lv = (ListView) library.findViewById(R.id.FLM_list);
		// The empty-state footer text differs between the current-account tab and the all-accounts
		// tab.
		assertEquals("当前公众号暂无本地素材，请新建或到素材库合成.", footer(lv));
		library.findViewById(R.id.tab_all).performClick();
		assertEquals("暂无本地素材，请新建或到素材库合成.", footer(lv));

		// One material for another account, six for gh_0201 with two articles each, and one for
		// user 10002. The current tab lists 6 (5, then 6 after a scroll), and the all tab lists 7
		// (5, then 7); user 10002's material appears in neither.
		material("gh_0202", 10001, "别的公众号的素材");
		for (int i = 1; i <= 6; i++) {
			material("gh_0201", 10001, "素材" + i + "之一", "素材" + i + "之二");
		}
		material("gh_0201", 10002, "别的用户的素材");
		library.findViewById(R.id.tab_current).performClick();
		assertEquals(5, count(lv));
		// The selected tab's label takes the timer_word colour.
		assertEquals(library.getResources().getColor(R.color.timer_word), ((TextView) library.findViewById(R.id.tab_current_text)).getCurrentTextColor());
		// A row's text lists its articles' titles, each followed by a newline; the newest
		// material, 素材6, comes first.
		assertTrue(text(lv, 0), text(lv, 0).contains("素材6之一\n素材6之二\n"));
		scrollToEnd(lv);
		assertEquals(6, count(lv));
		assertTrue(text(lv, 5).contains("素材1之一"));
		assertNull(footer(lv));

		library.findViewById(R.id.tab_all).performClick();
		assertEquals(library.getResources().getColor(R.color.timer_word), ((TextView) library.findViewById(R.id.tab_all_text)).getCurrentTextColor());
		assertEquals(5, count(lv));
		scrollToEnd(lv);
		assertEquals(7, count(lv));
		// The other account's material was created first, so it is last in the all tab.
		assertTrue(text(lv, 6).contains("别的公众号的素材"));
	}

	/** The manage screen deletes the chosen materials after a confirmation, with their articles and covers. */
	@Test
	public void manageDeletesChosenMaterials() throws Exception {
		News kept = material("gh_0201", 10001, "留下的素材");
		News gone = material("gh_0201", 10001, "删掉的素材一", "删掉的素材二");
		// An empty file stands for the cover; it is set on the first article of the material that
		// will be deleted, so its removal can be checked.
		File cover = new File(MyApplication.appFileDir, "cover_test.jpg");
		new FileOutputStream(cover).close();
		NewsArticle first = articles(gone).get(0);
		first.setCoverImage(cover.getPath());
		db.getNewsArticleDao().update(first);

		LocalMaterialActivity library = openLibrary();
		// Menu item 10 on the library starts the manage screen, which is then built from that
		// started intent.
		library.onOptionsItemSelected(new RoboMenuItem(10));
		ActivityController<LocalManageActivity> controller = Robolectric.buildActivity(LocalManageActivity.class, shadowOf(library).getNextStartedActivity()).setup();
		LocalManageActivity manage = controller.get();
		ListView lv = (ListView) manage.findViewById(R.id.FLM_list);
		// A pause and resume must not list the materials twice: 2 rows stay.
		controller.pause().resume();
		assertEquals(2, count(lv));
		manage.findViewById(R.id.tv_manage_del).performClick();
		// Delete with nothing chosen asks for no confirmation.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Row 0 is the newer material, the one to delete; clicking its area chooses it.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.ll_manage_material).performClick();
		manage.findViewById(R.id.tv_manage_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除后不可恢复，确认删除吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the deletion's posted work run before its toast and results are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("删除完成", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(lv));
		assertTrue(text(lv, 0).contains("留下的素材"));
		assertEquals(1, db.getNewsDao().countOf());
		assertEquals(kept.get_id(), db.getNewsDao().queryForAll().get(0).get_id());
		assertTrue(articles(gone).isEmpty());
		// Deletion also removed the material's articles and the cover file of its first article.
		assertFalse(cover.exists());
	}

	/** A pause without a stop lists each material once; after a return, the manage screen's 全选 chooses the rows again. */
	@Test
	public void returningListsEachMaterialOnceAndSelectsAllAgain() throws Exception {
		for (int i = 1; i <= 6; i++) {
			material("gh_0201", 10001, "素材" + i);
		}
		ActivityController<LocalMaterialActivity> library = Robolectric.buildActivity(LocalMaterialActivity.class).setup();
		// A pause and resume without a stop must not append a second page of 5.
		library.pause().resume();
		assertEquals(5, count((ListView) library.get().findViewById(R.id.FLM_list)));

		ActivityController<LocalManageActivity> controller = Robolectric.buildActivity(LocalManageActivity.class).setup();
		LocalManageActivity manage = controller.get();
		// Menu item 10 on the manage screen chooses every row. After a full stop-and-restart it is
		// pressed again, and only the 5 loaded rows are chosen, so one of the six materials
		// survives the delete.
		manage.onOptionsItemSelected(new RoboMenuItem(10));
		controller.pause().stop().restart().start().resume();
		assertEquals(5, count((ListView) manage.findViewById(R.id.FLM_list)));
		manage.onOptionsItemSelected(new RoboMenuItem(10));
		manage.findViewById(R.id.tv_manage_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, db.getNewsDao().countOf());
	}

	/** A row reused for an article without a cover shows no cover, in the library and on its manage screen. */
	@Test
	public void aReusedRowShowsNoEarlierCover() throws Exception {
		NewsArticle covered = articles(material("gh_0201", 10001, "有封面")).get(0);
		File cover = new File(MyApplication.appFileDir, "cover_reused.png");
		// The first material gets a real downloaded picture as its cover; the second has none.
		// Newest first, row 1 has the cover and row 0 does not.
		assertTrue(com.solvevex.certified.api.WxbHttpComponent.saveRemoteFile("https://api.vendor.example/files/cloud_1_0.png", cover));
		covered.setCoverImage(cover.getPath());
		db.getNewsArticleDao().update(covered);
		material("gh_0201", 10001, "没有封面");
		for (Activity screen : new Activity[] {Robolectric.buildActivity(LocalMaterialActivity.class).setup().get(), Robolectric.buildActivity(LocalManageActivity.class).setup().get()}) {
			ListView lv = (ListView) screen.findViewById(R.id.FLM_list);
			View row = lv.getAdapter().getView(1, null, lv);
			ImageView image = (ImageView) row.findViewById(R.id.article_cover_image_1);
			assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() != null);
			// Reuses row 1's view for row 0; the ImageView must drop the earlier cover's bitmap.
			lv.getAdapter().getView(0, row, lv);
			assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		}
	}

	/** A material's row opens its article list; in edit mode articles move and go, and saving stores the new order. */
	@Test
	public void editMaterialReordersAndDeletesArticles() throws Exception {
		News news = material("gh_0201", 10001, "第一篇", "第二篇", "第三篇");
		LocalMaterialActivity library = openLibrary();
		ListView rows = (ListView) library.findViewById(R.id.FLM_list);
		// Clicking the first article area of a library row opens that material's article list.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.ll_material_item1).performClick();
		LocalNewsEditActivity edit = (LocalNewsEditActivity) Stub.next(library);
		ListView lv = (ListView) edit.findViewById(R.id.lv_news_article);
		assertEquals("第一篇\n第二篇\n第三篇\n", titles(lv));

		// Menu item 10 enters edit mode, which hides the add button.
		edit.onOptionsItemSelected(new RoboMenuItem(10));
		assertEquals(View.GONE, edit.findViewById(R.id.btn_add_article).getVisibility());
		// Moving the first row down gives 第二, 第一, 第三, and removing position 2 drops 第三.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.down_icon).performClick();
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.remove_icon).performClick();
		assertEquals("第二篇\n第一篇\n", titles(lv));
		// Pressing menu item 10 again saves and leaves edit mode.
		edit.onOptionsItemSelected(new RoboMenuItem(10));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_add_article).getVisibility());

		// Read back in index order, the stored articles keep the new order and the removed one is
		// gone.
		List<NewsArticle> stored = articles(news);
		assertEquals(2, stored.size());
		assertEquals("第二篇", stored.get(0).getTitle());
		assertEquals("第一篇", stored.get(1).getTitle());
		assertEquals("第二篇\n第一篇\n", titles(lv));
	}

	/** New articles go at the end, need a title and stop at 8; removing every article deletes the material. */
	@Test
	public void editMaterialAddsUpToEightArticlesAndDropsAnEmptyOne() throws Exception {
		// Seven articles, so one more reaches the limit of 8.
		News news = material("gh_0201", 10001, "1", "2", "3", "4", "5", "6", "7");
		ActivityController<LocalNewsEditActivity> controller = Robolectric.buildActivity(LocalNewsEditActivity.class, editIntent(news)).setup();
		LocalNewsEditActivity edit = controller.get();
		ListView lv = (ListView) edit.findViewById(R.id.lv_news_article);
		edit.findViewById(R.id.btn_add_article).performClick();
		LocalNewsEditArticleActivity add = (LocalNewsEditArticleActivity) Stub.next(edit);
		// Saving with an empty title is refused, and the screen stays open.
		add.onOptionsItemSelected(new RoboMenuItem(10));
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.et_meta_edit_title)).setText("第八篇");
		((EditText) add.findViewById(R.id.et_meta_edit_author)).setText("小编");
		add.onOptionsItemSelected(new RoboMenuItem(10));
		assertTrue(add.isFinishing());
		// A stop and restart makes the list screen reload, and the new article appears last, at
		// index 7.
		controller.pause().stop().restart().start().resume();
		assertEquals("1\n2\n3\n4\n5\n6\n7\n第八篇\n", titles(lv));
		assertEquals("小编", articles(news).get(7).getAuthor());

		// At 8 articles, add is refused with a toast and no screen starts.
		edit.findViewById(R.id.btn_add_article).performClick();
		assertEquals("已满8篇", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());

		// In edit mode row 0 is removed eight times, which empties the list; saving then deletes
		// the material and all its articles and closes the screen.
		edit.onOptionsItemSelected(new RoboMenuItem(10));
		for (int i = 0; i < 8; i++) {
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.remove_icon).performClick();
		}
		edit.onOptionsItemSelected(new RoboMenuItem(10));
		assertEquals(0, db.getNewsDao().countOf());
		assertEquals(0, db.getNewsArticleDao().countOf());
		assertTrue(edit.isFinishing());
	}

	/** The body editor saves the typed text with its pictures moved to the account's materials, hands back the original link, and the article keeps it. */
	@Test
	public void bodyEditorSavesTextUploadsImagesAndReturnsTheLink() throws Exception {
		News news = material("gh_0201", 10001, "有正文的文章");
		LocalNewsEditArticleActivity article = openArticle(news);
		LocalNewsEditArticleContentActivity body = openBody(article);
		// The editor opens with the article's stored content.
		assertEquals("<p>有正文的文章</p>", editor(body).getHtml());

		type(body, "<p>新的正文</p><p><img src=\"https://api.vendor.example/files/photo.png\"></p>");
		body.findViewById(R.id.tv_editor_link).performClick();
		// The link button opens a support-library dialog; its text field is found by walking the
		// dialog's view tree.
		android.support.v7.app.AlertDialog link = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		find(link.getWindow().getDecorView(), EditText.class).setText("https://example.com/origin");
		link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Menu item 10 saves; the screen finishes only after its pictures are handled, so the test
		// waits for that.
		body.onOptionsItemSelected(new RoboMenuItem(10));
		waitFinished(body);

		JSONArray materials = Stub.state().getJSONArray("materials");
		// The last entry in the backend's materials is the uploaded picture, filed under the
		// current account's auth id, and its url replaces the src in the saved body.
		JSONObject image = materials.getJSONObject(materials.length() - 1);
		assertEquals(account.getAuth_id(), image.getString("auth_id"));
		Intent result = shadowOf(body).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(body).getResultCode());
		assertEquals("https://example.com/origin", result.getStringExtra("articleLink"));
		// Delivers the result to the article screen as the reply to the intent it started for a
		// result; the screen fills its URL field from articleLink.
		shadowOf(article).receiveResult(shadowOf(article).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		assertEquals("https://example.com/origin", ((EditText) article.findViewById(R.id.et_meta_edit_url)).getText().toString());
		// Saving the article stores both the new body and the source link.
		article.onOptionsItemSelected(new RoboMenuItem(10));

		NewsArticle stored = articles(news).get(0);
		assertEquals("<p>新的正文</p><p><img src=\"" + image.getString("url") + "\"></p>", stored.getContent());
		assertEquals("https://example.com/origin", stored.getSourceUrl());
	}

	/** Leaving asks only after a change; an empty body is refused; a picture that can't be fetched is dropped; a kept draft is offered. */
	@Test
	public void bodyEditorRules() throws Exception {
		News news = material("gh_0201", 10001, "文章");
		LocalNewsEditArticleActivity article = openArticle(news);
		LocalNewsEditArticleContentActivity body = openBody(article);
		// Back with no change closes at once, with no dialog.
		back(body);
		assertTrue(body.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());

		body = openBody(article);
		type(body, "<p>改过的正文</p>");
		// After a change, Back asks first; the negative button and the home menu item both leave
		// the screen open.
		back(body);
		assertFalse(body.isFinishing());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("正文内容编辑后未保存，确认退出吗？?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(body.isFinishing());
		body.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertFalse(body.isFinishing());

		// An empty body is refused once the posted check has run.
		type(body, "");
		body.onOptionsItemSelected(new RoboMenuItem(10));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("正文内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(body.isFinishing());

		// A picture that cannot be fetched is dropped: its src is emptied and the body is still
		// handed back.
		type(body, "<p>图片</p><img src=\"https://api.vendor.example/gone/photo.png\">");
		body.onOptionsItemSelected(new RoboMenuItem(10));
		waitFinished(body);
		assertEquals("模板图片保存失败,已去除该图片", ShadowToast.getTextOfLatestToast());
		article.onOptionsItemSelected(new RoboMenuItem(10));
		assertEquals("<p>图片</p><img src=\"\">", articles(news).get(0).getContent());

		// Earlier edits left a draft row; changing its content makes the next opening offer it,
		// and the positive button loads it into the editor.
		LocalMaterialArticle draft = db.getLocalMaterialArticleDao().queryForAll().get(0);
		draft.setContent("<p>草稿</p>");
		db.getLocalMaterialArticleDao().update(draft);
		body = openBody(article);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否使用之前未保存的编辑内容？", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("<p>草稿</p>", editor(body).getHtml());

		// the offer dismissed with Back: what is typed is still saved
		body = openBody(article);
		// Cancelling the offer keeps the editor usable, and what is typed afterwards is saved.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		type(body, "<p>不用草稿</p>");
		body.onOptionsItemSelected(new RoboMenuItem(10));
		waitFinished(body);
		article.onOptionsItemSelected(new RoboMenuItem(10));
		assertEquals("<p>不用草稿</p>", articles(news).get(0).getContent());
	}

	/** The body editor opened without its saved text (as when the system brings it back) still hands the body back. */
	@Test
	public void bodyEditorWithoutItsSavedTextStillHandsTheBodyBack() throws Exception {
		// The intent carries an empty bundle, so the screen starts without the body it would
		// normally receive.
		LocalNewsEditArticleContentActivity body = Robolectric.buildActivity(LocalNewsEditArticleContentActivity.class, new Intent().putExtras(new Bundle())).setup().get();
		type(body, "<p>新写的正文</p>");
		body.onOptionsItemSelected(new RoboMenuItem(10));
		waitFinished(body);
		assertEquals(Activity.RESULT_OK, shadowOf(body).getResultCode());
	}

	/** The Function tab's editor keeps what was written as a new local material of the current account. */
	@Test
	public void functionEditorKeepsANewLocalMaterial() throws Exception {
		Activity function = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		// The Function screen's func_alarm_btn opens the content editor, whose save is menu item
		// 11.
		function.findViewById(R.id.func_alarm_btn).performClick();
		ContentEditorActivity editor = (ContentEditorActivity) Stub.next(function);
		editor.onOptionsItemSelected(new RoboMenuItem(11));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("正文内容不能为空", ShadowToast.getTextOfLatestToast());
		// An empty save stores no material.
		assertEquals(0, db.getNewsDao().countOf());

		type(editor, "<p>随手写的文章</p>");
		editor.onOptionsItemSelected(new RoboMenuItem(11));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("已保存到本地素材", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		// The saved material belongs to account gh_0201 and user 10001, and the library then lists
		// it.
		News news = db.getNewsDao().queryBuilder().where().eq("original_username", "gh_0201").and().eq("user_id", 10001).queryForFirst();
		assertEquals("<p>随手写的文章</p>", articles(news).get(0).getContent());
		ListView lv = (ListView) openLibrary().findViewById(R.id.FLM_list);
		assertEquals(1, count(lv));
	}

	/** A local material of that account and user, with articles of these titles. */
	private News material(String origin, int userId, String... titles) throws Exception {
		// Seeds directly in the database, with the creation time as the current millisecond.
		News news = new News();
		news.setOriginalUsername(origin);
		news.setUserId(userId);
		news.setCreateTime(System.currentTimeMillis());
		// The material is created first so that its generated _id can be set as each article's
		// news_id.
		db.getNewsDao().create(news);
		for (int i = 0; i < titles.length; i++) {
			NewsArticle a = new NewsArticle();
			a.setNewsId(news.get_id());
			a.setTitle(titles[i]);
			a.setContent("<p>" + titles[i] + "</p>");
			a.setCoverImage("");
			// Article indexes run from 0 in the order the titles are given.
			a.setIndex(i);
			db.getNewsArticleDao().create(a);
		}
		return news;
	}

	private List<NewsArticle> articles(News news) throws Exception {
		// Articles in index order, the order the screens show and save.
		return db.getNewsArticleDao().queryBuilder().orderBy("index", true).where().eq("news_id", news.get_id()).query();
	}

	/**
	 * Reaches the library through the Function screen's local-material entry.
	 */
	private static LocalMaterialActivity openLibrary() throws Exception {
		Activity function = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		function.findViewById(R.id.func_local_material).performClick();
		return (LocalMaterialActivity) Stub.next(function);
	}

	/** What the library row's edit button puts. */
	private static Intent editIntent(News news) {
		Bundle bundle = new Bundle();
		// The id goes in as a string.
		bundle.putString("id", String.valueOf(news.get_id()));
		return new Intent(RuntimeEnvironment.getApplication(), LocalNewsEditActivity.class).putExtras(bundle);
	}

	/** The material's article list, then its first article. */
	private static LocalNewsEditArticleActivity openArticle(News news) throws Exception {
		LocalNewsEditActivity edit = Robolectric.buildActivity(LocalNewsEditActivity.class, editIntent(news)).setup().get();
		ListView lv = (ListView) edit.findViewById(R.id.lv_news_article);
		// Clicking row 0 opens the first article's editor.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return (LocalNewsEditArticleActivity) Stub.next(edit);
	}

	private static LocalNewsEditArticleContentActivity openBody(LocalNewsEditArticleActivity article) throws Exception {
		// Clears remembered dialogs so that getLatestDialog sees only dialogs raised after this
		// opening.
		ShadowDialog.reset();
		article.findViewById(R.id.tv_tab_content).performClick();
		return (LocalNewsEditArticleContentActivity) Stub.next(article);
	}

	private static RichEditor editor(Activity activity) {
		return (RichEditor) activity.findViewById(R.id.rich_editor);
	}

	/** What the editor page's script reports after each keystroke. */
	private static void type(Activity activity, String html) {
		RichEditor editor = editor(activity);
		// Calls the editor's Bridge the way its page script does, so the editor's HTML becomes
		// exactly this string.
		editor.new Bridge().onChange(html);
	}

	private static void back(Activity activity) {
		// Sends only the key-down event of Back.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The body is handed back 200 ms after its pictures are done. */
	private static void waitFinished(Activity activity) throws Exception {
		Stub.waitFor(() -> {
			// Each check advances the main looper by 200 ms, so posted work can run before the
			// test asks whether the screen is finishing.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return activity.isFinishing();
		});
	}

	private static String titles(ListView lv) {
		StringBuilder out = new StringBuilder();
		// Builds each row afresh and joins the titles with a newline after each.
		for (int i = 0; i < count(lv); i++) {
			out.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.title)).getText()).append('\n');
		}
		return out.toString();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search that returns the first view of the type, checking the view itself
		// before its children, or null when none matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
