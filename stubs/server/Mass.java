/*
 * Part of the server stand-in (see StubServer): mass sending and scheduled ("timing") mass sending.
 * A send is stored in "mass_sends" with the openids of the account's fans it reached; scheduled sends
 * live in "timings" (send_time in unix seconds, status 0 = waiting, 1 = sent) and are carried out as
 * soon as a list is asked for after their time.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Mass {
	static final int PAGE_SIZE = 10;

	public static void register() {
		StubServer.route("/api/sendMaterialAction", req -> {
			JsonObject account = account(req, req.param("authId"));
			JsonObject refused = refuse(account);
			if (refused != null) {
				return refused;
			}
			String type = req.param("msgType");
			if (!type.equals("mpnews") && !type.equals("image")) {
				return Json.error(40008, "不合法的消息类型");
			}
			JsonObject material = material(account, req.param("mediaId"));
			if (material == null || !Json.str(material, "type").equals(type.equals("mpnews") ? "news" : "image")) {
				return Json.error(40007, "不合法的媒体文件id");
			}
			JsonObject send = new JsonObject();
			send.addProperty("media_id", req.param("mediaId"));
			send.addProperty("title", title(material));
			return deliver(account, type, send);
		});
		StubServer.route("/api/sendTextMaterialAction", req -> {
			JsonObject account = account(req, req.param("authId"));
			JsonObject refused = refuse(account);
			if (refused != null) {
				return refused;
			}
			String text = req.param("text");
			if (text.trim().isEmpty() || text.length() > 600) {
				return Json.error(45002, "群发内容为空或超过600字");
			}
			JsonObject send = new JsonObject();
			send.addProperty("content", text);
			return deliver(account, "text", send);
		});
		StubServer.route("/api/getTimerAuthorData", Mass::timings);
		StubServer.route("/api/setSendTimerAction", Mass::setTiming);
		StubServer.route("/api/removeSendTiming", req -> {
			JsonObject timing = ownTiming(req.user(), req.param("id"));
			if (timing == null) {
				return Json.error(1, "定时群发不存在");
			}
			if (timing.get("status").getAsInt() != 0) {
				return Json.error(2, "该定时群发已执行");
			}
			State.array("timings").remove(timing);
			return Json.ok();
		});
	}

	/** The user's public account of this id, or null. */
	static JsonObject account(Req req, String authId) {
		JsonObject account = State.find("accounts", "id", authId);
		if (account == null || !Json.str(account, "user_id").equals(Json.str(req.user(), "id"))) {
			return null;
		}
		return account;
	}

	/** Why the account can't mass-send, or null when it can. */
	static JsonObject refuse(JsonObject account) {
		if (account == null) {
			return Json.error(40013, "公众号不存在或未授权");
		}
		if (!Json.str(account, "is_verify").equals("1")) {
			return Json.error(48001, "未认证的公众号不能群发");
		}
		return null;
	}

	/** The account's WeChat material (see WechatMaterials) of this media id, or null. */
	static JsonObject material(JsonObject account, String mediaId) {
		for (JsonElement e : State.filter("materials", "media_id", mediaId)) {
			JsonObject m = e.getAsJsonObject();
			if (Json.str(m, "auth_id").equals(Json.str(account, "id"))) {
				return m;
			}
		}
		return null;
	}

	/** The first article's title of a news material, or the name of another. */
	static String title(JsonObject material) {
		if (material.has("content")) {
			return Json.str(material.getAsJsonObject("content").getAsJsonArray("news_item").get(0).getAsJsonObject(), "title");
		}
		return Json.str(material, "name");
	}

	/** Stores the send with the openids of the account's fans as its receivers. */
	static JsonObject deliver(JsonObject account, String type, JsonObject send) {
		JsonArray receivers = new JsonArray();
		for (JsonElement e : State.filter("fans", "wx_origin_id", Json.str(account, "wx_origin_id"))) {
			receivers.add(e.getAsJsonObject().get("openid"));
		}
		int id = State.nextId("mass_sends");
		send.addProperty("id", String.valueOf(id));
		send.addProperty("auth_id", Json.str(account, "id"));
		send.addProperty("msg_type", type);
		send.addProperty("create_time", System.currentTimeMillis() / 1000);
		send.add("receivers", receivers);
		State.array("mass_sends").add(send);
		JsonObject o = Json.ok();
		o.addProperty("msg_id", id);
		return o;
	}

	/** Carries out the scheduled sends whose time has come. */
	static void runDue() {
		long now = System.currentTimeMillis() / 1000;
		for (JsonElement e : State.array("timings")) {
			JsonObject t = e.getAsJsonObject();
			if (t.get("status").getAsInt() == 0 && t.get("send_time").getAsLong() <= now) {
				t.addProperty("status", 1);
				JsonObject send = Json.pick(t, "media_id", "title");
				send.addProperty("timing_id", Json.str(t, "id"));
				JsonObject account = State.find("accounts", "id", Json.str(t, "auth_id"));
				if (account != null) {
					deliver(account, "mpnews", send);
				}
			}
		}
	}

	/** One page of the scheduled sends of one account (allAccounts false, id = account id) or of the user (id = user id). */
	static JsonElement timings(Req req) {
		JsonObject user = req.user();
		runDue();
		boolean all = req.param("allAccounts").equals("true");
		if (all && !req.param("id").equals(Json.str(user, "id"))) {
			return Json.error(40013, "用户不存在");
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement e : State.array("timings")) {
			JsonObject t = e.getAsJsonObject();
			JsonObject account = State.find("accounts", "id", Json.str(t, "auth_id"));
			if (account != null && Json.str(account, "user_id").equals(Json.str(user, "id"))
					&& (all || Json.str(t, "auth_id").equals(req.param("id")))) {
				JsonObject row = t.deepCopy();
				row.addProperty("name", Json.str(account, "name"));
				rows.add(row);
			}
		}
		rows.sort((a, b) -> Long.compare(b.get("send_time").getAsLong(), a.get("send_time").getAsLong()));
		JsonArray list = new JsonArray();
		rows.forEach(list::add);
		JsonObject o = Json.ok("data", Json.page(list, req.intParam("page", 1), PAGE_SIZE));
		o.addProperty("totalCount", rows.size());
		return o;
	}

	/** The user's scheduled send of this id, or null. */
	static JsonObject ownTiming(JsonObject user, String id) {
		JsonObject t = State.find("timings", "id", id);
		if (t == null) {
			return null;
		}
		JsonObject account = State.find("accounts", "id", Json.str(t, "auth_id"));
		return account != null && Json.str(account, "user_id").equals(Json.str(user, "id")) ? t : null;
	}

	/** Creates (no id) or changes (id) a scheduled send; send_time comes as "yyyy-MM-dd HH:mm:ss". */
	static JsonElement setTiming(Req req) {
		JsonObject user = req.user();
		JsonObject row = new JsonParser().parse(req.param("row")).getAsJsonObject();
		JsonObject account = account(req, Json.str(row, "auth_id"));
		JsonObject refused = refuse(account);
		if (refused != null) {
			return refused;
		}
		long sendTime;
		try {
			sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Json.str(row, "send_time")).getTime() / 1000;
		} catch (ParseException e) {
			return Json.error(1, "未设置群发时间");
		}
		if (sendTime <= System.currentTimeMillis() / 1000) {
			return Json.error(1, "群发时间必须晚于当前时间");
		}
		JsonObject material = material(account, Json.str(row, "media_id"));
		if (material == null || !Json.str(material, "type").equals("news")) {
			return Json.error(40007, "不合法的媒体文件id");
		}
		if (Json.str(row, "mobile").isEmpty()) {
			return Json.error(1, "未设置手机号");
		}
		JsonObject timing;
		if (Json.str(row, "id").isEmpty()) {
			timing = new JsonObject();
			timing.addProperty("id", String.valueOf(State.nextId("timings")));
			timing.addProperty("status", 0);
			State.array("timings").add(timing);
		} else {
			timing = ownTiming(user, Json.str(row, "id"));
			if (timing == null) {
				return Json.error(1, "定时群发不存在");
			}
			if (timing.get("status").getAsInt() != 0) {
				return Json.error(2, "该定时群发已执行");
			}
		}
		for (String key : new String[] {"raw_id", "password", "media_id", "mobile", "title", "total_count", "auth_id"}) {
			timing.addProperty(key, Json.str(row, key));
		}
		timing.addProperty("send_time", sendTime);
		return Json.ok();
	}
}
