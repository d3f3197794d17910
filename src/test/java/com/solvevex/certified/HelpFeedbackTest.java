/*
 * Robolectric tests drive the help centre, the feedback form and the feedback history through
 * clicks and typed text, then check list rows, toasts and the backend data read through
 * Stub.state(). Every test starts from Stub.start(), and some log in first through
 * WxbHttpComponent. Loads and sends finish later, so Stub.waitFor polls until a condition holds
 * before anything is asserted. Stub.answer replaces one API path's reply only inside its
 * try-with-resources block, so a failure is limited to the clicks in that block. The helpers at
 * the end read rows through the adapter's getView, count rows without the load-more footer, fake a
 * scroll to the end and answer a pending permission prompt.
 */
package com.solvevex.certified;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.activity.othactivity.ClientAdviceActivity;
import com.solvevex.certified.activity.othactivity.CommentAndFeedbackActivity;
import com.solvevex.certified.activity.othactivity.HelpNextActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.utils.ToolUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help centre and the feedback screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test so every test begins from the same backend data, in which the
		// questions array already holds one entry (the refusal checks expect a length of 1 before
		// anything is sent).
		Stub.start();
	}

	@Test
	public void helpCategoriesEntriesAndOneEntry() throws Exception {
		// The help list is reached as a user would reach it: log in, open the main screen, then
		// switch to the Function tab.
		WxbHttpComponent.getInstance().login("13800000001", "123456");
		MainActivity main = (MainActivity) Stub.launch();
		main.findViewById(R.id.home_tab_func).performClick();
		// Tabs host their screens in the LocalActivityManager, so the Function screen must be
		// fetched from it before its views can be clicked.
		Activity func = main.getLocalActivityManager().getCurrentActivity();
		func.findViewById(R.id.tv_func_help).performClick();
		Activity help = Stub.next(func);
		ListView categories = (ListView) help.findViewById(R.id.lv_help);
		// Categories load asynchronously; position 3 is the fourth and last of the four rows.
		Stub.waitFor(() -> categories.getAdapter().getCount() == 4);
		assertEquals("金币与提现", title(categories, 3));

		// Clicks the fourth category with no view and with id equal to its position; the next
		// screen takes the category's name as its title.
		categories.performItemClick(null, 3, 3);
		Activity entries = Stub.next(help);
		assertEquals("金币与提现", entries.getTitle().toString());
		ListView list = (ListView) entries.findViewById(R.id.lv_help);
		Stub.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("提现规则", title(list, 1));

		list.performItemClick(null, 1, 1);
		Activity entry = Stub.next(entries);
		assertEquals("提现规则", ((TextView) entry.findViewById(R.id.tv_inverst_ads)).getText().toString());
		// The entry's body goes into the WebView through loadDataWithBaseURL, so the shadow's
		// record of the last such call holds the HTML that the screen built.
		String page = shadowOf((WebView) entry.findViewById(R.id.wv_introduce_function)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("单次提现不低于50元"));
		// Menu item 10 on an entry opens the feedback form; the check reads the class of the next
		// intent that was started.
		shadowOf(entry).clickMenuItem(10);
		assertEquals(CommentAndFeedbackActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyHelpCategorySaysSoAndItsFooterOpensNothing() throws Exception {
		// Started directly with category id "9", for which the backend returns no entries.
		Activity entries = Robolectric.buildActivity(HelpNextActivity.class,
				new Intent().putExtra("id", "9").putExtra("title", "其他")).setup().get();
		ListView list = (ListView) entries.findViewById(R.id.lv_help);
		// With no data rows, position 0 of the adapter is the load-more footer, and its text
		// changes once loading ends.
		TextView footer = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_load_more);
		Stub.waitFor(() -> footer.getText().toString().equals("暂无数据"));
		// A click on the footer while it shows the empty message must start no screen.
		list.performItemClick(footer, 0, 0);
		assertNull(shadowOf(entries).getNextStartedActivity());
	}

	@Test
	public void sendFeedbackWithContactAndSeeItInHistory() throws Exception {
		WxbHttpComponent.getInstance().login("13800000001", "123456");
		MainActivity main = (MainActivity) Stub.launch();
		main.findViewById(R.id.home_tab_me).performClick();
		Activity me = main.getLocalActivityManager().getCurrentActivity();
		me.findViewById(R.id.tv_me_advice).performClick();
		Activity feedback = Stub.next(me);
		((EditText) feedback.findViewById(R.id.comment_and_feedback_content)).setText("金币可以退吗");
		feedback.findViewById(R.id.tv_submit_advice).performClick();
		// Content without a contact is refused with a prompt, and the questions array still holds
		// only its starting entry, so nothing was sent.
		assertEquals("留下您的联系方式吧~", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Stub.state().getJSONArray("questions").length());

		((EditText) feedback.findViewById(R.id.comment_and_feedback_contact_way)).setText("qq 12345");
		feedback.findViewById(R.id.tv_submit_advice).performClick();
		// The second submit is sent asynchronously, so the test waits for the success toast.
		Stub.waitFor(() -> "已提交意见".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray questions = Stub.state().getJSONArray("questions");
		// Index 1 is the new question, after the starting entry. The app appends the app version
		// to the content, so only the typed prefix is compared.
		assertEquals("qq 12345", questions.getJSONObject(1).getString("contact"));
		assertTrue(questions.getJSONObject(1).getString("content").startsWith("金币可以退吗[Android当前应用软件版本:"));

		// Menu item 10 on the feedback form opens the history of sent questions.
		shadowOf(feedback).clickMenuItem(10);
		Activity history = Stub.next(feedback);
		ListView list = (ListView) history.findViewById(R.id.lv_client_advice);
		// Two rows are expected: the question just sent and the starting entry.
		Stub.waitFor(() -> adviceCount(list) == 2);
		// Newest first: row 0 is the unanswered question just sent, with its answer area gone; row
		// 1 is the starting entry, which has an answer.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("金币可以退吗", ((TextView) newest.findViewById(R.id.tv_advice_content)).getText().toString());
		assertEquals(View.GONE, newest.findViewById(R.id.lv_answer_content).getVisibility());
		View answered = list.getAdapter().getView(1, null, list);
		assertEquals("在侧边栏添加多个公众号，点击即可切换。", ((TextView) answered.findViewById(R.id.tv_answer_content)).getText().toString());
	}

	@Test
	public void feedbackRefusesEmptyOrLongTextAndShowsServerRefusal() throws Exception {
		// Opened directly and logged out; a contact is set so that only the content rule is
		// tested.
		Activity feedback = Robolectric.buildActivity(CommentAndFeedbackActivity.class).setup().get();
		EditText content = (EditText) feedback.findViewById(R.id.comment_and_feedback_content);
		((EditText) feedback.findViewById(R.id.comment_and_feedback_contact_way)).setText("13900000000");
		// Content made only of spaces counts as empty.
		content.setText("   ");
		feedback.findViewById(R.id.tv_submit_advice).performClick();
		assertEquals("说点什么吧~", ShadowToast.getTextOfLatestToast());
		// new char[201] holds 201 NUL characters, and each becomes one visible character: 201
		// characters, one over the limit of 200.
		content.setText(new String(new char[201]).replace('\0', '字'));
		feedback.findViewById(R.id.tv_submit_advice).performClick();
		assertEquals("输入的字数不能大于200字", ShadowToast.getTextOfLatestToast());
		// Neither refusal sent anything to the backend.
		assertEquals(1, Stub.state().getJSONArray("questions").length());

		// The history screen sends what the user typed; the server refuses blank text.
		Activity history = Robolectric.buildActivity(ClientAdviceActivity.class).setup().get();
		((EditText) history.findViewById(R.id.et_send_advice)).setText("  ");
		// The history screen passes the blank text on, and the backend's refusal shows as exactly
		// the toast that is awaited.
		history.findViewById(R.id.tv_send_advice).performClick();
		Stub.waitFor(() -> "提交失败1".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void historyWithoutLoginFollowsThisClient() throws Exception {
		// With the phone-state permission granted before the screen starts, the screen can
		// identify this client at once; that client has no questions yet, so the footer shows the
		// empty message.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity history = Robolectric.buildActivity(ClientAdviceActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.lv_client_advice);
		TextView footer = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_load_more);
		Stub.waitFor(() -> footer.getText().toString().equals("暂无数据"));

		((EditText) history.findViewById(R.id.et_send_advice)).setText("怎么提现");
		history.findViewById(R.id.tv_send_advice).performClick();
		Stub.waitFor(() -> adviceCount(list) == 1);
		// The sent question is filed under a client_id that begins with ARD_, and the input box is
		// cleared after a successful send.
		assertTrue(Stub.state().getJSONArray("questions").getJSONObject(1).getString("client_id").startsWith("ARD_"));
		assertEquals("", ((EditText) history.findViewById(R.id.et_send_advice)).getText().toString());
	}

	@Test
	public void aLoginWhoseProfileFailsOrExpiredStillEndsTheSend() throws Exception {
		WxbHttpComponent.getInstance().login("13800000001", "123456");
		Activity history = Robolectric.buildActivity(ClientAdviceActivity.class).setup().get();
		((EditText) history.findViewById(R.id.et_send_advice)).setText("怎么提现");
		// While logged in, the user-info path answers with a body that is not JSON, for the clicks
		// inside this block only.
		try (AutoCloseable bad = Stub.answer("/api/userInfo", "<html>")) {
			history.findViewById(R.id.tv_send_advice).performClick();
			Stub.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("提交失败"));
		}
		// Even though the profile failed, the latest dialog must have been closed when the send
		// ended.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The backend no longer knows the session: the entry goes as a logged-out user's.
		WxbHttpComponent.getInstance().setLoginInfo(new JSONObject().put("id", "10001").put("token", "expired"));
		// This send ends when the dialog closes rather than with a toast that the test waits for.
		history.findViewById(R.id.tv_send_advice).performClick();
		Stub.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The entry is stored with the version suffix after the typed text, and the component no
		// longer counts as logged in.
		assertTrue(Stub.state().getJSONArray("questions").getJSONObject(1).getString("content").startsWith("怎么提现[Android"));
		assertFalse(WxbHttpComponent.getInstance().isLoggedIn());
	}

	@Test
	public void phonePermissionGrantedInThePromptGivesTheClientId() throws Exception {
		// Both screens are built before the permission is granted, so each of them asks for it.
		Activity history = Robolectric.buildActivity(ClientAdviceActivity.class).setup().get();
		Activity feedback = Robolectric.buildActivity(CommentAndFeedbackActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.lv_client_advice);
		TextView footer = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_load_more);
		Stub.waitFor(() -> footer.getText().toString().equals("暂无数据"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The client id that the screens are expected to derive; a question is filed under it
		// before the prompts are answered.
		String client = "ARD_" + ToolUtil.getUUID();
		WxbHttpComponent.getInstance().addUserQuestion(client, "怎么提现", "", "");
		// Answering the history screen's prompt with a grant makes it load the list and show the
		// question filed above.
		granted(history);
		Stub.waitFor(() -> adviceCount(list) == 1);

		// The feedback form's prompt is answered too, so its send carries the same client id.
		granted(feedback);
		((EditText) feedback.findViewById(R.id.comment_and_feedback_content)).setText("金币可以退吗");
		((EditText) feedback.findViewById(R.id.comment_and_feedback_contact_way)).setText("qq 12345");
		feedback.findViewById(R.id.tv_submit_advice).performClick();
		Stub.waitFor(() -> "已提交意见".equals(ShadowToast.getTextOfLatestToast()));
		// Index 2, because the starting entry and the question added above come first.
		assertEquals(client, Stub.state().getJSONArray("questions").getJSONObject(2).getString("client_id"));
	}

	@Test
	public void historyPagesAgainAfterAFailedPageAndAfterASend() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Twenty-five questions under the client id; with pages of 10 they fill more than two
		// pages.
		for (int i = 1; i <= 25; i++) {
			WxbHttpComponent.getInstance().addUserQuestion("ARD_" + ToolUtil.getUUID(), "问题" + i, "", "");
		}
		Activity history = Robolectric.buildActivity(ClientAdviceActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.lv_client_advice);
		Stub.waitFor(() -> adviceCount(list) == 10);
		// While the list path answers with null, the next-page request fails and the list removes
		// its footer.
		try (AutoCloseable offline = Stub.answer("/api/gainUserQuestionList", null)) {
			scrollToEnd(list);
			Stub.waitFor(() -> list.getFooterViewsCount() == 0);
		}
		// After the failed page, scrolling to the end again still loads the second page, giving 20
		// rows.
		scrollToEnd(list);
		Stub.waitFor(() -> adviceCount(list) == 20);

		((EditText) history.findViewById(R.id.et_send_advice)).setText("怎么提现");
		// A send reloads from the first page, so the list goes back to 10 rows out of 26
		// questions.
		history.findViewById(R.id.tv_send_advice).performClick();
		Stub.waitFor(() -> adviceCount(list) == 10);
		scrollToEnd(list);
		Stub.waitFor(() -> adviceCount(list) == 20);
		// Newest first, row 0 is the question just sent and row k ≥ 1 is 问题(26 − k), so row 10 is
		// 问题16.
		View eleventh = list.getAdapter().getView(10, null, list);
		assertEquals("问题16", ((TextView) eleventh.findViewById(R.id.tv_advice_content)).getText().toString());
	}

	/** The answer to the screen's permission prompt once the user has granted it. */
	private static void granted(Activity activity) {
		// Reads the request code and the permissions of the screen's last request, and feeds back
		// one granted result.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
	}

	private static void scrollToEnd(ListView list) {
		// onScroll with first visible 0 and a visible count equal to the total makes the list look
		// scrolled to its end; the idle state (0) that follows lets it load the next page.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
	}

	private static String title(ListView list, int position) {
		// Builds a fresh row view for the position and reads its title text.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_help_title)).getText().toString();
	}

	private static int adviceCount(ListView list) {
		ListAdapter a = list.getAdapter();
		// Once footers are added, the adapter's count includes them, so they are subtracted to
		// count only data rows.
		return a.getCount() - list.getFooterViewsCount();
	}
}
