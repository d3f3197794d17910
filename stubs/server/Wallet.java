/*
 * Part of the server stand-in (see StubServer): the Wallet endpoints -- each user's coins and money,
 * their bills, the Alipay account, withdrawals, exchanges between money and coins (1元 = 10金币),
 * recharge (billing: the stand-in only opens an order and answers unpaid), help entries and feedback.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Wallet {
	static final int PAGE = 10;
	static final int COINS_PER_YUAN = 10;

	public static void register() {
		StubServer.route("/api/getAccountCoin", Wallet::accountCoin);
		StubServer.route("/api/getMoneyList", req -> bills(req, "money"));
		StubServer.route("/api/getCoinList", req -> bills(req, "coin"));
		StubServer.route("/api/getCoinOrderDetails", Wallet::orderDetails);
		StubServer.route("/api/getAlipayAccount", Wallet::alipayAccount);
		StubServer.route("/api/setAlipayAccount", Wallet::setAlipayAccount);
		StubServer.route("/api/getFounds", Wallet::withdraw);
		StubServer.route("/api/exchangeCoin", Wallet::exchange);
		StubServer.route("/api/recharge", Wallet::recharge);
		StubServer.route("/api/getHelpList", Wallet::helpList);
		StubServer.route("/api/addUserQuestion", Wallet::addQuestion);
		StubServer.route("/api/gainUserQuestionList", Wallet::questions);
	}

	/** The user's wallet, created empty on first use. */
	static JsonObject wallet(JsonObject user) {
		String id = Json.str(user, "id");
		JsonObject w = State.find("wallets", "user_id", id);
		if (w == null) {
			w = new JsonObject();
			w.addProperty("user_id", id);
			w.addProperty("enable_number", 0);
			w.addProperty("total_pay_number", 0);
			w.addProperty("freeze_number", 0);
			w.addProperty("give_number", 0);
			w.addProperty("enable_money", "0.00");
			w.addProperty("freeze_money", "0.00");
			State.array("wallets").add(w);
		}
		return w;
	}

	static BigDecimal money(JsonObject o, String key) {
		String v = Json.str(o, key);
		return new BigDecimal(v.isEmpty() ? "0" : v).setScale(2, RoundingMode.HALF_UP);
	}

	static int coins(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsInt() : 0;
	}

	/** A positive amount, or null when the text is no number or not above zero. */
	static BigDecimal amount(String text) {
		try {
			BigDecimal v = new BigDecimal(text.trim());
			return v.signum() > 0 ? v : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Adds a bill row; kind "money" or "coin". */
	static JsonObject bill(JsonObject user, String kind, int type, String remark, String pay, String income) {
		JsonObject b = new JsonObject();
		int id = State.nextId("wallet_bills");
		b.addProperty("id", String.valueOf(id));
		b.addProperty("user_id", Json.str(user, "id"));
		b.addProperty("kind", kind);
		b.addProperty("order_id", (kind.equals("money") ? "M" : "C") + new SimpleDateFormat("yyMMdd").format(new Date()) + id);
		b.addProperty("type", type);
		b.addProperty("remark", remark);
		b.addProperty("pay", pay);
		b.addProperty("income", income);
		b.addProperty("create_time", now());
		State.array("wallet_bills").add(b);
		return b;
	}

	private static JsonElement accountCoin(Req req) {
		JsonObject w = wallet(req.user());
		JsonObject coin = new JsonObject();
		coin.addProperty("enable_number", coins(w, "enable_number"));
		coin.addProperty("total_pay_number", coins(w, "total_pay_number"));
		coin.addProperty("freeze_number", coins(w, "freeze_number"));
		coin.addProperty("total_number", coins(w, "enable_number") + coins(w, "freeze_number"));
		coin.addProperty("give_number", coins(w, "give_number"));
		JsonObject account = new JsonObject();
		account.addProperty("enable_money", money(w, "enable_money").toPlainString());
		account.addProperty("freeze_money", money(w, "freeze_money").toPlainString());
		account.addProperty("total_money", money(w, "enable_money").add(money(w, "freeze_money")).toPlainString());
		JsonObject o = Json.ok("userCoin", coin);
		o.add("userAccount", account);
		return o;
	}

	/** The user's bills of one kind, newest first, filtered by type (0 = all) and, for coins, by order number. */
	private static JsonElement bills(Req req, String kind) {
		String user = Json.str(req.user(), "id");
		int type = req.intParam("type", 0);
		String orderId = req.param("orderId").trim();
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement e : State.filter("wallet_bills", "user_id", user)) {
			JsonObject b = e.getAsJsonObject();
			if (Json.str(b, "kind").equals(kind) && (type == 0 || coins(b, "type") == type)
					&& Json.str(b, "order_id").toUpperCase().contains(orderId.toUpperCase())) {
				rows.add(b);
			}
		}
		rows.sort((a, b) -> {
			int c = Json.str(b, "create_time").compareTo(Json.str(a, "create_time"));
			return c != 0 ? c : Integer.parseInt(Json.str(b, "id")) - Integer.parseInt(Json.str(a, "id"));
		});
		JsonArray all = new JsonArray();
		for (JsonObject b : rows) {
			all.add(Json.pick(b, "id", "type", "remark", "pay", "income", "create_time", "fee"));
		}
		JsonObject o = Json.ok("data", Json.page(all, req.intParam("page", 1), PAGE));
		o.addProperty("total", all.size());
		return o;
	}

	/** One bill of the user: type 0 a money bill, otherwise a coin bill. */
	private static JsonElement orderDetails(Req req) {
		JsonObject b = State.find("wallet_bills", "id", req.param("id"));
		String kind = req.intParam("type", 0) == 0 ? "money" : "coin";
		if (b == null || !Json.str(b, "user_id").equals(Json.str(req.user(), "id")) || !Json.str(b, "kind").equals(kind)) {
			return Json.error(1, "账单不存在");
		}
		return Json.ok("data", Json.pick(b, "id", "order_id", "type", "remark", "pay", "income", "create_time", "fee"));
	}

	private static JsonElement alipayAccount(Req req) {
		JsonObject card = State.find("alipay_cards", "user_id", Json.str(req.user(), "id"));
		JsonObject o = Json.ok();
		o.addProperty("flag", card == null ? 1 : 0);
		if (card != null) {
			o.add("userCard", Json.pick(card, "id", "card_num", "truename"));
		}
		return o;
	}

	/** Binds the account (one a user: a new one replaces the old). An Alipay account is an e-mail or an 11-digit phone. */
	private static JsonElement setAlipayAccount(Req req) {
		JsonObject user = req.user();
		String name = req.param("truename").trim();
		String num = req.param("cardNum").trim();
		if (name.isEmpty() || num.isEmpty()) {
			return Json.error(1, "请完善账号信息");
		}
		if (!num.matches("[^@\\s]{3,}@[^@\\s]+\\.[^@\\s]+") && !num.matches("1\\d{10}")) {
			return Json.error(2, "支付宝账号格式不正确");
		}
		JsonObject card = State.find("alipay_cards", "user_id", Json.str(user, "id"));
		if (card == null) {
			card = new JsonObject();
			card.addProperty("id", String.valueOf(State.nextId("alipay_cards")));
			card.addProperty("user_id", Json.str(user, "id"));
			State.array("alipay_cards").add(card);
		}
		card.addProperty("card_num", num);
		card.addProperty("truename", name);
		return Json.ok();
	}

	/** Withdraws a whole-yuan amount (at least 50) to the user's bound account; Alipay keeps 0.6%. */
	private static JsonElement withdraw(Req req) {
		JsonObject user = req.user();
		JsonObject card = State.find("alipay_cards", "user_id", Json.str(user, "id"));
		if (card == null || !Json.str(card, "id").equals(req.param("cardId"))) {
			return Json.error(1, "请先设置支付宝账号");
		}
		BigDecimal amount = amount(req.param("amount"));
		if (amount == null || amount.compareTo(new BigDecimal(50)) < 0) {
			return Json.error(2, "提现金额不能低于50元");
		}
		JsonObject w = wallet(user);
		BigDecimal left = money(w, "enable_money").subtract(amount);
		if (left.signum() < 0) {
			return Json.error(3, "账户余额不足");
		}
		w.addProperty("enable_money", left.toPlainString());
		String pay = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
		bill(user, "money", 80, "提现到支付宝", pay, "0.00")
				.addProperty("fee", amount.multiply(new BigDecimal("0.006")).setScale(2, RoundingMode.HALF_UP).toPlainString());
		return Json.ok();
	}

	/** type 0: whole yuan into coins; type 1: coins (a multiple of 10) into money. */
	private static JsonElement exchange(Req req) {
		JsonObject user = req.user();
		JsonObject w = wallet(user);
		BigDecimal amount = amount(req.param("amount"));
		if (amount == null || amount.stripTrailingZeros().scale() > 0) {
			return Json.error(1, "请输入正确的数量");
		}
		int n = amount.intValue();
		if (req.intParam("type", 0) == 0) {
			BigDecimal left = money(w, "enable_money").subtract(amount);
			if (left.signum() < 0) {
				return Json.error(2, "账户余额不足");
			}
			w.addProperty("enable_money", left.toPlainString());
			w.addProperty("enable_number", coins(w, "enable_number") + n * COINS_PER_YUAN);
			bill(user, "money", 95, "人民币兑换金币", n + ".00", "0.00");
			bill(user, "coin", 20, "人民币兑换金币", "0", String.valueOf(n * COINS_PER_YUAN));
		} else {
			if (n % COINS_PER_YUAN != 0) {
				return Json.error(3, "金币数须为" + COINS_PER_YUAN + "的整数倍");
			}
			if (n > coins(w, "enable_number")) {
				return Json.error(2, "金币余额不足");
			}
			String yuan = new BigDecimal(n / COINS_PER_YUAN).setScale(2).toPlainString();
			w.addProperty("enable_number", coins(w, "enable_number") - n);
			w.addProperty("enable_money", money(w, "enable_money").add(new BigDecimal(yuan)).toPlainString());
			bill(user, "coin", 80, "金币兑换人民币", String.valueOf(n), "0");
			bill(user, "money", 90, "金币兑换人民币", "0.00", yuan);
		}
		return Json.ok();
	}

	/** Billing stand-in: opens an order and answers it unpaid; the balance stays as it was. */
	private static JsonElement recharge(Req req) {
		JsonObject user = req.user();
		BigDecimal amount = amount(req.param("amount"));
		if (amount == null) {
			return Json.error(1, "请输入充值金额");
		}
		JsonObject order = new JsonObject();
		String id = String.valueOf(State.nextId("recharge_orders"));
		order.addProperty("id", id);
		order.addProperty("user_id", Json.str(user, "id"));
		order.addProperty("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
		order.addProperty("paid", 0);
		order.addProperty("create_time", now());
		State.array("recharge_orders").add(order);
		JsonObject o = Json.ok();
		o.addProperty("order_id", id);
		o.addProperty("paid", 0);
		o.addProperty("msg", "订单未支付");
		return o;
	}

	/** Entries of one help category; category 0 holds the categories themselves. */
	private static JsonElement helpList(Req req) {
		JsonArray all = new JsonArray();
		for (JsonElement e : State.filter("help_entries", "category_id", req.param("categoryId"))) {
			all.add(Json.pick(e.getAsJsonObject(), "id", "title", "content"));
		}
		return Json.ok("data", Json.page(all, req.intParam("page", 1), PAGE));
	}

	/** Stores a question of this client (and of the user when logged in); the device info stays at the end of its content. */
	private static JsonElement addQuestion(Req req) {
		String content = req.param("content");
		if (content.trim().isEmpty()) {
			return Json.error(1, "说点什么吧~");
		}
		JsonObject user = State.userOfToken(req.token);
		JsonObject q = new JsonObject();
		q.addProperty("id", String.valueOf(State.nextId("questions")));
		q.addProperty("client_id", req.param("clientId"));
		q.addProperty("user_id", user == null ? "" : Json.str(user, "id"));
		q.addProperty("content", content + req.param("deviceInfo"));
		q.addProperty("contact", req.param("contact"));
		q.addProperty("create_time", now());
		q.addProperty("is_replied", "0");
		q.addProperty("reply_time", "");
		q.addProperty("reply", "");
		State.array("questions").add(q);
		return Json.ok();
	}

	/** The questions of this client or of the logged-in user, newest first. */
	private static JsonElement questions(Req req) {
		String client = req.param("clientId");
		JsonObject user = State.userOfToken(req.token);
		String userId = user == null ? "" : Json.str(user, "id");
		JsonArray all = new JsonArray();
		JsonArray list = State.array("questions");
		for (int i = list.size() - 1; i >= 0; i--) {
			JsonObject q = list.get(i).getAsJsonObject();
			if ((!client.isEmpty() && client.equals(Json.str(q, "client_id")))
					|| (!userId.isEmpty() && userId.equals(Json.str(q, "user_id")))) {
				all.add(Json.pick(q, "id", "create_time", "content", "is_replied", "reply_time", "reply"));
			}
		}
		JsonObject o = Json.ok("data", Json.page(all, req.intParam("page", 1), PAGE));
		o.addProperty("total", all.size());
		return o;
	}
}
