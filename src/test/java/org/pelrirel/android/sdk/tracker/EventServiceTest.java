/*
 * Calls EventService's intent handling directly against a local GameServer. Each handled intent
 * stores its event, then posts every pending event as one JSON array to the intent's URL and keeps
 * whatever was not accepted. handle() builds such an intent, and lastBatchTypes() reads the types
 * from the last body posted. The tests show that sent events are purged, that a stored row that is
 * not JSON is never posted, and that refused, unreachable, URL-less and offline attempts keep
 * their events until one post succeeds.
 */
package org.pelrirel.android.sdk.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.pelrirel.android.sdk.TestSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class EventServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;
	private EventService service;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		service = Robolectric.buildService(EventService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void handle(String url, String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventService.class);
		intent.putExtra(EventService.EXTRA_URL, url);
		intent.putExtra(EventService.EXTRA_JSON, "{\"type\":\"" + type + "\"}");
		intent.putExtra(EventService.EXTRA_DATE, 1000L);
		// Called on the test thread, so the post has finished by the time this returns.
		service.onHandleIntent(intent);
	}

	private String lastBatchTypes() throws Exception {
		List<String> posted = server.getPosted();
		JSONArray batch = new JSONArray(posted.get(posted.size() - 1));
		List<String> types = new ArrayList<>();
		for (int i = 0; i < batch.length(); i++) {
			types.add(batch.getJSONObject(i).getString("type"));
		}
		// Sorted because the order inside a batch is not asserted.
		Collections.sort(types);
		return String.join(" ", types);
	}

	@Test
	public void postsEachEventAndPurgesWhatWasSent() throws Exception {
		// This row is not JSON, and the first batch below holds only "login", so the row is never
		// posted.
		new EventsDbHelper(service).insert("not json", 1);
		handle(server.getUrl("/events"), "login");
		assertEquals("login", lastBatchTypes());
		handle(server.getUrl("/events"), "logout");
		assertEquals("logout", lastBatchTypes());
		// Exactly two posts: "logout" went alone, so "login" was purged after it was sent.
		assertEquals(2, server.getPosted().size());
	}

	@Test
	public void keepsEventsPendingUntilTheServerTakesThem() throws Exception {
		HttpServer refusing = TestSupport.startRefusingServer();
		String refusingUrl = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/events";
		// This server answers "false", so "a" stays pending.
		handle(refusingUrl, "a");
		refusing.stop(0);
		handle(refusingUrl, "b");
		// Neither a stopped server nor a null URL empties the store.
		handle(null, "c");
		ConnectivityManager manager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is saved so it can be restored below.
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		handle(server.getUrl("/events"), "d");
		// While offline nothing is posted at all.
		assertTrue(server.getPosted().isEmpty());

		shadowOf(manager).setActiveNetworkInfo(network);
		handle(server.getUrl("/events"), "e");
		// The first successful post carries all five pending events in one batch.
		assertEquals("a b c d e", lastBatchTypes());
	}
}
