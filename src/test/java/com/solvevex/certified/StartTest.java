/*
 * Checks what the app shows on first start and how the password login reacts to empty, wrong and
 * correct input. Both tests launch through Stub after the same setup.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.widget.EditText;

import com.solvevex.certified.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the password login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		Stub.start();
	}

	/** Started with nobody logged in, the app shows the login screen (README's start prints it). */
	@Test
	public void startShowsLoginScreen() throws Exception {
		Activity first = Stub.launch();
		System.out.println("First screen: " + first.getClass().getSimpleName() + "\n" + Stub.screenText(first));
		assertTrue(first instanceof LoginActivity);
		// The START_APP extra marks the login screen as reached from the app's start.
		assertTrue(first.getIntent().hasExtra("START_APP"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenOpensHome() throws Exception {
		final Activity login = Stub.launch();
		EditText account = (EditText) login.findViewById(R.id.account);
		EditText password = (EditText) login.findViewById(R.id.password);
		login.findViewById(R.id.login_submit).performClick();
		// With both fields empty, the toast appears and the screen stays open.
		assertEquals("账号和密码均不能为空", ShadowToast.getTextOfLatestToast());

		account.setText("13800000001");
		password.setText("wrong");
		login.findViewById(R.id.login_submit).performClick();
		// The wrong-password toast arrives later, so it is polled for rather than asserted at
		// once.
		Stub.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!login.isFinishing());

		// The padding spaces must not block the login, so the password is trimmed before it is
		// checked.
		password.setText(" 123456 ");
		login.findViewById(R.id.login_submit).performClick();
		Stub.waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login stores the account's id and nickname in shared preferences.
		assertEquals("10001", SPUtils.get(RuntimeEnvironment.getApplication(), "login_id", ""));
		assertEquals("小王", SPUtils.get(RuntimeEnvironment.getApplication(), "login_nickname", ""));
	}
}
