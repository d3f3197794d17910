/* Part of the server stand-in (see StubServer): users, sessions and the public accounts they authorised. */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Accounts {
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
	}

	private static JsonElement login(Req req) {
		String account = req.param("account");
		JsonObject user = State.find("users", "account", account);
		if (user == null) {
			user = State.find("users", "mobile", account);
		}
		if (user == null) {
			return Json.error(1, "账号不存在");
		}
		if (!Json.str(user, "password").equals(req.param("password"))) {
			return Json.error(2, "密码错误");
		}
		return session(user);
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
