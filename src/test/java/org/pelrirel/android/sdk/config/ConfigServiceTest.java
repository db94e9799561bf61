/*
 * Robolectric tests that run the config services against a local test server serving files from a
 * temporary folder. They check that both factory methods load a config with no message and store
 * its URLs. They check that HTTP, parse and connection failures map to distinct failure types and
 * store nothing. They also check that each message type shows the expected dialog, buttons and
 * follow-up in both the plain and the fragment variant. Responses arrive on the main looper, so
 * every wait goes through TestSupport.await, which idles it.
 */
package org.pelrirel.android.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.pelrirel.android.sdk.TestSupport;
import org.pelrirel.android.sdk.crossPromotion.CrossPromotionService;
import org.pelrirel.android.sdk.util.PreferencesUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameServer server;
	private Config loaded;
	private ConfigServiceException failure;
	/**
	 * One callback shared by every load; it only records the last config or failure, which the
	 * assertions then read.
	 */
	private final ConfigService.Callback callback = new ConfigService.Callback() {
		@Override
		public void onConfigLoaded(Config config) {
			loaded = config;
		}

		@Override
		public void onConfigFailed(ConfigServiceException e) {
			failure = e;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		// Every test gets a config with both URLs and no message, plus a file that is not JSON and
		// so provokes a parse failure.
		TestSupport.write(folder.getRoot(), "config.json",
				"{\"statsUrl\":\"http://stats.test/e\",\"promotionUrl\":\"http://promo.test/p\"}");
		TestSupport.write(folder.getRoot(), "broken.json", "<html>not json</html>");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void writeMessage(String messageType) throws Exception {
		TestSupport.write(folder.getRoot(), messageType + ".json",
				"{\"message\":\"Update me\",\"messageType\":\"" + messageType + "\"}");
	}

	private void load(ConfigService<Activity> service, Activity activity, String url) throws Exception {
		// Both fields are cleared first, so the wait below cannot be satisfied by a result left
		// over from an earlier load.
		loaded = null;
		failure = null;
		service.loadConfig(activity, url, callback);
		// A shown dialog also ends the wait, since with a message the callback only fires after
		// the dialog is dismissed.
		TestSupport.await(() -> loaded != null || failure != null || ShadowDialog.getLatestDialog() != null);
	}

	private static DialogFragment load(ConfigService<Activity> service, FragmentActivity activity, String url,
			String tag) throws Exception {
		// No callback is passed, so the wait is for the fragment to appear under its tag rather
		// than for a result.
		service.loadConfig(activity, url, null);
		TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void click(DialogInterface dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Idling delivers the click's effects, such as the dismiss callback or a started intent,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsConfigAndStoresItsUrlsThroughBothFactoryMethods() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Both services write to the same preferences file, so the final checks see what the
		// second load wrote.
		for (ConfigService<Activity> service : new ConfigService[] {
				ConfigServiceFactory.getConfigServiceNoFragments(activity),
				ConfigServiceFactory.getConfigService(activity) }) {
			service.onResume();
			load(service, activity, server.getUrl("/config.json"));
			assertEquals("http://stats.test/e", loaded.getStatsUrl());
			assertEquals("http://promo.test/p", loaded.getPromotionUrl());
			assertNull(loaded.getMessage());
		}
		assertEquals("http://stats.test/e", PreferencesUtil.getString(activity, "statsUrl"));
		assertEquals("http://promo.test/p",
				PreferencesUtil.getString(activity, CrossPromotionService.PROMOTION_URL_KEY));
		// The flag is only written on success, so finding it proves the success path ran.
		assertTrue(PreferencesUtil.getBoolean(activity, "is_config_loaded", false));
	}

	@Test
	public void failuresAreTypedAndStoreNothing() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigService<Activity> service = ConfigServiceFactory.getConfigServiceNoFragments(activity);
		// No onResume call is needed, since failures never reach processConfig. The server has no
		// such file, so the HTTP error becomes SERVER.
		load(service, activity, server.getUrl("/missing.json"));
		assertEquals(ConfigServiceException.FailureType.SERVER, failure.getFailureType());
		load(service, activity, server.getUrl("/broken.json"));
		assertEquals(ConfigServiceException.FailureType.PARSE, failure.getFailureType());
		int closedPort;
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there, so the connection is refused and reported as NETWORK.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		load(service, activity, "http://127.0.0.1:" + closedPort + "/config.json");
		assertEquals(ConfigServiceException.FailureType.NETWORK, failure.getFailureType());
		// All three loads failed, so nothing was stored and the loaded flag keeps its default.
		assertNull(PreferencesUtil.getString(activity, "statsUrl"));
		assertFalse(PreferencesUtil.getBoolean(activity, "is_config_loaded", false));
	}

	@Test
	public void plainDialogsFollowTheMessageType() throws Exception {
		for (String type : new String[] { "none", "future", "required", "unknown" }) {
			writeMessage(type);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigService<Activity> service = ConfigServiceFactory.getConfigServiceNoFragments(activity);
		service.onResume();

		load(service, activity, server.getUrl("/none.json"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update me", shadowOf(dialog).getMessage().toString());
		// The none type offers a single confirm button and no update choice.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("none", loaded.getMessageType());

		ShadowDialog.reset();
		load(service, activity, server.getUrl("/future.json"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// future may be cancelled, and its positive button leads to the store page for the test
		// app's package.
		assertTrue(shadowOf(dialog).isCancelable());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.pelrirel.eggtales", store.getDataString());

		ShadowDialog.reset();
		load(service, activity, server.getUrl("/required.json"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// required cannot be cancelled; its negative button finishes the activity.
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		ShadowDialog.reset();
		// Both loads are queued, the first while resumed, but onPause runs before either response
		// is delivered, because responses wait until the main looper is idled.
		service.loadConfig(activity, server.getUrl("/unknown.json"), callback);
		service.onPause();
		service.loadConfig(activity, server.getUrl("/none.json"), callback);
		// The sleep lets both network threads finish; the always-true await then idles the main
		// looper once, which delivers both responses.
		Thread.sleep(500);
		TestSupport.await(() -> true);
		assertNull(ShadowDialog.getLatestDialog());
		// The unknown type reports at once without a dialog, while the paused none load shows and
		// reports nothing. Whichever response arrives first, the last config recorded is therefore
		// the unknown one.
		assertEquals("unknown", loaded.getMessageType());
	}

	@Test
	public void fragmentDialogsFollowTheMessageType() throws Exception {
		writeMessage("none");
		writeMessage("future");
		writeMessage("required");
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		ConfigService<Activity> service = ConfigServiceFactory.getConfigService(controller.get());
		service.onResume();

		service.loadConfig(controller.get(), server.getUrl("/none.json"), callback);
		TestSupport.await(() -> controller.get().getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG) != null);
		// The message dialog is up but not yet dismissed, so the callback has not fired.
		assertNull(loaded);
		// the dialog outlives a rotation and still hands on the config
		FragmentActivity activity = controller.recreate().get();
		DialogFragment message = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(MessageDialog.TAG);
		click(message.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Update me", loaded.getMessage());

		// The same service is reused for the recreated activity; it keeps only the application
		// context and its resumed flag from before.
		DialogFragment update = load(service, activity, server.getUrl("/future.json"), UpdateMessageDialog.TAG);
		assertTrue(update.isCancelable());
		click(update.getDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=org.pelrirel.eggtales", store.getDataString());
		update.dismiss();
		// Without this wait, the next lookup could find this dismissed fragment under the same tag
		// and return it instead of the required dialog.
		TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag(UpdateMessageDialog.TAG) == null);

		update = load(service, activity, server.getUrl("/required.json"), UpdateMessageDialog.TAG);
		assertFalse(update.isCancelable());
		click(update.getDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * The fragment variant checks the activity type before queuing anything, so the exception is
	 * thrown synchronously.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void fragmentVariantRefusesAPlainActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigServiceFactory.getConfigService(activity).loadConfig(activity, server.getUrl("/config.json"), callback);
	}
}
