/*
 * Part of the server stand-in (see StubServer): each public account's WeChat permanent materials
 * ("materials": auth_id, type news/image/voice/video, media_id, update_time, and content.news_item
 * for news, name and url for the others), listed, updated, deleted, previewed and synced to other
 * accounts; and the QQ Music search (auth-external.music.qq.com) over a small catalogue ("music").
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class WechatMaterials {
	public static void register() {
		StubServer.route("/api/batchgetMaterialAction", WechatMaterials::batchget);
		StubServer.route("/api/delMaterialAction", req -> {
			JsonObject material = ownMaterial(req);
			if (material.has("errcode")) {
				return material;
			}
			State.array("materials").remove(material);
			return Json.ok();
		});
		StubServer.route("/api/updateNewsMaterialAction", WechatMaterials::update);
		StubServer.route("/api/previewMaterialAction", req -> {
			JsonObject material = ownMaterial(req);
			if (material.has("errcode")) {
				return material;
			}
			String wxName = req.param("wxName");
			if (!wxName.matches("[A-Za-z][-_A-Za-z0-9]{5,19}")) {
				return Json.error(40132, "不合法的微信号");
			}
			JsonObject preview = new JsonObject();
			preview.addProperty("auth_id", Json.str(material, "auth_id"));
			preview.addProperty("media_id", Json.str(material, "media_id"));
			preview.addProperty("wx_name", wxName);
			preview.addProperty("time", now());
			State.array("previews").add(preview);
			return Json.ok();
		});
		StubServer.route("/api/syncAuthorMaterial", WechatMaterials::sync);
		StubServer.route("auth-external.music.qq.com", "/open/fcgi-bin/fcg_weixin_music_search.fcg", WechatMaterials::music);
	}

	/** {errcode, data: {total_count, item_count, item}}: the account's materials of a type, newest first, from offset. */
	private static JsonElement batchget(Req req) {
		JsonObject account = account(req);
		if (account == null) {
			return noAccount();
		}
		List<JsonObject> all = new ArrayList<>();
		for (JsonElement e : State.filter("materials", "auth_id", Json.str(account, "id"))) {
			JsonObject m = e.getAsJsonObject();
			if (Json.str(m, "type").equals(req.param("type"))) {
				JsonObject item = m.deepCopy();
				item.remove("auth_id");
				item.remove("type");
				all.add(item);
			}
		}
		all.sort((a, b) -> Long.compare(b.get("update_time").getAsLong(), a.get("update_time").getAsLong()));
		int offset = Math.max(0, req.intParam("offset", 0));
		int count = Math.max(1, req.intParam("count", 20));
		JsonArray items = new JsonArray();
		for (int i = offset; i < all.size() && i < offset + count; i++) {
			items.add(all.get(i));
		}
		JsonObject data = new JsonObject();
		data.addProperty("total_count", all.size());
		data.addProperty("item_count", items.size());
		data.add("item", items);
		return Json.ok("data", data);
	}

	/** Replaces article number index of a news material by the given fields. */
	private static JsonElement update(Req req) {
		JsonObject material = ownMaterial(req);
		if (material.has("errcode")) {
			return material;
		}
		if (!Json.str(material, "type").equals("news")) {
			return badMedia();
		}
		JsonArray items = material.getAsJsonObject("content").getAsJsonArray("news_item");
		int index = req.intParam("index", -1);
		if (index < 0 || index >= items.size()) {
			return Json.error(40114, "不合法的index值");
		}
		JsonObject article = items.get(index).getAsJsonObject();
		JsonObject checked = article(account(req), new JsonParser().parse(req.param("articleJson")).getAsJsonObject());
		if (checked.has("errcode")) {
			return checked;
		}
		for (String key : checked.keySet()) {
			article.add(key, checked.get(key));
		}
		material.addProperty("update_time", now());
		return Json.ok();
	}

	/** Creates a news material on the account (authId) from the given articles. */
	private static JsonElement sync(Req req) {
		JsonObject account = account(req);
		if (account == null) {
			return noAccount();
		}
		if (!Json.str(account, "is_verify").equals("1")) {
			return Json.error(48001, "未认证的公众号不能同步素材");
		}
		JsonArray articles = new JsonParser().parse(req.param("articles")).getAsJsonArray();
		if (articles.size() == 0 || articles.size() > 8) {
			return Json.error(45004, "图文数量不合法");
		}
		int n = State.array("materials").size() + 1;
		while (material(account, "news_" + Json.str(account, "id") + "_" + n) != null) {
			n++;
		}
		String mediaId = "news_" + Json.str(account, "id") + "_" + n;
		JsonArray items = new JsonArray();
		for (int i = 0; i < articles.size(); i++) {
			JsonObject article = article(account, articles.get(i).getAsJsonObject());
			if (article.has("errcode")) {
				return article;
			}
			article.addProperty("url", "https://mp.weixin.qq.com/s?__biz=" + Json.str(account, "biz") + "&mid=" + n + "&idx=" + (i + 1));
			items.add(article);
		}
		JsonObject content = new JsonObject();
		content.add("news_item", items);
		JsonObject material = new JsonObject();
		material.addProperty("auth_id", Json.str(account, "id"));
		material.addProperty("type", "news");
		material.addProperty("media_id", mediaId);
		material.addProperty("update_time", now());
		material.add("content", content);
		State.array("materials").add(material);
		JsonObject o = Json.ok();
		o.addProperty("media_id", mediaId);
		return o;
	}

	/** The article fields WeChat keeps, checked: a title and a cover image of the account; else an error. */
	private static JsonObject article(JsonObject account, JsonObject in) {
		if (Json.str(in, "title").trim().isEmpty()) {
			return Json.error(44003, "标题不能为空");
		}
		String thumb = Json.str(in, "thumb_media_id");
		JsonObject image = image(account, thumb);
		if (image == null) {
			return badMedia();
		}
		JsonObject out = new JsonObject();
		for (String key : new String[] {"title", "author", "digest", "content", "content_source_url"}) {
			out.addProperty(key, Json.str(in, key));
		}
		out.addProperty("show_cover_pic", Json.str(in, "show_cover_pic").equals("1") ? 1 : 0);
		out.addProperty("thumb_media_id", thumb);
		out.addProperty("thumb_url", Json.str(image, "url"));
		return out;
	}

	/** The account's image material of this media id (uploadCoverPic adds them), or null. */
	private static JsonObject image(JsonObject account, String mediaId) {
		JsonObject m = material(account, mediaId);
		return m != null && !Json.str(m, "url").isEmpty() ? m : null;
	}

	/** The session user's public account named by authId, or null. */
	private static JsonObject account(Req req) {
		JsonObject account = State.find("accounts", "id", req.param("authId"));
		if (account == null || !Json.str(account, "user_id").equals(Json.str(req.user(), "id"))) {
			return null;
		}
		return account;
	}

	/** The material mediaId of the account authId of the session user, or an error answer. */
	private static JsonObject ownMaterial(Req req) {
		JsonObject account = account(req);
		if (account == null) {
			return noAccount();
		}
		JsonObject material = material(account, req.param("mediaId"));
		return material == null ? badMedia() : material;
	}

	private static JsonObject material(JsonObject account, String mediaId) {
		for (JsonElement e : State.filter("materials", "media_id", mediaId)) {
			if (Json.str(e.getAsJsonObject(), "auth_id").equals(Json.str(account, "id"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject noAccount() {
		return Json.error(40013, "公众号不存在或未授权");
	}

	private static JsonObject badMedia() {
		return Json.error(40007, "不合法的媒体文件id");
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** QQ Music search: songs whose name, singer or album holds w, page curpage of perpage. */
	private static JsonElement music(Req req) {
		String w = req.param("w").trim().toLowerCase();
		JsonArray found = new JsonArray();
		for (JsonElement e : State.array("music")) {
			JsonObject song = e.getAsJsonObject();
			String text = (Json.str(song, "songname") + " " + Json.str(song, "singername") + " " + Json.str(song, "albumname")).toLowerCase();
			if (!w.isEmpty() && text.contains(w)) {
				found.add(song);
			}
		}
		int page = Math.max(1, req.intParam("curpage", 1));
		JsonArray list = Json.page(found, page, Math.max(1, req.intParam("perpage", 10)));
		JsonObject o = new JsonObject();
		o.addProperty("curnum", list.size());
		o.addProperty("curpage", page);
		o.addProperty("keyword", req.param("w"));
		o.add("list", list);
		o.addProperty("totalnum", found.size());
		return o;
	}
}
