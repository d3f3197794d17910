/*
 * Part of the server stand-in (see StubServer): the Articles endpoints. Articles of public accounts
 * (gzh_articles of gzh_accounts) ranked by reads or by read rate (reads / fans), searched by title,
 * matched to the user's keywords; the user's follows of public accounts in groups (group 0 = 未分组).
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class Articles {
	public static void register() {
		StubServer.route("/api/getTopArticles", req -> list(req, inCategory(req), byNumber("read"), Articles::top));
		StubServer.route("/api/getHotArticles", req -> list(req, inCategory(req), Comparator.comparingDouble(Articles::readPercent).reversed(), Articles::hot));
		StubServer.route("/api/getSearchArticles", req -> list(req, a -> Json.str(a, "title").contains(req.param("keyword")), byNumber("read"), Articles::top));
		StubServer.route("/api/getKeywordArticle", req -> {
			String keyword = req.param("keyword");
			JsonArray out = new JsonArray();
			for (JsonObject a : sorted(x -> Json.str(x, "title").contains(keyword) || Json.str(x, "digest").contains(keyword), NEWEST)) {
				out.add(top(a));
			}
			return Json.ok("data", out);
		});
		StubServer.route("/api/getFollowArticles", req -> {
			List<String> ids = followedIds(req.user(), null);
			String account = req.param("accountId");
			return list(req, a -> "".equals(account) ? ids.contains(Json.str(a, "account_id")) : account.equals(Json.str(a, "account_id")), NEWEST, Articles::follow);
		});
		StubServer.route("/api/getFollowGroupArticles", req -> {
			String group = req.param("groupId");
			List<String> ids = followedIds(req.user(), "".equals(group) || "-1".equals(group) ? null : group);
			return list(req, a -> ids.contains(Json.str(a, "account_id")) && Json.str(a, "title").contains(req.param("keyword")), NEWEST, Articles::follow);
		});
		StubServer.route("/api/getKeywordList", req -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : State.filter("keywords", "user_id", Json.str(req.user(), "id"))) {
				out.add(Json.pick(e.getAsJsonObject(), "id", "keyword"));
			}
			return Json.ok("data", out);
		});
		StubServer.route("/api/addKeyword", Articles::addKeyword);
		StubServer.route("/api/delKeyword", req -> {
			JsonObject k = own("keywords", req.user(), "id", req.param("id"));
			if (k == null) {
				return Json.error(1, "关键词不存在");
			}
			State.array("keywords").remove(k);
			return Json.ok();
		});
		StubServer.route("/api/searchAccounts", req -> {
			String keyword = req.param("keyword");
			JsonArray out = new JsonArray();
			for (JsonElement e : State.array("gzh_accounts")) {
				JsonObject a = e.getAsJsonObject();
				if (Json.str(a, "name").contains(keyword) || Json.str(a, "weixin_id").contains(keyword)) {
					out.add(Json.pick(a, "id", "name", "wx_origin_id", "weixin_id", "avatar"));
				}
			}
			return Json.ok("data", out);
		});
		StubServer.route("/api/followAccount", Articles::followAccount);
		StubServer.route("/api/unFollow", req -> {
			JsonObject f = own("follows", req.user(), "account_id", req.param("accountId"));
			if (f == null) {
				return Json.error(1, "未关注该公众号");
			}
			State.array("follows").remove(f);
			return Json.ok();
		});
		StubServer.route("/api/followAccountsGroup", Articles::followAccountsGroup);
		StubServer.route("/api/followAccountsHasGroup", Articles::followAccountsHasGroup);
		StubServer.route("/api/addFollowGroup", Articles::addFollowGroup);
		StubServer.route("/api/delFollowGroup", req -> {
			JsonObject user = req.user();
			JsonObject g = own("follow_groups", user, "id", req.param("groupId"));
			if (g == null) {
				return Json.error(1, "分组不存在");
			}
			State.array("follow_groups").remove(g);
			for (JsonElement e : State.filter("follows", "user_id", Json.str(user, "id"))) {
				if (Json.str(e.getAsJsonObject(), "group_id").equals(Json.str(g, "id"))) {
					e.getAsJsonObject().addProperty("group_id", "0");
				}
			}
			return Json.ok();
		});
		StubServer.route("/api/moveFollowGroup", req -> {
			JsonObject user = req.user();
			JsonObject f = own("follows", user, "account_id", req.param("accountId"));
			String group = req.param("groupId");
			if (f == null) {
				return Json.error(1, "未关注该公众号");
			}
			if (!"0".equals(group) && own("follow_groups", user, "id", group) == null) {
				return Json.error(2, "分组不存在");
			}
			f.addProperty("group_id", group);
			return Json.ok();
		});
	}

	private static final Comparator<JsonObject> NEWEST = Comparator.comparing((JsonObject a) -> Json.str(a, "push_date")).reversed();

	private interface Row {
		JsonObject of(JsonObject article);
	}

	private static Comparator<JsonObject> byNumber(String field) {
		return Comparator.comparingLong((JsonObject a) -> a.get(field).getAsLong()).reversed();
	}

	private static Predicate<JsonObject> inCategory(Req req) {
		int category = req.intParam("categoryId", 0);
		return a -> category == 0 || category == a.get("category").getAsInt();
	}

	private static List<JsonObject> sorted(Predicate<JsonObject> keep, Comparator<JsonObject> order) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : State.array("gzh_articles")) {
			if (keep.test(e.getAsJsonObject())) {
				out.add(e.getAsJsonObject());
			}
		}
		out.sort(order);
		return out;
	}

	/** {errcode 0, data: the page asked for (page, pageSize) of the kept articles in that order} */
	private static JsonObject list(Req req, Predicate<JsonObject> keep, Comparator<JsonObject> order, Row row) {
		JsonArray all = new JsonArray();
		for (JsonObject a : sorted(keep, order)) {
			all.add(row.of(a));
		}
		return Json.ok("data", Json.page(all, req.intParam("page", 1), req.intParam("pageSize", 20)));
	}

	private static JsonObject gzh(JsonObject article) {
		JsonObject a = State.find("gzh_accounts", "id", Json.str(article, "account_id"));
		return a == null ? new JsonObject() : a;
	}

	private static double readPercent(JsonObject article) {
		double fans = gzh(article).has("fans") ? gzh(article).get("fans").getAsDouble() : 0;
		return fans > 0 ? article.get("read").getAsDouble() / fans : 0;
	}

	private static JsonObject top(JsonObject a) {
		JsonObject o = Json.pick(a, "id", "title", "read", "like", "url", "content_type", "is_original", "push_date");
		o.addProperty("account", Json.str(gzh(a), "name"));
		return o;
	}

	private static JsonObject hot(JsonObject a) {
		JsonObject o = Json.pick(a, "id", "title", "content_type", "is_original", "push_date");
		o.addProperty("weixin_name", Json.str(gzh(a), "name"));
		o.addProperty("read_percent", Math.round(readPercent(a) * 10000) / 10000.0);
		o.add("like_num", a.get("like"));
		o.add("article_url", a.get("url"));
		return o;
	}

	private static JsonObject follow(JsonObject a) {
		JsonObject o = Json.pick(a, "id", "content_type", "is_original");
		o.add("article_title", a.get("title"));
		o.addProperty("gzh_name", Json.str(gzh(a), "name"));
		o.add("read_num", a.get("read"));
		o.add("like_num", a.get("like"));
		o.add("article_url", a.get("url"));
		o.add("publish_time", a.get("push_date"));
		return o;
	}

	/** The row of the list that belongs to the user and whose field has the value, or null. */
	private static JsonObject own(String key, JsonObject user, String field, String value) {
		for (JsonElement e : State.filter(key, "user_id", Json.str(user, "id"))) {
			if (Json.str(e.getAsJsonObject(), field).equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Ids of the public accounts the user follows, in one group or (null) in all. */
	private static List<String> followedIds(JsonObject user, String group) {
		List<String> ids = new ArrayList<>();
		for (JsonElement e : State.filter("follows", "user_id", Json.str(user, "id"))) {
			JsonObject f = e.getAsJsonObject();
			if (group == null || group.equals(Json.str(f, "group_id"))) {
				ids.add(Json.str(f, "account_id"));
			}
		}
		return ids;
	}

	private static JsonElement addKeyword(Req req) {
		JsonObject user = req.user();
		String keyword = req.param("keyword").trim();
		if (keyword.isEmpty()) {
			return Json.error(1, "关键词不能为空");
		}
		if (own("keywords", user, "keyword", keyword) != null) {
			return Json.error(2, "该关键词已订阅");
		}
		JsonObject k = new JsonObject();
		k.addProperty("id", String.valueOf(State.nextId("keywords")));
		k.add("user_id", user.get("id"));
		k.addProperty("keyword", keyword);
		State.array("keywords").add(k);
		JsonObject o = Json.ok();
		o.add("id", k.get("id"));
		o.addProperty("keyword", keyword);
		return o;
	}

	private static JsonElement followAccount(Req req) {
		JsonObject user = req.user();
		String id = req.param("accountId");
		if (State.find("gzh_accounts", "id", id) == null) {
			return Json.error(1, "公众号不存在");
		}
		if (own("follows", user, "account_id", id) != null) {
			return Json.error(2, "已关注该公众号");
		}
		JsonObject f = new JsonObject();
		f.add("user_id", user.get("id"));
		f.addProperty("account_id", id);
		f.addProperty("group_id", "0");
		State.array("follows").add(f);
		return Json.ok();
	}

	/** The user's groups and then 未分组 (id 0), each with its accounts; no follows gives an empty list. */
	private static JsonElement followAccountsGroup(Req req) {
		JsonObject user = req.user();
		JsonArray out = new JsonArray();
		if (State.filter("follows", "user_id", Json.str(user, "id")).size() == 0) {
			return Json.ok("data", out);
		}
		JsonArray groups = new JsonArray();
		for (JsonElement e : State.filter("follow_groups", "user_id", Json.str(user, "id"))) {
			groups.add(e);
		}
		JsonObject none = new JsonObject();
		none.addProperty("id", "0");
		none.addProperty("group_name", "未分组");
		groups.add(none);
		for (JsonElement e : groups) {
			JsonObject g = e.getAsJsonObject();
			JsonArray accounts = new JsonArray();
			for (String id : followedIds(user, Json.str(g, "id"))) {
				accounts.add(Json.pick(State.find("gzh_accounts", "id", id), "id", "name", "wx_origin_id"));
			}
			JsonObject o = new JsonObject();
			o.addProperty("group_id", Json.str(g, "id"));
			o.add("group_name", g.get("group_name"));
			o.add("accounts", accounts);
			out.add(o);
		}
		return Json.ok("data", out);
	}

	/** The followed accounts of one group, or of all ("-1" or none given). */
	private static JsonElement followAccountsHasGroup(Req req) {
		JsonObject user = req.user();
		String group = req.param("groupId");
		JsonArray out = new JsonArray();
		for (JsonElement e : State.filter("follows", "user_id", Json.str(user, "id"))) {
			JsonObject f = e.getAsJsonObject();
			String gid = Json.str(f, "group_id");
			if (!"".equals(group) && !"-1".equals(group) && !group.equals(gid)) {
				continue;
			}
			JsonObject a = State.find("gzh_accounts", "id", Json.str(f, "account_id"));
			JsonObject g = own("follow_groups", user, "id", gid);
			JsonObject o = Json.pick(a, "id", "name", "avatar");
			o.addProperty("group_id", Integer.parseInt(gid));
			o.addProperty("group", g == null ? "" : Json.str(g, "group_name"));
			o.add("weixin_id", "".equals(Json.str(a, "weixin_id")) ? com.google.gson.JsonNull.INSTANCE : a.get("weixin_id"));
			out.add(o);
		}
		return Json.ok("data", out);
	}

	private static JsonElement addFollowGroup(Req req) {
		JsonObject user = req.user();
		String name = req.param("groupName").trim();
		if (name.isEmpty()) {
			return Json.error(1, "分组名称不能为空");
		}
		if (own("follow_groups", user, "group_name", name) != null || "未分组".equals(name)) {
			return Json.error(2, "分组已存在");
		}
		JsonObject g = new JsonObject();
		g.addProperty("id", String.valueOf(State.nextId("follow_groups")));
		g.add("user_id", user.get("id"));
		g.addProperty("group_name", name);
		State.array("follow_groups").add(g);
		JsonObject o = Json.ok();
		o.add("group_id", g.get("id"));
		o.addProperty("group_name", name);
		return o;
	}
}
