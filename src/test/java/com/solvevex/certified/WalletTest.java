/*
 * Exercises the wallet screens of user 10001 under Robolectric against the Stub server, after
 * setUp logs in through WxbHttpComponent before any screen is built. Some tests reach screens
 * through the app's own navigation with Stub.next; others build them directly with the extras they
 * read, where type 0 means money and 1 means coins. Values are read back from fragment views
 * through page and text, from list adapters through rows, and from server state through wallet.
 * account holds the controller openWallet builds, so a test can pause and resume it to reload the
 * balances after an exchange or withdrawal.
 */
package com.solvevex.certified;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvevex.certified.activity.expand_activity.MyAccountActivity;
import com.solvevex.certified.activity.expand_activity.SetAlipayAccountActivity;
import com.solvevex.certified.activity.expand_activity.UseCoinListActivity;
import com.solvevex.certified.activity.expand_activity.WithdrawFundsActivity;
import com.solvevex.certified.api.WxbHttpComponent;
import com.solvevex.certified.fragment.MyCoinFragment;
import com.solvevex.certified.fragment.MyMoneyFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet of user 10001: balances, bills, Alipay and withdrawals, exchanges, recharge. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
	/**
	 * Set only by openWallet; tests that build the wallet in another way must not use it.
	 */
	private ActivityController<MyAccountActivity> account;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		// The session has to exist before any wallet screen loads its data from the server.
		WxbHttpComponent.getInstance().login("13800000001", "123456");
	}

	@Test
	public void walletShowsBalancesBillsAndBillDetails() throws Exception {
		MainActivity main = (MainActivity) Stub.launch();
		main.findViewById(R.id.home_tab_me).performClick();
		// The me tab runs as a child activity of MainActivity, so it is taken from the
		// LocalActivityManager.
		Activity me = main.getLocalActivityManager().getCurrentActivity();
		me.findViewById(R.id.tv_me_account).performClick();
		MyAccountActivity wallet = (MyAccountActivity) Stub.next(me);
		// Both fragments load separately; the wallet is ready once the money page shows 268.50 and
		// the coin page shows 1200.
		Stub.waitFor(() -> text(page(wallet, MyMoneyFragment.class), R.id.tv_enable_money).equals("268.50")
				&& text(page(wallet, MyCoinFragment.class), R.id.tv_enable_money).equals("1200"));
		assertEquals("20.00", text(page(wallet, MyMoneyFragment.class), R.id.tv_money_ice));
		// Total is usable plus frozen: 268.50 + 20.00 = 288.50.
		assertEquals("288.50", text(page(wallet, MyMoneyFragment.class), R.id.tv_money_remain));
		assertEquals("（含200赠送）", text(page(wallet, MyCoinFragment.class), R.id.tv_give_money));
		// For coins the total, 1250, is shown apart from the usable 1200, and the label notes how
		// much of it was given.
		assertEquals("1250", text(page(wallet, MyCoinFragment.class), R.id.tv_money_remain));

		// Menu item 10 opens the bills of the page that is shown; page 0 is money, so these are
		// the money bills.
		shadowOf(wallet).clickMenuItem(10);
		UseCoinListActivity money = (UseCoinListActivity) Stub.next(wallet);
		assertEquals("人民币账单", money.getTitle().toString());
		BaseAdapter rows = rows(money);
		Stub.waitFor(() -> rows.getCount() == 10);
		View first = rows.getView(0, null, null);
		assertEquals("5月", text(first, R.id.tv_coinlist_month));
		assertEquals("推广赚取", text(first, R.id.tv_coin_title));
		assertEquals("+49.00", text(first, R.id.tv_coin_num));
		// Row 3 is a withdrawal, whose amount carries its fee; the same bill's detail below shows
		// that fee again.
		assertEquals("-50.00（手续费0.30元）", text(rows.getView(3, null, null), R.id.tv_coin_num));
		// Rows carry a month label, which changes by row 5.
		assertEquals("4月", text(rows.getView(5, null, null), R.id.tv_coinlist_month));

		rows.getView(3, null, null).findViewById(R.id.rl_coin_list).performClick();
		Activity details = Stub.next(money);
		Stub.waitFor(() -> text(details.getWindow().getDecorView(), R.id.tv_order_id).equals("M24050608"));
		assertEquals("-50.00元", text(details.getWindow().getDecorView(), R.id.tv_order_amount));
		assertEquals("0.30元", text(details.getWindow().getDecorView(), R.id.tv_order_fee));

		((android.support.v4.view.ViewPager) wallet.findViewById(R.id.vp_my_account)).setCurrentItem(1);
		shadowOf(wallet).clickMenuItem(10);
		UseCoinListActivity coins = (UseCoinListActivity) Stub.next(wallet);
		assertEquals("金币账单", coins.getTitle().toString());
		Stub.waitFor(() -> rows(coins).getCount() == 5);
		assertEquals("+200", text(rows(coins).getView(1, null, null), R.id.tv_coin_num));
	}

	@Test
	public void billsPageToTheEndAndSearchesFilterThem() throws Exception {
		ActivityController<UseCoinListActivity> bills = Robolectric.buildActivity(UseCoinListActivity.class,
				new Intent().putExtra("type", 0)).create();
		UseCoinListActivity money = bills.get();
		ListView list = (ListView) money.findViewById(R.id.fans_list);
		// With no rows yet, position 0 of the wrapped adapter is the footer, so its text view is
		// kept for the checks that follow.
		TextView footer = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_load_more);
		bills.start().resume().visible();
		Stub.waitFor(() -> rows(money).getCount() == 10);
		scrollToEnd(list);
		// The first page gives 10 bills and the second gives 1.
		Stub.waitFor(() -> rows(money).getCount() == 11);
		scrollToEnd(list);
		// A third scroll finds nothing, and the footer switches to the no-more-data text; the
		// count stays 11.
		Stub.waitFor(() -> footer.getText().toString().equals(money.getString(R.string.load_no_data)));
		assertEquals(11, rows(money).getCount());
		View last = rows(money).getView(10, null, null);
		assertEquals("新用户赠送", text(last, R.id.tv_coin_title));
		assertEquals("3月", text(last, R.id.tv_coinlist_month));

		shadowOf(money).clickMenuItem(10);
		Activity search = Stub.next(money);
		// In the search screen, tv_arc_7 opens the frozen bills, whose single row shows -- as its
		// amount.
		search.findViewById(R.id.tv_arc_7).performClick();
		UseCoinListActivity frozen = (UseCoinListActivity) Stub.next(search);
		assertEquals("冻结账单", frozen.getTitle().toString());
		Stub.waitFor(() -> rows(frozen).getCount() == 1);
		assertEquals("--", text(rows(frozen).getView(0, null, null), R.id.tv_coin_num));

		UseCoinListActivity coins = Robolectric.buildActivity(UseCoinListActivity.class,
				new Intent().putExtra("type", 1)).setup().get();
		shadowOf(coins).clickMenuItem(10);
		Activity coinSearch = Stub.next(coins);
		EditText box = (EditText) coinSearch.findViewById(R.id.et_article_search);
		box.setText("c24051215");
		// The IME search action on the box searches by order number and opens a list titled after
		// it.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		UseCoinListActivity found = (UseCoinListActivity) Stub.next(coinSearch);
		assertEquals("c24051215的账单", found.getTitle().toString());
		Stub.waitFor(() -> rows(found).getCount() == 1);
		assertEquals("人民币兑换金币", text(rows(found).getView(0, null, null), R.id.tv_coin_title));
	}

	@Test
	public void bindAlipayAccountAndWithdrawToIt() throws Exception {
		MyAccountActivity wallet = openWallet();
		page(wallet, MyMoneyFragment.class).findViewById(R.id.rl_me_getfans).performClick();
		WithdrawFundsActivity withdraw = (WithdrawFundsActivity) Stub.next(wallet);
		// No Alipay account is bound yet, so the screen shows its no-account panel.
		Stub.waitFor(() -> withdraw.findViewById(R.id.ll_no_alipay).getVisibility() == View.VISIBLE);

		withdraw.findViewById(R.id.tv_alipay_set).performClick();
		Intent bind = shadowOf(withdraw).getNextStartedActivity();
		// The bind screen is built from the intent withdraw started, so it gets the same extras.
		SetAlipayAccountActivity set = Robolectric.buildActivity(SetAlipayAccountActivity.class, bind).setup().get();
		((EditText) set.findViewById(R.id.et_exchange_account)).setText("13912345678");
		set.findViewById(R.id.tv_exchange).performClick();
		// Without the name the account is refused locally, before any request is made.
		assertEquals("请完善账号信息", ShadowToast.getTextOfLatestToast());
		((EditText) set.findViewById(R.id.et_exchange_name)).setText("张三");
		set.findViewById(R.id.tv_exchange).performClick();
		Stub.waitFor(set::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertEquals("13912345678", Stub.state().getJSONArray("alipay_cards").getJSONObject(0).getString("card_num"));

		// Delivering RESULT_OK by hand makes the withdraw screen load the bound account again.
		shadowOf(withdraw).receiveResult(bind, Activity.RESULT_OK, null);
		// The account shows masked, keeping its first 3 and last 4 digits, followed by the name.
		Stub.waitFor(() -> text(withdraw.getWindow().getDecorView(), R.id.tv_alipay_account).equals("139***5678（张三）"));
		((EditText) withdraw.findViewById(R.id.et_exchange_money)).setText("100");
		// The fee is 0.6% of the amount: 100 costs 0.60, so 99.40 arrives.
		assertTrue(text(withdraw.getWindow().getDecorView(), R.id.tv_exchange_money).endsWith("0.60元，实际到账为：99.40元"));
		withdraw.findViewById(R.id.tv_exchange).performClick();
		Stub.waitFor(withdraw::isFinishing);
		assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
		// 268.50 - 100 = 168.50 on the server.
		assertEquals("168.50", wallet(Stub.state()).getString("enable_money"));

		account.pause().resume();
		// Resuming the wallet reloads the balance, which must show the new amount.
		Stub.waitFor(() -> text(page(wallet, MyMoneyFragment.class), R.id.tv_enable_money).equals("168.50"));
	}

	@Test
	public void withdrawalAndBindingErrorsAreShown() throws Exception {
		WithdrawFundsActivity withdraw = Robolectric.buildActivity(WithdrawFundsActivity.class,
				new Intent().putExtra("type", 0).putExtra("money", 268.5)).setup().get();
		Stub.waitFor(() -> withdraw.findViewById(R.id.ll_no_alipay).getVisibility() == View.VISIBLE);
		EditText amount = (EditText) withdraw.findViewById(R.id.et_exchange_money);
		amount.setText("300");
		withdraw.findViewById(R.id.tv_exchange).performClick();
		// The local checks run in turn: 300 exceeds 268.5, and 49 is below the minimum of 50.
		assertEquals("账户余额不足", ShadowToast.getTextOfLatestToast());
		amount.setText("49");
		withdraw.findViewById(R.id.tv_exchange).performClick();
		assertEquals("提现金额不能低于50元", ShadowToast.getTextOfLatestToast());
		amount.setText("60");
		withdraw.findViewById(R.id.tv_exchange).performClick();
		// 60 passes the local checks, so the server answers; its refusal is shown as a toast, and
		// neither the screen nor the balance changes.
		Stub.waitFor(() -> "提现失败1".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(withdraw.isFinishing());
		assertEquals("268.50", wallet(Stub.state()).getString("enable_money"));

		SetAlipayAccountActivity set = Robolectric.buildActivity(SetAlipayAccountActivity.class).setup().get();
		((EditText) set.findViewById(R.id.et_exchange_account)).setText("zhang");
		((EditText) set.findViewById(R.id.et_exchange_name)).setText("张三");
		set.findViewById(R.id.tv_exchange).performClick();
		// The server refuses this account, its message is shown, and no card is stored.
		Stub.waitFor(() -> "设置失败2".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, Stub.state().getJSONArray("alipay_cards").length());
	}

	@Test
	public void exchangeMoneyIntoCoinsAndRechargeStaysUnpaid() throws Exception {
		MyAccountActivity wallet = openWallet();
		page(wallet, MyMoneyFragment.class).findViewById(R.id.rl_me_account).performClick();
		Activity exchange = Stub.next(wallet);
		// The money exchange screen shows the usable balance it was given.
		assertEquals("可用余额268.5元", text(exchange.getWindow().getDecorView(), R.id.tv_exchange_tips));
		((EditText) exchange.findViewById(R.id.et_exchange_money)).setText("20");
		exchange.findViewById(R.id.tv_exchange).performClick();
		Stub.waitFor(exchange::isFinishing);
		assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
		JSONObject w = wallet(Stub.state());
		assertEquals("248.50", w.getString("enable_money"));
		// Money buys coins at 10 per unit: 20 moves the balance from 268.50 to 248.50 and the
		// coins from 1200 to 1400.
		assertEquals(1400, w.getInt("enable_number"));
		account.pause().resume();
		Stub.waitFor(() -> text(page(wallet, MyMoneyFragment.class), R.id.tv_enable_money).equals("248.50")
				&& text(page(wallet, MyCoinFragment.class), R.id.tv_enable_money).equals("1400"));

		page(wallet, MyMoneyFragment.class).findViewById(R.id.rl_me_addfans).performClick();
		Activity recharge = Stub.next(wallet);
		((EditText) recharge.findViewById(R.id.et_recharge_money)).setText("100");
		recharge.findViewById(R.id.tv_recharge).performClick();
		// The recharge order is created but left unpaid, so the balance stays as it was and the
		// screen stays open.
		Stub.waitFor(() -> "订单未支付，充值未到账".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, Stub.state().getJSONArray("recharge_orders").getJSONObject(0).getInt("paid"));
		assertEquals("248.50", wallet(Stub.state()).getString("enable_money"));
		assertFalse(recharge.isFinishing());
	}

	@Test
	public void exchangeCoinsIntoMoneyChecksAmounts() throws Exception {
		MyAccountActivity wallet = openWallet();
		page(wallet, MyCoinFragment.class).findViewById(R.id.rl_me_account).performClick();
		Activity exchange = Stub.next(wallet);
		assertEquals("可用金币1200个", text(exchange.getWindow().getDecorView(), R.id.tv_exchange_tips));
		EditText amount = (EditText) exchange.findViewById(R.id.et_exchange_money);
		exchange.findViewById(R.id.tv_exchange).performClick();
		// The checks run in order: an empty amount, 2000 above the 1200 held, then 15, which the
		// server refuses because it is not a multiple of 10.
		assertEquals("请输入兑换数量", ShadowToast.getTextOfLatestToast());
		amount.setText("2000");
		exchange.findViewById(R.id.tv_exchange).performClick();
		assertEquals("金币余额不足", ShadowToast.getTextOfLatestToast());
		amount.setText("15");
		exchange.findViewById(R.id.tv_exchange).performClick();
		Stub.waitFor(() -> "兑换失败金币数须为10的整数倍".equals(ShadowToast.getTextOfLatestToast()));
		amount.setText("100");
		exchange.findViewById(R.id.tv_exchange).performClick();
		Stub.waitFor(exchange::isFinishing);
		JSONObject w = wallet(Stub.state());
		assertEquals("278.50", w.getString("enable_money"));
		// 100 coins give 10 at the same rate of 10 to 1, so the balance goes from 268.50 to 278.50
		// and the coins to 1100.
		assertEquals(1100, w.getInt("enable_number"));
	}

	@Test
	public void aBillPageThatFailsSaysSoAndIsAskedForAgain() throws Exception {
		ActivityController<UseCoinListActivity> bills = Robolectric.buildActivity(UseCoinListActivity.class,
				new Intent().putExtra("type", 0)).create();
		UseCoinListActivity money = bills.get();
		ListView list = (ListView) money.findViewById(R.id.fans_list);
		// Taken before start(), so position 0 is the footer view.
		View footer = list.getAdapter().getView(0, null, list);
		bills.start().resume().visible();
		Stub.waitFor(() -> rows(money).getCount() == 10);
		try (AutoCloseable offline = Stub.answer("/api/getMoneyList", null)) {
			scrollToEnd(list);
			Stub.waitFor(() -> text(footer, R.id.tv_load_more).equals("加载失败"));
		}
		// A failed page sets the footer to its failure text and hides its progress bar.
		assertEquals(View.GONE, footer.findViewById(R.id.pb_load_progress).getVisibility());
		scrollToEnd(list);
		// Once the override is gone, the next scroll asks for the same page again and gets the
		// 11th bill.
		Stub.waitFor(() -> rows(money).getCount() == 11);
	}

	@Test
	public void withdrawalScreenEndsItsIndicatorOnABadReply() throws Exception {
		WithdrawFundsActivity withdraw;
		try (AutoCloseable bad = Stub.answer("/api/getAlipayAccount", "<html>")) {
			withdraw = Robolectric.buildActivity(WithdrawFundsActivity.class,
					new Intent().putExtra("type", 0).putExtra("money", 268.5)).setup().get();
			// An HTML reply to the account lookup must still close every dialog.
			Stub.waitFor(WalletTest::noDialogShowing);
		}
		((EditText) withdraw.findViewById(R.id.et_exchange_money)).setText("60");
		try (AutoCloseable bad = Stub.answer("/api/getFounds", "<html>")) {
			withdraw.findViewById(R.id.tv_exchange).performClick();
			// An HTML reply to the withdrawal shows the failure toast and leaves no dialog open.
			Stub.waitFor(() -> "提现失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertTrue(noDialogShowing());
	}

	@Test
	public void walletPagesEndTheirIndicatorsOnABadReply() throws Exception {
		try (AutoCloseable bad = Stub.answer("/api/getAccountCoin", "<html>")) {
			ActivityController<MyAccountActivity> wallet = Robolectric.buildActivity(MyAccountActivity.class).setup();
			Stub.waitFor(WalletTest::noDialogShowing);
			int shown = ShadowDialog.getShownDialogs().size();
			// With COIN_CHANGE set, resuming shows exactly one more dialog, the coin page's
			// reload, which the bad reply must also close.
			MyCoinFragment.COIN_CHANGE = 1;
			wallet.pause().resume();
			assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
			Stub.waitFor(WalletTest::noDialogShowing);
		}
	}

	/**
	 * Looks at every dialog shown so far; returns true when none of them is still showing,
	 * including when none was ever shown.
	 */
	private static boolean noDialogShowing() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				return false;
			}
		}
		return true;
	}

	private static void scrollToEnd(ListView list) {
		// Reports the last row as visible; list.getCount() includes the footer. The following
		// state 0 is SCROLL_STATE_IDLE, which starts the next page.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
	}

	private MyAccountActivity openWallet() throws Exception {
		account = Robolectric.buildActivity(MyAccountActivity.class).setup();
		MyAccountActivity wallet = account.get();
		// Waits for both pages to load, so callers start from the seed balances 268.50 and 1200.
		Stub.waitFor(() -> text(page(wallet, MyMoneyFragment.class), R.id.tv_enable_money).equals("268.50")
				&& text(page(wallet, MyCoinFragment.class), R.id.tv_enable_money).equals("1200"));
		return wallet;
	}

	/** The view of the wallet's page of this class. */
	static View page(MyAccountActivity wallet, Class<? extends Fragment> type) {
		// Returns the first attached fragment of that class; a missing page fails the test with an
		// AssertionError rather than returning null.
		for (Fragment f : wallet.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError(type + " not shown");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static BaseAdapter rows(Activity activity) {
		ListAdapter a = ((ListView) activity.findViewById(R.id.fans_list)).getAdapter();
		// The bill list wraps its adapter in a HeaderViewListAdapter for the footer; unwrapping it
		// gives counts of bills only.
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	static JSONObject wallet(JSONObject state) throws Exception {
		// The wallet of the logged-in user is the first entry of the server's wallets array.
		return state.getJSONArray("wallets").getJSONObject(0);
	}
}
