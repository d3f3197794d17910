/*
 * Robolectric tests for adding, authorising, messaging and showing public accounts, run against
 * the backend that Stub starts. setUp starts Stub, selects gh_0201 and launches MainActivity. Each
 * test clicks one of its menu entries and picks up the screen that click started with Stub.next. A
 * QR scan is acted out in two steps: waitForQr finds the session the screen opened in
 * Stub.state(), and scan posts a confirmation for that uuid. The tests then await toasts, dialogs
 * or finishing screens with Stub.waitFor. They check the app's database and current account, and
 * read the backend's own records through account.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.solvevex.certified.activity.AccountAuthorListActivity;
import com.solvevex.certified.activity.AuthorQrcodeActivity;
import com.solvevex.certified.activity.msg_activity.AccountMessageActivity;
import com.solvevex.certified.activity.msg_activity.FansMessageActivity;
import com.solvevex.certified.activity.othactivity.QrcodeActivity;
import com.solvevex.certified.activity.othactivity.SettingActivity;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.db.DBHelper;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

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

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding public accounts by QR code, authorisation management, account messages, account settings. */
@RunWith(RobolectricTestRunner.class)
public class AuthorisationTest {
	/**
	 * Launched afresh for every test; clickOnMenu clicks its views and returns it so Stub.next can
	 * find the screen it started.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Stub is started and the account chosen before launch, so the launched screen begins with
		// gh_0201 as current account, which later assertions compare against.
		Stub.start();
		Stub.useAccount("gh_0201");
		main = (MainActivity) Stub.launch();
	}

	@Test
	public void scannedAccountIsAddedAndMadeCurrent() throws Exception {
		main.findViewById(R.id.rl_add_account).performClick();
		final AuthorQrcodeActivity qr = (AuthorQrcodeActivity) Stub.next(main);
		// The session uuid is needed before scanning; waiting for the cache key that holds this
		// uuid makes sure the screen has loaded that session's QR image.
		final String uuid = waitForQr();
		Stub.waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().toString().contains("/files/qrcode_" + uuid + ".png"));
		// reauth 0 grants full rights; the next test passes 1 to get the too-few-rights path.
		scan(uuid, "gh_0301", 0);
		Stub.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("gh_0301", WebchatComponent.getCurrentAccountInfo().getWx_origin_id());
		assertEquals("小李的店", DBHelper.getHelper(qr).getCurAccountDao().queryForEq("wx_origin_id", "gh_0301").get(0).getName());
		// The last broadcast the application sent must announce the switch of current account.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("SWAP_CURRENT_ACCOUNT", sent.get(sent.size() - 1).getAction());
		assertTrue(qr.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
		// The backend recorded the scanned account under user 10001.
		assertEquals("10001", account("gh_0301").getString("user_id"));
	}

	@Test
	public void scansWithTooFewRightsOrOfUnverifiedAccountsAddNothing() throws Exception {
		// clickOnMenu returns main, so Stub.next gets the QR screen that the click started.
		AuthorQrcodeActivity qr = (AuthorQrcodeActivity) Stub.next(clickOnMenu(R.id.rl_add_account));
		scan(waitForQr(), "gh_0202", 1);
		Stub.waitFor(() -> "授权权限不足".equals(ShadowToast.getTextOfLatestToast()));
		// The backend keeps reauth 1 for gh_0202, and the screen stays open for another scan.
		assertEquals(1, account("gh_0202").getInt("reauth"));
		assertEquals("gh_0201", WebchatComponent.getCurrentAccountInfo().getWx_origin_id());
		assertFalse(qr.isFinishing());

		final AuthorQrcodeActivity second = (AuthorQrcodeActivity) Stub.next(clickOnMenu(R.id.rl_add_account));
		// Cleared so that getLatestAlertDialog stays null until this scan's dialog appears;
		// otherwise an earlier dialog would satisfy the wait at once.
		ShadowAlertDialog.reset();
		scan(waitForQr(), "gh_0207", 0);
		Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().startsWith("暂不支持非认证号"));
		// Confirming the notice closes the QR screen, and the current account stays gh_0201.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Stub.waitFor(() -> second.isFinishing());
		assertEquals("gh_0201", WebchatComponent.getCurrentAccountInfo().getWx_origin_id());

		// Authorisation management offers the account with too few rights for a new scan.
		Activity list = Stub.next(clickOnMenu(R.id.rl_swap_authorize));
		final ListView accounts = (ListView) list.findViewById(R.id.lv_author_account);
		// populateItems lays out the seven rows, so getChildAt can reach them.
		Stub.waitFor(() -> accounts.getAdapter().getCount() == 7);
		shadowOf(accounts).populateItems();
		// Only the row of the account scanned with too few rights shows the edit entry; row 0
		// hides it. Clicking it starts AuthorQrcodeActivity again.
		View edit = accounts.getChildAt(1).findViewById(R.id.tv_item_author);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals(View.GONE, accounts.getChildAt(0).findViewById(R.id.tv_item_author).getVisibility());
		edit.performClick();
		assertEquals(AuthorQrcodeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scanOfTheCurrentAccountOrOfOneWithoutTypeAndRightsEndsTheScreen() throws Exception {
		final AuthorQrcodeActivity again = (AuthorQrcodeActivity) Stub.next(clickOnMenu(R.id.rl_add_account));
		// Scanning the account that is already current closes the screen without leaving a dialog
		// showing.
		scan(waitForQr(), "gh_0201", 0);
		Stub.waitFor(() -> again.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The backend's record lacks service_type_info and reauth: the account is added all the same.
		final AuthorQrcodeActivity qr = (AuthorQrcodeActivity) Stub.next(clickOnMenu(R.id.rl_add_account));
		String uuid = waitForQr();
		// Stub.answer replaces the reply for that path while the resource is open;
		// try-with-resources restores it before the assertions.
		try (AutoCloseable partial = Stub.answer("/api/getMpWechatAuthor", "{\"account\":{\"id\":\"301\",\"name\":\"小李的店\","
				+ "\"wx_origin_id\":\"gh_0301\",\"wx_alias\":\"lishop\",\"avatar\":\"\",\"status\":\"1\",\"is_verify\":1,\"biz\":\"\"}}")) {
			scan(uuid, "gh_0301", 0);
			Stub.waitFor(() -> qr.isFinishing());
		}
		assertEquals("gh_0301", WebchatComponent.getCurrentAccountInfo().getWx_origin_id());
		// With service_type_info missing from the record, the stored value reads 0.
		assertEquals(0, WebchatComponent.getCurrentAccountInfo().getService_type_info());
	}

	@Test
	public void leavingBeforeTheQrCodeArrivesStartsNoPolling() throws Exception {
		// The interceptor holds every request on Stub's client until the latch opens. The screen
		// is sent home and destroyed in the meantime, then the request is released. The test fails
		// only if something throws once the late reply arrives.
		OkHttpClient client = Stub.client();
		// The QR code's answer is held back until the user has left the screen.
		final CountDownLatch left = new CountDownLatch(1);
		Interceptor held = c -> {
			try {
				// The wait is bounded at 10 seconds so a latch that never opens cannot stall the
				// run.
				left.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// An interceptor may only throw IOException, so an interrupt is turned into
				// InterruptedIOException.
				throw new InterruptedIOException();
			}
			return c.proceed(c.request());
		};
		client.interceptors().add(held);
		ActivityController<AuthorQrcodeActivity> qr = Robolectric.buildActivity(AuthorQrcodeActivity.class).setup();
		qr.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		qr.pause().stop().destroy();
		left.countDown();
		// Nothing running or queued means every held call, and any call it led to, has finished.
		Stub.waitFor(() -> client.getDispatcher().getRunningCallCount() + client.getDispatcher().getQueuedCallCount() == 0);
		// Removed so later requests on this client are not held.
		client.interceptors().remove(held);
		// Runs whatever the finished calls posted to the main thread after the screen was
		// destroyed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void managementListsAuthorisedAccountsAndMessagesListsNewestFirst() throws Exception {
		Activity list = Stub.next(clickOnMenu(R.id.rl_swap_authorize));
		assertTrue(list instanceof AccountAuthorListActivity);
		final ListView accounts = (ListView) list.findViewById(R.id.lv_author_account);
		Stub.waitFor(() -> accounts.getAdapter().getCount() == 7);
		shadowOf(accounts).populateItems();
		String[] names = {"科技早知道", "城市生活圈", "美食研究所", "旅行手记", "读书会", "健身指南", "未认证小号"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) accounts.getChildAt(i).findViewById(R.id.tv_nick_name_item)).getText().toString());
		}

		// The database holds six of the seven listed accounts; marking gh_0204 with a new message
		// at the current time in seconds is meant to move it to the top of the message list.
		Stub.waitFor(() -> DBHelper.getHelper(main).getCurAccountDao().countOf() == 6);
		CurAccount newest = DBHelper.getHelper(main).getCurAccountDao().queryForEq("wx_origin_id", "gh_0204").get(0);
		newest.setHasNewMsg(1);
		newest.setMsgNewTime((int) (System.currentTimeMillis() / 1000));
		DBHelper.getHelper(main).getCurAccountDao().update(newest);
		Activity messages = Stub.next(clickOnMenu(R.id.rl_account_msg));
		assertTrue(messages instanceof AccountMessageActivity);
		ListView rows = (ListView) messages.findViewById(R.id.lv_account_message);
		assertEquals(6, rows.getAdapter().getCount());
		shadowOf(rows).populateItems();
		assertEquals("旅行手记", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_nick_name_item)).getText().toString());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.new_number).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.new_number).getVisibility());
		// Row 1 is built in row 0's recycled view, and its time text must come out empty rather
		// than carrying row 0's time.
		View reused = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
		assertEquals("", ((TextView) reused.findViewById(R.id.tv_item_time)).getText().toString());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent open = shadowOf(messages).getNextStartedActivity();
		assertEquals(FansMessageActivity.class.getName(), open.getComponent().getClassName());
		// The clicked row's account is passed to FansMessageActivity as the Parcelable extra
		// "account".
		assertEquals("gh_0204", ((CurAccount) open.getParcelableExtra("account")).getWx_origin_id());
	}

	@Test
	public void settingsShowTheCurrentAccountAndItsQrCode() throws Exception {
		Activity settings = Stub.next(clickOnMenu(R.id.func_gzh_avatar));
		assertTrue(settings instanceof SettingActivity);
		assertEquals("科技早知道", ((TextView) settings.findViewById(R.id.gzh_nickname)).getText().toString());
		assertEquals("alias201", ((TextView) settings.findViewById(R.id.gzh_username)).getText().toString());
		assertEquals("服务号", ((TextView) settings.findViewById(R.id.gzh_type)).getText().toString());
		settings.findViewById(R.id.qrcode).performClick();
		Activity qr = Stub.next(settings);
		assertTrue(qr instanceof QrcodeActivity);
		assertEquals("科技早知道", ((TextView) qr.findViewById(R.id.gzh_nickname)).getText().toString());
		assertEquals("服务号", ((TextView) qr.findViewById(R.id.func_gzh_type)).getText().toString());
		// The shown bitmap must be the cached QR image for gh_0201, 258 pixels wide.
		Bitmap code = qrCode(qr, "gh_0201");
		assertEquals(258, code.getWidth());

		// another account's card shows another code
		Stub.waitFor(() -> DBHelper.getHelper(main).getCurAccountDao().countOf() == 6);
		// After switching the current account to gh_0202, the card's QR image must differ from
		// gh_0201's.
		WebchatComponent.setCurrentAccount(DBHelper.getHelper(main).getCurAccountDao().queryForEq("wx_origin_id", "gh_0202").get(0));
		settings.findViewById(R.id.qrcode).performClick();
		assertFalse(code.sameAs(qrCode(Stub.next(settings), "gh_0202")));
	}

	/** The image the card shows once the stand-in's QR code for the account has loaded. */
	private static Bitmap qrCode(Activity card, String wxOriginId) throws Exception {
		// Waits until the image loader's memory cache holds a bitmap for the account's QR URI,
		// then checks that the ImageView shows that same object, not a copy.
		final ImageView view = (ImageView) card.findViewById(R.id.iv_qrcode);
		final String uri = "http://open.weixin.qq.com/qr/code/?username=" + wxOriginId;
		Stub.waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).isEmpty());
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertSame(MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).get(0), shown);
		return shown;
	}

	private MainActivity clickOnMenu(int id) {
		main.findViewById(id).performClick();
		return main;
	}

	/** The uuid of the QR session the screen asked for (the newest one still waiting for a scan). */
	private static String waitForQr() throws Exception {
		// A one-element array, because the lambda can only capture effectively final locals yet
		// must hand the uuid back.
		final String[] uuid = new String[1];
		Stub.waitFor(() -> {
			JSONArray qrs = Stub.state().optJSONArray("qr_sessions");
			// The null check covers a state with no sessions yet. The loop keeps the last waiting
			// session, so with several waiting, the one listed last wins.
			for (int i = 0; qrs != null && i < qrs.length(); i++) {
				if ("wait".equals(qrs.getJSONObject(i).getString("status"))) {
					uuid[0] = qrs.getJSONObject(i).getString("uuid");
				}
			}
			return uuid[0] != null;
		});
		return uuid[0];
	}

	/** WeChat's user scans the QR and confirms the account (the stand-in's test entry). */
	private static void scan(String uuid, String wxOriginId, int reauth) throws Exception {
		// Posts the uuid, account and reauth as a form body to the backend's scan entry.
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://mp.weixin.qq.com/stub/scan").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("uuid=" + uuid + "&wx_origin_id=" + wxOriginId + "&reauth=" + reauth).getBytes("UTF-8"));
		}
		try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
			// The delimiter \A makes next() return the whole reply, whose errcode must be 0.
			assertEquals(0, new JSONObject(in.useDelimiter("\\A").next()).getInt("errcode"));
		}
	}

	/**
	 * Looks up the backend's record for an account; a missing one fails the test with the id as
	 * message.
	 */
	private static JSONObject account(String wxOriginId) throws Exception {
		JSONArray rows = Stub.state().getJSONArray("accounts");
		for (int i = 0; i < rows.length(); i++) {
			if (wxOriginId.equals(rows.getJSONObject(i).getString("wx_origin_id"))) {
				return rows.getJSONObject(i);
			}
		}
		throw new AssertionError(wxOriginId);
	}
}
