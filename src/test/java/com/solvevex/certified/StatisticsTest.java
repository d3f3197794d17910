/*
 * Robolectric tests that drive DataActivity's four statistics pages against the stub server and
 * compare what they show with figures fetched separately from the same datacube endpoints. Each
 * test picks an account with Stub.useAccount, opens the activity, finds a page's fragment with
 * page(), and fetches the expected data through datacube(). It then polls with Stub.waitFor until
 * the app's asynchronous answers have reached the views, and only then asserts. Account swaps are
 * triggered by broadcasting SWAP_CURRENT_ACCOUNT. Stub.answer and Stub.Held intercept the app's
 * OkHttp requests to fake network failures, empty or malformed bodies, and late answers.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.solvevex.certified.activity.AuthorQrcodeActivity;
import com.solvevex.certified.activity.ImgTxtDetailActivity;
import com.solvevex.certified.activity.msg_activity.FansActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.AllMaterialFragment;
import com.solvevex.certified.fragment.MsgAnalysisFragment;
import com.solvevex.certified.fragment.SingleMaterialFragment;
import com.solvevex.certified.fragment.UserAnalysisFragment;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToolUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Data tab: user growth, article statistics (all and single) and message statistics, against the server's figures. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * Runs before every test, so each one starts from the server's seed data.
	 */
	@Before
	public void setUp() throws Exception {
		// Starts the stub server if nothing listens on port 443 yet. It first waits for the
		// previous test's calls and worker threads to end, then resets the server and the app's
		// static singletons.
		Stub.start();
	}

	@Test
	public void withoutAccountDataTabOffersAuthorisationUntilOneIsCurrent() throws Exception {
		// Only logs in and never chooses an account. After the static reset the current account
		// stays empty, so the page should offer authorisation.
		WxbHttpComponent.getInstance().login("13800000001", "123456");
		DataActivity data = open();
		assertEquals(View.VISIBLE, data.findViewById(R.id.ll_data_nocontent).getVisibility());
		assertEquals(View.GONE, data.findViewById(R.id.ll_data_content).getVisibility());
		data.findViewById(R.id.btn_attention).performClick();
		assertEquals(AuthorQrcodeActivity.class.getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());

		Stub.useAccount("gh_0201");
		data.sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
		// Runs the main looper so the broadcast receiver has reloaded the page before visibility
		// is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, data.findViewById(R.id.ll_data_content).getVisibility());
		assertEquals(View.GONE, data.findViewById(R.id.ll_data_nocontent).getVisibility());
	}

	@Test
	public void userGrowthShowsServerFiguresByDayAndHour() throws Exception {
		Stub.useAccount("gh_0201");
		DataActivity activity = open();
		View v = page(activity.getSupportFragmentManager(), UserAnalysisFragment.class).getView();
		// Days -30 to -1 cover every chart range up to a month. Hours -2 to 0 cover both yesterday
		// and today.
		JSONObject days = datacube("userSummary", -30, -1);
		JSONObject hours = datacube("userHourSummary", -2, 0);
		JSONObject yesterday = days.getJSONObject(date(-1));
		// y holds {new, cancelled}, summed over all of yesterday's sources.
		int[] y = sumUsers(yesterday.getJSONArray("user_source"));
		JSONObject today = hours.getJSONObject(date(0));
		int[] t = sumUsers(today.getJSONArray("summary_user"));
		String total = "" + yesterday.getInt("user_cumulate");
		// Two separate requests (userSummary and userHourSummary) fill the page, so the wait
		// covers both: yesterday's total, and today's total once it has left "0".
		Stub.waitFor(() -> text(v, R.id.friend_cnt).equals(total) && !text(v, R.id.tv_friend_cnt).equals("0"));
		assertEquals("" + y[0], text(v, R.id.new_friend_cnt));
		assertEquals("" + y[1], text(v, R.id.cancel_friend_cnt));
		assertEquals("" + (y[0] - y[1]), text(v, R.id.netgain_friend_cnt));
		assertEquals("" + t[0], text(v, R.id.tv_new_friend_cnt));
		assertEquals("" + t[1], text(v, R.id.tv_cancel_friend_cnt));
		// Today's running total is today's cumulate_user plus new minus cancelled over the hours
		// so far. For example, 100 + 4 - 0 gives 104, as in the last test.
		assertEquals("" + (today.getInt("cumulate_user") + t[0] - t[1]), text(v, R.id.tv_friend_cnt));
		// Checks that the two endpoints agree: today's starting total equals yesterday's closing
		// total.
		assertEquals(total, "" + today.getInt("cumulate_user"));
		v.findViewById(R.id.ll_all_fans).performClick();
		assertEquals(FansActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// In this page, message_bar_fans selects the by-day view that the loop below checks.
		v.findViewById(R.id.message_bar_fans).performClick();
		int[] tabs = {R.id.week, R.id.two_week, R.id.month};
		int[] lengths = {7, 14, 30};
		for (int i = 0; i < tabs.length; i++) {
			v.findViewById(tabs[i]).performClick();
			LineData chart = ((LineChart) v.findViewById(R.id.chart)).getData();
			assertEquals(lengths[i], chart.getXVals().size());
			for (int k = 0; k < lengths[i]; k++) {
				// With n days, k runs from 0 to n-1, so labels go from date(-n) to yesterday. For
				// the week tab, k=0 gives date(-7) and k=6 gives date(-1).
				String d = date(k - lengths[i]);
				// The axis label is the date with its first five characters dropped.
				assertEquals(d.substring(5), chart.getXVals().get(k));
				Entry e = chart.getDataSets().get(0).getYVals().get(k);
				assertEquals(sumUsers(days.getJSONObject(d).getJSONArray("user_source"))[0], (int) e.getVal());
			}
			TableLayout table = (TableLayout) v.findViewById(R.id.detail_table);
			// There are 2n children because each data row follows a divider (see cell).
			assertEquals(2 * lengths[i], table.getChildCount());
			// Row n-1 is the oldest day, so the table lists days newest first. Column 4 holds the
			// cumulative count.
			assertEquals(days.getJSONObject(date(-lengths[i])).getInt("user_cumulate") + "", cell(table, lengths[i] - 1, 4));
		}
		// The month tab is still selected after the loop, and its first row is yesterday.
		assertEquals(date(-1).substring(5), cell((TableLayout) v.findViewById(R.id.detail_table), 0, 0));
		assertEquals(total, cell((TableLayout) v.findViewById(R.id.detail_table), 0, 4));

		// by hour, yesterday: 24 points, and its last hour ends at yesterday's total
		v.findViewById(R.id.message_bar_msg).performClick();
		// In the by-hour view, this tab selects yesterday, which is why yesterday's rows are
		// compared.
		v.findViewById(R.id.two_week).performClick();
		JSONArray rows = hours.getJSONObject(date(-1)).getJSONArray("summary_user");
		LineData chart = ((LineChart) v.findViewById(R.id.chart)).getData();
		assertEquals(24, chart.getXVals().size());
		for (int h = 0; h < 24; h++) {
			assertEquals(rows.getJSONObject(h).getInt("new_user"), (int) chart.getDataSets().get(0).getYVals().get(h).getVal());
		}
		TableLayout table = (TableLayout) v.findViewById(R.id.detail_table);
		// The hour table is also newest first: row 0 is hour 23, whose cumulative value is
		// yesterday's total.
		assertEquals("23", cell(table, 0, 0));
		assertEquals(total, cell(table, 0, 4));

		// without network, another account: today shows "-" and none of the previous account's rows
		Stub.useAccount("gh_0202");
		// Every URL ends with the empty string, so all of the app's requests fail with an
		// IOException until this is closed.
		try (AutoCloseable offline = Stub.answer("", null)) {
			activity.sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
			Stub.waitFor(() -> text(v, R.id.tv_friend_cnt).equals("-"));
			assertEquals("-", text(v, R.id.tv_new_friend_cnt));
			// The table object is the one read before the swap. Each of its remaining rows must
			// show 0 in the cumulative column instead of the previous account's figures.
			for (int r = 0; r < table.getChildCount() / 2; r++) {
				assertEquals("0", cell(table, r, 4));
			}
		}
	}

	@Test
	public void articleStatisticsShowReadsPerDayAndOneRowPerArticle() throws Exception {
		Stub.useAccount("gh_0201");
		DataActivity activity = open();
		activity.findViewById(R.id.message_bar_middle).performClick();
		View v = page(activity.getSupportFragmentManager(), AllMaterialFragment.class).getView();
		JSONObject read = datacube("userRead", -30, -1);
		// y follows sumRead's order: y[1] reads, y[2] original reads, y[3] shares, y[4]
		// favourites.
		int[] y = sumRead(read.getJSONArray(date(-1)));
		Stub.waitFor(() -> text(v, R.id.new_friend_cnt).equals("" + y[1]));
		assertEquals("" + y[2], text(v, R.id.cancel_friend_cnt));
		assertEquals("" + y[3], text(v, R.id.netgain_friend_cnt));
		assertEquals("" + y[4], text(v, R.id.friend_cnt));
		int[] tabs = {R.id.week, R.id.two_week, R.id.month};
		int[] lengths = {7, 14, 30};
		for (int i = 0; i < tabs.length; i++) {
			v.findViewById(tabs[i]).performClick();
			LineData chart = ((LineChart) v.findViewById(R.id.chart)).getData();
			assertEquals(lengths[i], chart.getXVals().size());
			// Data set 0 plots readers and data set 1 plots reads for each day.
			for (int k = 0; k < lengths[i]; k++) {
				int[] day = sumRead(read.getJSONArray(date(k - lengths[i])));
				assertEquals(day[0], (int) chart.getDataSets().get(0).getYVals().get(k).getVal());
				assertEquals(day[1], (int) chart.getDataSets().get(1).getYVals().get(k).getVal());
			}
		}
		// After the loop the month tab is active; row 0 of the daily table is yesterday with its
		// reads.
		TableLayout daily = (TableLayout) v.findViewById(R.id.percent_table_detail);
		assertEquals(date(-1), cell(daily, 0, 0));
		assertEquals("" + y[1], cell(daily, 0, 1));
		TableLayout sources = (TableLayout) v.findViewById(R.id.percent_table_come);
		// The source table must list these five labels in this order.
		String[] names = {"会话", "好友转发", "朋友圈", "历史消息页", "其它"};
		for (int r = 0; r < names.length; r++) {
			assertEquals(names[r], cell(sources, r, 0));
		}
		// Sums the first row of each day's array, from yesterday back 30 days. That total must
		// match the first source row's reader count.
		int readers = 0;
		for (int k = 1; k <= 30; k++) {
			readers += read.getJSONArray(date(-k)).getJSONObject(0).getInt("int_page_read_user");
		}
		assertEquals("" + readers, cell(sources, 0, 1));

		// Switches to the single-article page.
		activity.findViewById(R.id.ll_user_cate).performClick();
		final ListView list = (ListView) page(activity.getSupportFragmentManager(), SingleMaterialFragment.class).getView().findViewById(R.id.imgtext_list);
		JSONObject sent = datacube("articleTotal", -7, -1);
		JSONArray expected = new JSONArray();
		// Walks from yesterday backwards, so the expected list is newest day first, with each
		// day's articles in server order.
		for (int k = 1; k <= 7; k++) {
			if (sent.has(date(-k))) {
				JSONObject day = sent.getJSONObject(date(-k));
				// Only the first key of each day object is read; its value is that day's array of
				// articles.
				JSONArray articles = day.getJSONArray(day.keys().next());
				for (int j = 0; j < articles.length(); j++) {
					JSONArray details = articles.getJSONObject(j).getJSONArray("details");
					// The last entry of details supplies the article's figures. The title and date
					// are added to it so that one object holds all of a row's expected texts.
					expected.put(details.getJSONObject(details.length() - 1).put("title", articles.getJSONObject(j).getString("title")).put("publish_date", date(-k)));
				}
			}
		}
		// The seed data for gh_0201 holds three articles sent in the past week.
		assertEquals(3, expected.length());
		Stub.waitFor(() -> articles(list).getCount() == 3);
		for (int j = 0; j < 3; j++) {
			JSONObject e = expected.getJSONObject(j);
			// Building a fresh row from the adapter shows exactly the texts the adapter would
			// bind.
			View row = articles(list).getView(j, null, list);
			assertEquals(e.getString("title"), text(row, R.id.title));
			assertEquals(e.getString("publish_date"), text(row, R.id.date));
			assertEquals("" + e.getInt("target_user"), text(row, R.id.tv_send_man));
			assertEquals("" + e.getInt("int_page_read_user"), text(row, R.id.tv_read_man));
			assertEquals("" + e.getInt("int_page_read_count"), text(row, R.id.tv_read_num));
			assertEquals("" + e.getInt("share_count"), text(row, R.id.tv_reSend_num));
			assertEquals("" + e.getInt("add_to_fav_count"), text(row, R.id.tv_remain_num));
		}
		assertEquals("新款手机发布会全程回顾", expected.getJSONObject(0).getString("title"));
		// Clicking the first row starts the detail screen, which Stub.next then builds and
		// resumes.
		list.performItemClick(articles(list).getView(0, null, list), 0, 0);
		Activity detail = Stub.next(activity);
		assertTrue(detail instanceof ImgTxtDetailActivity);
		String shown = Stub.screenText(detail);
		// screenText puts each visible text on its own line, so the trailing newline pins each
		// label to its full value.
		assertTrue(shown, shown.contains("新款手机发布会全程回顾\n") && shown.contains("图文页阅读人数：" + expected.getJSONObject(0).getInt("int_page_read_user") + "\n")
				&& shown.contains("微信收藏次数：" + expected.getJSONObject(0).getInt("add_to_fav_count") + "\n"));
	}

	@Test
	public void messageStatisticsShowServerFiguresForEachPeriod() throws Exception {
		Stub.useAccount("gh_0201");
		DataActivity activity = open();
		activity.findViewById(R.id.message_bar_fans).performClick();
		View v = page(activity.getSupportFragmentManager(), MsgAnalysisFragment.class).getView();
		JSONObject msg = datacube("upstreamMsg", -30, -1);
		JSONObject dist = datacube("upstreamMsgDist", -30, -1);
		JSONObject y = msg.getJSONArray(date(-1)).getJSONObject(0);
		// The percent table has 6 children: three bucket rows, each after a divider. Waiting for
		// it ensures the distribution request has answered as well.
		Stub.waitFor(() -> text(v, R.id.new_friend_cnt).equals("" + y.getInt("msg_user")) && ((TableLayout) v.findViewById(R.id.percent_table)).getChildCount() == 6);
		assertEquals("" + y.getInt("msg_count"), text(v, R.id.cancel_friend_cnt));
		// The average is messages per user, rounded half up to two places, then shown as a double.
		// For example, 7/3 = 2.333… shows "2.33", and 10/4 shows "2.5".
		assertEquals("" + new BigDecimal((double) y.getInt("msg_count") / y.getInt("msg_user")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue(), text(v, R.id.netgain_friend_cnt));
		int[] tabs = {R.id.week, R.id.two_week, R.id.month};
		int[] lengths = {7, 14, 30};
		for (int i = 0; i < tabs.length; i++) {
			v.findViewById(tabs[i]).performClick();
			LineData chart = ((LineChart) v.findViewById(R.id.chart)).getData();
			assertEquals(lengths[i], chart.getXVals().size());
			// count_interval 1 to 3 maps to bucket index 0 to 2, matching the three labels below.
			int[] buckets = new int[3];
			for (int k = 0; k < lengths[i]; k++) {
				assertEquals(msg.getJSONArray(date(k - lengths[i])).getJSONObject(0).getInt("msg_user"), (int) chart.getDataSets().get(0).getYVals().get(k).getVal());
				JSONArray rows = dist.getJSONArray(date(k - lengths[i]));
				// Reads the first three rows of each day in the period and adds up users per
				// interval.
				for (int b = 0; b < 3; b++) {
					buckets[rows.getJSONObject(b).getInt("count_interval") - 1] += rows.getJSONObject(b).getInt("msg_user");
				}
			}
			TableLayout percent = (TableLayout) v.findViewById(R.id.percent_table);
			for (int b = 0; b < 3; b++) {
				assertEquals(new String[]{"1-5次", "6-10次", "10次以上"}[b], cell(percent, b, 0));
				assertEquals("" + buckets[b], cell(percent, b, 1));
			}
			TableLayout daily = (TableLayout) v.findViewById(R.id.detail_table);
			assertEquals(2 * lengths[i], daily.getChildCount());
			// Row 0 of the daily table is yesterday; column 2 holds its message count.
			assertEquals(date(-1), cell(daily, 0, 0));
			assertEquals("" + y.getInt("msg_count"), cell(daily, 0, 2));
		}
	}

	@Test
	public void dataErrorsShowDashesAndAnExpiredSessionAsksForLogin() throws Exception {
		// For this seed account every page should end with dashes, and the article footer with an
		// error text that carries a code, while the login remains.
		Stub.useAccount("gh_0207");
		DataActivity activity = open();
		FragmentManager fm = activity.getSupportFragmentManager();
		View user = page(fm, UserAnalysisFragment.class).getView();
		View all = page(fm, AllMaterialFragment.class).getView();
		View msg = page(fm, MsgAnalysisFragment.class).getView();
		TextView footer = footer((ListView) page(fm, SingleMaterialFragment.class).getView().findViewById(R.id.imgtext_list));
		Stub.waitFor(() -> text(user, R.id.friend_cnt).equals("-") && text(user, R.id.tv_friend_cnt).equals("-")
				&& text(all, R.id.friend_cnt).equals("-") && text(msg, R.id.new_friend_cnt).equals("-")
				&& footer.getText().toString().equals("获取数据错误48001"));
		assertEquals("-", text(user, R.id.new_friend_cnt));
		assertEquals("-", text(all, R.id.new_friend_cnt));
		assertEquals("-", text(msg, R.id.netgain_friend_cnt));
		assertTrue(WxbHttpComponent.getInstance().isLoggedIn());

		// a session the server no longer knows: logged out and sent to the login screen
		WxbHttpComponent.getInstance().setLoginInfo(new JSONObject().put("id", "10001").put("token", "expired"));
		activity.sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
		Stub.waitFor(() -> !WxbHttpComponent.getInstance().isLoggedIn());
		// Lets the main looper run so the start of the login screen is recorded.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountSwapReloadsArticlesAndAnEmptyWeekSaysSo() throws Exception {
		Stub.useAccount("gh_0201");
		DataActivity activity = open();
		SingleMaterialFragment single = page(activity.getSupportFragmentManager(), SingleMaterialFragment.class);
		final ListView list = (ListView) single.getView().findViewById(R.id.imgtext_list);
		// gh_0201 has three recent articles. The footer text below shows that gh_0203 has none in
		// the past week.
		Stub.waitFor(() -> articles(list).getCount() == 3);
		Stub.useAccount("gh_0203");
		activity.sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
		Stub.waitFor(() -> footer(list).getText().toString().equals("该公众号7天内未发出过图文"));
		// The count comes from the wrapped adapter, so the footer row is not included.
		assertEquals(0, articles(list).getCount());
		final TextView footer = footer(list);
		assertEquals(View.VISIBLE, footer.getVisibility());
	}

	@Test
	public void anEarlierAccountsLateArticlesStayOutOfTheSwappedList() throws Exception {
		Stub.useAccount("gh_0201");
		final ListView list;
		// Holds the first articleTotal request, which is gh_0201's. When closed, it lets the
		// request go on to the server and runs the looper so that answer is delivered last.
		try (Stub.Held late = new Stub.Held("/datacube/articleTotal", null)) {
			DataActivity activity = open();
			list = (ListView) page(activity.getSupportFragmentManager(), SingleMaterialFragment.class).getView().findViewById(R.id.imgtext_list);
			// Ensures gh_0201's request is already in flight before the swap.
			late.arrived();
			Stub.useAccount("gh_0203");
			activity.sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
			Stub.waitFor(() -> footer(list).getText().toString().equals("该公众号7天内未发出过图文"));
		}
		// Checked after the held answer for gh_0201 has been delivered, so the list must still be
		// empty.
		assertEquals(0, articles(list).getCount());
		assertEquals("该公众号7天内未发出过图文", footer(list).getText().toString());
	}

	@Test
	public void leavingTheDataTabBeforeItsFiguresArriveIsQuiet() throws Exception {
		Stub.useAccount("gh_0201");
		Fragment user;
		// These three requests are held so that their answers come back only after the activity is
		// gone.
		try (Stub.Held hours = new Stub.Held("/datacube/userHourSummary", null);
				Stub.Held read = new Stub.Held("/datacube/userRead", null);
				Stub.Held msg = new Stub.Held("/datacube/upstreamMsg", null)) {
			org.robolectric.android.controller.ActivityController<DataActivity> c =
					Robolectric.buildActivity(DataActivity.class, new Intent(RuntimeEnvironment.getApplication(), DataActivity.class)).setup();
			user = page(c.get().getSupportFragmentManager(), UserAnalysisFragment.class);
			hours.arrived();
			read.arrived();
			msg.arrived();
			// The activity is destroyed before the held requests are released. Closing the try
			// block then delivers the answers; the test fails if handling them throws.
			c.pause().stop().destroy();
		}
		// The fragment must be detached once its activity is destroyed.
		assertEquals(null, user.getActivity());
	}

	@Test
	public void anAccountWithoutFiguresForYesterdayShowsZeros() throws Exception {
		Stub.useAccount("gh_0201");
		DataActivity activity = open();
		activity.findViewById(R.id.message_bar_middle).performClick();
		View v = page(activity.getSupportFragmentManager(), AllMaterialFragment.class).getView();
		// Fetches only yesterday, which is enough for the summary figures.
		int[] y = sumRead(datacube("userRead", -1, -1).getJSONArray(date(-1)));
		Stub.waitFor(() -> text(v, R.id.new_friend_cnt).equals("" + y[1]));
		Stub.useAccount("gh_0203");
		// For the next account, the app gets a successful answer with an empty data object.
		try (AutoCloseable none = Stub.answer("/datacube/userRead", "{\"errcode\":0,\"data\":{}}")) {
			activity.sendBroadcast(new Intent("SWAP_CURRENT_ACCOUNT"));
			// Waits until yesterday's daily reads show 0, meaning the empty answer has been
			// applied.
			Stub.waitFor(() -> cell((TableLayout) v.findViewById(R.id.percent_table_detail), 0, 1).equals("0"));
		}
		// An empty day shows zeros, not the dashes used for errors.
		for (int id : new int[]{R.id.new_friend_cnt, R.id.cancel_friend_cnt, R.id.netgain_friend_cnt, R.id.friend_cnt}) {
			assertEquals("0", text(v, id));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void malformedAnswersShowDashesAndEndThePull() throws Exception {
		Stub.useAccount("gh_0201");
		// Every response body is the same non-JSON text, so each parse on the app's side fails.
		try (AutoCloseable broken = Stub.answer("", "<html>")) {
			DataActivity activity = open();
			FragmentManager fm = activity.getSupportFragmentManager();
			View user = page(fm, UserAnalysisFragment.class).getView();
			View all = page(fm, AllMaterialFragment.class).getView();
			View msg = page(fm, MsgAnalysisFragment.class).getView();
			TextView footer = footer((ListView) page(fm, SingleMaterialFragment.class).getView().findViewById(R.id.imgtext_list));
			Stub.waitFor(() -> text(user, R.id.friend_cnt).equals("-") && text(user, R.id.tv_friend_cnt).equals("-")
					&& text(all, R.id.friend_cnt).equals("-") && text(msg, R.id.new_friend_cnt).equals("-")
					&& footer.getText().toString().equals("获取数据错误") && ((TableLayout) msg.findViewById(R.id.percent_table)).getChildCount() == 6);

			final PullToRefreshScrollView sc = (PullToRefreshScrollView) user.findViewById(R.id.sc_user_activity);
			// Puts the view into its refreshing state. The listener is then fetched through the
			// library's private field and called directly, so the page's own refresh path runs.
			sc.setRefreshing(false);
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			f.setAccessible(true);
			((PullToRefreshBase.OnRefreshListener<ScrollView>) f.get(sc)).onRefresh(sc);
			// The pull must end even though the answer could not be parsed.
			Stub.waitFor(() -> !sc.isRefreshing());
			assertEquals("-", text(user, R.id.new_friend_cnt));
		}
	}

	@Test
	public void userCountsMissingFromAnEntryCountAsZero() throws Exception {
		Stub.useAccount("gh_0201");
		// Yesterday's entry has no cancel_user key. The day before has one entry without new_user
		// and two entries that do carry cancel_user.
		String days = "{\"errcode\":0,\"data\":{\"" + date(-1) + "\":{\"user_cumulate\":100,\"user_source\":[{\"user_source\":0,\"new_user\":5}]},\""
				+ date(-2) + "\":{\"user_cumulate\":95,\"user_source\":[{\"user_source\":0,\"new_user\":3,\"cancel_user\":1},{\"user_source\":1,\"cancel_user\":2}]}}}";
		// The single hour entry has no cancel_user, so today's cancelled count must come out as 0.
		String hours = "{\"errcode\":0,\"data\":{\"" + date(0) + "\":{\"cumulate_user\":100,\"summary_user\":[{\"ref_hour\":\"00\",\"new_user\":4}]}}}";
		try (AutoCloseable d = Stub.answer("/datacube/userSummary", days); AutoCloseable h = Stub.answer("/datacube/userHourSummary", hours)) {
			View v = page(open().getSupportFragmentManager(), UserAnalysisFragment.class).getView();
			// 100 + 4 - 0 gives 104 for today's total.
			Stub.waitFor(() -> text(v, R.id.friend_cnt).equals("100") && text(v, R.id.tv_friend_cnt).equals("104"));
			assertEquals("0", text(v, R.id.tv_cancel_friend_cnt));
			v.findViewById(R.id.message_bar_fans).performClick();
			v.findViewById(R.id.week).performClick();
			LineData chart = ((LineChart) v.findViewById(R.id.chart)).getData();
			// In the week view, index 5 is date(-2) with 3 new users, and index 6 is yesterday
			// with 5.
			assertEquals(3, (int) chart.getDataSets().get(0).getYVals().get(5).getVal());
			assertEquals(5, (int) chart.getDataSets().get(0).getYVals().get(6).getVal());
			TableLayout table = (TableLayout) v.findViewById(R.id.detail_table);
			assertEquals(14, table.getChildCount());
			// Column 2 holds cancelled users: row 0 (yesterday) shows 0, and row 1 shows 1 + 2 =
			// 3.
			assertEquals("0", cell(table, 0, 2));
			assertEquals("3", cell(table, 1, 2));
		}
	}

	/**
	 * The list's adapter wraps the article adapter together with a footer. Unwrapping it gives
	 * counts and rows without the footer.
	 */
	private static android.widget.ListAdapter articles(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * The footer is the wrapping adapter's last item; a freshly built view of it shows its current
	 * text.
	 */
	private static TextView footer(ListView list) {
		return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.tv_load_more);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its pages exist and have
	 * started loading.
	 */
	private static DataActivity open() {
		return Robolectric.buildActivity(DataActivity.class, new Intent(RuntimeEnvironment.getApplication(), DataActivity.class)).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T page(FragmentManager fm, Class<T> type) {
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
			// Fragments without a host are skipped, so no child manager is requested from a
			// detached fragment.
			T child = f.getHost() == null ? null : page(f.getChildFragmentManager(), type);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/** The server's data for the current account over days from..to relative to today, as the app dates them. */
	private static JSONObject datacube(String name, int from, int to) throws Exception {
		// Uses the login the app stored in shared preferences. With the "{}" default, getString
		// throws, so a user must be logged in.
		String token = new JSONObject((String) SPUtils.get(RuntimeEnvironment.getApplication(), "login_info", "{}")).getString("token");
		// Opens a plain HTTPS connection rather than the app's OkHttp client. Interceptors from
		// Stub.answer and Stub.Held therefore never touch the expected figures.
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.vendor.example/datacube/" + name).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("X-Token", token);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The current account is the one set by Stub.useAccount.
		String wx = com.solvevex.certified.component.WebchatComponent.getCurrentAccountInfo().getWx_origin_id();
		try (OutputStream out = c.getOutputStream()) {
			out.write(("wxOriginId=" + URLEncoder.encode(wx, "UTF-8") + "&beginDate=" + date(from) + "&endDate=" + date(to)).getBytes("UTF-8"));
		}
		// The \A delimiter makes the whole body a single token.
		JSONObject answer = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		// A nonzero errcode fails the test, so callers can index the data freely.
		assertEquals(0, answer.getInt("errcode"));
		return answer.getJSONObject("data");
	}

	private static String date(int days) {
		// Uses the app's own date formatting, so the strings match the keys in the server's data.
		return ToolUtil.getOtherDateTime(days);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A table's rows follow a divider each. */
	private static String cell(TableLayout table, int row, int column) {
		// Data row r is child 2r + 1: row 0 is child 1 and row 3 is child 7.
		return ((TextView) ((TableRow) table.getChildAt(2 * row + 1)).getChildAt(column)).getText().toString();
	}

	/** {new, cancelled} over a day's sources or hours. */
	private static int[] sumUsers(JSONArray rows) throws Exception {
		// getInt throws on a missing key, so every row must carry both new_user and cancel_user.
		int[] sum = new int[2];
		for (int i = 0; i < rows.length(); i++) {
			sum[0] += rows.getJSONObject(i).getInt("new_user");
			sum[1] += rows.getJSONObject(i).getInt("cancel_user");
		}
		return sum;
	}

	/** {readers, reads, original reads, shares, favourites} over a day's sources. */
	private static int[] sumRead(JSONArray rows) throws Exception {
		int[] sum = new int[5];
		// The key order fixes the indices that callers read, for example index 1 for reads.
		String[] keys = {"int_page_read_user", "int_page_read_count", "ori_page_read_count", "share_count", "add_to_fav_count"};
		for (int i = 0; i < rows.length(); i++) {
			for (int k = 0; k < keys.length; k++) {
				sum[k] += rows.getJSONObject(i).getInt(keys[k]);
			}
		}
		return sum;
	}
}
