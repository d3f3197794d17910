/*
 * Robolectric tests of mass sending from the function tab: a news material from the list, typed
 * text and an image, plus the per-type common templates and the original link. setUp starts the
 * stub and selects gh_0201; open() builds FunctionActivity and returns the screen its entry
 * starts, and confirm() accepts the send dialog. Each send is read back from the mass_sends array
 * of Stub.state(), and its receivers are compared with the count from fansOf. Stub.answer swaps
 * one endpoint's answer inside try-with-resources, which closes it when the block ends.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.activity.material_activity.MassActivity;
import com.solvevex.certified.activity.material_activity.WechatImageActivity;
import com.solvevex.certified.activity.material_activity.WechatManageActivity;
import com.solvevex.certified.adapter.MassImgtxtAdpter;
import com.solvevex.certified.adapter.TemplateAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mass sending (news material, text, image) and the common templates. */
@RunWith(RobolectricTestRunner.class)
public class MassTest {

	@Before
	public void setUp() throws Exception {
		Stub.start();
		Stub.useAccount("gh_0201");
	}

	/** Opens a screen from the function tab's entry, as the user does. */
	private Activity open(int entry) throws Exception {
		// A new FunctionActivity is built on each call; its result is cast by the caller, so the
		// entry id decides which screen class comes back.
		Activity function = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		function.findViewById(entry).performClick();
		return Stub.next(function);
	}

	/**
	 * Presses the positive button of the latest alert and idles the main looper so work the click
	 * posted runs; if no alert was shown, the call fails with a NullPointerException.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONArray sends() throws Exception {
		// Before any send, mass_sends may be absent; optJSONArray then gives null, and the empty
		// array makes length() 0 instead of failing.
		JSONArray sends = Stub.state().optJSONArray("mass_sends");
		return sends == null ? new JSONArray() : sends;
	}

	@Test
	public void sendsNewsMaterialToAllFans() throws Exception {
		MassActivity mass = (MassActivity) open(R.id.mass);
		final ListView list = (ListView) mass.findViewById(R.id.material_listview);
		// Both a set adapter and ten rows are awaited, so the first page has arrived before item 0
		// is read.
		Stub.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		// The list wraps its adapter in a HeaderViewListAdapter once header or footer views exist,
		// so the wrapped MassImgtxtAdpter is taken to reach getItem and its JSON rows.
		MassImgtxtAdpter adapter = (MassImgtxtAdpter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		String mediaId = adapter.getItem(0).getString("media_id");
		adapter.getView(0, null, list).findViewById(R.id.btn_send).performClick();
		confirm();
		Stub.waitFor(() -> "群发成功".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject send = sends().getJSONObject(0);
		assertEquals(mediaId, send.getString("media_id"));
		assertEquals("mpnews", send.getString("msg_type"));
		// A positive fan count keeps the next equality from passing as zero against zero.
		assertTrue(fansOf("gh_0201") > 0);
		assertEquals(fansOf("gh_0201"), send.getJSONArray("receivers").length());
	}

	@Test
	public void sendsTextAndIgnoresEmptyText() throws Exception {
		MassActivity mass = (MassActivity) open(R.id.mass);
		mass.findViewById(R.id.mass_text).performClick();
		EditText content = (EditText) mass.findViewById(R.id.send_content);
		// With empty content, the send click must open no confirmation dialog.
		mass.findViewById(R.id.text_send).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		content.setText("今晚八点直播，不见不散");
		mass.findViewById(R.id.text_send).performClick();
		confirm();
		Stub.waitFor(() -> "群发成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject send = sends().getJSONObject(0);
		assertEquals("text", send.getString("msg_type"));
		assertEquals("今晚八点直播，不见不散", send.getString("content"));
		assertEquals(fansOf("gh_0201"), send.getJSONArray("receivers").length());
		// Exactly one send is recorded: the empty attempt added nothing.
		assertEquals(1, sends().length());
	}

	@Test
	public void tooLongTextAndServerRefusalAreShown() throws Exception {
		MassActivity mass = (MassActivity) open(R.id.mass);
		mass.findViewById(R.id.mass_text).performClick();
		EditText content = (EditText) mass.findViewById(R.id.send_content);
		// new char[601] holds 601 '\0' characters and replace turns each into one character, which
		// is one over the 600 limit named in the toast.
		content.setText(new String(new char[601]).replace('\0', '字'));
		mass.findViewById(R.id.text_send).performClick();
		assertEquals("只能输入600字", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The account becomes gh_0207 while the same screen stays open. The refusal must appear as
		// the failure toast with the server text and code 48001, and mass_sends stays empty.
		Stub.useAccount("gh_0207");
		content.setText("你好");
		mass.findViewById(R.id.text_send).performClick();
		confirm();
		Stub.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("群发失败"));
		assertEquals("群发失败 未认证的公众号不能群发48001", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sends().length());
	}

	/** An account without image-text materials: the mass screen and 批量管理 say so once, also after coming back. */
	@Test
	public void noNewsIsSaidOnceOnComingBack() throws Exception {
		Stub.useAccount("gh_0207");
		ActivityController<MassActivity> mass = Robolectric.buildActivity(MassActivity.class).setup();
		saysNoDataOnce(mass, (ListView) mass.get().findViewById(R.id.material_listview));
		ActivityController<WechatManageActivity> manage = Robolectric.buildActivity(WechatManageActivity.class).setup();
		saysNoDataOnce(manage, (ListView) manage.get().findViewById(R.id.FLM_list));
	}

