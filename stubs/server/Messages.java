/*
 * Part of the server stand-in (see StubServer): fans and their messages. "fans" holds the fans of each
 * public account (by wx_origin_id) with their remark, unread count and "active" (1 = wrote within
 * WeChat's 48 hours, so customer-service messages may be sent to them); "fan_messages" holds the
 * messages, sender = the fan's openid, or the account's wx_origin_id for a reply.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public class Messages {
	static final int PAGE_SIZE = 10;
	static final int CHAT_PAGE_SIZE = 20;
	/** Messages newest first; within one second, the later stored (larger id) first. */
	static final Comparator<JsonObject> NEWEST_FIRST = Comparator.<JsonObject>comparingLong(m -> m.get("msg_create_time").getAsLong())
			.thenComparingLong(m -> m.get("id").getAsLong()).reversed();

	public static void register() {
		StubServer.route("/api/getAccountMessageAction", Messages::conversations);
		StubServer.route("/api/clearFansStateAction", req -> {
			JsonObject account = account(req);
			if (account == null) {
				return notAuthorised();
			}
			for (JsonElement e : fansOf(account)) {
				e.getAsJsonObject().addProperty("unread", 0);
			}
			return Json.ok();
		});
		StubServer.route("/api/getFansListAction", Messages::fansList);
		StubServer.route("/api/getFansInfoAction", req -> {
			JsonObject account = account(req);
			JsonObject fan = account == null ? null : fan(account, req.param("openid"));
			if (fan == null) {
				return account == null ? notAuthorised() : Json.error(40003, "不合法的OpenID");
			}
			JsonObject info = Json.pick(fan, "nickname", "remark", "headimgurl");
			info.addProperty("sex", Json.str(fan, "sex"));
			info.add("fans_country", fan.get("country"));
			info.add("fans_province", fan.get("province"));
			info.add("fans_city", fan.get("city"));
			return Json.ok("info", info);
		});
		StubServer.route("/api/remarkFansAction", req -> {
			JsonObject account = account(req);
			JsonObject fan = account == null ? null : fan(account, req.param("openid"));
			if (fan == null) {
				return account == null ? notAuthorised() : Json.error(40003, "不合法的OpenID");
			}
			fan.addProperty("remark", req.param("remark"));
			return Json.ok();
		});
		StubServer.route("/api/getFansMessageAction", Messages::chat);
		StubServer.route("/api/sendTextMsgAction", req -> {
			if (req.param("text").trim().isEmpty()) {
				return Json.error(44003, "消息内容为空");
			}
			return send(req, "text", req.param("text"));
		});
		StubServer.route("/api/sendMediaMsgAction", req -> {
			if (req.files.isEmpty()) {
				return Json.error(41005, "缺少多媒体文件数据");
			}
			String name = "msg_" + System.nanoTime() + "_" + req.files.get(0).filename;
			State.files.put(name, req.files.get(0).bytes);
			return send(req, "image", "https://" + StubServer.BACKEND + "/files/" + name);
		});
		StubServer.route("/api/sendMpnewsMsgAction", req -> {
			JsonObject account = account(req);
			if (account != null && Mass.material(account, req.param("mediaId")) == null) {
				return Json.error(40007, "不合法的媒体文件id");
			}
			String title = "";
			try {
				title = Json.str(new JsonParser().parse(req.param("newsJson")).getAsJsonArray().get(0).getAsJsonObject(), "title");
			} catch (RuntimeException ignored) {
			}
			return send(req, "mpnews", title);
		});
	}

	/** The user's public account named by the wxOriginId parameter, or null. */
	static JsonObject account(Req req) {
		JsonObject account = State.find("accounts", "wx_origin_id", req.param("wxOriginId"));
		if (account == null || !Json.str(account, "user_id").equals(Json.str(req.user(), "id"))) {
			return null;
		}
		return account;
	}

	static JsonObject notAuthorised() {
		return Json.error(40013, "公众号不存在或未授权");
	}

	static JsonArray fansOf(JsonObject account) {
		return State.filter("fans", "wx_origin_id", Json.str(account, "wx_origin_id"));
	}

	static JsonObject fan(JsonObject account, String openid) {
		for (JsonElement e : fansOf(account)) {
			if (Json.str(e.getAsJsonObject(), "openid").equals(openid)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The messages with one fan, newest first. */
	static List<JsonObject> messagesOf(JsonObject fan) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : State.filter("fan_messages", "openid", Json.str(fan, "openid"))) {
			JsonObject m = e.getAsJsonObject();
			if (Json.str(m, "wx_origin_id").equals(Json.str(fan, "wx_origin_id"))) {
				list.add(m);
			}
		}
		list.sort(NEWEST_FIRST);
		return list;
	}

	/**
	 * The page of rows after the minTime cursor ("" = from the newest), rows in NEWEST_FIRST order of
	 * their message, with the next cursor: "time_id" of the page's last message, so that rows of one
	 * second are split between pages without loss; or the same cursor when nothing is left (an empty
	 * page ends the list).
	 */
	static JsonObject cursorPage(List<JsonObject> rows, Function<JsonObject, JsonObject> message, String minTime, int size) {
		JsonObject cursor = new JsonObject();
		if (!minTime.isEmpty()) {
			cursor.addProperty("msg_create_time", minTime.split("_")[0]);
			cursor.addProperty("id", minTime.split("_")[1]);
		}
		JsonArray data = new JsonArray();
		int i = 0;
		while (i < rows.size() && !minTime.isEmpty() && NEWEST_FIRST.compare(message.apply(rows.get(i)), cursor) <= 0) {
			i++;
		}
		for (; i < rows.size() && data.size() < size; i++) {
			data.add(rows.get(i));
		}
		JsonObject o = Json.ok("data", data);
		JsonObject last = data.size() > 0 ? message.apply(rows.get(i - 1)) : null;
		o.addProperty("min_time", last != null ? last.get("msg_create_time").getAsLong() + "_" + last.get("id").getAsLong() : minTime);
		return o;
	}

	/** The latest message per fan, newest conversation first; flag "1" only the fans that may be messaged. */
	static JsonElement conversations(Req req) {
		JsonObject account = account(req);
		if (account == null) {
			return notAuthorised();
		}
		boolean active = req.param("flag").equals("1");
		List<JsonObject> rows = new ArrayList<>();
		int activeCount = 0;
		for (JsonElement e : fansOf(account)) {
			JsonObject fan = e.getAsJsonObject();
			activeCount += Json.str(fan, "active").equals("1") ? 1 : 0;
			List<JsonObject> messages = messagesOf(fan);
			if (messages.isEmpty() || active && !Json.str(fan, "active").equals("1")) {
				continue;
			}
			JsonObject row = new JsonObject();
			row.add("openid", fan.get("openid"));
			row.addProperty("new_messages_count", fan.get("unread").getAsInt());
			row.add("last_message", Json.pick(messages.get(0), "id", "sender", "msg_id", "msg_content", "msg_type", "msg_create_time"));
			row.add("fans_info", Json.pick(fan, "nickname", "remark", "headimgurl"));
			rows.add(row);
		}
		rows.sort(Comparator.comparing(r -> r.getAsJsonObject("last_message"), NEWEST_FIRST));
		JsonObject o = cursorPage(rows, r -> r.getAsJsonObject("last_message"), req.param("minTime"), PAGE_SIZE);
		o.addProperty("auth_id", Json.str(account, "id"));
		if (active) {
			o.addProperty("active_count", activeCount);
		}
		return o;
	}

	/** One 1-based page of the fans, latest subscribers first, filtered by nickname or remark. */
	static JsonElement fansList(Req req) {
		JsonObject account = account(req);
		if (account == null) {
			return notAuthorised();
		}
		String keyword = req.param("keyword");
		List<JsonObject> fans = new ArrayList<>();
		for (JsonElement e : fansOf(account)) {
			JsonObject fan = e.getAsJsonObject();
			if (Json.str(fan, "nickname").contains(keyword) || Json.str(fan, "remark").contains(keyword)) {
				fans.add(Json.pick(fan, "openid", "nickname", "headimgurl", "remark", "subscribe_time"));
			}
		}
		fans.sort((a, b) -> Long.compare(b.get("subscribe_time").getAsLong(), a.get("subscribe_time").getAsLong()));
		JsonArray all = new JsonArray();
		fans.forEach(all::add);
		return Json.ok("data", Json.page(all, req.intParam("page", 1), PAGE_SIZE));
	}

	/** The messages with one fan, newest first, by minTime cursor; reading them clears the fan's unread count. */
	static JsonElement chat(Req req) {
		JsonObject account = account(req);
		JsonObject fan = account == null ? null : fan(account, req.param("openid"));
		if (fan == null) {
			return account == null ? notAuthorised() : Json.error(40003, "不合法的OpenID");
		}
		fan.addProperty("unread", 0);
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject m : messagesOf(fan)) {
			rows.add(Json.pick(m, "id", "sender", "msg_id", "msg_type", "msg_content", "msg_create_time"));
		}
		return cursorPage(rows, m -> m, req.param("minTime"), CHAT_PAGE_SIZE);
	}

	/**
	 * A customer-service message to the chosen fans (allFlag 1: to every fan that may be messaged),
	 * stored in each one's conversation. Fans outside the 48 hours can't be reached.
	 */
	static JsonElement send(Req req, String type, String content) {
		JsonObject account = account(req);
		if (account == null) {
			return notAuthorised();
		}
		List<JsonObject> receivers = new ArrayList<>();
		if (req.param("allFlag").equals("1")) {
			for (JsonElement e : fansOf(account)) {
				if (Json.str(e.getAsJsonObject(), "active").equals("1")) {
					receivers.add(e.getAsJsonObject());
				}
			}
		} else {
			for (JsonElement id : new JsonParser().parse(req.param("openids")).getAsJsonArray()) {
				JsonObject fan = fan(account, id.getAsString());
				if (fan == null) {
					return Json.error(40003, "不合法的OpenID");
				}
				if (!Json.str(fan, "active").equals("1")) {
					return Json.error(45015, "回复时间超过限制，粉丝48小时内未与公众号互动");
				}
				receivers.add(fan);
			}
		}
		if (receivers.isEmpty()) {
			return Json.error(45015, "没有可发送的粉丝");
		}
		long now = System.currentTimeMillis() / 1000;
		for (JsonObject fan : receivers) {
			JsonObject m = new JsonObject();
			m.addProperty("id", String.valueOf(State.nextId("fan_messages")));
			m.add("wx_origin_id", account.get("wx_origin_id"));
			m.add("openid", fan.get("openid"));
			m.add("sender", account.get("wx_origin_id"));
			m.addProperty("msg_type", type);
			m.addProperty("msg_content", content);
			m.addProperty("msg_create_time", now);
			State.array("fan_messages").add(m);
		}
		JsonObject o = Json.ok();
		o.addProperty("count", receivers.size());
		return o;
	}
}
