/*
 * Exposes the backend as one method per endpoint, with each method built from a few shared
 * helpers. Arguments are passed as alternating names and values and become a form or multipart
 * body. A method then either blocks for the reply or queues it on one shared OkHttp client.
 * Blocking methods mostly parse the body into a JSONObject, while queued ones hand the raw
 * Response to an HttpCallback. A network failure is replaced by a fake error response, so the
 * callback runs in both cases. Login replies pass through keep and setLoginInfo, which store the
 * session and mirror the user id into the settings table. A few static helpers fetch arbitrary
 * URLs or save downloads to files.
 */
package com.solvevex.certified.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.solvevex.certified.MyApplication;
import com.solvevex.certified.db.DBHelper;
import com.solvevex.certified.db.NewsArticle;
import com.solvevex.certified.db.Setting;
import com.solvevex.certified.entity.LocalMaterialItem;
import com.solvevex.certified.utils.SPUtils;
import com.solvevex.certified.utils.ToolUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用后台接口。每个方法 POST {BASE}/api/<方法名>，表单字段以参数命名；登录信息存于 SharedPreferences 的 login_info，
 * 每次请求带 X-Token 头。异步方法的回调在 OkHttp 的线程上执行。
 */
public class WxbHttpComponent {

	private static final String TAG = "WxbHttpComponent";
	private static final String BASE = "https://api.vendor.example";
	private static final String LOGIN_INFO = "login_info";
	/**
	 * Used only for the body of the fake failure response built in enqueue.
	 */
	private static final MediaType JSON = MediaType.parse("application/json");
	/**
	 * The content type of every file part sent by multipart.
	 */
	private static final MediaType FILE = MediaType.parse("application/octet-stream");

	/**
	 * One client serves all calls, blocking and queued, so they share its connection pool and
	 * dispatcher.
	 */
	private static final OkHttpClient client = new OkHttpClient();
	private static WxbHttpComponent instance;

	/**
	 * Receives the raw Response, whether real or the fake failure one. An IOException thrown from
	 * exec is logged by the helper exec and is not rethrown.
	 */
	public interface HttpCallback {
		void exec(Response response) throws IOException;
	}

	/**
	 * The instance has no fields: session state is read from SharedPreferences and the database,
	 * so the singleton only groups the endpoints.
	 */
	public static synchronized WxbHttpComponent getInstance() {
		if (instance == null)
			instance = new WxbHttpComponent();
		return instance;
	}

	// ---------------- helpers ----------------

