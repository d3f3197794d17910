/*
 * Part of the server stand-in (see StubServer): each user's cloud materials ("cloud_materials": id,
 * user_id, create_time, update_time in unix seconds, and articles [{id, title, author, fileid,
 * show_cover_pic, digest, content, sourceurl}], fileid being the cover's URL), listed, uploaded with
 * their covers, downloaded and deleted; uploadCoverPic, which keeps a picture as an image material of
 * the account ("materials", see WechatMaterials); and the article pages that getArticleInfo and
 * getArticleByUrl read ("article_pages", and the followed accounts' "gzh_articles").
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class CloudMaterials {
	private static final String FILES = "https://api.vendor.example/files/";

	public static void register() {
		StubServer.route("/api/getCloudMaterial", CloudMaterials::list);
		StubServer.route("/api/downloadCloudMatertial", req -> {
			JsonObject material = own(req, req.param("cloudId"));
			return material == null ? missing() : Json.ok("data", material.get("articles"));
		});
		StubServer.route("/api/deleteCloudMaterial", req -> {
			JsonObject material = own(req, req.param("cloudId"));
			if (material == null) {
				return missing();
			}
			State.array("cloud_materials").remove(material);
			return Json.ok();
		});
		StubServer.route("/api/createCloudMaterial", CloudMaterials::create);
		StubServer.route("/api/syncCreateCloudMaterial", CloudMaterials::create);
		StubServer.route("/api/updateCloudMaterial", req -> {
			JsonObject material = own(req, req.param("id"));
			if (material == null) {
				return missing();
			}
			material.add("articles", articles(req, material.get("id").getAsString()));
			material.addProperty("update_time", now());
			return withId(material);
		});
		StubServer.route("/api/uploadCoverPic", CloudMaterials::uploadCoverPic);
		StubServer.route("/api/getArticleInfo", req -> articleInfo(req.param("url")));
		StubServer.route("/api/getArticleByUrl", req -> articleInfo(req.param("url")));
	}

	/** {errcode, totalCount, data: [{news: {id, create_time, update_time}, articles: [...]}]}, newest first. */
	private static JsonElement list(Req req) {
		String userId = Json.str(req.user(), "id");
		String keyword = req.param("keyword");
		List<JsonObject> all = new ArrayList<>();
		for (JsonElement e : State.filter("cloud_materials", "user_id", userId)) {
			JsonObject m = e.getAsJsonObject();
			for (JsonElement a : m.getAsJsonArray("articles")) {
				if (Json.str(a.getAsJsonObject(), "title").contains(keyword)) {
					all.add(m);
					break;
				}
			}
		}
		all.sort((a, b) -> Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt()));
		JsonArray rows = new JsonArray();
		for (JsonObject m : all) {
			JsonObject row = new JsonObject();
			row.add("news", Json.pick(m, "id", "create_time", "update_time"));
			JsonArray articles = new JsonArray();
			for (JsonElement a : m.getAsJsonArray("articles")) {
				articles.add(Json.pick(a.getAsJsonObject(), "id", "title", "author", "fileid", "show_cover_pic", "digest", "sourceurl"));
			}
			row.add("articles", articles);
			rows.add(row);
		}
		JsonObject o = Json.ok("data", Json.page(rows, req.intParam("page", 1), Math.max(1, req.intParam("pageSize", 10))));
		o.addProperty("totalCount", rows.size());
		return o;
	}

	/** A new cloud material of the session user from the uploaded articles and covers; answers its id. */
	private static JsonElement create(Req req) {
		JsonObject user = req.user();
		String id = String.valueOf(State.nextId("cloud_materials"));
		JsonObject material = new JsonObject();
		material.addProperty("id", id);
		material.addProperty("user_id", Json.str(user, "id"));
		material.addProperty("create_time", now());
		material.addProperty("update_time", now());
		material.add("articles", articles(req, id));
		State.array("cloud_materials").add(material);
		return withId(material);
	}

	/** The "articles" parameter as cloud articles; an article's "file" is the index of its cover among the file parts. */
	private static JsonArray articles(Req req, String materialId) {
		JsonArray in = new JsonParser().parse(req.param("articles").isEmpty() ? "[]" : req.param("articles")).getAsJsonArray();
		int articleId = 0;
		for (JsonElement e : State.array("cloud_materials")) {
			for (JsonElement a : e.getAsJsonObject().getAsJsonArray("articles")) {
				articleId = Math.max(articleId, a.getAsJsonObject().get("id").getAsInt());
			}
		}
		JsonArray out = new JsonArray();
		for (int i = 0; i < in.size(); i++) {
			JsonObject a = in.get(i).getAsJsonObject();
			JsonObject article = new JsonObject();
			article.addProperty("id", ++articleId);
			for (String key : new String[] {"title", "author", "digest", "content", "sourceurl"}) {
				article.addProperty(key, Json.str(a, key));
			}
			article.addProperty("show_cover_pic", a.has("show_cover_pic") ? a.get("show_cover_pic").getAsInt() : 0);
			int file = a.has("file") ? a.get("file").getAsInt() : -1;
			String fileid = "";
			if (file >= 0 && file < req.files.size()) {
				String name = "cloud_" + materialId + "_" + i + extension(req.files.get(file).filename);
				State.files.put(name, req.files.get(file).bytes);
				fileid = FILES + name;
			}
			article.addProperty("fileid", fileid);
			out.add(article);
		}
		return out;
	}

	/** Keeps the picture as an image material of the user's account authId: {errcode, data: {media_id, url}}. */
	private static JsonElement uploadCoverPic(Req req) {
		JsonObject account = State.find("accounts", "id", req.param("authId"));
		if (account == null || !Json.str(account, "user_id").equals(Json.str(req.user(), "id"))) {
			return Json.error(40013, "公众号不存在或未授权");
		}
		if (req.files.isEmpty()) {
			return Json.error(41005, "缺少图片文件");
		}
		Req.Part part = req.files.get(0);
		int n = 1;
		while (State.find("materials", "media_id", "img_" + Json.str(account, "id") + "_" + n) != null) {
			n++;
		}
		String mediaId = "img_" + Json.str(account, "id") + "_" + n;
		String name = mediaId + extension(part.filename);
		State.files.put(name, part.bytes);
		JsonObject image = new JsonObject();
		image.addProperty("auth_id", Json.str(account, "id"));
		image.addProperty("type", "image");
		image.addProperty("media_id", mediaId);
		image.addProperty("name", part.filename);
		image.addProperty("update_time", now());
		image.addProperty("url", FILES + name);
		State.array("materials").add(image);
		return Json.ok("data", Json.pick(image, "media_id", "url"));
	}

	/** The page at this URL as {errcode, base_resp: {ret}, title, author, desc, cdn_url, source_url, show_cover_pic, content}. */
	private static JsonElement articleInfo(String url) {
		url = url.replace("&amp;", "&");
		JsonObject o = Json.ok();
		JsonObject page = State.find("article_pages", "url", url);
		if (page != null) {
			for (String key : page.keySet()) {
				o.add(key, page.get(key));
			}
		} else if ((page = State.find("gzh_articles", "url", url)) != null) {
			o.addProperty("title", Json.str(page, "title"));
			o.addProperty("author", Json.str(page, "author"));
			o.addProperty("desc", Json.str(page, "digest"));
			o.addProperty("cdn_url", Json.str(page, "cover"));
			o.addProperty("source_url", "");
			o.addProperty("show_cover_pic", 1);
			o.addProperty("content", Json.str(page, "content"));
		} else {
			o = Json.error(404, "文章不存在");
		}
		JsonObject baseResp = new JsonObject();
		baseResp.addProperty("ret", page != null ? 0 : -1);
		o.add("base_resp", baseResp);
		return o;
	}

	/** The session user's cloud material of this id, or null. */
	private static JsonObject own(Req req, String id) {
		JsonObject material = State.find("cloud_materials", "id", id);
		return material != null && Json.str(material, "user_id").equals(Json.str(req.user(), "id")) ? material : null;
	}

	private static JsonObject withId(JsonObject material) {
		JsonObject o = Json.ok();
		o.addProperty("id", Json.str(material, "id"));
		return o;
	}

	/** errcode 404: the caller of updateCloudMaterial then creates the material anew. */
	private static JsonObject missing() {
		return Json.error(404, "云素材不存在");
	}

	private static String extension(String filename) {
		int dot = filename == null ? -1 : filename.lastIndexOf('.');
		return dot < 0 ? ".jpg" : filename.substring(dot).toLowerCase();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
