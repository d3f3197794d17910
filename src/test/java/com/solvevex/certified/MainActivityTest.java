/*
 * Robolectric tests of the home activity shown after login. Each test starts the stub with
 * Stub.start(), logs in through WxbHttpComponent and launches MainActivity. It then clicks views
 * and checks the tab screens, the CurAccount table, broadcasts, stored preferences and the JSON
 * that Stub.state() returns. Background results are awaited with Stub.waitFor or by idling the
 * main looper before they are asserted.
 */
package com.solvevex.certified;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen of a logged-in user: tabs, the accounts menu, the update notice, the push token. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		// The login comes before Stub.launch(), so the activity is created only after the login
		// call has returned.
		WxbHttpComponent.getInstance().login("13800000001", "123456");
		main = (MainActivity) Stub.launch();
	}

	@Test
	public void tabsHighlightAndShowTheirScreens() {
		int accent = main.getResources().getColor(R.color.gobal_color);
		int[] tabs = {R.id.home_tab_data, R.id.home_tab_func, R.id.home_tab_msg, R.id.home_tab_art, R.id.home_tab_me};
		int[] texts = {R.id.home_tab_dataText, R.id.home_tab_funcText, R.id.home_tab_msgText, R.id.home_tab_artText, R.id.home_tab_meText};
		Class<?>[] screens = {DataActivity.class, FunctionActivity.class, MessageActivity.class, ArticleActivity.class, MyActivity.class};
		// Before any click, the data tab's text already has the accent colour that marks the
		// highlighted tab.
		assertEquals(accent, ((TextView) main.findViewById(R.id.home_tab_dataText)).getCurrentTextColor());
		// Tabs are clicked from last to first, so even the first click moves the highlight away
		// from the data tab; at i = 4 the me tab must show MyActivity in the local activity
		// manager.
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
			for (int j = 0; j < texts.length; j++) {
				int color = ((TextView) main.findViewById(texts[j])).getCurrentTextColor();
				// Only the clicked tab's text may carry the accent: at i = 2, j = 2 must match and
				// each other j must not.
				assertEquals(i == j, color == accent);
			}
		}
	}

	@Test
	public void menuListsVerifiedAccountsAndSwitchesTheCurrentOne() throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.lv_swap_account);
		GridView grid = (GridView) main.findViewById(R.id.gv_account);
		// The adapter may be set later, so it is awaited before any count is read.
		Stub.waitFor(() -> list.getAdapter() != null);
		// Six rows in the list and six stored CurAccount rows, against four in the grid.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals(6, DBHelper.getHelper(main).getCurAccountDao().countOf());

		// Position 1 picks the second row. It must become the current account, fill the function
		// tab's name and type labels, and send SWAP_CURRENT_ACCOUNT as the latest broadcast.
		list.performItemClick(null, 1, 1);
		assertEquals("城市生活圈", WebchatComponent.getCurrentAccountInfo().getName());
		assertEquals("城市生活圈", ((TextView) main.findViewById(R.id.func_gzh_name)).getText().toString());
		assertEquals("订阅号", ((TextView) main.findViewById(R.id.func_gzh_type)).getText().toString());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("SWAP_CURRENT_ACCOUNT", sent.get(sent.size() - 1).getAction());
		// After the switch the list settles at five rows, one fewer than the six before.
		Stub.waitFor(() -> list.getAdapter().getCount() == 5);
	}

	@Test
	public void menuStoresAnAccountListedWithoutTypeAndRights() throws Exception {
		String row = "{\"id\":\"209\",\"name\":\"新号\",\"wx_origin_id\":\"gh_0209\",\"wx_alias\":\"alias209\",\"avatar\":\"\",\"status\":\"1\",\"is_verify\":1,\"biz\":\"\"}";
		// For the length of the block the account list answer is this one row; the second launch
		// must store it under its wx_origin_id.
		try (AutoCloseable partial = Stub.answer("/api/getMpWechatList", "{\"errcode\":0,\"data\":[" + row + "]}")) {
			Stub.launch();
			Stub.waitFor(() -> DBHelper.getHelper(main).getCurAccountDao().queryForEq("wx_origin_id", "gh_0209").size() == 1);
		}
		// The row carries no service type field, so service_type_info of the stored account is
		// expected to be 0.
		assertEquals(0, DBHelper.getHelper(main).getCurAccountDao().queryForEq("wx_origin_id", "gh_0209").get(0).getService_type_info());
	}

	@Test
	public void updateNoticeShowsUntilItsKeyIsStored() throws Exception {
		Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本1.1.0更新内容：", ((TextView) dialog.findViewById(R.id.version_notice_msg)).getText().toString());
		((android.widget.CheckBox) dialog.findViewById(R.id.notice_no_more)).setChecked(true);
		// With the no-more box checked, the negative button must store the key
		// ANDROID_VERSION1.1.0; idling runs work the click posted before the check.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(SPUtils.contains(main, "ANDROID_VERSION1.1.0"));

		// reset forgets the dialogs recorded so far. The next launch, a 1.5 s real wait and an
		// idle must then record none, because the key is already stored.
		ShadowAlertDialog.reset();
		Stub.launch();
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pushTokenReachesServerTwoSecondsAfterStart() throws Exception {
		assertEquals(0, Stub.state().getJSONArray("push_tokens").length());
		// Advancing the main looper by 2000 ms runs work posted with that delay; exactly one token
		// with user_id 10001 must then appear in push_tokens.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Stub.waitFor(() -> Stub.state().getJSONArray("push_tokens").length() == 1);
		assertEquals("10001", Stub.state().getJSONArray("push_tokens").getJSONObject(0).getString("user_id"));
	}
}
