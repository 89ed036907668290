package com.lorririx.collectioninfo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.lorririx.collectioninfo.model.AppUser;
import com.lorririx.collectioninfo.server.CollectionServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server replacement for each test, points the app's server address at it with the JVM's
 * proxy selector,
 * and runs the main looper while replies arrive from Volley's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected CollectionServer server;
	protected Application app;

	/** The local port that the app's server address reaches: the replacement's unless a test changes it. */
	protected int serverPort;

	private ProxySelector proxies;
	private HttpServer other;

	@Before
	public void startServer() {
		server = CollectionServer.start();
		serverPort = server.getPort();
		// The selector is JVM-wide, so the one found here is put back in stopServer.
		proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			/** Only the app's server address reaches the server replacement; other hosts fail. */
			@Override
			public List<Proxy> select(URI uri) {
				// serverPort is read on every request, so a test that changes it redirects later
				// calls without a new selector.
				int to = "203.0.113.10".equals(uri.getHost()) ? serverPort : 1; // nothing listens on port 1
				// Loopback URLs, such as post's, go straight to the port they name, whatever
				// serverPort holds.
				return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
						: new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", to)));
			}

			// A failed connect is left to the caller, which is how a test sees an unreachable
			// server.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		// Put back first, since the selector would otherwise outlive this test.
		ProxySelector.setDefault(proxies);
		server.stop();
		if (other != null) {
			other.stop(0);
		}
	}

	/** From now on every call to the app's server gets this body, with status 200. */
	protected void serverRepliesOnly(String body) throws IOException {
		// Only one fixed-reply server runs at a time; the earlier one is stopped to free its port.
		if (other != null) {
			other.stop(0);
		}
		// Port 0 lets the system choose a free port, which is read back below.
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			// For HttpServer, -1 means no body, while 0 would mean a chunked body.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		other.start();
		serverPort = other.getAddress().getPort();
	}

	/** Runs the main looper, its clock going with real time, until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The sleep gives Volley's threads real time to answer. idleFor then moves the
				// main looper's clock on by the same 20 ms, so replies posted to it and delayed
				// tasks run.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Live threads of Volley's request queues. */
	protected static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
	}

	/** Waits for the next activity that the app starts and returns its intent. */
	protected Intent waitForStarted(Class<? extends Activity> cls) {
		// A one-element array, because the lambda can only capture effectively final locals.
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			// Each poll takes one started intent off the queue, so intents for other activities
			// are dropped.
			started[0] = shadowOf(app).getNextStartedActivity();
			return started[0] != null && started[0].getComponent().getClassName().equals(cls.getName());
		});
		return started[0];
	}

	/** Launches the activity that an intent names, as the phone does. */
	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** A form call straight to the server replacement, for what another user does. */
	protected String post(String path, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			// Keys and values alternate, and an odd count throws. Only the values are URL-encoded.
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		// This uses the replacement's own port rather than serverPort, so it is reached even after
		// a test redirects the app.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/collection/" + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		// getInputStream throws on an error status, so a failing call fails the test.
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		}
	}

	/** Registers a user on the server. */
	protected AppUser register(String studentID, String password, String name) throws Exception {
		return JSON.parseObject(post("reg", "studentID", studentID, "password", password,
				"phone", "13800000000", "academic", "未知学院", "name", name), AppUser.class);
	}
}
