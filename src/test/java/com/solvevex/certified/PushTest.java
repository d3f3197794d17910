/*
 * Drives the app's push receiver and checks the notices it posts, the screens they open and the
 * push switch in the settings. Each payload goes through push(), which broadcasts it to
 * PushDemoReceiver and drains the main looper before any check runs. opens() then reads back the
 * notice for a given id and checks its title and the activity its content intent targets. setUp
 * clears the static NotificationUtil instance and selects account gh_0201, so every test begins
 * with no cached notifier and with that account current.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvevex.certified.activity.TimingMassActivity;
import com.solvevex.certified.activity.msg_activity.AccountMessageActivity;
import com.solvevex.certified.activity.othactivity.MySettingActivity;
import com.solvevex.certified.activity.othactivity.NoticeActivity;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.receiver.PushDemoReceiver;
import com.solvevex.certified.utils.NotificationUtil;
import com.solvevex.certified.utils.SPUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notices and the push switch of the app settings. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		Stub.start();
		// The app's singleton outlives the test's application.
		Field instance = NotificationUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Null is a valid target only because the field is static; null as the value drops the
		// object held from an earlier test.
		instance.set(null, null);
		// This id matches the wx_origin_id in the type 4 payload below, so that push marks this
		// account's row.
		Stub.useAccount("gh_0201");
	}

	@Test
	public void pushesPostNoticesThatOpenTheirScreens() throws Exception {
		// The version in sm decides whether a notice appears: 9.9.9 posts one here, while 0.9 in
		// the second test posts none.
		push("{\"title\":\"新版本\",\"content\":\"修复问题\",\"type\":1,\"sm\":{\"version\":\"9.9.9\"}}");
		// Ids count up in push order, so the fifth notice posted in this test is id 5.
		opens(1, "新版本", NoticeActivity.class);
		push("{\"title\":\"定时群发\",\"content\":\"已发送\",\"type\":2}");
		opens(2, "定时群发", TimingMassActivity.class);
		push("{\"title\":\"新消息\",\"content\":\"粉丝留言\",\"type\":4,\"wx_origin_id\":\"gh_0201\"}");
		Intent messages = opens(3, "新消息", AccountMessageActivity.class);
		assertEquals("gh_0201", new JSONObject(messages.getStringExtra("data")).getString("wx_origin_id"));
		// The message push also sets hasNewMsg to 1 on the matching current-account row.
		assertEquals(1, DBHelper.getHelper(app).getCurAccountDao().queryForEq("wx_origin_id", "gh_0201").get(0).getHasNewMsg());
		assertTrue(SPUtils.contains(app, "SP_NEW_MESSAGE"));
		push("{\"title\":\"公告\",\"content\":\"维护通知\",\"type\":9}");
		opens(4, "公告", NoticeActivity.class);
		// A payload that is not JSON still posts a notice; its map extra holds the raw text under
		// data.
		push("服务器维护");
		Intent system = opens(5, "系统消息", NoticeActivity.class);
		assertEquals("服务器维护", ((Map<?, ?>) system.getSerializableExtra("map")).get("data"));
		// Five separate ids means no push replaced an earlier notice.
		assertEquals(5, shadowOf(manager).getAllNotifications().size());

		Activity notices = Robolectric.buildActivity(NoticeActivity.class, system).setup().get();
		ListAdapter rows = ((ListView) notices.findViewById(R.id.lv_notice)).getAdapter();
		HashSet<Object> titles = new HashSet<Object>();
		for (int i = 0; i < rows.getCount(); i++) {
			titles.add(((Map<?, ?>) rows.getItem(i)).get("title"));
		}
		// Only types 1 and 9 and the plain-text push are listed; types 2 and 4 are not. A set is
		// used so the row order does not matter.
		assertEquals(new HashSet<Object>(java.util.Arrays.asList("新版本", "公告", "系统消息")), titles);
	}

	@Test
	public void pushSwitchIsStoredAndSilencesNotices() throws Exception {
		MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();
		me.findViewById(R.id.tv_me_ads2).performClick();
		MySettingActivity settings = (MySettingActivity) Stub.next(me);
		SwitchCompat push = (SwitchCompat) settings.findViewById(R.id.switch_setting_push);
		// Push is on by default.
		assertTrue(push.isChecked());
		push.performClick();
		// One click stores "0" under switch_push, and the freshly built screen below reads it back
		// as unchecked.
		assertEquals("0", DBHelper.getHelper(app).getSettingDao().queryForEq("key", "switch_push").get(0).getValue());
		MySettingActivity again = Robolectric.buildActivity(MySettingActivity.class).setup().get();
		assertFalse(((SwitchCompat) again.findViewById(R.id.switch_setting_push)).isChecked());
		push("{\"title\":\"公告\",\"content\":\"维护通知\",\"type\":9}");
		// While push is off, a type 9 payload, which normally posts, produces nothing.
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		push.performClick();
		assertEquals("1", DBHelper.getHelper(app).getSettingDao().queryForEq("key", "switch_push").get(0).getValue());
		// Even with push back on, an old version and the unknown type 7 post no notice.
		push("{\"title\":\"旧版本\",\"content\":\"x\",\"type\":1,\"sm\":{\"version\":\"0.9\"}}");
		push("{\"title\":\"未知\",\"content\":\"x\",\"type\":7}");
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		push("{\"title\":\"公告\",\"content\":\"维护通知\",\"type\":9}");
		// The skipped pushes used no id, so the first notice posted here is id 1.
		opens(1, "公告", NoticeActivity.class);
	}

	private void push(String payload) throws Exception {
		// The payload is sent as UTF-8 bytes so the non-ASCII text survives the trip.
		app.sendBroadcast(new Intent(app, PushDemoReceiver.class).putExtra("action", 10001).putExtra("payload", payload.getBytes("UTF-8")));
		// Draining the looper lets the receiver's queued work finish before the checks run.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The app's notice of this number: its title, and the screen it opens. */
	private Intent opens(int id, String title, Class<?> screen) {
		Notification last = shadowOf(manager).getNotification(id);
		assertEquals(title, last.extras.getString(Notification.EXTRA_TITLE));
		// This is the intent the notice's PendingIntent would fire when tapped.
		Intent open = shadowOf(last.contentIntent).getSavedIntent();
		assertEquals(screen.getName(), open.getComponent().getClassName());
		return open;
	}
}
