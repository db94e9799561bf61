/*
 * Tests the feedback dialog service through both factory methods under Robolectric. show() asks
 * for the dialog and idles the main looper so it appears. send() fills the email and message
 * fields and clicks send. The tests check that nothing shows before onResume, that the
 * fragment-based dialog survives an activity recreation and still sends, that a plain Activity is
 * refused by the fragment factory, and that input is validated before a "feedback" event goes to
 * EventService.
 */
package org.pelrirel.android.sdk.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrirel.android.sdk.TestSupport;
import org.pelrirel.android.sdk.tracker.EventService;
import org.pelrirel.eggtales.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackServiceTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The tracker factory keeps one instance for the whole process; clearing it makes this
		// test's new application the one in use.
		TestSupport.resetTracker();
		app = RuntimeEnvironment.getApplication();
		// Sending feedback tracks an event, so a device id is generated first, as an app does.
		TestSupport.generateDeviceId(app);
	}

	private static void show(FeedbackService<Activity> service, Activity activity) {
		service.showDialog(activity, R.layout.feedback_dialog_layout, R.style.FeedbackDialog);
		// Showing the dialog may be posted to the main looper, so it is idled before anything
		// checks the dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void send(Dialog dialog, String email, String message) {
		((EditText) dialog.findViewById(R.id.feedback_dialog_user_email_input_field)).setText(email);
		((EditText) dialog.findViewById(R.id.feedback_dialog_input_field)).setText(message);
		dialog.findViewById(R.id.feedback_dialog_btn_send).performClick();
	}

	@Test
	public void showsTheDialogThroughBothFactoryMethods() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FeedbackService<Activity> plain = FeedbackServiceFactory.getFeedbackServiceNoFragments(activity);
		show(plain, activity);
		// Before onResume, showDialog shows nothing at all.
		assertNull(ShadowDialog.getLatestDialog());
		plain.onResume();
		show(plain, activity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The controller is kept so the activity can be recreated later.
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity fragmentActivity = controller.get();
		FeedbackService<Activity> fragments = FeedbackServiceFactory.getFeedbackService(fragmentActivity);
		fragments.onResume();
		show(fragments, fragmentActivity);
		// The fragment variant adds a DialogFragment under FeedbackDialogFragment.TAG, so the
		// dialog is found through the fragment manager.
		DialogFragment fragment = (DialogFragment) fragmentActivity.getSupportFragmentManager()
				.findFragmentByTag(FeedbackDialogFragment.TAG);
		assertTrue(fragment.getDialog().isShowing());
		// the dialog outlives a rotation and still sends
		fragment = (DialogFragment) controller.recreate().get().getSupportFragmentManager()
				.findFragmentByTag(FeedbackDialogFragment.TAG);
		// Uses the fragment found in the recreated activity, which proves the dialog still works
		// after the rotation.
		send(fragment.getDialog(), "player@mail.test", "Nice game");
		assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());

		FeedbackService<Activity> refused = FeedbackServiceFactory.getFeedbackService(activity);
		refused.onResume();
		// A plain Activity is accepted by getFeedbackService, but showing the dialog then throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> show(refused, activity));
	}

	@Test
	public void sendChecksTheInputAndTracksTheFeedback() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FeedbackService<Activity> service = FeedbackServiceFactory.getFeedbackServiceNoFragments(activity);
		service.onResume();
		show(service, activity);
		Dialog dialog = ShadowDialog.getLatestDialog();

		send(dialog, "not-an-email", "Nice game");
		assertEquals("Invalid email!", ShadowToast.getTextOfLatestToast());
		send(dialog, "player@mail.test", "");
		// A valid email with an empty message is refused with its own toast.
		assertEquals("Both fields must be filled.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// After the refused input the dialog stays open and no service was started, so nothing was
		// tracked.
		assertNull(shadowOf(app).getNextStartedService());

		send(dialog, "player@mail.test", "Nice game");
		assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		// Valid input closes the dialog and starts EventService with a "feedback" event whose data
		// holds the email and the message.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(EventService.class.getName(), intent.getComponent().getClassName());
		JSONObject event = new JSONObject(intent.getStringExtra(EventService.EXTRA_JSON));
		assertEquals("feedback", event.getString("type"));
		assertEquals("player@mail.test", event.getJSONObject("data").getString("email"));
		assertEquals("Nice game", event.getJSONObject("data").getString("message"));

		show(service, activity);
		dialog = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog, which has to be shown again first.
		dialog.findViewById(R.id.feedback_dialog_btn_cancel).performClick();
		assertFalse(dialog.isShowing());
	}
}