	private static RequestBody form(Object... kv) {
		// Reads kv as name/value pairs, turning null values into empty strings and passing other
		// values through String.valueOf. For example, form("page", 2, "keyword", null) gives
		// page=2 and an empty keyword, and a JSONArray value becomes its JSON text. An odd number
		// of arguments throws ArrayIndexOutOfBoundsException.
		FormEncodingBuilder b = new FormEncodingBuilder();
		for (int i = 0; i < kv.length; i += 2)
			b.add((String) kv[i], kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]));
		return b.build();
	}

	private static RequestBody multipart(List<File> files, Object... kv) {
		// Text parts are added first, then each file as a part named file, using its own file
		// name, in list order. cloudBody relies on that order for its file indexes.
		MultipartBuilder b = new MultipartBuilder().type(MultipartBuilder.FORM);
		for (int i = 0; i < kv.length; i += 2)
			b.addFormDataPart((String) kv[i], kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]));
		for (File f : files)
			b.addFormDataPart("file", f.getName(), RequestBody.create(FILE, f));
		return b.build();
	}

	private static Request post(String url, RequestBody body) {
		// The token is read from SharedPreferences for every request, so a login or logout applies
		// to the next call.
		return new Request.Builder().url(url).header("X-Token", token()).post(body).build();
	}

	private static Request api(String method, Object... kv) {
		// For example, api("userInfo") posts an empty form to BASE followed by /api/userInfo.
		return post(BASE + "/api/" + method, form(kv));
	}

	private static Response call(Request request) throws IOException {
		// Blocks the calling thread until the reply arrives, so it belongs off the main thread,
		// where Android refuses network access.
		return client.newCall(request).execute();
	}

	private static JSONObject json(Request request) throws IOException, JSONException {
		// Parses the body whatever the HTTP status is. string() reads the whole body and closes
		// it, and a non-JSON body, such as an HTML error page, throws JSONException.
		return new JSONObject(call(request).body().string());
	}

	private static void enqueue(Request request, final HttpCallback cb) {
		// onFailure covers only connection and I/O errors; a reply with an HTTP error status still
		// arrives through onResponse.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e(TAG, "request failed " + request.urlString(), e);
				// shaped like the backend's errors, with an empty data, for callers that read data first
				exec(cb, new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(503).message("网络连接失败")
						.body(ResponseBody.create(JSON, "{\"errcode\":-1,\"msg\":\"网络连接失败\",\"data\":{}}")).build());
			}

			@Override
			public void onResponse(Response response) {
				exec(cb, response);
			}
		});
	}

	private static void exec(HttpCallback cb, Response response) {
		// Only IOException is caught; a runtime exception from the callback escapes onto OkHttp's
		// thread.
		try {
			cb.exec(response);
		} catch (IOException e) {
			Log.e(TAG, "callback failed", e);
		}
	}

	private static boolean save(Request request, File dest) {
		try {
			Response response = call(request);
			// A non-2xx status closes the body and returns false before dest is opened, so no file
			// is created.
			if (!response.isSuccessful()) {
				response.body().close();
				return false;
			}
			InputStream in = response.body().byteStream();
			OutputStream out = new FileOutputStream(dest);
			try {
				// Copies in 8 KB chunks. An error partway through is caught below and returns
				// false, leaving the bytes already written in dest.
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; )
					out.write(buf, 0, n);
			} finally {
				out.close();
				// Both streams are closed, out first, even when the copy throws.
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "download failed " + request.urlString(), e);
			return false;
		}
	}

	/** 本地素材的文章列表（JSON 文本）与封面文件；文章的 file 为其封面在文件部分中的序号，没有本地封面为 -1 */
	private static RequestBody cloudBody(LocalMaterialItem item, boolean update) {
		List<File> files = new ArrayList<File>();
		List<Map<String, Object>> articles = new ArrayList<Map<String, Object>>();
		for (NewsArticle a : item.getItems()) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("title", a.getTitle());
			m.put("author", a.getAuthor());
			m.put("digest", a.getDigest());
			m.put("content", a.getContent());
			m.put("show_cover_pic", a.getShowCoverpic());
			m.put("sourceurl", a.getSourceUrl());
			m.put("index", a.getIndex());
			File cover = a.getCoverImage() == null ? null : new File(a.getCoverImage());
			// A null path, a missing file or a directory all give file -1. For example, covers on
			// only the first and third of three articles give file values 0, -1 and 1, and the two
			// files are sent in that order.
			if (cover != null && cover.isFile()) {
				m.put("file", files.size());
				files.add(cover);
			} else
				m.put("file", -1);
			articles.add(m);
		}
		// Each map becomes one JSON object, so the articles field holds text such as
		// [{"title":...,"file":0}].
		String list = new JSONArray(articles).toString();
		// An update adds an id field holding the news item's cloud id; a create sends only the
		// articles and the files.
		return update ? multipart(files, "id", item.getNews().getCloudId(), "articles", list)
				: multipart(files, "articles", list);
	}

	// ---------------- session ----------------

	private static JSONObject loginInfo() {
		try {
			// Defaults to {} when nothing is stored. An unparsable or non-string stored value
			// falls back to an empty object through the catch.
			return new JSONObject((String) SPUtils.get(MyApplication.getMyContext(), LOGIN_INFO, "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static String token() {
		// Returns an empty string when no token is stored.
		return loginInfo().optString("token");
	}

	public boolean isLoggedIn() {
		// Checks only the locally stored token; the server is not asked.
		return !"".equals(token());
	}

	/** 保存登录信息 {id, nickname, token}；没有 token 即为退出登录（同时退出QQ登录）。同时写入/删除数据库设置 user_id */
	public void setLoginInfo(JSONObject info) {
		Context ctx = MyApplication.getMyContext();
		String id = info.optString("id");
		// An info without a token, including the empty object passed by logout, means logged out.
		if ("".equals(info.optString("token"))) {
			SPUtils.remove(ctx, LOGIN_INFO);
			// Blanking the id sends the database step below into its delete branch.
			id = "";
			// 退出QQ登录，下次可重新用QQ登录
			if (MyApplication.mTencent != null) {
				MyApplication.mTencent.logout(ctx);
			}
		} else {
			SPUtils.put(ctx, LOGIN_INFO, info.toString());
		}
		try {
			Dao<Setting, Integer> dao = DBHelper.getHelper(ctx).getSettingDao();
			List<Setting> list = dao.queryForEq("key", "user_id");
			// On logout, every stored user_id row is removed.
			if ("".equals(id)) {
				if (!list.isEmpty())
					dao.delete(list);
				return;
			}
			Setting set;
			// The row is created once, with its creation time; later logins only change its value.
			if (list.isEmpty()) {
				set = new Setting();
				set.setKey("user_id");
				set.setCreateTime(System.currentTimeMillis());
			} else {
				set = list.get(0);
			}
			set.setValue(id);
			dao.createOrUpdate(set);
		} catch (Exception e) {
			// Database errors are only logged, so the preferences may hold the new login while
			// user_id does not.
			Log.e(TAG, "user_id", e);
		}
	}

	/** 应答成功且带 token 时（openQQ 的 id 为 "0" 表示未绑定账号）保存登录信息 */
	private JSONObject keep(JSONObject r) throws JSONException {
		// A missing errcode counts as 0 here. For example, errcode 0 with a token and id "0" is
		// returned but not saved. Only id, nickname and token are copied into the stored info.
		if (r.optInt("errcode", 0) == 0 && !"".equals(r.optString("token")) && !"0".equals(r.optString("id"))) {
			JSONObject info = new JSONObject();
			info.put("id", r.optString("id"));
			info.put("nickname", r.optString("nickname"));
			info.put("token", r.optString("token"));
			setLoginInfo(info);
		}
		return r;
	}

	public static void loginRemind(Activity activity) {
		Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
	}

	// ---------------- 账号 ----------------

	public JSONObject login(String account, String password) throws IOException, JSONException {
		// As with openQQ and the bind calls, a successful reply also stores the session through
		// keep.
		return keep(json(api("login", "account", account, "password", password)));
	}

	public JSONObject openQQ(String type, String openId, String nickName, String avatar, String sex, String province, String city) throws IOException, JSONException {
		return keep(json(api("openQQ", "type", type, "openId", openId, "nickName", nickName, "avatar", avatar,
				"sex", sex, "province", province, "city", city)));
	}

	public JSONObject getAuthCode(String phone, String kind) throws IOException, JSONException {
		return json(api("getAuthCode", "phone", phone, "kind", kind));
	}

	public JSONObject sendCode(String phone, String kind) throws IOException, JSONException {
		return json(api("sendCode", "phone", phone, "kind", kind));
	}

	public JSONObject bindPhoneNumberbyToken(String token, String phone, String code, String password, String nickName) throws IOException, JSONException {
		// This token is sent as a form field, in addition to the X-Token header.
		return keep(json(api("bindPhoneNumberbyToken", "token", token, "phone", phone, "code", code, "password", password, "nickName", nickName)));
	}

	public JSONObject bindPhoneNumberbyCode(String openId, String phone, String code, String password, String nickName) throws IOException, JSONException {
		return keep(json(api("bindPhoneNumberbyCode", "openId", openId, "phone", phone, "code", code, "password", password, "nickName", nickName)));
	}

	public JSONObject bindPhoneNumber(String openId, String oldPhone, String password) throws IOException, JSONException {
		return keep(json(api("bindPhoneNumber", "openId", openId, "oldPhone", oldPhone, "password", password)));
	}

	public JSONObject logout() throws IOException, JSONException {
		JSONObject r = json(api("logout"));
		// Unlike keep, a missing errcode defaults to -1 here, so the local login is cleared only
		// when the reply carries an explicit 0.
		if (r.optInt("errcode", -1) == 0)
			setLoginInfo(new JSONObject());
		return r;
	}

	public JSONObject userInfo() throws IOException, JSONException {
		// The blocking form of userInfo; the next method queues the same request.
		return json(api("userInfo"));
	}

	public void userInfo(HttpCallback cb) {
		enqueue(api("userInfo"), cb);
	}

	/** 登录后上报本机的推送 client id */
	public void pushToken() throws IOException, JSONException {
		// Sends nothing when logged out. The reply is parsed but discarded.
		if (isLoggedIn())
			json(api("pushToken", "clientId", ToolUtil.getUUID()));
	}

	// ---------------- 公众号授权 ----------------

	public void getMpWechatList(HttpCallback cb) {
		enqueue(api("getMpWechatList"), cb);
	}

	public void getMpWechaAuthorQrcode(HttpCallback cb) {
		enqueue(api("getMpWechaAuthorQrcode"), cb);
	}

	public void getLoginWxId(String url, String uuid, String auth, HttpCallback cb) {
		// Posts to the URL given by the caller instead of a BASE endpoint, but still with the
		// X-Token header.
		enqueue(post(url, form("uuid", uuid, "auth", auth)), cb);
	}

	public void getMpWechatAuthor(String wxOriginId, HttpCallback cb) {
		enqueue(api("getMpWechatAuthor", "wxOriginId", wxOriginId), cb);
	}

	public JSONObject getMpWechatAuthor(String wxOriginId) throws IOException, JSONException {
		return json(api("getMpWechatAuthor", "wxOriginId", wxOriginId));
	}

	// ---------------- 粉丝与消息 ----------------

	public void getAccountMessageAction(String wxOriginId, String flag, String minTime, HttpCallback cb) {
		enqueue(api("getAccountMessageAction", "wxOriginId", wxOriginId, "flag", flag, "minTime", minTime), cb);
	}

	public JSONObject clearFansStateAction(String wxOriginId) throws IOException, JSONException {
		return json(api("clearFansStateAction", "wxOriginId", wxOriginId));
	}

	public void getFansListAction(String wxOriginId, int page, String keyword, HttpCallback cb) {
		enqueue(api("getFansListAction", "wxOriginId", wxOriginId, "page", page, "keyword", keyword), cb);
	}

	/** 与一个粉丝的消息，新的在前，按 minTime 翻页；读取后该粉丝的未读数清零（AuthorChatActivity） */
	public void getFansMessageAction(String wxOriginId, String openid, String minTime, HttpCallback cb) {
		enqueue(api("getFansMessageAction", "wxOriginId", wxOriginId, "openid", openid, "minTime", minTime), cb);
	}

	public void getFansInfoAction(String wxOriginId, String openid, HttpCallback cb) {
		enqueue(api("getFansInfoAction", "wxOriginId", wxOriginId, "openid", openid), cb);
	}

	public JSONObject remarkFansAction(String wxOriginId, String openid, String remark) throws IOException, JSONException {
		return json(api("remarkFansAction", "wxOriginId", wxOriginId, "openid", openid, "remark", remark));
	}

	public void sendTextMsgAction(List<String> openids, String wxOriginId, String text, int allFlag, HttpCallback cb) {
		// The openids list goes out as one form field holding its JSON array text, such as
		// ["o1","o2"].
		enqueue(api("sendTextMsgAction", "openids", new JSONArray(openids), "wxOriginId", wxOriginId, "text", text, "allFlag", allFlag), cb);
	}

	public void sendMediaMsgAction(List<String> openids, String wxOriginId, String localImagePath, int allFlag, HttpCallback cb) {
		// Built with multipart instead of api so the local image is sent as the file part next to
		// the text fields.
		enqueue(post(BASE + "/api/sendMediaMsgAction", multipart(Collections.singletonList(new File(localImagePath)),
				"openids", new JSONArray(openids), "wxOriginId", wxOriginId, "allFlag", allFlag)), cb);
	}

	public void sendMpnewsMsgAction(List<String> openids, String wxOriginId, String mediaId, String newsJson, int allFlag, HttpCallback cb) {
		enqueue(api("sendMpnewsMsgAction", "openids", new JSONArray(openids), "wxOriginId", wxOriginId, "mediaId", mediaId,
				"newsJson", newsJson, "allFlag", allFlag), cb);
	}

	// ---------------- 微信永久素材 ----------------

	public void batchgetMaterialAction(int offset, String authId, String type, int count, HttpCallback cb) {
		enqueue(api("batchgetMaterialAction", "offset", offset, "authId", authId, "type", type, "count", count), cb);
	}

	public JSONObject delMaterialAction(String authId, String mediaId) throws IOException, JSONException {
		return json(api("delMaterialAction", "authId", authId, "mediaId", mediaId));
	}

	public void delMaterialAction(String authId, String mediaId, HttpCallback cb) {
		enqueue(api("delMaterialAction", "authId", authId, "mediaId", mediaId), cb);
	}

	public JSONObject uploadCoverPic(String localPath, String authId) throws IOException, JSONException {
		return json(post(BASE + "/api/uploadCoverPic", multipart(Collections.singletonList(new File(localPath)), "authId", authId)));
	}

	public JSONObject updateNewsMaterialAction(String authId, String mediaId, int index, String articleJson) throws IOException, JSONException {
		return json(api("updateNewsMaterialAction", "authId", authId, "mediaId", mediaId, "index", index, "articleJson", articleJson));
	}

	public String syncAuthorMaterial(String authId, List<HashMap<String, String>> articles) throws IOException {
		// Returns the raw body text with no parsing and no status check; each map becomes one JSON
		// object in the articles field.
		return call(api("syncAuthorMaterial", "authId", authId, "articles", new JSONArray(articles))).body().string();
	}

	public void previewMaterialAction(String authId, String mediaId, String wxName, HttpCallback cb) {
		enqueue(api("previewMaterialAction", "authId", authId, "mediaId", mediaId, "wxName", wxName), cb);
	}

	// ---------------- 云素材 ----------------

	public void getCloudMaterial(int page, int pageSize, String keyword, int type, HttpCallback cb) {
		enqueue(api("getCloudMaterial", "page", page, "pageSize", pageSize, "keyword", keyword, "type", type), cb);
	}

	public Response downloadCloudMatertial(String cloudId) throws IOException {
		// Returns the open Response; the caller reads or closes its body, and deleteCloudMaterial
		// works the same way.
		return call(api("downloadCloudMatertial", "cloudId", cloudId));
	}

	public Response deleteCloudMaterial(String cloudId) throws IOException {
		return call(api("deleteCloudMaterial", "cloudId", cloudId));
	}

	public void createCloudMaterial(LocalMaterialItem item, HttpCallback cb) {
		enqueue(post(BASE + "/api/createCloudMaterial", cloudBody(item, false)), cb);
	}

	public void updateCloudMaterial(LocalMaterialItem item, HttpCallback cb) {
		enqueue(post(BASE + "/api/updateCloudMaterial", cloudBody(item, true)), cb);
	}

	public Response syncCreateCloudMaterial(LocalMaterialItem item) throws IOException {
		// Sends the same body as createCloudMaterial to a different endpoint, but blocks and
		// returns the Response.
		return call(post(BASE + "/api/syncCreateCloudMaterial", cloudBody(item, false)));
	}

	// ---------------- 文章抓取与下载 ----------------

	public static void getArticleInfo(String url, HttpCallback cb) {
		// Static, like the other fetch helpers, so it works without getInstance; the token header
		// is still added.
		enqueue(api("getArticleInfo", "url", url), cb);
	}

	public static Response getArticleInfo(String url) throws IOException {
		return call(api("getArticleInfo", "url", url));
	}

	public JSONObject getArticleByUrl(String url) throws IOException, JSONException {
		return json(api("getArticleByUrl", "url", url));
	}

	public static void request(String url, HttpCallback cb) {
		// No post body is set, so the request is a GET; it still carries X-Token.
		enqueue(new Request.Builder().url(url).header("X-Token", token()).build(), cb);
	}

	public static boolean saveRemoteFile(String url, File dest) {
		// A plain GET with no token header.
		return save(new Request.Builder().url(url).build(), dest);
	}

	public static boolean saveWxbRemoteFile(String url, File dest) {
		// The same download with a Referer header added.
		return save(new Request.Builder().url(url).header("Referer", "https://mp.weixin.qq.com/").build(), dest);
	}

	// ---------------- 群发与定时群发 ----------------

	public void sendMaterialAction(String authId, String mediaId, String msgType, HttpCallback cb) {
		enqueue(api("sendMaterialAction", "authId", authId, "mediaId", mediaId, "msgType", msgType), cb);
	}

	public void sendTextMaterialAction(String authId, String text, HttpCallback cb) {
		enqueue(api("sendTextMaterialAction", "authId", authId, "text", text), cb);
	}

	public void getTimerAuthorData(int page, String id, boolean allAccounts, HttpCallback cb) {
		// The boolean is sent as the text true or false.
		enqueue(api("getTimerAuthorData", "page", page, "id", id, "allAccounts", allAccounts), cb);
	}

	public void setSendTimerAction(JSONObject row, HttpCallback cb) {
		// The row object is sent as its JSON text in a single field.
		enqueue(api("setSendTimerAction", "row", row), cb);
	}

	public JSONObject removeSendTiming(String id) throws IOException, JSONException {
		return json(api("removeSendTiming", "id", id));
	}

	// ---------------- 文章 ----------------

	public JSONObject getTopArticles(int page, int pageSize, String date, int categoryId) throws IOException, JSONException {
		return json(api("getTopArticles", "page", page, "pageSize", pageSize, "date", date, "categoryId", categoryId));
	}

	public JSONObject getHotArticles(int page, int pageSize, String date, int categoryId) throws IOException, JSONException {
		return json(api("getHotArticles", "page", page, "pageSize", pageSize, "date", date, "categoryId", categoryId));
	}

	public JSONObject getSearchArticles(int page, int pageSize, String keyword) throws IOException, JSONException {
		return json(api("getSearchArticles", "page", page, "pageSize", pageSize, "keyword", keyword));
	}

	public JSONObject getFollowArticles(int page, int pageSize, int order, String accountId) throws IOException, JSONException {
		return json(api("getFollowArticles", "page", page, "pageSize", pageSize, "order", order, "accountId", accountId));
	}

	public JSONObject getFollowGroupArticles(int page, int pageSize, int order, String groupId, String keyword) throws IOException, JSONException {
		return json(api("getFollowGroupArticles", "page", page, "pageSize", pageSize, "order", order, "groupId", groupId, "keyword", keyword));
	}

	public JSONObject getKeywordArticle(String keyword, String date, int order) throws IOException, JSONException {
		return json(api("getKeywordArticle", "keyword", keyword, "date", date, "order", order));
	}

	public JSONObject getKeywordList() throws IOException, JSONException {
		return json(api("getKeywordList"));
	}

	public JSONObject delKeyword(String id) throws IOException, JSONException {
		return json(api("delKeyword", "id", id));
	}

	public JSONObject followAccountsGroup() throws IOException, JSONException {
		return json(api("followAccountsGroup"));
	}

	public JSONObject followAccountsHasGroup(String groupId) throws IOException, JSONException {
		return json(api("followAccountsHasGroup", "groupId", groupId));
	}

	public JSONObject unFollow(int accountId) throws IOException, JSONException {
		return json(api("unFollow", "accountId", accountId));
	}

	/** 按名称或微信号搜索公众号（SearchAccountActivity） */
	public JSONObject searchAccounts(String keyword) throws IOException, JSONException {
		return json(api("searchAccounts", "keyword", keyword));
	}

	/** 关注公众号，关注后在未分组中（SearchAccountActivity） */
	public JSONObject followAccount(int accountId) throws IOException, JSONException {
		return json(api("followAccount", "accountId", accountId));
	}

	/** 订阅关键词（ArticleKeywordActivity） */
	public JSONObject addKeyword(String keyword) throws IOException, JSONException {
		return json(api("addKeyword", "keyword", keyword));
	}

	/** 新建、删除关注分组（删除后其中的公众号回到未分组），移动关注的公众号到分组（ManageFollowAccountActivity） */
	public JSONObject addFollowGroup(String groupName) throws IOException, JSONException {
		return json(api("addFollowGroup", "groupName", groupName));
	}

	public JSONObject delFollowGroup(String groupId) throws IOException, JSONException {
		return json(api("delFollowGroup", "groupId", groupId));
	}

	public JSONObject moveFollowGroup(String accountId, String groupId) throws IOException, JSONException {
		return json(api("moveFollowGroup", "accountId", accountId, "groupId", groupId));
	}

	// ---------------- 数据统计 ----------------

	public void getDataAction(String path, String wxOriginId, String beginDate, String endDate, HttpCallback cb) {
		// path is appended to BASE as given, so it needs its leading slash, for example "/api/x".
		enqueue(post(BASE + path, form("wxOriginId", wxOriginId, "beginDate", beginDate, "endDate", endDate)), cb);
	}

	// ---------------- 金币与余额 ----------------

	public void getAccountCoin(HttpCallback cb) {
		enqueue(api("getAccountCoin"), cb);
	}

	public JSONObject getMoneyList(int page, int type, String date) throws IOException, JSONException {
		return json(api("getMoneyList", "page", page, "type", type, "date", date));
	}

	public JSONObject getCoinList(int page, int type, String orderId, String date) throws IOException, JSONException {
		return json(api("getCoinList", "page", page, "type", type, "orderId", orderId, "date", date));
	}

	public JSONObject getAlipayAccount() throws IOException, JSONException {
		return json(api("getAlipayAccount"));
	}

	public void setAlipayAccount(String id, String truename, String cardNum, HttpCallback cb) {
		enqueue(api("setAlipayAccount", "id", id, "truename", truename, "cardNum", cardNum), cb);
	}

	public void getFounds(String cardId, String amount, HttpCallback cb) {
		// amount is sent exactly as the caller's string.
		enqueue(api("getFounds", "cardId", cardId, "amount", amount), cb);
	}

	/** type 0：人民币兑换金币；type 1：金币兑换人民币 */
	public void exchangeCoin(int type, String amount, HttpCallback cb) {
		enqueue(api("exchangeCoin", "type", type, "amount", amount), cb);
	}

	/** 支付宝充值：返回订单号 order_id 与是否已支付 paid */
	public void recharge(String amount, HttpCallback cb) {
		enqueue(api("recharge", "amount", amount), cb);
	}

	/** 一条账单的详情；type 0 为人民币账单，1 为金币账单 */
	public void getCoinOrderDetails(String id, int type, HttpCallback cb) {
		enqueue(api("getCoinOrderDetails", "id", id, "type", type), cb);
	}

	// ---------------- 帮助与反馈 ----------------

	public void getHelpList(int categoryId, int page, HttpCallback cb) {
		enqueue(api("getHelpList", "categoryId", categoryId, "page", page), cb);
	}

	public JSONObject addUserQuestion(String clientId, String content, String contact, String deviceInfo) throws IOException, JSONException {
		return json(api("addUserQuestion", "clientId", clientId, "content", content, "contact", contact, "deviceInfo", deviceInfo));
	}

	public void gainUserQuestionList(int page, String clientId, HttpCallback cb) throws IOException, JSONException {
		enqueue(api("gainUserQuestionList", "page", page, "clientId", clientId), cb);
	}
}