	/**
	 * Round 0 checks the screen as set up; round 1 pauses, stops, restarts, starts and resumes it.
	 * In each round the last adapter position, the footer once one is added, must read 暂无数据. After
	 * both rounds exactly one footer may exist, so coming back must not add a second one.
	 */
	private static void saysNoDataOnce(ActivityController<?> screen, final ListView list) throws Exception {
		for (int round = 0; round < 2; round++) {
			if (round > 0) {
				screen.pause().stop().restart().start().resume();
			}
			Stub.waitFor(() -> list.getAdapter() != null && "暂无数据".equals(((TextView) list.getAdapter()
					.getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.tv_load_more)).getText().toString()));
		}
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void sendsImageChosenFromWechatImages() throws Exception {
		MassActivity mass = (MassActivity) open(R.id.mass);
		mass.findViewById(R.id.mass_image).performClick();
		mass.findViewById(R.id.select_from_wechat).performClick();
		// peek leaves the intent in Robolectric's queue; the copy kept here is the request
		// answered later with receiveResult.
		Intent request = shadowOf(mass).peekNextStartedActivity();
		WechatImageActivity picker = (WechatImageActivity) Stub.next(mass);
		final GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
		Stub.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
		// Position 1 picks the second of five images; idling runs anything the click posted before
		// the total is clicked.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		picker.findViewById(R.id.id_total_count).performClick();
		// Clicking the total must finish the picker with RESULT_OK and a file_id list. Robolectric
		// delivers no result by itself, so receiveResult hands that intent to the mass screen.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		String mediaId = shadowOf(picker).getResultIntent().getStringArrayListExtra("file_id").get(0);
		shadowOf(mass).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// selected_blank turning visible is the test's sign that an image is chosen.
		assertEquals(View.VISIBLE, mass.findViewById(R.id.selected_blank).getVisibility());

		mass.findViewById(R.id.mass_send).performClick();
		confirm();
		Stub.waitFor(() -> "群发成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject send = sends().getJSONObject(0);
		assertEquals("image", send.getString("msg_type"));
		assertEquals(mediaId, send.getString("media_id"));
		// The chosen id must carry the img_201_ prefix.
		assertTrue(mediaId.startsWith("img_201_"));
		assertEquals(fansOf("gh_0201"), send.getJSONArray("receivers").length());
	}

	@Test
	public void templateChoicesAndOriginalLinkAreKeptPerType() throws Exception {
		Activity set = open(R.id.rl_set_personal_template);
		assertEquals("为科技早知道（alias201）设置常用模板", ((TextView) set.findViewById(R.id.tv_template_name)).getText().toString());
		int[] types = {R.id.tv_attention_guide, R.id.tv_sign, R.id.tv_original_guide};
		// Type i takes template row i: the attention guide takes row 0, the sign row 1 and the
		// original guide row 2. Each pick must toast 设置成功.
		for (int i = 0; i < types.length; i++) {
			set.findViewById(types[i]).performClick();
			Activity select = Stub.next(set);
			((ListView) select.findViewById(R.id.lv_template)).performItemClick(null, i, i);
			assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		}
		// Reopened, each selector must still list three templates and mark row i, so every type
		// keeps its own choice; one shared value would show the same row three times.
		for (int i = 0; i < types.length; i++) {
			set.findViewById(types[i]).performClick();
			ListView list = (ListView) Stub.next(set).findViewById(R.id.lv_template);
			assertEquals(3, list.getAdapter().getCount());
			assertEquals(i, ((TemplateAdapter) list.getAdapter()).getSelectedPos());
		}

		// The link is typed with a trailing space; menu item 10 must finish the screen, and
		// reopening must show the link without the space.
		set.findViewById(R.id.tv_link_address).performClick();
		Activity link = Stub.next(set);
		((EditText) link.findViewById(R.id.et_link_address)).setText("https://example.com/more ");
		shadowOf(link).clickMenuItem(10);
		assertTrue(link.isFinishing());
		set.findViewById(R.id.tv_link_address).performClick();
		assertEquals("https://example.com/more", ((EditText) Stub.next(set).findViewById(R.id.et_link_address)).getText().toString());
	}

	/** A send whose answer can't be read ends the indicator and says it failed. */
	@Test
	public void unreadableSendAnswersSayFailed() throws Exception {
		MassActivity mass = (MassActivity) open(R.id.mass);
		final ListView list = (ListView) mass.findViewById(R.id.material_listview);
		Stub.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		// While the material send answers <html>, which is not JSON, both the news send and the
		// image send inside this block must report failure.
		try (AutoCloseable bad = Stub.answer("/api/sendMaterialAction", "<html>")) {
			list.getAdapter().getView(0, null, list).findViewById(R.id.btn_send).performClick();
			confirm();
			saysFailed();

			mass.findViewById(R.id.mass_image).performClick();
			mass.findViewById(R.id.select_from_wechat).performClick();
			// The picker is skipped: its result is given by hand, with an empty cdn_url and the
			// file id img_201_1.
			shadowOf(mass).receiveResult(shadowOf(mass).peekNextStartedActivity(), Activity.RESULT_OK, new Intent()
					.putStringArrayListExtra("cdn_url", new ArrayList<>(Arrays.asList("")))
					.putStringArrayListExtra("file_id", new ArrayList<>(Arrays.asList("img_201_1"))));
			mass.findViewById(R.id.mass_send).performClick();
			confirm();
			saysFailed();
		}
		// Text goes to its own endpoint, so that answer is replaced separately.
		try (AutoCloseable bad = Stub.answer("/api/sendTextMaterialAction", "<html>")) {
			mass.findViewById(R.id.mass_text).performClick();
			((EditText) mass.findViewById(R.id.send_content)).setText("你好");
			mass.findViewById(R.id.text_send).performClick();
			confirm();
			saysFailed();
		}
	}

	/**
	 * Waits for exactly 群发失败, then requires the latest dialog to be closed; resetting toasts keeps
	 * the next call from matching this same toast.
	 */
	private static void saysFailed() throws Exception {
		Stub.waitFor(() -> "群发失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
	}

	/** Local pictures: one without a file path or a download's document is not taken, the media provider's document is, and a failed upload says so. */
	@Test
	public void localPicturesAndFailedUpload() throws Exception {
		MassActivity mass = (MassActivity) open(R.id.mass);
		mass.findViewById(R.id.mass_image).performClick();
		mass.findViewById(R.id.select_from_local).performClick();
		Intent request = shadowOf(mass).peekNextStartedActivity();
		Pictures.file = File.createTempFile("picked", ".jpg");
		Robolectric.buildContentProvider(Pictures.class).create("media");
		// Pictures gives a path only for selection argument 42, so this uri must end in an error
		// toast with selected_blank still gone.
		shadowOf(mass).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("error", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, mass.findViewById(R.id.selected_blank).getVisibility());

		// a download's id is no media id: it is not taken as image 42; the media provider's "image:42" is
		String[][] documents = {{"com.android.providers.downloads.documents", "42"}, {"com.android.providers.media.documents", "image:42"}};
		// Each authority is registered as a documents provider backed by Pictures before its uri
		// is returned. The expected toast is worked out from the id: "42" has no colon, so error
		// is expected; "image:42" has one, so null is expected, meaning no toast since the reset.
		for (String[] document : documents) {
			ShadowToast.reset();
			ProviderInfo provider = new ProviderInfo();
			provider.authority = document[0];
			provider.packageName = mass.getPackageName();
			provider.name = Pictures.class.getName();
			shadowOf(mass.getPackageManager()).addOrUpdateProvider(provider);
			shadowOf(mass.getPackageManager()).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
					new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
			mass.findViewById(R.id.select_from_local).performClick();
			shadowOf(mass).receiveResult(shadowOf(mass).peekNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(DocumentsContract.buildDocumentUri(document[0], document[1])));
			assertEquals(document[1].contains(":") ? null : "error", ShadowToast.getTextOfLatestToast());
		}
		// Visible after the loop: the media document's picture was taken.
		assertEquals(View.VISIBLE, mass.findViewById(R.id.selected_blank).getVisibility());

		// With the chosen picture, an unreadable upload answer must report failure and close the
		// dialog.
		try (AutoCloseable bad = Stub.answer("/api/uploadCoverPic", "<html>")) {
			mass.findViewById(R.id.mass_send).performClick();
			confirm();
			saysFailed();
		}
	}

	/** The media store: image 42 is a file on disk, any other picture has no file path. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static so the test can set it before Robolectric builds the provider; it is read anew on
		 * every query.
		 */
		static File file;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor's columns are the caller's projection, and its single row holds one
			// value. That value is the file's path when the first selection argument is 42, and
			// null otherwise or when there are no arguments.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {args != null && "42".equals(args[0]) ? file.getPath() : null});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining overrides only satisfy ContentProvider: no type, no insert, and nothing
		 * deleted or updated.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A news group without a cover binds its own send id; a refused page says so in the footer. */
	@Test
	public void newsWithoutCoverAndRefusedPage() throws Exception {
		// The first group has no thumb_url key; the second has an empty one.
		String bare = "{\"media_id\":\"news_a\",\"content\":{\"news_item\":[{\"title\":\"无封面\"}]}}";
		String covered = "{\"media_id\":\"news_b\",\"content\":{\"news_item\":[{\"title\":\"有封面\",\"thumb_url\":\"\"}]}}";
		try (AutoCloseable page = Stub.answer("/api/batchgetMaterialAction", "{\"errcode\":0,\"data\":{\"item\":[" + bare + "," + covered + "]}}")) {
			final ListView list = (ListView) open(R.id.mass).findViewById(R.id.material_listview);
			Stub.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
			// Row 0 is bound into the view first built for row 1, so the reused row must take
			// news_a as its send button's tag and not keep the earlier one.
			View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
			assertEquals("news_a", row.findViewById(R.id.btn_send).getTag());
		}
		// errcode 40001 must end the load with 加载错误 as the last row's footer text.
		try (AutoCloseable refused = Stub.answer("/api/batchgetMaterialAction", "{\"errcode\":40001,\"msg\":\"refused\"}")) {
			final ListView list = (ListView) open(R.id.mass).findViewById(R.id.material_listview);
			Stub.waitFor(() -> "加载错误".equals(((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
					.findViewById(R.id.tv_load_more)).getText().toString()));
		}
	}

	@Test
	public void opensWithoutAnActionBar() throws Exception {
		ActivityController<MassActivity> mass = Robolectric.buildActivity(MassActivity.class);
		// The theme is set before setup creates the activity; with it, the screen must start and
		// have no support action bar.
		mass.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
		assertNull(mass.setup().get().getSupportActionBar());
	}

	/**
	 * Counts the fans entries of Stub.state() whose wx_origin_id equals the id; sends to all fans
	 * of gh_0201 must reach this many receivers.
	 */
	private static int fansOf(String wxOriginId) throws Exception {
		JSONArray fans = Stub.state().getJSONArray("fans");
		int n = 0;
		for (int i = 0; i < fans.length(); i++) {
			if (fans.getJSONObject(i).getString("wx_origin_id").equals(wxOriginId)) {
				n++;
			}
		}
		return n;
	}
}
