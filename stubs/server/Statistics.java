/*
 * Part of the server stand-in (see StubServer): the Statistics endpoints, WeChat's datacube through the
 * backend. POST /datacube/<name> with wxOriginId, beginDate, endDate ("yyyy-MM-dd", inclusive) answers
 * {errcode, data: {date: ...}} for each date of the range that has figures (days before today; today
 * too for the hourly summary); an error answer carries an empty data. Each day's figures follow from
 * the account's row in "stat_bases" (daily averages, and user_total: its users at the end of
 * yesterday) and the date alone; a day's user total is user_total less the net gain (new less
 * cancelled users) of the days after it. Articles are the mass sends of image-text ("mass_sends", see
 * Mass) and the rows of "stat_articles" (published days_ago days before today, reaching every user the
 * account had), with a detail row for each day from their publication to yesterday, at most 7.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

public class Statistics {
	/** Share in percent of each read source, user_source 0..5: 会话, 好友转发, 朋友圈, 腾讯微博, 历史消息页, 其它. */
	private static final int[] READ_SOURCES = {45, 15, 25, 1, 8, 6};

	interface Day {
		/** The figures of one date, or null when the date has none. */
		JsonElement of(JsonObject account, LocalDate date);
	}

	public static void register() {
		route("userSummary", false, Statistics::userSummary);
		route("userHourSummary", true, Statistics::userHourSummary);
		route("userRead", false, Statistics::userRead);
		route("upstreamMsg", false, Statistics::upstreamMsg);
		route("upstreamMsgDist", false, Statistics::upstreamMsgDist);
		route("articleTotal", false, Statistics::articleTotal);
	}

	private static void route(String name, boolean withToday, Day day) {
		StubServer.route("/datacube/" + name, req -> {
			JsonObject answer;
			try {
				answer = answer(req, withToday, day);
			} catch (Req.NotLoggedIn e) {
				answer = Json.error(401, "请先登录");
			}
			// the app reads data before errcode (UserAnalysisFragment's hourly call): errors carry an empty one
			if (!answer.has("data")) {
				answer.add("data", new JsonObject());
			}
			return answer;
		});
	}

	private static JsonObject answer(Req req, boolean withToday, Day day) {
		JsonObject user = req.user();
		JsonObject account = State.find("accounts", "wx_origin_id", req.param("wxOriginId"));
		if (account == null || !Json.str(account, "user_id").equals(Json.str(user, "id"))) {
			return Json.error(40013, "公众号不存在或未授权");
		}
		if (!Json.str(account, "is_verify").equals("1")) {
			return Json.error(48001, "未认证的公众号没有数据统计权限");
		}
		LocalDate begin, end;
		try {
			begin = LocalDate.parse(req.param("beginDate"));
			end = LocalDate.parse(req.param("endDate"));
		} catch (DateTimeParseException e) {
			return Json.error(61500, "日期格式错误");
		}
		if (begin.isAfter(end)) {
			return Json.error(61501, "日期范围错误");
		}
		LocalDate last = withToday ? LocalDate.now() : LocalDate.now().minusDays(1);
		JsonObject data = new JsonObject();
		for (LocalDate d = begin; !d.isAfter(end) && !d.isAfter(last); d = d.plusDays(1)) {
			JsonElement figures = day.of(account, d);
			if (figures != null) {
				data.add(d.toString(), figures);
			}
		}
		return Json.ok("data", data);
	}

	/** {user_cumulate, user_source: [{user_source, new_user, cancel_user}]} */
	private static JsonElement userSummary(JsonObject account, LocalDate date) {
		int newUser = newUsers(account, date);
		int fromSearch = newUser * 2 / 5;
		JsonArray sources = new JsonArray();
		sources.add(source(0, newUser - fromSearch, cancelUsers(account, date)));
		sources.add(source(1, fromSearch, 0));
		JsonObject o = new JsonObject();
		o.addProperty("user_cumulate", cumulate(account, date));
		o.add("user_source", sources);
		return o;
	}

	/** {cumulate_user (at the start of the day), summary_user: [{ref_hour "00".."23", new_user, cancel_user}]}; today up to the hour before now. */
	private static JsonElement userHourSummary(JsonObject account, LocalDate date) {
		String wx = Json.str(account, "wx_origin_id");
		int hours = date.equals(LocalDate.now()) ? LocalTime.now().getHour() : 24;
		int[] news = spread(newUsers(account, date), wx, date, "hour_new");
		int[] cancels = spread(cancelUsers(account, date), wx, date, "hour_cancel");
		JsonArray summary = new JsonArray();
		for (int h = 0; h < hours; h++) {
			JsonObject row = new JsonObject();
			row.addProperty("ref_hour", String.format("%02d", h));
			row.addProperty("new_user", news[h]);
			row.addProperty("cancel_user", cancels[h]);
			summary.add(row);
		}
		JsonObject o = new JsonObject();
		o.addProperty("cumulate_user", cumulate(account, date.minusDays(1)));
		o.add("summary_user", summary);
		return o;
	}

	/** [{user_source 0..5, int_page_read_user, int_page_read_count, ori_page_read_user, ori_page_read_count, share_count, add_to_fav_count}] */
	private static JsonElement userRead(JsonObject account, LocalDate date) {
		String wx = Json.str(account, "wx_origin_id");
		int readers = vary(base(account, "read_user"), wx, date, "read");
		JsonArray rows = new JsonArray();
		for (int s = 0; s < READ_SOURCES.length; s++) {
			String key = "read" + s;
			int users = readers * READ_SOURCES[s] / 100;
			int oriUsers = users * pick(wx, date, key + "ori", 5, 15) / 100;
			JsonObject row = new JsonObject();
			row.addProperty("user_source", s);
			row.addProperty("int_page_read_user", users);
			row.addProperty("int_page_read_count", users * pick(wx, date, key + "count", 110, 160) / 100);
			row.addProperty("ori_page_read_user", oriUsers);
			row.addProperty("ori_page_read_count", oriUsers * pick(wx, date, key + "oricount", 100, 130) / 100);
			row.addProperty("share_count", users * pick(wx, date, key + "share", 2, 8) / 100);
			row.addProperty("add_to_fav_count", users * pick(wx, date, key + "fav", 1, 5) / 100);
			rows.add(row);
		}
		return rows;
	}

	/** [{msg_type 1, msg_user, msg_count}] */
	private static JsonElement upstreamMsg(JsonObject account, LocalDate date) {
		String wx = Json.str(account, "wx_origin_id");
		int[] users = msgUsers(account, date);
		int count = users[0] * pick(wx, date, "msg1", 1, 5) + users[1] * pick(wx, date, "msg2", 6, 10)
				+ users[2] * pick(wx, date, "msg3", 11, 15);
		JsonObject row = new JsonObject();
		row.addProperty("msg_type", 1);
		row.addProperty("msg_user", users[0] + users[1] + users[2]);
		row.addProperty("msg_count", count);
		JsonArray rows = new JsonArray();
		rows.add(row);
		return rows;
	}

	/** [{count_interval 1 (1-5 messages), 2 (6-10), 3 (more), msg_user}] */
	private static JsonElement upstreamMsgDist(JsonObject account, LocalDate date) {
		int[] users = msgUsers(account, date);
		JsonArray rows = new JsonArray();
		for (int i = 0; i < 3; i++) {
			JsonObject row = new JsonObject();
			row.addProperty("count_interval", i + 1);
			row.addProperty("msg_user", users[i]);
			rows.add(row);
		}
		return rows;
	}

	/** {"list": [{msgid, title, details: [{stat_date, target_user, int_page_read_user, ...}]}]}, or null with no article that day. */
	private static JsonElement articleTotal(JsonObject account, LocalDate date) {
		JsonArray list = new JsonArray();
		for (JsonObject article : articles(account)) {
			if (!article.get("publish_date").getAsString().equals(date.toString())) {
				continue;
			}
			String msgid = Json.str(article, "msgid");
			int target = article.get("target_user").getAsInt();
			int rate = pick(msgid, date, "rate", 5, 25);
			JsonArray details = new JsonArray();
			LocalDate yesterday = LocalDate.now().minusDays(1);
			for (int k = 0; k < 7 && !date.plusDays(k).isAfter(yesterday); k++) {
				// cumulative: half of the article's readers on its first day, then half of the rest each day
				int users = (int) (target * rate / 100.0 * (1 - Math.pow(0.5, k + 1)));
				int oriUsers = users * pick(msgid, date, "ori", 5, 15) / 100;
				JsonObject row = new JsonObject();
				row.addProperty("stat_date", date.plusDays(k).toString());
				row.addProperty("target_user", target);
				row.addProperty("int_page_read_user", users);
				row.addProperty("int_page_read_count", users * pick(msgid, date, "count", 110, 140) / 100);
				row.addProperty("ori_page_read_user", oriUsers);
				row.addProperty("ori_page_read_count", oriUsers * pick(msgid, date, "oricount", 100, 130) / 100);
				row.addProperty("share_count", users * pick(msgid, date, "share", 2, 8) / 100);
				row.addProperty("add_to_fav_count", users * pick(msgid, date, "fav", 1, 5) / 100);
				details.add(row);
			}
			JsonObject o = new JsonObject();
			o.addProperty("msgid", msgid);
			o.addProperty("title", Json.str(article, "title"));
			o.add("details", details);
			list.add(o);
		}
		if (list.size() == 0) {
			return null;
		}
		JsonObject o = new JsonObject();
		o.add("list", list);
		return o;
	}

	/** The account's articles: {msgid, title, publish_date, target_user}, sends first. */
	private static List<JsonObject> articles(JsonObject account) {
		Mass.runDue();
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : State.filter("mass_sends", "auth_id", Json.str(account, "id"))) {
			JsonObject send = e.getAsJsonObject();
			if (!Json.str(send, "msg_type").equals("mpnews")) {
				continue;
			}
			LocalDate day = Instant.ofEpochSecond(send.get("create_time").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate();
			JsonObject a = new JsonObject();
			a.addProperty("msgid", Json.str(send, "id") + "_1");
			a.addProperty("title", Json.str(send, "title"));
			a.addProperty("publish_date", day.toString());
			a.addProperty("target_user", send.has("receivers") ? send.getAsJsonArray("receivers").size() : 0);
			out.add(a);
		}
		for (JsonElement e : State.filter("stat_articles", "wx_origin_id", Json.str(account, "wx_origin_id"))) {
			JsonObject row = e.getAsJsonObject();
			LocalDate day = LocalDate.now().minusDays(row.get("days_ago").getAsInt());
			JsonObject a = Json.pick(row, "msgid", "title");
			a.addProperty("publish_date", day.toString());
			a.addProperty("target_user", cumulate(account, day.minusDays(1)));
			out.add(a);
		}
		return out;
	}

	/** Users who sent messages that day in the three buckets 1-5, 6-10 and more messages. */
	private static int[] msgUsers(JsonObject account, LocalDate date) {
		int all = vary(base(account, "msg_user"), Json.str(account, "wx_origin_id"), date, "msg");
		int few = all * 7 / 10;
		int some = all * 2 / 10;
		return new int[]{few, some, all - few - some};
	}

	private static JsonObject source(int source, int newUser, int cancelUser) {
		JsonObject o = new JsonObject();
		o.addProperty("user_source", source);
		o.addProperty("new_user", newUser);
		o.addProperty("cancel_user", cancelUser);
		return o;
	}

	private static int newUsers(JsonObject account, LocalDate date) {
		return vary(base(account, "new_user"), Json.str(account, "wx_origin_id"), date, "new");
	}

	private static int cancelUsers(JsonObject account, LocalDate date) {
		return vary(base(account, "cancel_user"), Json.str(account, "wx_origin_id"), date, "cancel");
	}

	/** The account's users at the end of the day: user_total (at the end of yesterday) less the net gain of the days after. */
	private static int cumulate(JsonObject account, LocalDate date) {
		int total = base(account, "user_total");
		for (LocalDate d = LocalDate.now().minusDays(1); d.isAfter(date); d = d.minusDays(1)) {
			total -= newUsers(account, d) - cancelUsers(account, d);
		}
		return Math.max(total, 0);
	}

	/** The account's figure in "stat_bases": a daily average, or user_total (0 for an account without a row). */
	private static int base(JsonObject account, String key) {
		JsonObject row = State.find("stat_bases", "wx_origin_id", Json.str(account, "wx_origin_id"));
		return row == null || !row.has(key) ? 0 : row.get(key).getAsInt();
	}

	/** The average taken between 70% and 130% for this date. */
	private static int vary(int average, String wx, LocalDate date, String key) {
		return average * pick(wx, date, key, 70, 130) / 100;
	}

	/** The total split over 24 hours, in uneven parts that add up to it. */
	private static int[] spread(int total, String wx, LocalDate date, String key) {
		int[] weights = new int[24];
		int sum = 0;
		for (int h = 0; h < 24; h++) {
			weights[h] = pick(wx, date, key + h, 1, 6);
			sum += weights[h];
		}
		int[] parts = new int[24];
		int given = 0;
		for (int h = 0; h < 24; h++) {
			parts[h] = total * weights[h] / sum;
			given += parts[h];
		}
		for (int h = 0; given < total; h = (h + 1) % 24, given++) {
			parts[h]++;
		}
		return parts;
	}

	/** A number from lo to hi that depends only on the three keys. */
	private static int pick(String a, LocalDate date, String b, int lo, int hi) {
		long h = (a + "|" + date + "|" + b).hashCode();
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		h ^= h >>> 31;
		return lo + (int) Math.floorMod(h, (long) (hi - lo + 1));
	}
}
