package org.pelrirel.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.pelrirel.android.sdk.tracker.TrackerServiceFactory;
import org.pelrirel.android.sdk.util.DeviceIdUtil;

import server.GameServer;

/**
 * Shared by the tests: the stand-in server, waiting on the main looper, and a fresh tracker.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static GameServer startServer(File folder) throws IOException {
		GameServer server = new GameServer(folder);
		server.start(0);
		return server;
	}

	/**
	 * A server that turns down every post: it answers "false".
	 */
	public static HttpServer startRefusingServer() throws IOException {
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("false".getBytes());
			exchange.close();
		});
		refusing.start();
		return refusing;
	}

	public static File write(File folder, String name, String content) throws IOException {
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Runs the main looper until condition holds, for at most ten seconds.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Generates the device id, as an app does first.
	 */
	public static String generateDeviceId(Context context) throws Exception {
		String[] id = new String[1];
		DeviceIdUtil.generateDeviceId(context, deviceId -> id[0] = deviceId);
		await(() -> id[0] != null);
		return id[0];
	}

	/**
	 * The factory keeps its tracker for the process; each test has a new application.
	 */
	public static void resetTracker() throws Exception {
		Field instance = TrackerServiceFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
