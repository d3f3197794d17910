/*
 * Part of the server stand-in (see StubServer): users, sessions, QQ sign-in and phone binding, and the
 * public accounts they authorised. Also the stand-in for WeChat's authorisation QR (mp.weixin.qq.com,
 * a sign-in service that can't be had here): the backend hands out a QR session, the app polls
 * /safe/safeuuid, and a scan is made by POST https://mp.weixin.qq.com/stub/scan (uuid, wx_origin_id of
 * an account of the backend's data, reauth 1 for a scan that grants too few permissions); the poll then
 * answers 405 with a redirect to the backend's callback /api/getLoginWxId, which authorises the account.
 * Verification codes are not sent anywhere: they are kept in the state under "auth_codes".
 * An account's QR card (http://open.weixin.qq.com/qr/code/?username=...) is a QR code of the username,
 * made by ZXing.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.UUID;

public class Accounts {
	private static final String MP = "mp.weixin.qq.com";
	private static final Random random = new Random();

	public static void register() {
		StubServer.route("/api/login", Accounts::login);
		StubServer.route("/api/getMpWechatList", req -> Json.ok("data", accountsOf(req.user())));
		StubServer.route("/api/pushToken", req -> {
			JsonObject row = new JsonObject();
			row.addProperty("user_id", Json.str(req.user(), "id"));
			row.addProperty("client_id", req.param("clientId"));
			State.array("push_tokens").add(row);
			return Json.ok();
		});
		StubServer.route("/client/androidversion", req -> State.root.get("client_version"));

		StubServer.route("/api/openQQ", Accounts::openQQ);
		StubServer.route("/api/getAuthCode", req -> sendCode(req, true));
		StubServer.route("/api/sendCode", req -> sendCode(req, false));
		StubServer.route("/api/bindPhoneNumber", Accounts::bindPhoneNumber);
		StubServer.route("/api/bindPhoneNumberbyCode", Accounts::bindPhoneNumberbyCode);
		StubServer.route("/api/bindPhoneNumberbyToken", Accounts::bindPhoneNumberbyToken);
		StubServer.route("/api/logout", req -> {
			req.user();
			State.sessions.remove(req.token);
			return Json.ok();
		});
		StubServer.route("/api/userInfo", req -> {
			JsonObject user = req.user();
			JsonObject o = Json.ok();
			o.add("id", user.get("id"));
			o.add("nickname", user.get("nickname"));
			o.addProperty("mobile", Json.str(user, "mobile"));
			return o;
		});

		StubServer.route("open.weixin.qq.com", "/qr/code/", req -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(req.param("username"), BarcodeFormat.QR_CODE, 258, 258), "PNG", png);
			return req.raw("image/png", png.toByteArray());
		});
		StubServer.route("/api/getMpWechaAuthorQrcode", Accounts::authorQrcode);
		StubServer.route("/api/getLoginWxId", Accounts::loginWxId);
		StubServer.route("/api/getMpWechatAuthor", req -> {
			JsonObject user = req.user();
			for (JsonElement e : accountsOf(user)) {
				if (Json.str(e.getAsJsonObject(), "wx_origin_id").equals(req.param("wxOriginId"))) {
					return Json.ok("account", e);
				}
			}
			return Json.ok("account", new JsonArray());
		});
		StubServer.route(MP, "/safe/safeuuid", Accounts::safeUuid);
		StubServer.route(MP, "/stub/scan", Accounts::scan);
	}

	private static JsonElement login(Req req) {
		String account = req.param("account");
		JsonObject user = account.isEmpty() ? null : State.find("users", "account", account);
		if (user == null && !account.isEmpty()) {
			user = State.find("users", "mobile", account);
		}
		if (user == null) {
			return Json.error(1, "账号不存在");
		}
		if (Json.str(user, "password").isEmpty() || !Json.str(user, "password").equals(req.param("password"))) {
			return Json.error(2, "密码错误");
		}
		return session(user);
	}

	/** A QQ user bound to an account gets a session; an unknown one gets id "0" (to be bound to a phone). */
	private static JsonElement openQQ(Req req) {
		String openId = req.param("openId");
		if (openId.isEmpty()) {
			return Json.error(1, "QQ授权失败");
		}
		JsonObject user = State.find("users", "qq_openid", openId);
		JsonObject o;
		if (user == null) {
			o = Json.ok();
			o.addProperty("id", "0");
			o.addProperty("token", "");
			o.addProperty("nickname", req.param("nickName"));
		} else {
			o = session(user);
		}
		o.addProperty("is_verify_mobile", user == null || Json.str(user, "mobile").isEmpty() ? "0" : "1");
		return o;
	}

	/**
	 * Makes a new code for the phone (the last one counts). getAuthCode always makes one and answers 2
	 * when the phone already has an account; sendCode (binding a phone to the signed-in account) makes
	 * none for such a phone.
	 */
	private static JsonElement sendCode(Req req, boolean always) {
		String phone = req.param("phone");
		if (!phone.matches("1\\d{10}")) {
			return Json.error(1, "手机号格式不正确");
		}
		if (!always) {
			req.user();
		}
		boolean taken = State.find("users", "mobile", phone) != null;
		if (always || !taken) {
			JsonObject old = State.find("auth_codes", "phone", phone);
			if (old != null) {
				State.array("auth_codes").remove(old);
			}
			JsonObject row = new JsonObject();
			row.addProperty("phone", phone);
			row.addProperty("code", String.format("%06d", random.nextInt(1000000)));
			row.addProperty("kind", req.param("kind"));
			State.array("auth_codes").add(row);
		}
		return taken ? Json.error(2, "该手机号已注册") : Json.ok();
	}

	/** True when the code is the phone's last one; it is used up then. */
	private static boolean useCode(String phone, String code) {
		JsonObject row = State.find("auth_codes", "phone", phone);
		if (row == null || code.isEmpty() || !Json.str(row, "code").equals(code)) {
			return false;
		}
		State.array("auth_codes").remove(row);
		return true;
	}

	/** Binds the QQ openId to the account of the phone, after checking its password. */
	private static JsonElement bindPhoneNumber(Req req) {
		JsonObject user = State.find("users", "mobile", req.param("oldPhone"));
		if (user == null) {
			return Json.error(1, "账号不存在");
		}
		if (Json.str(user, "password").isEmpty() || !Json.str(user, "password").equals(req.param("password"))) {
			return Json.error(2, "密码错误");
		}
		if (req.param("openId").isEmpty()) {
			return Json.error(1, "QQ授权失败");
		}
		user.addProperty("qq_openid", req.param("openId"));
		return session(user);
	}

	/**
	 * With a right code: a new phone gets a new account (bound to the QQ openId if one is given), a phone
	 * that has an account gets the new password (and the openId). No session: the caller logs in after.
	 */
	private static JsonElement bindPhoneNumberbyCode(Req req) {
		String phone = req.param("phone");
		String password = req.param("password");
		if (password.isEmpty()) {
			return Json.error(4, "密码不能为空");
		}
		if (!useCode(phone, req.param("code"))) {
			return Json.error(3, "验证码错误");
		}
		JsonObject user = State.find("users", "mobile", phone);
		if (user != null) {
			user.addProperty("password", password);
			if (!req.param("openId").isEmpty()) {
				user.addProperty("qq_openid", req.param("openId"));
			}
			return Json.ok();
		}
		user = new JsonObject();
		user.addProperty("id", String.valueOf(State.nextId("users")));
		user.addProperty("account", phone);
		user.addProperty("mobile", phone);
		user.addProperty("password", password);
		user.addProperty("nickname", req.param("nickName").isEmpty() ? phone : req.param("nickName"));
		user.addProperty("qq_openid", req.param("openId"));
		user.addProperty("client_id", "");
		State.array("users").add(user);
		JsonObject o = Json.ok();
		o.add("id", user.get("id"));
		o.add("nickname", user.get("nickname"));
		return o;
	}

	/** Gives the account of the token (signed in by QQ) the phone and a password. */
	private static JsonElement bindPhoneNumberbyToken(Req req) {
		JsonObject user = State.userOfToken(req.param("token"));
		if (user == null) {
			throw new Req.NotLoggedIn();
		}
		String phone = req.param("phone");
		if (State.find("users", "mobile", phone) != null) {
			return Json.error(2, "该手机号已注册");
		}
		if (req.param("password").isEmpty()) {
			return Json.error(4, "密码不能为空");
		}
		if (!useCode(phone, req.param("code"))) {
			return Json.error(3, "验证码错误");
		}
		user.addProperty("mobile", phone);
		if (Json.str(user, "account").isEmpty()) {
			user.addProperty("account", phone);
		}
		user.addProperty("password", req.param("password"));
		if (!req.param("nickName").isEmpty()) {
			user.addProperty("nickname", req.param("nickName"));
		}
		return session(user);
	}

	/** A new authorisation QR session of the user. */
	private static JsonElement authorQrcode(Req req) {
		JsonObject user = req.user();
		String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		JsonObject row = new JsonObject();
		row.addProperty("uuid", uuid);
		row.addProperty("user_id", Json.str(user, "id"));
		row.addProperty("status", "wait");
		State.array("qr_sessions").add(row);
		JsonObject o = Json.ok();
		o.addProperty("qrcode", "https://" + StubServer.BACKEND + "/files/qrcode_" + uuid + ".png");
		o.addProperty("uuid", uuid);
		return o;
	}

	/** WeChat's poll: 408 until scanned, then 405 with the backend's callback. */
	private static JsonElement safeUuid(Req req) {
		JsonObject qr = State.find("qr_sessions", "uuid", req.param("uuid"));
		if (qr == null) {
			return Json.error(400, "二维码已失效");
		}
		if ("wait".equals(Json.str(qr, "status"))) {
			return Json.error(408, "等待扫码");
		}
		JsonObject confirm = new JsonObject();
		confirm.addProperty("redirect_uri", "http://www.vendor.example/api/getLoginWxId?auth=" + Json.str(qr, "auth")
				+ "&uuid=" + Json.str(qr, "uuid"));
		JsonObject o = Json.error(405, "已确认");
		o.add("confirm_resp", confirm);
		return o;
	}

	/** The scan (stand-in only): the QR (given, or the newest waiting one) is confirmed for the account. */
	private static JsonElement scan(Req req) {
		JsonObject qr = null;
		if (!req.param("uuid").isEmpty()) {
			qr = State.find("qr_sessions", "uuid", req.param("uuid"));
		} else {
			for (JsonElement e : State.filter("qr_sessions", "status", "wait")) {
				qr = e.getAsJsonObject();
			}
		}
		if (qr == null || !"wait".equals(Json.str(qr, "status"))) {
			return Json.error(1, "二维码已失效");
		}
		if (State.find("accounts", "wx_origin_id", req.param("wx_origin_id")) == null) {
			return Json.error(2, "公众号不存在");
		}
		qr.addProperty("status", "confirmed");
		qr.addProperty("wx_origin_id", req.param("wx_origin_id"));
		qr.addProperty("reauth", req.intParam("reauth", 0));
		qr.addProperty("auth", UUID.randomUUID().toString().replace("-", ""));
		return Json.ok();
	}

	/** The backend's callback after a confirmed scan: the account becomes the QR owner's. */
	private static JsonElement loginWxId(Req req) {
		JsonObject qr = State.find("qr_sessions", "uuid", req.param("uuid"));
		if (qr == null || "wait".equals(Json.str(qr, "status")) || !Json.str(qr, "auth").equals(req.param("auth"))) {
			return Json.error(1, "授权失败");
		}
		JsonObject account = State.find("accounts", "wx_origin_id", Json.str(qr, "wx_origin_id"));
		if ("confirmed".equals(Json.str(qr, "status"))) {
			account.addProperty("user_id", Json.str(qr, "user_id"));
			account.add("reauth", qr.get("reauth"));
			qr.addProperty("status", "done");
		}
		JsonObject o = Json.ok();
		o.add("wx_origin_id", account.get("wx_origin_id"));
		return o;
	}

	/** {errcode 0, id, nickname, token} with a new session for the user. */
	static JsonObject session(JsonObject user) {
		JsonObject o = Json.ok();
		o.add("id", user.get("id"));
		o.add("nickname", user.get("nickname"));
		o.addProperty("token", State.login(user));
		return o;
	}

	/** The public accounts the user authorised, without the owner field. */
	static JsonArray accountsOf(JsonObject user) {
		JsonArray out = new JsonArray();
		for (JsonElement e : State.filter("accounts", "user_id", Json.str(user, "id"))) {
			JsonObject a = e.getAsJsonObject().deepCopy();
			a.remove("user_id");
			out.add(a);
		}
		return out;
	}
}
