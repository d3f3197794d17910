/* Part of the server stand-in (see StubServer): the backend's in-memory state, seeded from seed/*.json. */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class State {
	private static String seedDir;
	/** Top-level keys of all seed files merged: "users", "accounts", ... */
	public static JsonObject root;
	/** token -> user id */
	public static final Map<String, String> sessions = new HashMap<>();
	/** uploaded files by name, served under /files/ */
	public static final Map<String, byte[]> files = new HashMap<>();

	public static synchronized void load(String dir) throws IOException {
		seedDir = dir;
		root = new JsonObject();
		sessions.clear();
		files.clear();
		File[] seeds = new File(dir).listFiles((d, name) -> name.endsWith(".json"));
		Arrays.sort(seeds);
		for (File seed : seeds) {
			String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
			JsonObject part = new JsonParser().parse(text).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : part.entrySet()) {
				root.add(e.getKey(), e.getValue());
			}
		}
	}

	public static synchronized void reset() throws IOException {
		load(seedDir);
	}

	/** The list under this key (created empty when absent). */
	public static JsonArray array(String key) {
		if (!root.has(key)) {
			root.add(key, new JsonArray());
		}
		return root.getAsJsonArray(key);
	}

	/** The first element of the list whose field equals the value (compared as text), or null. */
	public static JsonObject find(String key, String field, String value) {
		for (JsonElement e : array(key)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** The elements of the list whose field equals the value (compared as text), in order. */
	public static JsonArray filter(String key, String field, String value) {
		JsonArray out = new JsonArray();
		for (JsonElement e : array(key)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
				out.add(o);
			}
		}
		return out;
	}

	/** One more than the largest numeric "id" in the list. */
	public static int nextId(String key) {
		int max = 0;
		for (JsonElement e : array(key)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has("id")) {
				try {
					max = Math.max(max, Integer.parseInt(o.get("id").getAsString()));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return max + 1;
	}

	/** Opens a session for the user and gives its token. */
	public static String login(JsonObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, user.get("id").getAsString());
		return token;
	}

	public static JsonObject userOfToken(String token) {
		String id = token == null ? null : sessions.get(token);
		return id == null ? null : find("users", "id", id);
	}
}
