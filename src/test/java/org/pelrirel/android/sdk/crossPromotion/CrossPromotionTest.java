/*
 * Robolectric tests for cross promotion. A code request posts a JSON payload to the stored
 * promotion URL. A push broadcast goes through the app's receiver and intent service, which open
 * the target activity when the app is in front and otherwise post a notification that carries the
 * message. The nested receiver and service stand for an app's own subclasses and supply the
 * service name, extras, notification id, target class and send-error hook that the assertions
 * check.
 */
package org.pelrirel.android.sdk.crossPromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;
	private Application app;

	/** The app's receiver. */
	public static class AppReceiver extends BaseGcmBroadcastReceiver {
		/**
		 * The class name returned here is the component that receivePush expects to see started.
		 */
		@Override
		protected String getServiceClassName() {
			return AppGcmService.class.getName();
		}
	}

	/** The app's service. */
	public static class AppGcmService extends BaseGcmIntentService {
		/**
		 * Static because each push is handled by a freshly built service instance, while the test
		 * reads the flag on the class.
		 */
		static boolean sendError;

		@Override
		protected Bundle getCallbackIntentExtras() {
			// These extras are expected back on the intent that opens the target activity.
			Bundle extras = new Bundle();
			extras.putString("campaign", "spring");
			return extras;
		}

		@Override
		protected int getNotificationId() {
			// The push test looks the notification up under this id.
			return 7;
		}

		@Override
		protected Notification createNotification(NotificationCompat.Builder builder, CrossPromotionMessage message) {
			return builder.setSmallIcon(android.R.drawable.stat_notify_more).setContentTitle(message.getCode()).build();
		}

		@Override
		protected Class<?> getTargetClass() {
			return Activity.class;
		}

		@Override
		protected void onSendError() {
			sendError = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		app = RuntimeEnvironment.getApplication();
		// The device id must exist before a payload is posted, since the first test compares the
		// payload's deviceId with the stored one.
		TestSupport.generateDeviceId(app);
		// Registering for the receive action lets the ordered broadcast in receivePush reach the
		// app's receiver.
		app.registerReceiver(new AppReceiver(), new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void codeRequestPostsThePayloadToThePromotionUrl() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CrossPromotionService<Activity> service = CrossPromotionServiceFactory.getCrossPromotionService(activity);
		// The promotion URL is read from preferences, where the config service stores it, so the
		// test sets it there directly.
		PreferencesUtil.putString(app, CrossPromotionService.PROMOTION_URL_KEY, server.getUrl("/promotion"));
		service.getCrossPromotionCode(activity, "target-key");
		TestSupport.await(() -> server.getPosted().size() == 1);
		JSONObject payload = new JSONObject(server.getPosted().get(0));
		assertEquals(PreferencesUtil.getString(app, "deviceId"), payload.getString("deviceId"));
		assertEquals("Egg Tales", payload.getString("applicationId"));
		assertEquals("target-key", payload.getString("apiKey"));
		assertEquals("android", payload.getString("platform"));
		// With no registration ID stored, the payload leaves the field out rather than sending it
		// empty.
		assertFalse(payload.has("registrationId"));

		PreferencesUtil.putString(app, "registrationId", "registration-1");
		service.getCrossPromotionCode(activity, "target-key");
		TestSupport.await(() -> server.getPosted().size() == 2);
		assertEquals("registration-1", new JSONObject(server.getPosted().get(1)).getString("registrationId"));

		HttpServer refusing = TestSupport.startRefusingServer();
		PreferencesUtil.putString(app, CrossPromotionService.PROMOTION_URL_KEY,
				"http://127.0.0.1:" + refusing.getAddress().getPort() + "/promotion");
		service.getCrossPromotionCode(activity, "target-key");
		// A server that answers false shows up only as a log entry under the service's class name,
		// so waiting for that entry is the check.
		TestSupport.await(() -> !ShadowLog.getLogsForTag("CrossPromotionServiceAndroidImpl").isEmpty());
		refusing.stop(0);
	}

	private Intent receivePush(Bundle data) {
		int[] result = new int[1];
		// The final result receiver reads the result code that the app's receiver set, which must
		// be RESULT_OK.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultCode();
					}
				}, null, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, result[0]);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, AppGcmService.class.getName()), started.getComponent());
		AppGcmService service = Robolectric.buildService(AppGcmService.class).create().get();
		// Robolectric records the started service without running it, so the test builds an
		// instance and hands it the started intent itself.
		service.onHandleIntent(started);
		// The wake lock taken for the push must be released once the intent is handled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return started;
	}

	/**
	 * Fakes the running task list, so the service sees packageName as the package of the top
	 * activity.
	 */
	private void setTopPackage(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, "Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/**
	 * All values are strings, as push data arrives; the tests expect timeRemaining to come back as
	 * the number 3600.
	 */
	private static Bundle message(String isValid) {
		Bundle data = new Bundle();
		data.putString("isValid", isValid);
		data.putString("code", "EGG-42");
		data.putString("timeRemaining", "3600");
		return data;
	}

	@Test
	public void pushOpensTheTargetActivityInFrontOrPostsANotification() {
		// With the app's own package on top, the push opens the target activity directly.
		setTopPackage(app.getPackageName());
		receivePush(message("true"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
		CrossPromotionMessage message = (CrossPromotionMessage) opened.getSerializableExtra(BaseGcmIntentService.MESSAGE_EXTRA);
		assertEquals("EGG-42", message.getCode());
		assertEquals(3600, message.getTimeRemaining());
		assertEquals("spring", opened.getStringExtra("campaign"));
		// Exactly NEW_TASK and SINGLE_TOP, with no other flags.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.getFlags());

		// With another package on top, the push goes to a notification instead and no activity is
		// started.
		setTopPackage("com.other.app");
		receivePush(message("false"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(7);
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		message = (CrossPromotionMessage) tapped.getSerializableExtra(BaseGcmIntentService.MESSAGE_EXTRA);
		// An invalid message arrives without its code and with zero time remaining, although the
		// bundle carried both.
		assertFalse(message.isValid());
		assertNull(message.getCode());
		assertEquals(0, message.getTimeRemaining());
		assertNull(shadowOf(app).getNextStartedActivity());
		// a second push, with no running task, replaces the tapped message
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		receivePush(message("true"));
		tapped = shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent();
		message = (CrossPromotionMessage) tapped.getSerializableExtra(BaseGcmIntentService.MESSAGE_EXTRA);
		assertEquals("EGG-42", message.getCode());

		Bundle error = message("true");
		// A message_type of send_error goes to onSendError instead of being handled as a message.
		error.putString("message_type", "send_error");
		receivePush(error);
		assertTrue(AppGcmService.sendError);
	}
}
