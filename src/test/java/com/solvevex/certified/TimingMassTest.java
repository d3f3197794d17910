/*
 * Drives the scheduled mass-send screens under Robolectric against the Stub server. Each test
 * starts from the list that the function screen's timer tile opens. It then opens the setting,
 * material and cancel screens with Stub.next and passes their results back by hand. setUp must
 * choose the account and store login_id before the function screen is built, and it waits for the
 * current account's 8 rows. The controller is kept so tests can pause and resume the list, which
 * reloads the shown tab, and server effects are read from the timings array of Stub.state().
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvevex.certified.activity.TimingMassActivity;
import com.solvevex.certified.activity.TimingSettingActivity;
import com.solvevex.certified.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduled mass sends: the lists, creating, changing and cancelling one. */
@RunWith(RobolectricTestRunner.class)
public class TimingMassTest {
	/**
	 * Kept so tests can call pause().resume(), which makes the list reload whichever tab is shown.
	 */
	private ActivityController<TimingMassActivity> controller;
	private TimingMassActivity timing;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		Stub.useAccount("gh_0201");
		// LoginActivity keeps the user's id for the all-accounts tab
		SPUtils.put(RuntimeEnvironment.getApplication(), "login_id", "10001");
		Activity function = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		function.findViewById(R.id.send_timer).performClick();
		// The list screen is built from the intent the timer tile started, so it gets the same
		// extras it would get in the app.
		controller = Robolectric.buildActivity(TimingMassActivity.class, shadowOf(function).getNextStartedActivity()).setup();
		timing = controller.get();
		list = (ListView) timing.findViewById(R.id.timer_task);
		// The first load of account gh_0201 gives 8 rows; the later tests count rows from this
		// state.
		waitForRows(8);
	}

	private void waitForRows(final int n) throws Exception {
		// A row count is accepted only once the load-more footer is gone, so n counts data rows
		// and not the footer.
		Stub.waitFor(() -> list.getAdapter() != null && list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == n);
	}

	private String row(int position, int id) {
		// A fresh row is built with a null convertView each time, so the text reflects the
		// adapter's current data rather than a recycled view.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Scrolls the list to its last row and lets it come to rest. */
	private void scrollToEnd() {
		// The screen's own listener is read from ListView's private mOnScrollListener field, so
		// these calls reach the paging logic directly.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		int n = list.getAdapter().getCount();
		// Reports first visible 0 with n of n rows visible, which means the last row is on screen;
		// the idle state change that follows is what starts the next page.
		l.onScroll(list, 0, n, n);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static JSONArray timings() throws Exception {
		return Stub.state().getJSONArray("timings");
	}

	@Test
	public void listsCurrentAccountAndAllAccountsPaged() throws Exception {
		assertEquals("摄影参数解析", row(0, R.id.tv_timer_title));
		assertEquals("等待群发", row(0, R.id.tv_timer_status));
		assertEquals("已群发", row(7, R.id.tv_timer_status));
		assertEquals("科技早知道", row(0, R.id.tv_timer_account));

		// The all-accounts tab pages: the first page has 10 rows and the second adds 1.
		timing.findViewById(R.id.tab_all).performClick();
		waitForRows(10);
		assertEquals("城市周末去哪儿", row(0, R.id.tv_timer_title));
		assertEquals("城市生活圈", row(0, R.id.tv_timer_account));
		scrollToEnd();
		waitForRows(11);
		scrollToEnd();
		waitForRows(11);
		// With the footer gone, this third scroll must start no further load, so the footer count
		// stays 0.
		scrollToEnd();
		assertEquals(0, list.getFooterViewsCount());

		// coming back to the screen reloads the tab that is shown
		controller.pause().resume();
		// After resume the all-accounts tab starts again from its first page of 10, and paging
		// works again from there.
		waitForRows(10);
		scrollToEnd();
		waitForRows(11);
		timing.findViewById(R.id.tab_current).performClick();
		waitForRows(8);
	}

	/** Sets the send time in the screen's date and time picker dialog. */
	private static void pickTime(Activity setting, int year, int month, int day, int hour, int minute) {
		// Opens the dialog; DatePicker months are zero-based, so the 1 to 12 month the tests pass
		// is lowered by one.
		setting.findViewById(R.id.datetime_picker).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
		((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(hour);
		((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(minute);
		// Confirming is where the setting screen checks the time; a past time is refused at this
		// point, as the validation test shows.
		dialog.findViewById(R.id.btn_sure).performClick();
	}

	/** Chooses a news material in the material screen the setting screen opens. */
	private static String pickMaterial(Activity setting, int position) throws Exception {
		setting.findViewById(R.id.material_picker).performClick();
		// The request is peeked before Stub.next takes the started screen, so the same intent can
		// be matched in receiveResult below.
		Intent request = shadowOf(setting).peekNextStartedActivity();
		Activity picker = Stub.next(setting);
		final ListView materials = (ListView) picker.findViewById(R.id.lv_timer_material);
		// Waits for the material picker's first page of 10 before choosing a row.
		Stub.waitFor(() -> materials.getAdapter().getCount() == 10);
		materials.performItemClick(null, position, position);
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		// The picker finishes on the tap, and its result is handed to the setting screen by hand;
		// the returned newAppId is what the created timing's media_id must equal.
		shadowOf(setting).receiveResult(request, shadowOf(picker).getResultCode(), result);
		return result.getStringExtra("newAppId");
	}

	private static void save(Activity setting) {
		// Save first opens a confirm dialog; btn_bind5 is the button that goes on with the save.
		shadowOf(setting).clickMenuItem(R.id.action_save);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_bind5).performClick();
	}

	private static long epoch(String time) throws Exception {
		// Divided by 1000 because the server stores send_time in seconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() / 1000;
	}

	@Test
	public void createsChangesAndCancelsAScheduledSend() throws Exception {
		timing.findViewById(R.id.timer_add).performClick();
		final TimingSettingActivity setting = (TimingSettingActivity) Stub.next(timing);
		final EditText mobile = (EditText) setting.findViewById(R.id.mobile_edit);
		// The mobile field is filled in from the account in the background, so the test waits
		// before it saves.
		Stub.waitFor(() -> mobile.getText().toString().equals("13800000001"));
		pickTime(setting, 2036, 1, 15, 9, 30);
		assertEquals("2036-01-15 09:30:00", ((TextView) setting.findViewById(R.id.datetimeText)).getText().toString());
		String mediaId = pickMaterial(setting, 2);
		assertEquals("已设定", ((TextView) setting.findViewById(R.id.material_text)).getText().toString());
		save(setting);
		Stub.waitFor(setting::isFinishing);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// The store held 12 timings before this test, so the new one is at index 12; the later
		// count of 13 confirms that.
		JSONObject created = timings().getJSONObject(12);
		// auth_id 201 belongs to account gh_0201, which setUp chose.
		assertEquals("201", created.getString("auth_id"));
		assertEquals(mediaId, created.getString("media_id"));
		assertEquals(epoch("2036-01-15 09:30:00"), created.getLong("send_time"));
		assertEquals("13800000001", created.getString("mobile"));

		controller.pause().resume();
		// The current account now lists 9 rows, and the new send shows at row 7.
		waitForRows(9);
		assertEquals(created.getString("title"), row(7, R.id.tv_timer_title));
		list.getAdapter().getView(7, null, list).performClick();
		final TimingSettingActivity edit = (TimingSettingActivity) Stub.next(timing);
		assertEquals("2036-01-15 09:30:00", ((TextView) edit.findViewById(R.id.datetimeText)).getText().toString());
		// Only the time is changed; the checks below show the same entry is updated in place,
		// since the count stays 13 and media_id is kept.
		pickTime(edit, 2036, 2, 1, 10, 0);
		save(edit);
		Stub.waitFor(edit::isFinishing);
		assertEquals(13, timings().length());
		assertEquals(epoch("2036-02-01 10:00:00"), timings().getJSONObject(12).getLong("send_time"));
		assertEquals(mediaId, timings().getJSONObject(12).getString("media_id"));

		controller.pause().resume();
		waitForRows(9);
		list.getAdapter().getView(7, null, list).performClick();
		// Tapping the same pending row again opens the screen that also has the cancel button.
		final Activity cancel = Stub.next(timing);
		cancel.findViewById(R.id.ll_button_cancel).performClick();
		Stub.waitFor(cancel::isFinishing);
		// Cancelling removes the entry from the server, so the store is back to 12 and the list to
		// 8 rows.
		assertEquals(12, timings().length());
		controller.pause().resume();
		waitForRows(8);
	}

	/** A failed account lookup, list page or cancel ends the indicator and says so. */
	@Test
	public void failuresAreShown() throws Exception {
		// Each Stub.answer override lasts only for its try block. Here an HTML reply to the
		// account lookup must give the load-error toast and close the progress dialog.
		try (AutoCloseable bad = Stub.answer("/api/getMpWechatAuthor", "<html>")) {
			controller.pause().resume();
			Stub.waitFor(() -> "加载错误".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		}
		// A null answer makes the all-accounts page fail, and its error shows in the footer, the
		// adapter's last row.
		try (AutoCloseable offline = Stub.answer("/api/getTimerAuthorData", null)) {
			timing.findViewById(R.id.tab_all).performClick();
			Stub.waitFor(() -> "加载错误".equals(((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
					.findViewById(R.id.tv_load_more)).getText().toString()));
		}
		timing.findViewById(R.id.tab_current).performClick();
		waitForRows(8);
		list.getAdapter().getView(0, null, list).performClick();
		Activity cancel = Stub.next(timing);
		// A failed cancel leaves the cancel screen open, closes its dialog and keeps all 12
		// timings.
		try (AutoCloseable offline = Stub.answer("/api/removeSendTiming", null)) {
			cancel.findViewById(R.id.ll_button_cancel).performClick();
			Stub.waitFor(() -> "取消失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!cancel.isFinishing());
		assertEquals(12, timings().length());
	}

	@Test
	public void settingChecksTimeMaterialAndMobileInTurn() throws Exception {
		timing.findViewById(R.id.timer_add).performClick();
		TimingSettingActivity setting = (TimingSettingActivity) Stub.next(timing);
		final EditText mobile = (EditText) setting.findViewById(R.id.mobile_edit);
		// Waits for the mobile field to fill, so the only thing missing is the time.
		Stub.waitFor(() -> mobile.getText().length() > 0);
		save(setting);
		assertEquals("未设置群发时间", ShadowToast.getTextOfLatestToast());
		// The checks run in turn: no time, then a time in the past, which is refused on confirm
		// and resets the label to its unset text.
		pickTime(setting, 2020, 5, 1, 8, 0);
		assertEquals("设置时间错误", ShadowToast.getTextOfLatestToast());
		assertEquals("请选择", ((TextView) setting.findViewById(R.id.datetimeText)).getText().toString());
		pickTime(setting, 2036, 5, 1, 8, 0);
		save(setting);
		assertEquals("未设置群发素材", ShadowToast.getTextOfLatestToast());
		pickMaterial(setting, 0);
		// Material is now set, so an emptied mobile field is the last check left; nothing is saved
		// and the screen stays open.
		mobile.setText("");
		save(setting);
		assertEquals("未设置手机号", ShadowToast.getTextOfLatestToast());
		assertEquals(12, timings().length());
		assertTrue(!setting.isFinishing());

		// a send that has been carried out can't be cancelled
		list.getAdapter().getView(7, null, list).performClick();
		// Row 7 is a send that has already been carried out, so its screen hides the cancel
		// button.
		assertEquals(android.view.View.GONE, Stub.next(timing).findViewById(R.id.ll_button_cancel).getVisibility());
	}
}
