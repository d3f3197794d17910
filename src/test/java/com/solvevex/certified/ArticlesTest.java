/*
 * Robolectric tests that drive the Article tab's activities against a local stub server and check
 * both the screens and the stub's stored JSON state. Each test starts the stub and logs in, builds
 * ArticleActivity or a child activity, clicks real views, and then uses Stub.waitFor to wait for
 * the asynchronous answers before it asserts. The small static helpers find the two-level pager,
 * that is, a page of the tab and then a category, group or keyword tab inside it, and they read
 * list rows through the list's adapter. Page 0 holds the ranking, 1 the trending list, 2 the
 * followed accounts and 3 the keywords, reached by the bar views these tests click. Stub.state()
 * exposes the server's arrays, such as follows, follow_groups and keywords, so a test can confirm
 * that a change reached the server and not only the screen.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solvevex.certified.activity.ArticleKeywordActivity;
import com.solvevex.certified.activity.FollowAccountActivity;
import com.solvevex.certified.activity.ManageFollowAccountActivity;
import com.solvevex.certified.activity.MixNewsActivity;
import com.solvevex.certified.activity.SearchAccountActivity;
import com.solvevex.certified.activity.SearchArticleActivity;
import com.solvevex.certified.adapter.MessageFragAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.TempArticle;
import com.solvevex.certified.fragment.AttentionFragment;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Article tab: rankings, followed accounts, keywords, article search, collecting and composing. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
	/**
	 * Controller of the ArticleActivity built most recently by article(); each call replaces it,
	 * so later tab.pause().resume() calls act on the newest activity, not the one a test started
	 * with.
	 */
	private ActivityController<ArticleActivity> tab;

	@Before
	public void setUp() throws Exception {
		// The stub starts before login so that the login request, like every later request, is
		// answered by it; every test therefore begins logged in unless it calls logout itself.
		Stub.start();
		WxbHttpComponent.getInstance().login("13800000001", "123456");
	}

	/** The Article tab as MainActivity starts it. */
	private ArticleActivity article() {
		// setup() runs the activity through create, start and resume, so its fragments have views
		// and have sent their first requests when this returns.
		tab = Robolectric.buildActivity(ArticleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)).setup();
		return tab.get();
	}

	private static Fragment page(ArticleActivity a, int i) {
		// The pager's adapter is asked for item i, and the result is used as the shown page; the
		// helpers read getView() from it, which is null until the page has been created.
		return ((MessageFragAdapter) ((ViewPager) a.findViewById(R.id.vp_message)).getAdapter()).getItem(i);
	}

	private static TabLayout tabs(Fragment f) {
		return (TabLayout) f.getView().findViewById(R.id.tablayout_discover);
	}

	/** The article list of a category, group or keyword tab of a page. */
	private static ListView list(Fragment f, int tab) {
		// Returns the list inside the pull-to-refresh wrapper, whose adapter includes the
		// wrapper's header row; row(list, 1) is therefore the first article.
		return pullList(f, tab).getRefreshableView();
	}

	private static PullToRefreshListView pullList(Fragment f, int tab) {
		// Every page keeps its own inner ViewPager whose items match its TabLayout tabs, so tab
		// selects the category, group or keyword page, and each of those holds one pull-to-refresh
		// list.
		ViewPager vp = (ViewPager) f.getView().findViewById(R.id.vp_discover);
		Fragment single = ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(tab);
		return (PullToRefreshListView) single.getView().findViewById(R.id.plv_single_article);
	}

	/** A pull gesture as the pull-to-refresh library ends it: refreshing, then its listener. */
	@SuppressWarnings("unchecked")
	private static void pull(PullToRefreshListView plv, boolean up) throws Exception {
		// Puts the view into its refreshing state first, so that a test can wait for
		// isRefreshing() to turn false, which shows the code under test ended the indicator.
		plv.setRefreshing(false);
		// The library keeps the two-direction listener in a private field, so it is read through
		// reflection; this lets the test choose pull up or pull down directly instead of
		// simulating touch events.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(plv);
		if (up) {
			l.onPullUpToRefresh(plv);
		} else {
			l.onPullDownToRefresh(plv);
		}
	}

	/** Rows of the list's own adapter (without header and footer). */
	private static int count(ListView lv) {
		ListAdapter ad = lv.getAdapter();
		// Header and footer rows are wrapped around the real adapter, so unwrapping gives the
		// count of loaded items only; for example, a ranking list with 12 articles gives 12, not
		// 12 plus the header.
		if (ad instanceof HeaderViewListAdapter) {
			ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		}
		// Returns -1 while no adapter is set, so a wait for a count such as 0 or 12 cannot pass
		// before the list has been filled.
		return ad == null ? -1 : ad.getCount();
	}

	/** The text of the list's footer (footer_more), or "" before it is added. */
	private static String footer(ListView lv) {
		ListAdapter ad = lv.getAdapter();
		// Before a footer is added the list may have no wrapped adapter or no footer view; then
		// the empty string keeps comparisons like "暂无搜索结果".equals(...) false instead of failing.
		if (!(ad instanceof HeaderViewListAdapter) || lv.getFooterViewsCount() == 0) {
			return "";
		}
		// The footer is the last position of the wrapping adapter; with 2 results and no header,
		// ad.getCount() is 3 and position 2 is the footer view.
		return text(ad.getView(ad.getCount() - 1, null, lv), R.id.tv_load_more);
	}

	private static View row(ListView lv, int pos) {
		// Uses the full adapter, so positions count any header rows; each call inflates a fresh
		// view, which a test may click or read.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void search(Activity a, String text) {
		EditText et = (EditText) a.findViewById(R.id.et_article_search);
		et.setText(text);
		// Sends the keyboard's search action to the field, which triggers the activity's
		// editor-action listener as a press of the search key would.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static void confirm() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static JSONObject find(String key, String field, String value) throws Exception {
		// Linear search over one of the stub's state arrays; returns the first object whose field
		// equals value, or null, which tests use to prove a removal reached the server.
		JSONArray a = Stub.state().getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).optString(field).equals(value)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void rankingAndTrendingListServerArticlesAndOpenThemInWebActivity() throws Exception {
		// The ranking page and its first inner tab are the default screen, so no click is needed
		// before the list loads.
		ArticleActivity a = article();
		final ListView rank = list(page(a, 0), 0);
		// 12 is the number of ranking articles the stub returns on the first page.
		Stub.waitFor(() -> count(rank) == 12);
		View first = row(rank, 1);
		assertEquals("新款手机发布会全程回顾", text(first, R.id.article_title));
		assertEquals("科技前沿", text(first, R.id.nick_name));
		assertEquals("56000", text(first, R.id.read_times));
		// Clicking the row's position opens the article in WebActivity; its screen text starts
		// with title, account, read count and likes, and its WebView loads the article's link.
		rank.performItemClick(first, 1, 1);
		Activity web = Stub.next(a);
		assertTrue(web instanceof WebActivity);
		assertTrue(Stub.screenText(web).startsWith("新款手机发布会全程回顾\n科技前沿\n阅读 56000\n点赞 820"));
		assertEquals("https://mp.weixin.qq.com/s/gzh9001", shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());

		// This bar view switches the pager to page 1, the trending list; its read column shows a
		// percentage instead of a count.
		a.findViewById(R.id.message_bar_middle).performClick();
		final ListView hot = list(page(a, 1), 0);
		Stub.waitFor(() -> count(hot) == 12);
		assertEquals("周末短途旅行去哪里", text(row(hot, 1), R.id.article_title));
		assertEquals("56.0%", text(row(hot, 1), R.id.read_times));
	}

	@Test
	public void categoryTabsFilterRankingAndRemovedCategoriesStayRemoved() throws Exception {
		ArticleActivity a = article();
		Fragment ranking = page(a, 0);
		TabLayout tabs = tabs(ranking);
		// Seven category tabs at start; tab 1 filters the ranking to the four articles whose
		// accounts belong to that category.
		assertEquals(7, tabs.getTabCount());
		tabs.getTabAt(1).select();
		final ListView tech = list(ranking, 1);
		Stub.waitFor(() -> count(tech) == 4);
		for (int i = 1; i <= 4; i++) {
			assertTrue(text(row(tech, i), R.id.nick_name).matches("科技前沿|数码评测室"));
		}

		// The arrow opens a popup; its manage view shows a grid of shown categories with remove
		// icons and a grid of the others.
		ranking.getView().findViewById(R.id.iv_arc_up).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.tv_arc_manage).performClick();
		GridView shown = (GridView) pop.findViewById(R.id.gv_arcticle_category);
		// Removes the fourth shown category; the main looper must idle before the tab strip is
		// rebuilt.
		shown.getAdapter().getView(3, null, shown).findViewById(R.id.iv_remove_).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(6, tabs.getTabCount());
		// A fresh ArticleActivity also shows 6 tabs, so the removal outlived the first activity;
		// article() here also replaces the tab field.
		assertEquals(6, tabs(page(article(), 0)).getTabCount());

		GridView other = (GridView) pop.findViewById(R.id.gv_other_category);
		assertEquals("美食", text(other.getAdapter().getView(0, null, other), R.id.tv_arc_acc));
		// Tapping the first hidden category adds it back, giving 7 tabs in both activities.
		other.performItemClick(null, 0, 0);
		assertEquals(7, tabs.getTabCount());
		assertEquals(7, tabs(page(article(), 0)).getTabCount());
	}

	@Test
	public void followedArticlesOfAllAndOfOneGroupAndUnfollowInTheGroupsAccounts() throws Exception {
		ArticleActivity a = article();
		// This bar view opens page 2, whose groups arrive from the server, so the test waits for
		// the fourth tab instead of asserting at once.
		a.findViewById(R.id.message_bar_middle2).performClick();
		Fragment attention = page(a, 2);
		Stub.waitFor(() -> attention.getView() != null && tabs(attention).getTabCount() == 4);
		TabLayout tabs = tabs(attention);
		// The fourth tab's custom text view holds the ungrouped entry, after the tab for all and
		// the two named groups.
		assertEquals("未分组", ((TextView) tabs.getTabAt(3).getCustomView()).getText().toString());
		final ListView all = list(attention, 0);
		Stub.waitFor(() -> count(all) == 8);
		assertEquals("周末短途旅行去哪里", text(row(all, 1), R.id.article_title));

		tabs.getTabAt(1).select();
		final ListView group = list(attention, 1);
		Stub.waitFor(() -> count(group) == 4);
		assertEquals("三款千元手机横向评测", text(row(group, 1), R.id.article_title));
		// Going back to tab 0 must move the accent color back to its custom view; tab 1 loses it.
		tabs.getTabAt(0).select();
		int accent = a.getResources().getColor(R.color.gobal_color);
		assertEquals(accent, ((TextView) tabs.getTabAt(0).getCustomView()).getCurrentTextColor());
		assertFalse(accent == ((TextView) tabs.getTabAt(1).getCustomView()).getCurrentTextColor());

		attention.getView().findViewById(R.id.iv_arc_up).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((GridView) pop.findViewById(R.id.gv_arcticle_category)).performItemClick(null, 0, 0);
		assertEquals("科技资讯（2）", text(pop, R.id.tv_account_count));
		pop.findViewById(R.id.tv_arc_manage).performClick();
		Activity accounts = Stub.next(a);
		assertTrue(accounts instanceof FollowAccountActivity);
		final ListView lv = (ListView) accounts.findViewById(R.id.lv_follow_account);
		Stub.waitFor(() -> lv.getAdapter().getCount() == 2);
		View first = row(lv, 0);
		assertEquals("科技前沿", text(first, R.id.item_swap_account));
		assertEquals("科技资讯", text(first, R.id.item_gzh_type));
		// The fans-remark view on an account row starts an unfollow that needs the dialog
		// confirmation.
		first.findViewById(R.id.tv_fans_remark).performClick();
		confirm();
		Stub.waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(null, find("follows", "account_id", "501"));
		// The stub held four follows, so one unfollow leaves 3 and account 501 is gone.
		assertEquals(3, Stub.state().getJSONArray("follows").length());
	}

	@Test
	public void loggedOutFollowAndKeywordPagesAskToLogIn() throws Exception {
		// Logging out before the activity is built makes the followed and keyword pages show their
		// empty state.
		WxbHttpComponent.getInstance().logout();
		ArticleActivity a = article();
		a.findViewById(R.id.message_bar_middle2).performClick();
		View attention = page(a, 2).getView();
		assertEquals(View.VISIBLE, attention.findViewById(R.id.ll_article_nocontent).getVisibility());
		attention.findViewById(R.id.btn_arc_attention).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.iv_arc_search).performClick();
		// Searching from the ranking page while logged out starts SearchArticleActivity with no
		// tag extra.
		assertFalse(shadowOf(a).getNextStartedActivity().hasExtra("tag"));

		a.findViewById(R.id.message_bar_fans).performClick();
		View keywords = page(a, 3).getView();
		assertEquals(View.VISIBLE, keywords.findViewById(R.id.ll_article_nocontent).getVisibility());
		assertEquals("订阅关键词", text(keywords, R.id.btn_arc_attention));
		// The toast is reset, so the next assertion sees a toast from this click and not the
		// earlier one.
		ShadowToast.reset();
		keywords.findViewById(R.id.btn_arc_attention).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// The subscribe button only shows a toast while logged out; no activity is started.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void searchAndFollowAPublicAccount() throws Exception {
		ArticleActivity a = article();
		a.findViewById(R.id.message_bar_middle2).performClick();
		Stub.waitFor(() -> page(a, 2).getView() != null && tabs(page(a, 2)).getTabCount() == 4);
		a.findViewById(R.id.iv_arc_add).performClick();
		Activity s = Stub.next(a);
		assertTrue(s instanceof SearchAccountActivity);
		final ListView lv = (ListView) s.findViewById(R.id.lv_search_result);

		// A blank query is refused with a toast before any request.
		search(s, " ");
		assertEquals("请输入公众号名称或微信号", ShadowToast.getTextOfLatestToast());
		search(s, "数码");
		Stub.waitFor(() -> count(lv) == 1);
		// The only match for this query is already followed, so its check mark is visible and a
		// click only shows a toast.
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.is_checked).getVisibility());
		lv.performItemClick(null, 0, 0);
		assertEquals("已关注该公众号", ShadowToast.getTextOfLatestToast());

		search(s, "生活");
		Stub.waitFor(() -> count(lv) == 1 && "生活小妙招".equals(text(row(lv, 0), R.id.account_name)));
		lv.performItemClick(null, 0, 0);
		Stub.waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// A newly followed account is stored in group 0, the ungrouped group; clicking it again
		// then reports it as followed.
		assertEquals("0", find("follows", "account_id", "505").getString("group_id"));
		lv.performItemClick(null, 0, 0);
		assertEquals("已关注该公众号", ShadowToast.getTextOfLatestToast());

		// every account unfollowed (as the group's page does), then back: none shows as followed
		for (int id = 501; id <= 505; id++) {
			// Unfollows all five stub accounts straight through the component, the same calls the
			// group page makes.
			WxbHttpComponent.getInstance().unFollow(id);
		}
		// The fragment reloads only when this static flag is set, so the resume below makes it
		// fetch its groups again and show the empty state.
		AttentionFragment.Change_State = 1;
		tab.pause().resume();
		Stub.waitFor(() -> page(a, 2).getView().findViewById(R.id.ll_article_nocontent).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.iv_arc_add).performClick();
		Activity again = Stub.next(a);
		final ListView found = (ListView) again.findViewById(R.id.lv_search_result);
		search(again, "数码");
		Stub.waitFor(() -> count(found) == 1);
		// After the reload the search result no longer shows the check mark, and following it
		// succeeds again.
		assertFalse(View.VISIBLE == row(found, 0).findViewById(R.id.is_checked).getVisibility());
		found.performItemClick(null, 0, 0);
		Stub.waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void manageFollowGroupsAndMoveAnAccount() throws Exception {
		// canChoose set to 1 lets a tap on a group row select it for the delete action.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ManageFollowAccountActivity.class).putExtra("canChoose", 1);
		Activity m = Robolectric.buildActivity(ManageFollowAccountActivity.class, it).setup().get();
		final ListView lv = (ListView) m.findViewById(R.id.lv_follow_account);
		Stub.waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("吃喝玩乐", text(row(lv, 1), R.id.item_fans_group));
		// Each group row shows its account count in parentheses; the second group has one account.
		assertEquals("（1）", text(row(lv, 1), R.id.item_fans_group_num));
		EditText name = (EditText) m.findViewById(R.id.et_keyword_add);
		// An empty name is refused with a toast; an existing name is refused only after the server
		// answers.
		m.findViewById(R.id.tv_keyword_add).performClick();
		assertEquals("请输入分组名称", ShadowToast.getTextOfLatestToast());
		name.setText("科技资讯");
		m.findViewById(R.id.tv_keyword_add).performClick();
		Stub.waitFor(() -> "分组已存在".equals(ShadowToast.getTextOfLatestToast()));
		name.setText("新组");
		m.findViewById(R.id.tv_keyword_add).performClick();
		Stub.waitFor(() -> lv.getAdapter().getCount() == 4);
		assertEquals("新组", find("follow_groups", "group_name", "新组").getString("group_name"));

		// Selects the second group and runs the options item with id 10, which asks for
		// confirmation before deleting it.
		lv.performItemClick(null, 1, 1);
		m.onOptionsItemSelected(new RoboMenuItem(10));
		confirm();
		Stub.waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals(null, find("follow_groups", "group_name", "吃喝玩乐"));
		// Deleting a group moves its account 503 to group 0 instead of unfollowing it.
		assertEquals("0", find("follows", "account_id", "503").getString("group_id"));

		Activity accounts = Robolectric.buildActivity(FollowAccountActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FollowAccountActivity.class).putExtra("group_id", "1")).setup().get();
		final ListView alv = (ListView) accounts.findViewById(R.id.lv_follow_account);
		Stub.waitFor(() -> alv.getAdapter().getCount() == 2);
		// The move view on the second account of group 1 opens the group chooser, which names the
		// account's current group.
		row(alv, 1).findViewById(R.id.tv_fans_move).performClick();
		Activity move = Stub.next(accounts);
		final ListView glv = (ListView) move.findViewById(R.id.lv_follow_account);
		Stub.waitFor(() -> glv.getAdapter().getCount() == 3);
		assertEquals("当前分组：科技资讯", text(move.getWindow().getDecorView(), R.id.tv_keyword_num));
		move.onOptionsItemSelected(new RoboMenuItem(10));
		// Pressing the action with no group chosen only shows a toast and keeps the chooser open.
		assertEquals("请选择分组", ShadowToast.getTextOfLatestToast());
		glv.performItemClick(null, 1, 1);
		move.onOptionsItemSelected(new RoboMenuItem(10));
		Stub.waitFor(move::isFinishing);
		// The move is checked in the stub: account 502 now carries the id of the new group.
		assertEquals(String.valueOf(find("follow_groups", "group_name", "新组").getString("id")), find("follows", "account_id", "502").getString("group_id"));
	}

	@Test
	public void keywordAddedShowsItsArticlesAndIsDeleted() throws Exception {
		ArticleActivity a = article();
		a.findViewById(R.id.message_bar_fans).performClick();
		Fragment keywords = page(a, 3);
		// Two keyword tabs come from the server; the first keyword has two articles.
		Stub.waitFor(() -> keywords.getView() != null && tabs(keywords).getTabCount() == 2);
		final ListView phone = list(keywords, 0);
		Stub.waitFor(() -> count(phone) == 2);
		tabs(keywords).getTabAt(1).select();
		tabs(keywords).getTabAt(0).select();
		// Selecting another tab and coming back must restore the accent on tab 0.
		assertEquals(a.getResources().getColor(R.color.gobal_color), ((TextView) tabs(keywords).getTabAt(0).getCustomView()).getCurrentTextColor());

		a.findViewById(R.id.iv_arc_add).performClick();
		Activity k = Stub.next(a);
		assertTrue(k instanceof ArticleKeywordActivity);
		final ListView lv = (ListView) k.findViewById(R.id.lv_follow_account);
		Stub.waitFor(() -> lv.getAdapter().getCount() == 2);
		EditText et = (EditText) k.findViewById(R.id.et_keyword_add);
		k.findViewById(R.id.tv_keyword_add).performClick();
		assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
		et.setText("手机");
		k.findViewById(R.id.tv_keyword_add).performClick();
		// Adding a keyword that is already subscribed is refused only after the server answers, so
		// the test waits for that toast.
		Stub.waitFor(() -> "该关键词已订阅".equals(ShadowToast.getTextOfLatestToast()));
		et.setText("冬");
		k.findViewById(R.id.tv_keyword_add).performClick();
		Stub.waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("冬", find("keywords", "keyword", "冬").getString("keyword"));

		row(lv, 0).findViewById(R.id.iv_item_fans_del).performClick();
		Stub.waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(null, find("keywords", "keyword", "手机"));
		// A deletion sets RESULT_OK, which tells the article page to reload its keyword tabs.
		assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());

		tab.pause().resume();
		// After resume the tabs read the first remaining keyword and then the new one, and its tab
		// lists three articles.
		Stub.waitFor(() -> tabs(keywords).getTabCount() == 2 && "冬".equals(((TextView) tabs(keywords).getTabAt(1).getCustomView()).getText().toString()));
		tabs(keywords).getTabAt(1).select();
		final ListView winter = list(keywords, 1);
		Stub.waitFor(() -> count(winter) == 3);
	}

	@Test
	public void searchArticlesOfRankingAndOfFollowedAccountsKeepingHistory() throws Exception {
		ArticleActivity a = article();
		a.findViewById(R.id.iv_arc_search).performClick();
		Activity s = Stub.next(a);
		assertTrue(s instanceof SearchArticleActivity);
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_no_history).getVisibility());
		// An empty query keeps the results frame hidden and the history view shown.
		search(s, "");
		assertEquals(View.GONE, s.findViewById(R.id.fl_arc).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_no_history).getVisibility());

		final ListView lv = (ListView) s.findViewById(R.id.lv_search_result);
		search(s, "无此文章");
		// A query with no match ends with the no-results footer instead of rows.
		Stub.waitFor(() -> "暂无搜索结果".equals(footer(lv)));
		search(s, "手机");
		Stub.waitFor(() -> count(lv) == 2);
		// This result list has no header row, so position 0 is the first article and the footer
		// follows the last one.
		assertEquals("新款手机发布会全程回顾", text(row(lv, 0), R.id.article_title));
		assertEquals("已无更多内容", footer(lv));
		lv.performItemClick(row(lv, 1), 1, 1);
		// Clicking a result starts an activity with the article title in the headline extra.
		assertEquals("三款千元手机横向评测", shadowOf(s).getNextStartedActivity().getStringExtra("headline"));

		Activity again = Robolectric.buildActivity(SearchArticleActivity.class, new Intent().putExtra("tag", 0)).setup().get();
		ListView his = (ListView) again.findViewById(R.id.lv_arc_his);
		// The new activity reads the saved history, newest first, so the last query is item 0.
		assertEquals(2, his.getAdapter().getCount());
		assertEquals("手机", his.getAdapter().getItem(0));
		// Tapping a history item runs that query again and moves it to the front; the stored
		// string becomes the older query, then the newer, each followed by a comma.
		his.performItemClick(null, 1, 1);
		final ListView none = (ListView) again.findViewById(R.id.lv_search_result);
		Stub.waitFor(() -> "暂无搜索结果".equals(footer(none)));
		assertEquals("无此文章,手机,", SPUtils.get(again, "search_rank_history", ""));

		a.findViewById(R.id.message_bar_middle2).performClick();
		a.findViewById(R.id.iv_arc_search).performClick();
		Activity followed = Stub.next(a);
		// Searching from the followed page passes tag 1, which keeps a history of its own, so it
		// starts empty.
		assertEquals(1, followed.getIntent().getIntExtra("tag", 0));
		assertEquals(View.VISIBLE, followed.findViewById(R.id.ll_no_history).getVisibility());
		final ListView flv = (ListView) followed.findViewById(R.id.lv_search_result);
		search(followed, "冬");
		Stub.waitFor(() -> count(flv) == 1);
		assertEquals("冬天必吃的十道家常菜", text(row(flv, 0), R.id.article_title));

		// Clearing the history on the ranking search shows the empty-history view again.
		again.findViewById(R.id.iv_delete_his).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_no_history).getVisibility());
	}

	@Test
	public void collectedArticlesCountOnTheTabAndComposeIntoALocalMaterial() throws Exception {
		// Sets the account the composed material is saved under, checked later through
		// original_username.
		Stub.useAccount("gh_0201");
		ArticleActivity a = article();
		final TextView badge = (TextView) a.findViewById(R.id.tv_arc_mix);
		// The collected-count badge stays hidden while nothing is collected.
		assertEquals(View.GONE, badge.getVisibility());
		final ListView rank = list(page(a, 0), 0);
		Stub.waitFor(() -> count(rank) == 12);
		row(rank, 1).findViewById(R.id.add_icon).performClick();
		Stub.waitFor(() -> "1".equals(badge.getText().toString()));
		// Collecting the same article twice is refused with a toast, and the count stays 1.
		row(rank, 1).findViewById(R.id.add_icon).performClick();
		Stub.waitFor(() -> "文章已存在".equals(ShadowToast.getTextOfLatestToast()));
		row(rank, 2).findViewById(R.id.add_icon).performClick();
		Stub.waitFor(() -> "2".equals(badge.getText().toString()));
		assertEquals(View.VISIBLE, badge.getVisibility());
		final DBHelper db = DBHelper.getHelper(a);
		assertEquals(2, db.getTempArticleDao().countOf());

		a.findViewById(R.id.rl_arc_mix).performClick();
		final Activity mix = Stub.next(a);
		assertTrue(mix instanceof MixNewsActivity);
		ListView lv = (ListView) mix.findViewById(R.id.lv_mix_news);
		assertEquals(2, lv.getAdapter().getCount());
		// Moving row 1 up swaps the two articles, so the second collected one becomes first.
		row(lv, 1).findViewById(R.id.iv_mix_up).performClick();
		assertEquals("收纳小技巧让家变大", text(row(lv, 0), R.id.tv_mix_title));
		// Composing clears the collected table, saves one news item with both articles in their
		// list order, and downloads each cover to a file.
		mix.onOptionsItemSelected(new RoboMenuItem(10));
		Stub.waitFor(mix::isFinishing);
		assertEquals("合成成功，已保存到本地素材", ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getTempArticleDao().countOf());
		assertEquals(1, db.getNewsDao().countOf());
		assertEquals(1, db.getNewsDao().queryBuilder().where().eq("original_username", "gh_0201").countOf());
		List<NewsArticle> parts = db.getNewsArticleDao().queryBuilder().orderBy("index", true).query();
		assertEquals(2, parts.size());
		assertEquals("收纳小技巧让家变大", parts.get(0).getTitle());
		assertEquals("<p>新款手机发布会全程回顾</p>", parts.get(1).getContent());
		assertTrue(new File(parts.get(1).getCoverImage()).length() > 0);

		// On resume the badge is hidden again, since nothing is collected any more.
		tab.pause().resume();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void collectingStopsAtEightAndAnEmptyComposerRefuses() throws Exception {
		DBHelper db = DBHelper.getHelper(RuntimeEnvironment.getApplication());
		// Eight collected rows are written straight to the table, the most the page allows.
		for (int i = 0; i < 8; i++) {
			TempArticle t = new TempArticle();
			t.setTitle("t" + i);
			t.setUrl("https://mp.weixin.qq.com/s/x" + i);
			t.setCreateTime(i);
			db.getTempArticleDao().create(t);
		}
		ArticleActivity a = article();
		assertEquals("8", ((TextView) a.findViewById(R.id.tv_arc_mix)).getText().toString());
		final ListView rank = list(page(a, 0), 0);
		Stub.waitFor(() -> count(rank) == 12);
		row(rank, 1).findViewById(R.id.add_icon).performClick();
		// A ninth article is refused with a toast, and the table still holds 8.
		Stub.waitFor(() -> "文章最多只能添加8篇".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8, db.getTempArticleDao().countOf());

		db.getTempArticleDao().delete(db.getTempArticleDao().queryForAll());
		Activity mix = Robolectric.buildActivity(MixNewsActivity.class, new Intent(a, MixNewsActivity.class)).setup().get();
		// With nothing collected, composing only shows a toast and saves no news item.
		mix.onOptionsItemSelected(new RoboMenuItem(10));
		assertEquals("请先添加文章", ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getNewsDao().countOf());
	}

	@Test
	public void unfollowingTwoAccountsOneAfterTheOtherRemovesBoth() throws Exception {
		Activity accounts = Robolectric.buildActivity(FollowAccountActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FollowAccountActivity.class).putExtra("group_id", "1")).setup().get();
		final ListView lv = (ListView) accounts.findViewById(R.id.lv_follow_account);
		Stub.waitFor(() -> lv.getAdapter().getCount() == 2);
		// Both row views are taken before the first unfollow, so the second click works on a view
		// from the old list.
		View first = row(lv, 0);
		View second = row(lv, 1);
		first.findViewById(R.id.tv_fans_remark).performClick();
		confirm();
		Stub.waitFor(() -> lv.getAdapter().getCount() == 1);
		second.findViewById(R.id.tv_fans_remark).performClick();
		confirm();
		Stub.waitFor(() -> lv.getAdapter().getCount() == 0);
		// Two unfollows from four stub follows leave 2.
		assertEquals(2, Stub.state().getJSONArray("follows").length());
	}

	@Test
	public void aLateAnswerToAnEarlierSearchStaysOutOfTheNextOne() throws Exception {
		Activity s = Robolectric.buildActivity(SearchArticleActivity.class, new Intent().putExtra("tag", 0)).setup().get();
		final ListView lv = (ListView) s.findViewById(R.id.lv_search_result);
		// The answer to the first search is held until arrived() and the block's end, so it comes
		// after the second search has started.
		try (Stub.Held late = new Stub.Held("/api/getSearchArticles", null)) {
			search(s, "手机");
			late.arrived();
			search(s, "无此文章");
			Stub.waitFor(() -> "暂无搜索结果".equals(footer(lv)));
		}
		// The late answer for the first query must not add rows to the list of the second one.
		assertEquals(0, count(lv));
		assertEquals("暂无搜索结果", footer(lv));
	}

	@Test
	public void aReloadWithoutGroupsKeepsTheShownGroupsAndTheirPopup() throws Exception {
		ArticleActivity a = article();
		a.findViewById(R.id.message_bar_middle2).performClick();
		Fragment attention = page(a, 2);
		Stub.waitFor(() -> attention.getView() != null && tabs(attention).getTabCount() == 4);
		// The reload gets an error body for the groups, so the groups already shown and their
		// popup counts must stay.
		try (Stub.Held broken = new Stub.Held("/api/followAccountsGroup", "{\"errcode\":40001,\"msg\":\"busy\"}")) {
			AttentionFragment.Change_State = 1;
			tab.pause().resume();
		}
		tabs(attention).getTabAt(1).select();
		attention.getView().findViewById(R.id.iv_arc_up).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("科技资讯（2）", text(pop, R.id.tv_account_count));
	}

	@Test
	public void leavingBeforeTheFollowedGroupsAndKeywordsArriveIsQuiet() throws Exception {
		// Both answers are held while the activity is destroyed, so they arrive after the
		// fragments have left it.
		try (Stub.Held groups = new Stub.Held("/api/followAccountsGroup", null); Stub.Held keywords = new Stub.Held("/api/getKeywordList", null)) {
			ArticleActivity a = article();
			a.findViewById(R.id.message_bar_middle2).performClick();
			groups.arrived();
			keywords.arrived();
			tab.pause().stop().destroy();
		}
		// The followed-accounts page is no longer attached to an activity once the activity is
		// destroyed.
		assertEquals(null, page(tab.get(), 2).getActivity());
	}

	@Test
	public void aKeywordListKeepsTheChosenSortWhenPulled() throws Exception {
		ArticleActivity a = article();
		a.findViewById(R.id.message_bar_fans).performClick();
		Fragment keywords = page(a, 3);
		Stub.waitFor(() -> keywords.getView() != null && tabs(keywords).getTabCount() == 2);
		final ListView phone = list(keywords, 0);
		Stub.waitFor(() -> count(phone) == 2);
		assertEquals("三款千元手机横向评测", text(row(phone, 1), R.id.article_title));
		keywords.getView().findViewById(R.id.read_index_sort).performClick();
		// Choosing the read-count sort in the popup reorders the two keyword articles.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_keyword_read).performClick();
		Stub.waitFor(() -> count(phone) == 2 && "新款手机发布会全程回顾".equals(text(row(phone, 1), R.id.article_title)));

		final PullToRefreshListView plv = pullList(keywords, 0);
		// A pull down reloads the first page, which must keep the chosen sort and its order.
		pull(plv, false);
		Stub.waitFor(() -> !plv.isRefreshing() && count(phone) == 2);
		assertEquals("新款手机发布会全程回顾", text(row(phone, 1), R.id.article_title));
	}

	@Test
	public void failedLoadsEndTheirIndicators() throws Exception {
		// a page of the ranking that a pull up asks for
		ArticleActivity a = article();
		final ListView rank = list(page(a, 0), 0);
		Stub.waitFor(() -> count(rank) == 12);
		final PullToRefreshListView plv = pullList(page(a, 0), 0);
		// With no answer for the next ranking page the pull-up must still end its refreshing
		// state, and the 12 rows stay.
		try (AutoCloseable offline = Stub.answer("/api/getTopArticles", null)) {
			pull(plv, true);
			Stub.waitFor(() -> !plv.isRefreshing());
		}
		assertEquals(12, count(rank));

		// the keyword list: the page offers to subscribe
		try (AutoCloseable broken = Stub.answer("/api/getKeywordList", "<html>")) {
			a.findViewById(R.id.message_bar_fans).performClick();
			Stub.waitFor(() -> page(a, 3).getView() != null && page(a, 3).getView().findViewById(R.id.ll_article_nocontent).getVisibility() == View.VISIBLE);
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}

		// deleting a keyword
		Activity k = Robolectric.buildActivity(ArticleKeywordActivity.class, new Intent(a, ArticleKeywordActivity.class)).setup().get();
		final ListView klv = (ListView) k.findViewById(R.id.lv_follow_account);
		Stub.waitFor(() -> klv.getAdapter().getCount() == 2);
		// A failed delete shows a toast, closes its dialog and keeps both keywords.
		try (AutoCloseable offline = Stub.answer("/api/delKeyword", null)) {
			row(klv, 0).findViewById(R.id.iv_item_fans_del).performClick();
			Stub.waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, klv.getAdapter().getCount());

		// the accounts of a group
		try (AutoCloseable offline = Stub.answer("/api/followAccountsHasGroup", null)) {
			Activity accounts = Robolectric.buildActivity(FollowAccountActivity.class,
					new Intent(a, FollowAccountActivity.class).putExtra("group_id", "1")).setup().get();
			final ListView lv = (ListView) accounts.findViewById(R.id.lv_follow_account);
			Stub.waitFor(() -> "加载失败".equals(footer(lv)));
			assertEquals(View.GONE, row(lv, lv.getAdapter().getCount() - 1).findViewById(R.id.pb_load_progress).getVisibility());
		}
	}
}
