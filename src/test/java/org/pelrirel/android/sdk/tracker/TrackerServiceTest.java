/*
 * Tests the tracker's session lifecycle through the service intents it starts and the alarms it
 * sets. In setUp the tracker singleton is cleared, a device id is generated, and "statsUrl" is
 * pointed at the local server, where every event intent must go. nextEvent() takes the next
 * started intent and checks its URL and type. A session start sends additionalData and then login,
 * and custom events join the same session. A session end schedules a logout 30 s later, which a
 * quick restart cancels, while a restart after more than 30 s opens a new session.
 */
package org.pelrirel.android.sdk.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.pelrirel.android.sdk.TestSupport;
import org.pelrirel.android.sdk.util.PreferencesUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;
	private Application app;
	private TrackerService tracker;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		TestSupport.resetTracker();
		app = RuntimeEnvironment.getApplication();
		TestSupport.generateDeviceId(app);
		// Every event intent must carry this URL, as nextEvent asserts.
		PreferencesUtil.putString(app, "statsUrl", server.getUrl("/events"));
		tracker = TrackerServiceFactory.getTrackerService(app, server.getUrl("/"));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private JSONObject nextEvent(String type) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(server.getUrl("/events"), intent.getStringExtra(EventService.EXTRA_URL));
		JSONObject event = new JSONObject(intent.getStringExtra(EventService.EXTRA_JSON));
		assertEquals(type, event.getString("type"));
		return event;
	}

	@Test
	public void sessionStartSendsAdditionalDataThenLoginAndEventsJoinTheSession() throws Exception {
		tracker.trackSessionStart();
		// The session id is read from preferences so later events can be compared with it.
		String sessionId = PreferencesUtil.getString(app, "sessionId");
		JSONObject start = nextEvent("additionalData");
		for (String key : new String[] { "model", "osVersion", "screenWidth", "screenHeight", "inches", "cpuInfo",
				"carrier", "language" }) {
			assertTrue(key, start.getJSONObject("data").has(key));
		}
		JSONObject login = nextEvent("login");
		for (String key : new String[] { "game", "nameSuffix", "type", "data", "sessionId", "date", "deviceId",
				"version", "latency", "connectionType" }) {
			assertTrue(key, login.has(key));
		}
		assertEquals("Egg Tales", login.getString("game"));
		assertEquals("Android", login.getString("nameSuffix"));
		assertEquals(sessionId, login.getString("sessionId"));
		assertEquals(PreferencesUtil.getString(app, "deviceId"), login.getString("deviceId"));
		// The local server is reachable, so the latency reported must be 0 or more.
		assertTrue(login.getLong("latency") >= 0);

		// The map passed here becomes the event's "data" object, and the event keeps the current
		// session id.
		tracker.trackEvent("levelUp", Collections.<String, Object>singletonMap("level", 3));
		JSONObject custom = nextEvent("levelUp");
		assertEquals(3, custom.getJSONObject("data").getInt("level"));
		assertEquals(sessionId, custom.getString("sessionId"));
	}

	@Test
	public void sessionEndSchedulesLogoutThatARestartCancelsAndExpiresAfterThirtySeconds() throws Exception {
		tracker.trackSessionStart();
		String sessionId = PreferencesUtil.getString(app, "sessionId");
		nextEvent("additionalData");
		nextEvent("login");

		tracker.trackSessionEnd(null);
		// The default of -1 tells a missing value apart from a stored one.
		long end = PreferencesUtil.getLong(app, "sessionEndTime", -1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm fires 30000 ms after the stored end, so an end at 1000000 fires at 1030000.
		assertEquals(end + 30000, alarm.getTriggerAtMs());
		// The logout sits in the alarm's PendingIntent, so it is sent only if the alarm fires.
		Intent logout = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("logout", new JSONObject(logout.getStringExtra(EventService.EXTRA_JSON)).getString("type"));

		tracker.trackSessionStart();
		// A restart within 30 s keeps the session, cancels the alarm, sends no events and stores
		// -1 as the end time; the default of 0 proves -1 was written.
		assertEquals(sessionId, PreferencesUtil.getString(app, "sessionId"));
		assertNull(alarms.peekNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(-1, PreferencesUtil.getLong(app, "sessionEndTime", 0));

		tracker.trackSessionEnd(Collections.<String, Object>singletonMap("level", 4));
		logout = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		// Data given to trackSessionEnd ends up in the logout's "data".
		assertEquals(4, new JSONObject(logout.getStringExtra(EventService.EXTRA_JSON)).getJSONObject("data").getInt("level"));
		// the session ended 31 s ago
		PreferencesUtil.putLong(app, "sessionEndTime", System.currentTimeMillis() - 31000);
		// 31000 ms is past the 30000 ms window, so the start opens a new session and sends
		// additionalData and login again.
		tracker.trackSessionStart();
		assertNotEquals(sessionId, PreferencesUtil.getString(app, "sessionId"));
		nextEvent("additionalData");
		nextEvent("login");
	}
}
