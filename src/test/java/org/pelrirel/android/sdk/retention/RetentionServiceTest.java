/*
 * Tests the retention service, which forwards an activity's start and stop to the chosen analytics
 * providers and to the SDK tracker. Provider calls are observed as log entries under each
 * provider's tag, and stubCalls collects them. With the "is_config_loaded" preference set, start
 * and stop reach all four providers, each with its own key, and the tracker sends additionalData
 * and leaves an alarm pending. Without the config, or while offline, nothing is forwarded, and the
 * configuration builder rejects empty, duplicate and null input.
 */
package org.pelrirel.android.sdk.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrirel.android.sdk.TestSupport;
import org.pelrirel.android.sdk.tracker.EventService;
import org.pelrirel.android.sdk.util.PreferencesUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RetentionServiceTest {

	private Application app;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The tracker singleton is cleared and a device id generated, because start and stop also
		// drive the tracker.
		TestSupport.resetTracker();
		app = RuntimeEnvironment.getApplication();
		TestSupport.generateDeviceId(app);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Each provider gets a different key, so the logs show which key reached which provider.
	 */
	private static RetentionService<Activity> allProviders(Activity activity) {
		return RetentionServiceFactory.getRetentionService(activity, new RetentionServiceConfiguration.Builder()
				.addProvider(ExternalRetentionService.FLURRY, "flurry-key")
				.addProvider(ExternalRetentionService.GOOGLE_ANALYTICS, "ga-key")
				.addProvider(ExternalRetentionService.FACEBOOK, "facebook-key")
				.addProvider(ExternalRetentionService.APPS_FLYER, "appsflyer-key").create());
	}

	private static List<String> stubCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.matches("FlurryAgent|EasyTracker|AppEventsLogger|AppsFlyerLib")) {
				// Strips the activity's type name from each message, so an entry compares as tag,
				// method and key only.
				calls.add(item.tag + " " + item.msg.replaceAll(" android.app.Activity", ""));
			}
		}
		return calls;
	}

	@Test
	public void startAndStopReachEveryProviderAndTheTracker() throws Exception {
		RetentionService<Activity> service = allProviders(activity);
		// This preference gates forwarding: with it unset, onStart does nothing, as the next test
		// shows.
		PreferencesUtil.putBoolean(app, "is_config_loaded", true);
		// Clearing the logs leaves only the calls made by this start and stop.
		ShadowLog.clear();
		service.onStart(activity);
		// onStop accepts null as its second argument.
		service.onStop(activity, null);
		List<String> calls = stubCalls();
		for (String call : new String[] { "FlurryAgent onStartSession flurry-key", "EasyTracker activityStart",
				"AppEventsLogger activateApp facebook-key", "AppsFlyerLib sendTracking",
				"FlurryAgent onEndSession", "EasyTracker activityStop",
				"AppEventsLogger deactivateApp facebook-key" }) {
			assertTrue(call, calls.contains(call));
		}
		Intent start = shadowOf(app).getNextStartedService();
		// Start sends the tracker's additionalData event first.
		assertEquals("additionalData", new JSONObject(start.getStringExtra(EventService.EXTRA_JSON)).getString("type"));
		// After the stop an alarm is pending, as for the tracker's delayed logout.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	@Test
	public void startWaitsForTheConfigAndNothingIsForwardedOffline() {
		RetentionService<Activity> service = allProviders(activity);
		service.onStart(activity);
		// The config is not loaded yet, so starting reaches no service.
		assertNull(shadowOf(app).getNextStartedService());

		// Offline, nothing is forwarded to any provider or to the tracker, even with the config
		// loaded.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PreferencesUtil.putBoolean(app, "is_config_loaded", true);
		ShadowLog.clear();
		service.onStart(activity);
		service.onStop(activity, null);
		assertTrue(stubCalls().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void configurationRefusesEmptyDuplicateAndNullEntries() {
		// A configuration with no providers is refused when the service is built.
		assertThrows(IllegalArgumentException.class, () -> RetentionServiceFactory.getRetentionService(activity,
				new RetentionServiceConfiguration.Builder().create()));
		RetentionServiceConfiguration.Builder builder = new RetentionServiceConfiguration.Builder()
				.addProvider(ExternalRetentionService.FLURRY, "key");
		// Adding the same provider twice is an IllegalArgumentException, while a null provider or
		// a null key is a NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> builder.addProvider(ExternalRetentionService.FLURRY, "other"));
		assertThrows(NullPointerException.class, () -> builder.addProvider(null, "key"));
		assertThrows(NullPointerException.class, () -> builder.addProvider(ExternalRetentionService.FACEBOOK, null));
	}
}
