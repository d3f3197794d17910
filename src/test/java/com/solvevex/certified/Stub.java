package com.solvevex.certified;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the server stand-in (stubs/server) once per test JVM, resets its state,
 * waits for answers that arrive on OkHttp's threads, and clears the app's static singletons
 * between tests.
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
		call("POST", "https://api.vendor.example/stub/reset");
		resetStatics();
	}

	/** The server's whole state. */
	public static JSONObject state() throws Exception {
		return new JSONObject(call("GET", "https://api.vendor.example/stub/state"));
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
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
