/*
 * Robolectric tests of the Message tab for account gh_0201: the conversation list and its unread
 * badge, the fan lists and fan search, and a fan's profile and remark. They also cover one
 * conversation's replies and the customer-service mass reply with fan selection. Screens are
 * opened as the user does or built directly with Robolectric, results between activities are
 * passed with receiveResult, and server-side effects are read from the fans and fan_messages
 * arrays of Stub.state(). The helpers rows, text and click reach a PullToRefreshListView's own
 * rows past its header and footer; pull fires the registered refresh listener by reflection and
 * waits for the refresh to end.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.solvevex.certified.activity.msg_activity.AuthorChatActivity;
import com.solvevex.certified.activity.msg_activity.AuthorFansInfoActivity;
import com.solvevex.certified.activity.msg_activity.AuthorInfiniteMessageActivity;
import com.solvevex.certified.activity.msg_activity.FansActivity;
import com.solvevex.certified.activity.msg_activity.FansMessageActivity;
import com.solvevex.certified.activity.msg_activity.SearchFansActivity;
import com.solvevex.certified.activity.msg_activity.SelectAuthorFansActivity;
import com.solvevex.certified.activity.msg_activity.SendMessageTextActivity;
import com.solvevex.certified.adapter.SelectAuthorFansAdapter;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.component.WebchatComponent;
import com.solvevex.certified.db.CurAccount;
import com.solvevex.certified.fragment.FansFragment;
import com.solvevex.certified.view.dialog.IndicatorDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Message tab: conversations, fans, a fan's profile, one conversation, the mass customer-service reply. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Set by openMessageTab, or by tests that open the tab themselves; conversations is that tab's
	 * list.
	 */
	private MessageActivity msg;
	private PullToRefreshListView conversations;
	/**
	 * The CurAccount that setUp gets for gh_0201, passed as the account extra of screens built
	 * directly.
	 */
	private CurAccount account;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		account = Stub.useAccount("gh_0201");
	}

	/** Home, then the Message tab, as the user opens it; waits for the first page of conversations. */
	private MainActivity openMessageTab() throws Exception {
		// Stub.launch() returns the home activity, and the tab's MessageActivity lives in its
		// LocalActivityManager. The list view is awaited before it is cast, and then ten rows
		// before any test reads them.
		MainActivity main = (MainActivity) Stub.launch();
		main.findViewById(R.id.home_tab_msg).performClick();
		msg = (MessageActivity) main.getLocalActivityManager().getCurrentActivity();
		Stub.waitFor(() -> msg.findViewById(R.id.plv_messages_list) != null);
		conversations = (PullToRefreshListView) msg.findViewById(R.id.plv_messages_list);
		Stub.waitFor(() -> rows(conversations).getCount() == 10);
		return main;
	}

	@Test
	public void conversationsPageAndMarkAllReadClearsCountsAndBadge() throws Exception {
		MainActivity main = openMessageTab();
		TextView badge = (TextView) main.findViewById(R.id.tv_message_number);
		// Row 0 shows the fan's nickname with one new message; row 1 shows the remark followed by
		// the nickname in full-width brackets.
		assertEquals("林小雨", text(conversations, 0, R.id.fans_nickname));
		assertEquals("1", text(conversations, 0, R.id.new_number));
		assertEquals("老客户（陈大明）", text(conversations, 1, R.id.fans_nickname));
		// text gives "" for a hidden view, so row 2 has no visible count; row 6's last message is
		// an image and reads [图片].
		assertEquals("", text(conversations, 2, R.id.new_number));
		assertEquals("[图片]", text(conversations, 6, R.id.message_content));
		// The home badge must become visible with 3.
		Stub.waitFor(() -> badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()));

		// Pull up adds one row, 10 to 11; a second pull up adds none; pull down reloads the first
		// page, back to 10.
		pull(conversations, true);
		assertEquals(11, rows(conversations).getCount());
		assertEquals("何伟", text(conversations, 10, R.id.fans_nickname));
		pull(conversations, true);
		assertEquals(11, rows(conversations).getCount());
		pull(conversations, false);
		assertEquals(10, rows(conversations).getCount());

		// The more icon opens a popup window; its read entry must hide the badge and clear row 0's
		// count.
		msg.findViewById(R.id.iv_msg_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ll_msg_read).performClick();
		Stub.waitFor(() -> badge.getVisibility() == View.GONE && "".equals(text(conversations, 0, R.id.new_number)));
		JSONArray fans = Stub.state().getJSONArray("fans");
		// Every gh_0201 fan must have unread 0, while o202_01 of another account keeps its 1, so
		// marking read is limited to the current account.
		for (int i = 0; i < fans.length(); i++) {
			if (fans.getJSONObject(i).getString("wx_origin_id").equals("gh_0201")) {
				assertEquals(0, fans.getJSONObject(i).getInt("unread"));
			}
		}
		assertEquals(1, fan("o202_01").getInt("unread"));
	}

	@Test
	public void fanListsPageAndSearchFindsByRemark() throws Exception {
		openMessageTab();
		msg.findViewById(R.id.message_bar_fans).performClick();
		// Index 1 of the fragment manager must be the FansFragment that the bar click shows.
		Fragment page = msg.getSupportFragmentManager().getFragments().get(1);
		assertTrue(page instanceof FansFragment);
		PullToRefreshListView tab = (PullToRefreshListView) page.getView().findViewById(R.id.plv_messages_list);
		Stub.waitFor(() -> rows(tab).getCount() == 10);
		pull(tab, true);
		// A first page of 10 and a second of 2 give 12.
		assertEquals(12, rows(tab).getCount());

		// UserAnalysisFragment opens the standalone list with no extras
		FansActivity fans = Robolectric.buildActivity(FansActivity.class, new Intent(msg, FansActivity.class)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) fans.findViewById(R.id.plv_messages_list);
		Stub.waitFor(() -> rows(list).getCount() == 10);
		assertEquals("林小雨", text(list, 0, R.id.fans_nickname));
		// This list puts the remark in half-width brackets before the nickname, unlike the
		// conversations list.
		assertEquals("(老客户)陈大明", text(list, 1, R.id.fans_nickname));
		assertEquals(View.VISIBLE, fans.findViewById(R.id.rl_search).getVisibility());
		// Pull up reaches row 11; another pull up adds nothing, so 12 is the end.
		pull(list, true);
		assertEquals(12, rows(list).getCount());
		assertEquals("许晴", text(list, 11, R.id.fans_nickname));
		pull(list, true);
		assertEquals(12, rows(list).getCount());

		fans.findViewById(R.id.rl_search).performClick();
		SearchFansActivity search = (SearchFansActivity) Stub.next(fans);
		EditText field = (EditText) search.findViewById(R.id.et_article_search);
		PullToRefreshListView found = (PullToRefreshListView) search.findViewById(R.id.lv_search_result);
		// Pulls on the search list before any search, and a search with empty text, must leave it
		// without an adapter, so rows returns null.
		pull(found, false);
		pull(found, true);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(rows(found));
		// Part of a remark is enough to find the single matching fan.
		field.setText("老客");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Stub.waitFor(() -> rows(found) != null && rows(found).getCount() == 1);
		assertEquals("(老客户)陈大明", text(found, 0, R.id.fans_nickname));
		click(found, 0);
		// The click must start AuthorChatActivity with the fan's openid as id and the bare
		// nickname, without the remark, as nick_name.
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(AuthorChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("o201_02", chat.getStringExtra("id"));
		assertEquals("陈大明", chat.getStringExtra("nick_name"));
	}

	@Test
	public void profileShowsFanAndSavesRemarkThatTheListShows() throws Exception {
		openMessageTab();
		// Row 1 opens the chat, and menu item 10 in the chat opens the fan's profile.
		click(conversations, 1);
		AuthorChatActivity chat = (AuthorChatActivity) Stub.next(msg);
		shadowOf(chat).clickMenuItem(10);
		AuthorFansInfoActivity info = (AuthorFansInfoActivity) Stub.next(chat);
		EditText remark = (EditText) info.findViewById(R.id.sign_name);
		// The nickname is awaited before sex, city and remark are read, since the profile fills in
		// after the screen starts.
		Stub.waitFor(() -> "陈大明".equals(((TextView) info.findViewById(R.id.nick_name)).getText().toString()));
		assertEquals("男", ((TextView) info.findViewById(R.id.sex)).getText().toString());
		assertEquals("广州", ((TextView) info.findViewById(R.id.city)).getText().toString());
		assertEquals("老客户", remark.getText().toString());

		// An empty remark must be refused with a toast.
		remark.setText("");
		shadowOf(info).clickMenuItem(10);
		assertEquals("请输入备注名", ShadowToast.getTextOfLatestToast());
		// A new remark must finish the screen, be stored as the fan's remark and reach the
		// conversations row with the nickname in full-width brackets after it.
		remark.setText("大客户");
		shadowOf(info).clickMenuItem(10);
		Stub.waitFor(info::isFinishing);
		assertEquals("修改备注成功", ShadowToast.getTextOfLatestToast());
		assertEquals("大客户", fan("o201_02").getString("remark"));
		Stub.waitFor(() -> "大客户（陈大明）".equals(text(conversations, 1, R.id.fans_nickname)));

		// A second profile opened from the same chat must load the new remark.
		shadowOf(chat).clickMenuItem(10);
		AuthorFansInfoActivity again = (AuthorFansInfoActivity) Stub.next(chat);
		Stub.waitFor(() -> "大客户".equals(((EditText) again.findViewById(R.id.sign_name)).getText().toString()));
	}

	@Test
	public void conversationListsMessagesAndAReplyThenTheListUpdates() throws Exception {
		openMessageTab();
		// Row 2's chat is titled with the fan's nickname and holds three messages: fan text
		// appears in tv_chat_fans and replies in tv_chat_reply.
		click(conversations, 2);
		AuthorChatActivity chat = (AuthorChatActivity) Stub.next(msg);
		assertEquals("王芳", chat.getTitle().toString());
		PullToRefreshListView list = (PullToRefreshListView) chat.findViewById(R.id.lv_chat);
		Stub.waitFor(() -> rows(list).getCount() == 3);
		assertEquals("在吗？", text(list, 0, R.id.tv_chat_fans));
		assertEquals("您好，请讲", text(list, 1, R.id.tv_chat_reply));

		EditText reply = (EditText) chat.findViewById(R.id.et_chat_content);
		reply.setText("点菜单里的报名即可");
		// A sent reply must become a fourth row with only reply text, empty the field, be stored
		// with sender gh_0201 and set RESULT_OK on the chat.
		chat.findViewById(R.id.tv_chat_send).performClick();
		Stub.waitFor(() -> rows(list).getCount() == 4);
		assertEquals("点菜单里的报名即可", text(list, 3, R.id.tv_chat_reply));
		assertEquals("", text(list, 3, R.id.tv_chat_fans));
		assertEquals("", reply.getText().toString());
		List<JSONObject> stored = messages("o201_03");
		assertEquals("gh_0201", stored.get(stored.size() - 1).getString("sender"));
		assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
		// the Messages tab, which opened it without a result, shows the reply first
		Stub.waitFor(() -> "点菜单里的报名即可".equals(text(conversations, 0, R.id.message_content)));

		// quick replies share seconds across the page break: paging back still shows every message
		final CountDownLatch sent = new CountDownLatch(25);
		// 25 replies go straight through WxbHttpComponent, each callback counting the latch down;
		// waiting up to 10 seconds must see all 25 before the screen sends one more.
		for (int i = 0; i < 25; i++) {
			WxbHttpComponent.getInstance().sendTextMsgAction(Arrays.asList("o201_03"), "gh_0201", "回复" + i, 0, response -> sent.countDown());
		}
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		reply.setText("最后一条");
		chat.findViewById(R.id.tv_chat_send).performClick();
		// Messages now number 3 + 1 + 25 + 1 = 30. The screen shows the newest 20, ending with the
		// last reply, and a pull down must load the other 10 so row 0 is the first fan message
		// again.
		Stub.waitFor(() -> "最后一条".equals(text(list, rows(list).getCount() - 1, R.id.tv_chat_reply)));
		assertEquals(20, rows(list).getCount());
		pull(list, false);
		assertEquals(30, rows(list).getCount());
		assertEquals("在吗？", text(list, 0, R.id.tv_chat_fans));
	}

	/** 账号消息 of an account that is not current: 全标已读 clears its counts, and a fan's profile and remark are that account's. */
	@Test
	public void messagesOfAnotherAccountMarkReadAndShowItsFan() throws Exception {
		// gh_0202 is prepared as the other account, then gh_0201 is made current again, so this
		// screen shows an account that is not current.
		CurAccount other = Stub.useAccount("gh_0202");
		WebchatComponent.setCurrentAccount(account);
		FansMessageActivity messages = Robolectric.buildActivity(FansMessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FansMessageActivity.class).putExtra("account", other)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.plv_messages_list);
		Stub.waitFor(() -> rows(list).getCount() == 1 && "1".equals(text(list, 0, R.id.new_number)));
		// One conversation with one new message; menu item 10 must clear it in the list and set
		// that fan's unread to 0.
		shadowOf(messages).clickMenuItem(10);
		Stub.waitFor(() -> "".equals(text(list, 0, R.id.new_number)));
		assertEquals(0, fan("o202_01").getInt("unread"));

		// The fan opened from this list belongs to gh_0202: its profile shows that fan's nickname,
		// and the saved remark lands on o202_01.
		click(list, 0);
		AuthorChatActivity chat = (AuthorChatActivity) Stub.next(messages);
		shadowOf(chat).clickMenuItem(10);
		AuthorFansInfoActivity info = (AuthorFansInfoActivity) Stub.next(chat);
		Stub.waitFor(() -> "小美".equals(((TextView) info.findViewById(R.id.nick_name)).getText().toString()));
		((EditText) info.findViewById(R.id.sign_name)).setText("老顾客");
		shadowOf(info).clickMenuItem(10);
		Stub.waitFor(info::isFinishing);
		assertEquals("老顾客", fan("o202_01").getString("remark"));
	}

	@Test
	public void replyRefusesEmptyTextAndShowsTheServersRefusal() throws Exception {
		// The chat is built directly with id, nick_name, an empty headimgurl and the account as
		// extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthorChatActivity.class)
				.putExtra("id", "o201_07").putExtra("nick_name", "周杰").putExtra("headimgurl", "")
				.putExtra("account", account);
		AuthorChatActivity chat = Robolectric.buildActivity(AuthorChatActivity.class, intent).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) chat.findViewById(R.id.lv_chat);
		Stub.waitFor(() -> rows(list).getCount() == 1);
		EditText reply = (EditText) chat.findViewById(R.id.et_chat_content);
		// Only spaces count as empty and must be refused with a toast.
		reply.setText("  ");
		chat.findViewById(R.id.tv_chat_send).performClick();
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());

		reply.setText("还在吗");
		chat.findViewById(R.id.tv_chat_send).performClick();
		// The server's refusal text follows 发送失败; the field keeps the text, and o201_07 still has
		// its single stored message.
		Stub.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("发送失败"));
		assertEquals("发送失败 回复时间超过限制，粉丝48小时内未与公众号互动", ShadowToast.getTextOfLatestToast());
		assertEquals("还在吗", reply.getText().toString());
		assertEquals(1, messages("o201_07").size());
	}

	@Test
	public void massReplyGoesToAllActiveFansOrToTheChosenOne() throws Exception {
		openMessageTab();
		// The more popup's send-all entry opens the mass reply screen; menu item 10 with no fans
		// chosen must ask for fans.
		msg.findViewById(R.id.iv_msg_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ll_msg_allsend).performClick();
		AuthorInfiniteMessageActivity mass = (AuthorInfiniteMessageActivity) Stub.next(msg);
		TextView count = (TextView) mass.findViewById(R.id.tv_infinite_message_fans);
		shadowOf(mass).clickMenuItem(10);
		assertEquals("请选择要群发的粉丝", ShadowToast.getTextOfLatestToast());

		// The all button of a fresh selection reads 全选. Pressing it and confirming chooses all
		// four fans, and sending without content is refused.
		SelectAuthorFansActivity select = chooseFans(mass);
		assertEquals("全选", ((TextView) select.findViewById(R.id.tv_ads_details_all_choose)).getText().toString());
		select.findViewById(R.id.ll_add_material_btn).performClick();
		confirm(mass, select);
		assertEquals("4个粉丝", count.getText().toString());
		shadowOf(mass).clickMenuItem(10);
		assertEquals("请选择要群发的内容", ShadowToast.getTextOfLatestToast());
		// send returns the receivers of that text, so the four openids come back in stored order.
		assertEquals("[o201_01, o201_02, o201_03, o201_04]", send(mass, "周末活动通知").toString());

		// reopened in select-all mode, one fan unticked: the others only
		select = chooseFans(mass);
		assertEquals("取消全选", ((TextView) select.findViewById(R.id.tv_ads_details_all_choose)).getText().toString());
		String unticked = tap(select, 2);
		confirm(mass, select);
		assertEquals("3个粉丝", count.getText().toString());
		List<String> received = send(mass, "除了你");
		assertEquals(3, received.size());
		assertFalse(received.contains(unticked));

		// The first press leaves the button at 取消全选 and the second clears the selection, so
		// tapping row 2 then chooses that one fan alone.
		select = chooseFans(mass);
		select.findViewById(R.id.ll_add_material_btn).performClick();
		assertEquals("取消全选", ((TextView) select.findViewById(R.id.tv_ads_details_all_choose)).getText().toString());
		select.findViewById(R.id.ll_add_material_btn).performClick();
		String chosen = tap(select, 2);
		confirm(mass, select);
		assertEquals("1个粉丝", count.getText().toString());
		assertEquals("[" + chosen + "]", send(mass, "只通知你").toString());
	}

	/** A picture a file manager provides (a content Uri with no file path) is sent like one from the gallery. */
	@Test
	public void massReplySendsAPictureFromAFileManager() throws Exception {
		// Built directly here; fan 0 is chosen and the picture goes to that fan.
		AuthorInfiniteMessageActivity mass = Robolectric.buildActivity(AuthorInfiniteMessageActivity.class).setup().get();
		SelectAuthorFansActivity select = chooseFans(mass);
		String chosen = tap(select, 0);
		confirm(mass, select);
		Environment.getExternalStorageDirectory().mkdirs();
		mass.findViewById(R.id.iv_send_picture).performClick();
		Intent pick = shadowOf(mass).getNextStartedActivity();
		Uri picture = Uri.parse("content://com.example.files/root/photo.png");
		// registerInputStream makes the resolver open these bytes for the content uri, which has
		// no file path.
		shadowOf(mass.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream("图片".getBytes("UTF-8")));
		shadowOf(mass).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		// Toasts are reset so the wait matches a toast shown after the send; the fan's latest
		// stored message must be an image.
		ShadowToast.reset();
		shadowOf(mass).clickMenuItem(10);
		Stub.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> sent = messages(chosen);
		assertEquals("image", sent.get(sent.size() - 1).getString("msg_type"));
	}

	/** After a page whose fans all lack a head image, later pages still add their fans: fan selection, an account's messages. */
	@Test
	public void pagesAfterAPageOfFansWithoutHeadImageStillShow() throws Exception {
		// Three one-fan pages in order; only page 2's fan has no headimgurl key, because page()
		// leaves a null URL out.
		String head = "https://api.vendor.example/files/fan_o201_01.png";
		String[] pages = {page("1", "o201_01", head), page("2", "o201_02", null), page("3", "o201_03", head)};
		SelectAuthorFansActivity select;
		FansMessageActivity messages;
		// Both screens are created while page 1 is the answer, so their first loads take it.
		try (AutoCloseable first = Stub.answer("/api/getAccountMessageAction", pages[0])) {
			select = Robolectric.buildActivity(SelectAuthorFansActivity.class).setup().get();
			messages = Robolectric.buildActivity(FansMessageActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), FansMessageActivity.class).putExtra("account", account)).setup().get();
		}
		ListView fans = (ListView) select.findViewById(R.id.lv_weixin_ads);
		PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.plv_messages_list);
		// No footer is taken as the end of the selection load, and one row must be in the messages
		// list.
		Stub.waitFor(() -> fans.getFooterViewsCount() == 0 && rows(list).getCount() == 1);
		for (int i = 1; i < pages.length; i++) {
			try (AutoCloseable next = Stub.answer("/api/getAccountMessageAction", pages[i])) {
				// mOnScrollListener is AbsListView's private field. Scrolling to the last item and
				// then going idle makes the selection screen ask for the next page; the messages
				// list gets its next page by a pull up.
				AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(fans, "mOnScrollListener");
				scroll.onScroll(fans, 0, fans.getCount(), fans.getCount());
				scroll.onScrollStateChanged(fans, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				Stub.waitFor(() -> fans.getFooterViewsCount() == 0);
				pull(list, true);
			}
		}
		// Both end with two rows, and row 1 is o201_03, so page 3's fan is still added after page
		// 2.
		assertEquals(2, fans.getAdapter().getCount());
		assertEquals(2, rows(list).getCount());
		assertEquals("o201_03", text(list, 1, R.id.fans_nickname));
	}

	/** A row reused for a fan without a head image shows the default head, not the previous fan's picture. */
	@Test
	public void reusedRowOfAFanWithoutHeadImageDropsThePreviousPicture() throws Exception {
		String head = "https://api.vendor.example/files/fan_o201_01.png";
		FansMessageActivity messages;
		// One page with two fans: the first has a head URL, the second an empty one.
		try (AutoCloseable both = Stub.answer("/api/getAccountMessageAction", page("1", "o201_01", head, "o201_02", ""))) {
			messages = Robolectric.buildActivity(FansMessageActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), FansMessageActivity.class).putExtra("account", account)).setup().get();
		}
		PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.plv_messages_list);
		Stub.waitFor(() -> rows(list).getCount() == 2);
		ListView lv = list.getRefreshableView();
		// Row 0 is built once. After its picture is in the image loader's memory cache, it is
		// bound again into the same view to read the drawable, and row 1 bound into that view must
		// replace it.
		View row = rows(list).getView(0, null, lv);
		ImageView face = (ImageView) row.findViewById(R.id.fans_head);
		Stub.waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(head, ImageLoader.getInstance().getMemoryCache()).isEmpty());
		rows(list).getView(0, row, lv);
		Drawable picture = face.getDrawable();
		rows(list).getView(1, row, lv);
		assertNotSame(picture, face.getDrawable());
	}

	/** An account the backend reports as not authorised (errcode 1): the conversations and both fan lists offer authorisation and show the no-content view. */
	@Test
	public void listsOfAnUnauthorisedAccountOfferAuthorisation() throws Exception {
		// errcode 1 answers both the conversation and the fan list endpoints for the whole block.
		String refused = "{\"errcode\":1,\"msg\":\"公众号未授权\"}";
		try (AutoCloseable a = Stub.answer("/api/getAccountMessageAction", refused);
				AutoCloseable b = Stub.answer("/api/getFansListAction", refused)) {
			MainActivity main = (MainActivity) Stub.launch();
			main.findViewById(R.id.home_tab_msg).performClick();
			msg = (MessageActivity) main.getLocalActivityManager().getCurrentActivity();
			msg.findViewById(R.id.message_bar_fans).performClick();
			FansActivity fans = Robolectric.buildActivity(FansActivity.class, new Intent(msg, FansActivity.class)).setup().get();
			// The conversations fragment, the fans fragment and the standalone fans screen must
			// each show ll_article_nocontent and hide ll_msg_cont.
			View[] screens = {msg.getSupportFragmentManager().getFragments().get(0).getView(),
					msg.getSupportFragmentManager().getFragments().get(1).getView(), fans.getWindow().getDecorView()};
			for (View screen : screens) {
				Stub.waitFor(() -> screen.findViewById(R.id.ll_article_nocontent).getVisibility() == View.VISIBLE);
				assertEquals(View.GONE, screen.findViewById(R.id.ll_msg_cont).getVisibility());
			}
			// Three shown dialogs must contain tv_bind_reminder5, as many as the lists checked.
			assertEquals(3, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tv_bind_reminder5) != null).count());
		}
	}

	/** A malformed answer, or a conversation without its last message: the loading indicator goes and a pull ends (an account's messages, the Messages tab). */
	@Test
	public void conversationListsStopLoadingOnABadAnswer() throws Exception {
		// The two bodies are text that is not JSON and a row with no last_message. With each, no
		// IndicatorDialog may stay showing, and a pull down on both lists must end, since pull
		// waits until refreshing stops.
		for (String body : new String[]{"<html>", "{\"errcode\":0,\"data\":[{\"openid\":\"o201_01\",\"new_messages_count\":1}]}"}) {
			try (AutoCloseable bad = Stub.answer("/api/getAccountMessageAction", body)) {
				FansMessageActivity messages = Robolectric.buildActivity(FansMessageActivity.class,
						new Intent(RuntimeEnvironment.getApplication(), FansMessageActivity.class).putExtra("account", account)).setup().get();
				MainActivity main = (MainActivity) Stub.launch();
				main.findViewById(R.id.home_tab_msg).performClick();
				msg = (MessageActivity) main.getLocalActivityManager().getCurrentActivity();
				Stub.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof IndicatorDialog && d.isShowing()));
				pull((PullToRefreshListView) messages.findViewById(R.id.plv_messages_list), false);
				pull((PullToRefreshListView) msg.findViewById(R.id.plv_messages_list), false);
			}
		}
	}

	/** A fan whose profile has no sex code shows 未知. */
	@Test
	public void profileWithoutSexShowsUnknown() throws Exception {
		try (AutoCloseable noSex = Stub.answer("/api/getFansInfoAction", "{\"errcode\":0,\"info\":{\"nickname\":\"陈大明\"}}")) {
			AuthorFansInfoActivity info = Robolectric.buildActivity(AuthorFansInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					AuthorFansInfoActivity.class).putExtra("id", "o201_02").putExtra("account", account)).setup().get();
			Stub.waitFor(() -> "陈大明".equals(((TextView) info.findViewById(R.id.nick_name)).getText().toString()));
			assertEquals("未知", ((TextView) info.findViewById(R.id.sex)).getText().toString());
		}
	}

	/** The more menu dims the window while it is open, every time, and not before. */
	@Test
	public void moreMenuDimsTheWindowOnlyWhileOpen() throws Exception {
		openMessageTab();
		// After a 600 ms idle, the alpha must still be 1 before the menu is first opened.
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		assertEquals(1f, msg.getWindow().getAttributes().alpha, 0);
		// Two rounds: opening must dim to 0.8 at once, and closing followed by 300 ms must restore
		// 1, so a second opening dims again.
		for (int i = 0; i < 2; i++) {
			msg.findViewById(R.id.iv_msg_more).performClick();
			assertEquals(0.8f, msg.getWindow().getAttributes().alpha, 0);
			msg.findViewById(R.id.iv_msg_more).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
			assertEquals(1f, msg.getWindow().getAttributes().alpha, 0);
		}
	}

	/**
	 * Opens the selection screen from the mass screen's choose row, waits until its list has no
	 * footer, then requires four fans.
	 */
	private static SelectAuthorFansActivity chooseFans(Activity mass) throws Exception {
		mass.findViewById(R.id.ll_infinite_message_choose).performClick();
		SelectAuthorFansActivity select = (SelectAuthorFansActivity) Stub.next(mass);
		ListView fans = (ListView) select.findViewById(R.id.lv_weixin_ads);
		Stub.waitFor(() -> fans.getFooterViewsCount() == 0);
		assertEquals(4, fans.getAdapter().getCount());
		return select;
	}

	/** Writes the text and sends it; who received it. */
	private static List<String> send(Activity mass, String text) throws Exception {
		writeText(mass, text);
		ShadowToast.reset();
		shadowOf(mass).clickMenuItem(10);
		Stub.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		return receivers(text);
	}

	/** Taps a fan's row on the selection screen; its openid. */
	private static String tap(Activity select, int row) {
		// The row view is built fresh and its select area clicked; the openid comes from the
		// ViewHolder stored as the view's tag.
		ListView fans = (ListView) select.findViewById(R.id.lv_weixin_ads);
		View view = fans.getAdapter().getView(row, null, fans);
		view.findViewById(R.id.ll_item_fans_select).performClick();
		return ((SelectAuthorFansAdapter.ViewHolder) view.getTag()).hmData.get("openid");
	}

	private static void confirm(Activity mass, Activity select) {
		// Menu item 10 must finish the selection screen; its result goes to the mass screen with
		// the selection's own intent as the request.
		shadowOf(select).clickMenuItem(10);
		assertTrue(select.isFinishing());
		shadowOf(mass).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** The text screen, as the text icon opens it; its result fills the content shown. */
	private static void writeText(Activity mass, String text) throws Exception {
		// getNextStartedActivity takes the intent the icon started, and the editor is built from
		// it. Menu item 10 gives the editor's result, which, passed back, must show the text in
		// tv_send_content.
		mass.findViewById(R.id.iv_send_text).performClick();
		Intent request = shadowOf(mass).getNextStartedActivity();
		SendMessageTextActivity editor = Robolectric.buildActivity(SendMessageTextActivity.class, request).setup().get();
		((EditText) editor.findViewById(R.id.et_send_text)).setText(text);
		shadowOf(editor).clickMenuItem(10);
		shadowOf(mass).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(text, ((TextView) mass.findViewById(R.id.tv_send_content)).getText().toString());
	}

	/** A page of conversations as the backend sends it: pairs of openid (also the nickname) and head image URL (null: no key). */
	private static String page(String minTime, String... fans) throws Exception {
		// fans holds pairs: fans[i] is the openid and nickname, fans[i + 1] the head URL. putOpt
		// drops null, so page("2", "o201_02", null) gives fans_info without headimgurl, and an odd
		// count reads past the end. Every row has new_messages_count "0" and the same text last
		// message.
		JSONArray data = new JSONArray();
		for (int i = 0; i < fans.length; i += 2) {
			JSONObject info = new JSONObject().put("nickname", fans[i]).put("remark", "").putOpt("headimgurl", fans[i + 1]);
			data.put(new JSONObject().put("openid", fans[i]).put("new_messages_count", "0").put("fans_info", info)
					.put("last_message", new JSONObject().put("msg_type", "text").put("msg_content", "在吗").put("msg_create_time", "1500000000")));
		}
		return new JSONObject().put("errcode", 0).put("min_time", minTime).put("data", data).toString();
	}

	/** The rows the list's own adapter holds (without the pull header and footer), or null. */
	private static ListAdapter rows(PullToRefreshListView list) {
		// The inner ListView wraps its adapter once a header or footer is added; the result is
		// null when no adapter is set yet.
		ListAdapter a = list.getRefreshableView().getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** What a row's view shows in the given TextView ("" when hidden). */
	private static String text(PullToRefreshListView list, int row, int id) {
		// Each call builds a new row view, with no view given to reuse.
		TextView t = (TextView) rows(list).getView(row, null, list.getRefreshableView()).findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	private static void click(PullToRefreshListView list, int row) {
		ListView lv = list.getRefreshableView();
		// performItemClick positions count header views, so the row index is shifted by them: with
		// one header, row 0 is position 1.
		int position = lv.getHeaderViewsCount() + row;
		lv.performItemClick(rows(list).getView(row, null, lv), position, position);
	}

	/** A pull gesture: the listener the screen registered runs (a one-way list's own), and the list waits until the screen ends the refresh. */
	@SuppressWarnings("unchecked")
	private static void pull(PullToRefreshListView list, boolean up) throws Exception {
		// OnRefreshListener2 is the two-way listener. When it is null, the one-way
		// mOnRefreshListener runs whatever the direction; with neither set, the call fails with a
		// NullPointerException.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list);
		// setRefreshing(false) puts the list into refreshing without scrolling, so the final wait
		// returns only after the screen completes the refresh.
		list.setRefreshing(false);
		if (listener == null) {
			Field one = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			one.setAccessible(true);
			((PullToRefreshBase.OnRefreshListener<ListView>) one.get(list)).onRefresh(list);
		} else if (up) {
			listener.onPullUpToRefresh(list);
		} else {
			listener.onPullDownToRefresh(list);
		}
		Stub.waitFor(() -> !list.isRefreshing());
	}

	/**
	 * Returns the first fans entry of Stub.state() with this openid, or fails the test with an
	 * AssertionError naming it.
	 */
	private static JSONObject fan(String openid) throws Exception {
		JSONArray fans = Stub.state().getJSONArray("fans");
		for (int i = 0; i < fans.length(); i++) {
			if (fans.getJSONObject(i).getString("openid").equals(openid)) {
				return fans.getJSONObject(i);
			}
		}
		throw new AssertionError(openid);
	}

	/**
	 * All fan_messages entries of one fan in array order; tests read the last element as the
	 * newest.
	 */
	private static List<JSONObject> messages(String openid) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		JSONArray all = Stub.state().getJSONArray("fan_messages");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("openid").equals(openid)) {
				list.add(all.getJSONObject(i));
			}
		}
		return list;
	}

	/**
	 * Openids of fan_messages entries with exactly this content and sender gh_0201, in array
	 * order, with duplicates kept.
	 */
	private static List<String> receivers(String content) throws Exception {
		List<String> list = new ArrayList<>();
		JSONArray all = Stub.state().getJSONArray("fan_messages");
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			if (m.getString("msg_content").equals(content) && m.getString("sender").equals("gh_0201")) {
				list.add(m.getString("openid"));
			}
		}
		return list;
	}
}
