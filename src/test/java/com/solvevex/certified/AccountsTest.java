/*
 * Robolectric tests that drive the login, QQ binding, registration, password reset and Me tab
 * screens by clicking views and typing text. They then check what ends up on screen, in shared
 * preferences, in the local database, and in the JSON tables returned by Stub.state(), where the
 * tests look up users and verification codes. Stub.start runs before each test, and tearDown
 * restores the QQ openid field. Asynchronous work is awaited through Stub.waitFor and
 * Stub.waitForWorkers; the static helpers step, type, toast, code and user wrap those waits and
 * table lookups.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvevex.certified.activity.ForgetPasswordActivity;
import com.solvevex.certified.activity.RegisterActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.utils.SPUtils;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in by QQ with phone binding, register, password reset, and the Me tab's session. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Robolectric's application, used for preferences, the clipboard, the database and recording
	 * sent broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Stub.start();
	}

	@After
	public void tearDown() {
		// Puts back the openid most tests sign in with, because two tests overwrite it.
		Tencent.standInOpenId = "QQOPENID0001";
	}

	@Test
	public void qqUserWithoutAccountBindsNewPhoneByCode() throws Exception {
		// QQ sign-in for an openid with no account: the bind dialog asks for a phone, then for a
		// code and password in a second step.
		LoginActivity login = (LoginActivity) Stub.launch();
		login.findViewById(R.id.qq_login).performClick();
		type(step(R.id.et_bind_phone), R.id.et_bind_phone, "13900000001").findViewById(R.id.btn_bind).performClick();
		AlertDialog codeStep = step(R.id.et_bind_code);
		String code = code("13900000001");

		// Picks a code that must differ from the real one: "111111" when the real code is
		// "000000", otherwise "000000".
		type(codeStep, R.id.et_bind_code, code.equals("000000") ? "111111" : "000000");
		type(codeStep, R.id.et_bind_password4, "qq1234").findViewById(R.id.btn_bind4).performClick();
		Stub.waitForWorkers();
		// A wrong code keeps the step open and creates no user for the phone.
		assertTrue(codeStep.isShowing());
		assertNull(user("mobile", "13900000001"));

		type(codeStep, R.id.et_bind_code, code).findViewById(R.id.btn_bind4).performClick();
		AlertDialog done = step(R.id.btn_bind6);
		assertEquals("QQ用户0001，您成功绑定了手机号，并填写了登录密码。", ((TextView) done.findViewById(R.id.tv_bind_reminder6)).getText().toString());
		assertEquals("QQOPENID0001", user("mobile", "13900000001").getString("qq_openid"));
		// The login details are saved asynchronously, so the test waits for login_nickname before
		// checking the session and login_id.
		Stub.waitFor(() -> SPUtils.contains(login, "login_nickname"));
		assertTrue(WxbHttpComponent.getInstance().isLoggedIn());
		assertEquals(user("mobile", "13900000001").getString("id"), SPUtils.get(login, "login_id", ""));
		done.findViewById(R.id.btn_bind6).performClick();
		// Confirming the final step finishes the login screen and starts MainActivity.
		assertTrue(login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void qqUserWithoutPhoneBindsOneByTokenThenSignsInDirectly() throws Exception {
		// The later check on user 10003 ties this openid to that user.
		Tencent.standInOpenId = "QQOPENID0003";
		LoginActivity login = (LoginActivity) Stub.launch();
		login.findViewById(R.id.qq_login).performClick();
		type(step(R.id.et_bind_phone), R.id.et_bind_phone, "13800000002").findViewById(R.id.btn_bind).performClick();
		// For this openid, the already registered 13800000002 leads to a second phone field
		// instead of the password step that QQOPENID0001 gets; the new phone then receives a code.
		type(step(R.id.et_bind_phone3), R.id.et_bind_phone3, "13900000003").findViewById(R.id.btn_bind3).performClick();
		AlertDialog codeStep = step(R.id.et_bind_code);
		type(codeStep, R.id.et_bind_code, code("13900000003"));
		type(codeStep, R.id.et_bind_password4, "qq3333").findViewById(R.id.btn_bind4).performClick();
		step(R.id.btn_bind6);
		assertEquals("13900000003", user("id", "10003").getString("mobile"));
		// The password set while binding also works for a plain phone login; errcode 0 is treated
		// as success throughout.
		assertEquals(0, WxbHttpComponent.getInstance().login("13900000003", "qq3333").getInt("errcode"));

		// The phone is verified now: after a logout on the Me tab, QQ signs the user in without a dialog.
		MainActivity main = (MainActivity) Stub.launch();
		main.findViewById(R.id.home_tab_me).performClick();
		logOut((MyActivity) main.getLocalActivityManager().getCurrentActivity());
		// Logging out starts a login screen from main, and Stub.next returns it.
		final LoginActivity again = (LoginActivity) Stub.next(main);
		// Clears the remembered dialogs so the null check below sees only dialogs from this
		// sign-in.
		ShadowAlertDialog.reset();
		again.findViewById(R.id.qq_login).performClick();
		Stub.waitFor(() -> again.isFinishing());
		// Opened from the Me tab, this login finishes with result code 101, and the next check
		// shows that no bind dialog appeared.
		assertEquals(101, shadowOf(again).getResultCode());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(WxbHttpComponent.getInstance().isLoggedIn());
		assertEquals("10003", SPUtils.get(again, "login_id", ""));

		// Opened at start, the same QQ sign-in goes on to the home screen.
		WxbHttpComponent.getInstance().setLoginInfo(new JSONObject());
		final LoginActivity start = (LoginActivity) Stub.launch();
		start.findViewById(R.id.qq_login).performClick();
		Stub.waitFor(() -> start.isFinishing());
		// Opened on its own rather than from the Me tab, the same sign-in starts MainActivity
		// instead of returning a result.
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		// The backend no longer knows the session: the Me tab's 401 opens the login screen, where QQ signs in again.
		WxbHttpComponent.getInstance().setLoginInfo(new JSONObject().put("id", "10003").put("token", "expired"));
		final MainActivity home = (MainActivity) Stub.launch();
		home.findViewById(R.id.home_tab_me).performClick();
		// peekNextStartedActivity checks without consuming, so Stub.next can still take the
		// started screen.
		Stub.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		final LoginActivity third = (LoginActivity) Stub.next(home);
		third.findViewById(R.id.qq_login).performClick();
		Stub.waitFor(() -> third.isFinishing());
		assertEquals(101, shadowOf(third).getResultCode());
		assertTrue(WxbHttpComponent.getInstance().isLoggedIn());
	}

	@Test
	public void qqUserWithRegisteredPhoneProvesItsPassword() throws Exception {
		LoginActivity login = (LoginActivity) Stub.launch();
		login.findViewById(R.id.qq_login).performClick();
		type(step(R.id.et_bind_phone), R.id.et_bind_phone, "13800000002").findViewById(R.id.btn_bind).performClick();
		// The password step shows the phone that was entered in tv_bind_id.
		AlertDialog passwordStep = step(R.id.et_bind_password);
		assertEquals("13800000002", ((TextView) passwordStep.findViewById(R.id.tv_bind_id)).getText().toString());

		type(passwordStep, R.id.et_bind_password, "wrong").findViewById(R.id.btn_bind2).performClick();
		Stub.waitForWorkers();
		assertTrue(passwordStep.isShowing());
		// A wrong password leaves the step open and the user's qq_openid still empty.
		assertEquals("", user("id", "10002").getString("qq_openid"));

		type(passwordStep, R.id.et_bind_password, "654321").findViewById(R.id.btn_bind2).performClick();
		step(R.id.btn_bind6);
		// The right password, the same 654321 that forgottenPasswordIsResetByCode uses as the old
		// password, links the openid to user 10002.
		assertEquals("QQOPENID0001", user("id", "10002").getString("qq_openid"));
		assertEquals("10002", SPUtils.get(login, "login_id", ""));
		assertEquals(user("id", "10002").getString("nickname"), SPUtils.get(login, "login_nickname", ""));
	}

	@Test
	public void qqLoginThatFailedCanBeTappedAgain() throws Exception {
		LoginActivity login = (LoginActivity) Stub.launch();
		// QQ hands back no openid, so its profile request fails: the indicator goes and the failure shows.
		Tencent.standInOpenId = "";
		login.findViewById(R.id.qq_login).performClick();
		toast("登录失败");
		final android.app.Dialog first = ShadowDialog.getLatestDialog();
		// The attempt's dialog is already closed; keeping a reference lets the next wait tell the
		// second attempt's dialog apart from it.
		assertFalse(first.isShowing());

		// The QQ session is valid, but the backend can't be reached; the next tap signs in once it can.
		Tencent.standInOpenId = "QQOPENID0001";
		// The try-with-resources closes what Stub.answer returned before the third tap is made.
		try (AutoCloseable offline = Stub.answer("/api/openQQ", null)) {
			login.findViewById(R.id.qq_login).performClick();
			// Waits for a new dialog that has already been dismissed, which shows the offline
			// attempt has finished.
			Stub.waitFor(() -> ShadowDialog.getLatestDialog() != first && !ShadowDialog.getLatestDialog().isShowing());
		}
		login.findViewById(R.id.qq_login).performClick();
		// The third tap reaches the phone step, so neither failure left anything that blocks QQ
		// sign-in.
		step(R.id.et_bind_phone);
	}

	@Test
	public void registerMakesAnAccountThatLogsIn() throws Exception {
		LoginActivity login = (LoginActivity) Stub.launch();
		login.findViewById(R.id.register).performClick();
		Activity register = Stub.next(login);
		assertTrue(register instanceof RegisterActivity);
		// type returns the activity it was given, so the click chains directly after typing.
		type(register, R.id.et_register_phone, "13900000005").findViewById(R.id.tv_register_code).performClick();
		toast("验证码已发送");
		type(register, R.id.et_register_code, code("13900000005"));
		type(register, R.id.et_register_password, "reg555").findViewById(R.id.tv_register_submit).performClick();
		toast("注册成功，请登录");
		assertTrue(register.isFinishing());
		// The new account's password works for a plain login.
		assertEquals(0, WxbHttpComponent.getInstance().login("13900000005", "reg555").getInt("errcode"));
	}

	@Test
	public void forgottenPasswordIsResetByCode() throws Exception {
		LoginActivity login = (LoginActivity) Stub.launch();
		type(login, R.id.account, "13800000002").findViewById(R.id.tv_forget_password).performClick();
		Activity reset = Stub.next(login);
		assertTrue(reset instanceof ForgetPasswordActivity);
		// The phone typed on the login screen is carried over into the reset screen.
		assertEquals("13800000002", ((EditText) reset.findViewById(R.id.et_register_phone)).getText().toString());
		reset.findViewById(R.id.tv_register_code).performClick();
		toast("验证码已发送");
		type(reset, R.id.et_register_code, code("13800000002"));
		type(reset, R.id.et_register_password, "new222").findViewById(R.id.tv_register_submit).performClick();
		toast("密码已重置，请重新登录");
		assertTrue(reset.isFinishing());
		// After the reset, the old password gets errcode 2 and the new one gets 0.
		assertEquals(2, WxbHttpComponent.getInstance().login("13800000002", "654321").getInt("errcode"));
		assertEquals(0, WxbHttpComponent.getInstance().login("13800000002", "new222").getInt("errcode"));
	}

	@Test
	public void registerAndResetRefuseWhatTheServerCannotTake() throws Exception {
		// Checks the messages in this order: empty fields, a code request without a phone, an
		// already registered phone, a submit without a code having been sent, then a wrong code.
		Activity register = Stub.next(clickOnLogin(R.id.register));
		register.findViewById(R.id.tv_register_submit).performClick();
		assertEquals("手机号、验证码和密码均不能为空", ShadowToast.getTextOfLatestToast());
		register.findViewById(R.id.tv_register_code).performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_register_phone, "13800000001").findViewById(R.id.tv_register_code).performClick();
		toast("该手机号已注册");
		type(register, R.id.et_register_code, "123456");
		type(register, R.id.et_register_password, "x").findViewById(R.id.tv_register_submit).performClick();
		// No code was sent for this phone, so submitting asks for one first.
		assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_register_phone, "13900000006").findViewById(R.id.tv_register_code).performClick();
		toast("验证码已发送");
		type(register, R.id.et_register_code, code("13900000006").equals("000000") ? "111111" : "000000");
		register.findViewById(R.id.tv_register_submit).performClick();
		toast("验证码错误");
		assertFalse(register.isFinishing());
		// A wrong code leaves the screen open and adds no user.
		assertNull(user("mobile", "13900000006"));

		Activity reset = Stub.next(clickOnLogin(R.id.tv_forget_password));
		type(reset, R.id.et_register_phone, "13900000007").findViewById(R.id.tv_register_code).performClick();
		toast("该手机号尚未注册");
		type(reset, R.id.et_register_code, "123456").findViewById(R.id.tv_register_submit).performClick();
		// The reset screen's empty-field message names the new password rather than the password.
		assertEquals("手机号、验证码和新密码均不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void meTabShowsUserSharesAndLogsOut() throws Exception {
		Stub.useAccount("gh_0201");
		// Saved so it can be put back after logout, to show that the server rejects it and not
		// only that the app forgot it.
		String session = (String) SPUtils.get(app, "login_info", "");
		MainActivity main = (MainActivity) Stub.launch();
		main.findViewById(R.id.home_tab_me).performClick();
		final MyActivity me = (MyActivity) main.getLocalActivityManager().getCurrentActivity();
		// Waits until the tab shows the id and nickname from its own request.
		Stub.waitFor(() -> "10001（小王）".equals(((TextView) me.findViewById(R.id.tv_logout_for_wxb_ok)).getText().toString()));

		me.findViewById(R.id.tv_me_recommand).performClick();
		PopupWindow share = shadowOf(app).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.ll_details_copy).performClick();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://www.app.example/download", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制链接完成", ShadowToast.getTextOfLatestToast());
		// Copying the link leaves the share popup open; only cancel closes it.
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.tv_share_cancle).performClick();
		assertFalse(share.isShowing());

		logOut(me);
		assertFalse(WxbHttpComponent.getInstance().isLoggedIn());
		assertEquals(0, DBHelper.getHelper(app).getCurAccountDao().countOf());
		assertNull(WebchatComponent.getCurrentAccountInfo());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent is SWAP_CURRENT_ACCOUNT, after the current account was cleared.
		assertEquals("SWAP_CURRENT_ACCOUNT", sent.get(sent.size() - 1).getAction());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		SPUtils.put(app, "login_info", session);
		// With the old session restored locally, userInfo returns 401, so the logout ended the
		// session on the server too.
		assertEquals(401, WxbHttpComponent.getInstance().userInfo().getInt("errcode"));
	}

	@Test
	public void meTabDropsASessionTheServerNoLongerKnows() throws Exception {
		WxbHttpComponent.getInstance().login("13800000001", "123456");
		// Called again after logging in; the wait below expects the Me screen then to drop the
		// stored session, show the logged-out box and start the login screen.
		Stub.start();
		final MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();
		Stub.waitFor(() -> !WxbHttpComponent.getInstance().isLoggedIn()
				&& me.findViewById(R.id.logout_for_wxb_box).getVisibility() == View.VISIBLE
				&& shadowOf(me).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
		me.findViewById(R.id.logout_for_wxb_box).performClick();
		// Tapping the logged-out box opens the login screen again.
		assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
	}

	/** 退出 on the Me tab, confirmed, once the tab shows the user its own request found (not only the stored id). */
	private static void logOut(final MyActivity me) throws Exception {
		Stub.waitFor(() -> ((TextView) me.findViewById(R.id.tv_logout_for_wxb_ok)).length() > 0);
		// Worker tasks and the main looper are drained so no late response repaints the tab after
		// the logout click.
		Stub.waitForWorkers();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		me.findViewById(R.id.tv_logout_for_wxb_out).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logout counts as done once the logged-out box is visible.
		Stub.waitFor(() -> me.findViewById(R.id.logout_for_wxb_box).getVisibility() == View.VISIBLE);
	}

	/**
	 * Opens a fresh login screen and clicks the given view, returning the login activity for
	 * Stub.next.
	 */
	private LoginActivity clickOnLogin(int id) throws Exception {
		LoginActivity login = (LoginActivity) Stub.launch();
		login.findViewById(id).performClick();
		return login;
	}

	/** The bind step showing the view, once it is up. */
	static AlertDialog step(final int id) throws Exception {
		// Waits until the newest alert dialog is showing and contains id, so an earlier step or a
		// dialog still closing doesn't match.
		Stub.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.findViewById(id) != null;
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Works on an Activity or an AlertDialog and returns the same object so calls can chain; the
	 * view must be an EditText, and any other screen type throws ClassCastException.
	 */
	static <T> T type(T screen, int id, String text) {
		View field = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((AlertDialog) screen).findViewById(id);
		((EditText) field).setText(text);
		return screen;
	}

	static void toast(final String text) throws Exception {
		// Waits until the newest toast has exactly this text.
		Stub.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The last verification code the server made for the phone. */
	static String code(String phone) throws Exception {
		// Returns the code field of the first auth_codes row for the phone; a phone with no row
		// throws NullPointerException.
		return find("auth_codes", "phone", phone).getString("code");
	}

	static JSONObject user(String key, String value) throws Exception {
		return find("users", key, value);
	}

	/**
	 * Scans a Stub.state() table in order and returns the first match, or null. optString gives ""
	 * for a missing key, so rows without the key match only an empty value.
	 */
	private static JSONObject find(String table, String key, String value) throws Exception {
		JSONArray rows = Stub.state().getJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			if (value.equals(rows.getJSONObject(i).optString(key))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}
}
