package com.solvevex.certified;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the server stand-in (stubs/server) once per test JVM, resets its state once
 * the previous test's requests have ended, waits for answers that arrive on OkHttp's threads, and
 * clears the app's static singletons between tests.
 */
public class Stub {
	private static Process server;

	public static synchronized void start() throws Exception {
		String ip = System.getProperty("stub.ip", "127.0.0.1");
		if (server == null && !listening(ip)) {
			File log = new File("target/stub-server.log");
			server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("stub.classpath"), "StubServer", ip,
					System.getProperty("stub.keystore"), System.getProperty("stub.seed"))
					.redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			long end = System.currentTimeMillis() + 30000;
			while (!listening(ip)) {
				if (System.currentTimeMillis() > end || !server.isAlive()) {
					fail("stub server did not start, see " + log);
				}
				Thread.sleep(100);
			}
		}
		// The previous test's requests end first: one answered after the reset, for a session the
		// reset ended, would log this test out.
		waitFor(() -> client().getDispatcher().getRunningCallCount() + client().getDispatcher().getQueuedCallCount() == 0);
		waitForWorkers();
		call("POST", "https://api.vendor.example/stub/reset");
		resetStatics();
	}

	/** Creates the manifest's launcher, as the system starts the app, and then the screen it opens. */
	public static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		Activity start = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		return next(start);
	}

	/** The screen the activity started last, created and resumed. */
	public static Activity next(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	/** The texts the screen shows (an empty field shows its hint), one per line. */
	public static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.toString().trim().length() > 0) {
				out.append(shown.toString().trim()).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Logs user 10001 of the seed data in and makes its public account current (as the accounts menu does). */
	public static com.solvevex.certified.db.CurAccount useAccount(String wxOriginId) throws Exception {
		com.solvevex.certified.api.WxbHttpComponent.getInstance().login("13800000001", "123456");
		org.json.JSONArray accounts = state().getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (a.getString("wx_origin_id").equals(wxOriginId)) {
				com.solvevex.certified.db.CurAccount c = new com.solvevex.certified.db.CurAccount();
				c.setAuth_id(a.getString("id"));
				c.setName(a.getString("name"));
				c.setAvatar(a.getString("avatar"));
				c.setWx_alias(a.getString("wx_alias"));
				c.setWx_origin_id(wxOriginId);
				c.setService_type_info(a.getInt("service_type_info"));
				c.setIs_verify(a.getInt("is_verify"));
				c.setStatus(a.getString("status"));
				c.setReauth(a.getInt("reauth"));
				c.setBiz(a.getString("biz"));
				com.solvevex.certified.db.DBHelper.getHelper(RuntimeEnvironment.getApplication()).getCurAccountDao().createOrUpdate(c);
				com.solvevex.certified.component.WebchatComponent.setCurrentAccount(c);
				return c;
			}
		}
		throw new IllegalArgumentException(wxOriginId);
	}

	/** The server's whole state. */
	public static JSONObject state() throws Exception {
		return new JSONObject(call("GET", "https://api.vendor.example/stub/state"));
	}

	/**
	 * Until closed, the backend answers the app's requests whose URL ends with path with this body
	 * (null: the network fails, so the app's own failure answer comes back).
	 */
	public static AutoCloseable answer(String path, String body) throws Exception {
		java.util.List<Interceptor> chain = client().interceptors();
		Interceptor i = c -> {
			Request r = c.request();
			if (!r.urlString().endsWith(path)) {
				return c.proceed(r);
			}
			if (body == null) {
				throw new java.io.IOException("offline");
			}
			return canned(r, body);
		};
		chain.add(i);
		return () -> chain.remove(i);
	}

	/** The OkHttp client through which WxbHttpComponent makes every backend request. */
	public static OkHttpClient client() throws Exception {
		Field f = com.solvevex.certified.api.WxbHttpComponent.class.getDeclaredField("client");
		f.setAccessible(true);
		return (OkHttpClient) f.get(null);
	}

	private static Response canned(Request r, String body) {
		return new Response.Builder().request(r).protocol(Protocol.HTTP_1_1).code(200).message("OK")
				.body(ResponseBody.create(MediaType.parse("text/html"), body)).build();
	}

	/**
	 * Holds the next request of the app whose URL ends with path until closed; it then goes on to
	 * the server, or is answered with body when one is given.
	 */
	public static class Held implements AutoCloseable {
		private final AtomicBoolean taken = new AtomicBoolean();
		private final CountDownLatch arrived = new CountDownLatch(1), open = new CountDownLatch(1), done = new CountDownLatch(1);
		private final java.util.List<Interceptor> chain;
		private final Interceptor held;

		public Held(String path, String body) throws Exception {
			chain = client().interceptors();
			held = c -> {
				if (!c.request().urlString().endsWith(path) || !taken.compareAndSet(false, true)) {
					return c.proceed(c.request());
				}
				arrived.countDown();
				try {
					open.await(20, TimeUnit.SECONDS);
					return body == null ? c.proceed(c.request()) : canned(c.request(), body);
				} catch (InterruptedException e) {
					throw new java.io.IOException(e);
				} finally {
					done.countDown();
				}
			};
			chain.add(held);
		}

		public void arrived() throws Exception {
			Stub.waitFor(() -> arrived.getCount() == 0);
		}

		/** Once the request has come, lets it go on, then runs the main looper until its answer has been handed on. */
		@Override
		public void close() throws Exception {
			arrived();
			chain.remove(held);
			open.countDown();
			Stub.waitFor(() -> done.getCount() == 0);
			for (int i = 0; i < 10; i++) {
				Thread.sleep(50);
				shadowOf(android.os.Looper.getMainLooper()).idle();
			}
		}
	}


	/** Runs the main looper until the condition holds (at most 10 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 10 s");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until no thread runs the app's own code (its requests made off the main thread). */
	public static void waitForWorkers() throws Exception {
		waitFor(() -> {
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement f : t.getValue()) {
					if (t.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.solvevex.certified.")) {
						return false;
					}
				}
			}
			return true;
		});
	}

	private static boolean listening(String ip) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ip, 443), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String call(String method, String url) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if ("POST".equals(method)) {
			c.setDoOutput(true);
			c.getOutputStream().close();
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	/** The app keeps singletons in statics, which outlive Robolectric's per-test application. */
	private static void resetStatics() throws Exception {
		setStatic(com.solvevex.certified.db.DBHelper.class, "instance", null);
		setStatic(com.solvevex.certified.component.WebchatComponent.class, "mContext", MyApplication.getMyContext());
		setStatic(com.solvevex.certified.component.WebchatComponent.class, "currentAccountId", "");
		setStatic(com.solvevex.certified.component.WebchatComponent.class, "currentAccountInfo", null);
		MyApplication.mTencent = null;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
