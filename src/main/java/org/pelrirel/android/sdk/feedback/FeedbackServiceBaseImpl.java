/*
 * Holds the feedback logic shared by both display variants. showDialog checks lifecycle state and
 * leaves the actual display to showDialogInternal. The dialog calls sendFeedback, which validates
 * input, records a tracking event, shows a toast and reports whether the dialog may close.
 * onResume and onPause must be forwarded from the owning activity, since showDialog does nothing
 * until onResume has run.
 */
package org.pelrirel.android.sdk.feedback;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.pelrirel.android.sdk.tracker.TrackerService;
import org.pelrirel.android.sdk.tracker.TrackerServiceFactory;

abstract class FeedbackServiceBaseImpl
implements FeedbackService<Activity>, FeedbackDialog.FeedbackDialogCallback {

	private static final String FEEDBACK_EVENT = "feedback";
	private static final String FEEDBACK_MESSAGE = "message";
	private static final String FEEDBACK_USER_EMAIL = "email";
	
	private static final String MISSING_INPUT_MESSAGE = "Both fields must be filled.";
	private static final String INVALID_EMAIL_MESSAGE = "Invalid email!";
	private static final String SUCCESSFUL_FEEDBACK_MESSAGE = "Thank you for your feedback.";
	
	private boolean isActivityResumed;
	private Toast feedbackToast;
	private Context context;
	
	FeedbackServiceBaseImpl(Context context) {
		this.context = context;
	}
	
	@Override
	public void onResume() {
		isActivityResumed = true;
	}
	
	@Override
	public void onPause() {
		isActivityResumed = false;
	}
	
	@Override
	public void showDialog(Activity dialogContext, int layoutId,
			int feedbackDialogTheme) {
		// Skipped without notice while paused or when the activity is finishing.
		if (isActivityResumed && !dialogContext.isFinishing()) {
			showDialogInternal(dialogContext, layoutId, feedbackDialogTheme);
		}
	}
	
	private void trackFeedbackEvent(String userEmail, String feedbackMessage) {
		// A tracker is obtained for each accepted feedback; the event carries the email and
		// message under the keys above.
		TrackerService tracker = TrackerServiceFactory.getTrackerService(
				context, "http://www.game.example");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(FEEDBACK_USER_EMAIL, userEmail);
		data.put(FEEDBACK_MESSAGE, feedbackMessage);
		tracker.trackEvent(FEEDBACK_EVENT, data);
	}
	
	private final boolean isValidEmail(String emailToValidate) {
		return !emailToValidate.isEmpty()
				&& Patterns.EMAIL_ADDRESS.matcher(emailToValidate).matches();
	}
	
	private void showToast(String message) {
		// Cancelling the previous toast makes the new message replace it at once instead of
		// queuing behind it.
		if (feedbackToast != null) {
			feedbackToast.cancel();
		}
		feedbackToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		feedbackToast.show();
	}
	
	@Override
	public boolean sendFeedback(String userEmail, String feedbackMessage) {
		boolean success = false;
		// The email is checked first, so an invalid email with an empty message shows only the
		// email toast; with a valid email, an empty message gives the missing-input toast.
		if (!isValidEmail(userEmail)) {
			showToast(INVALID_EMAIL_MESSAGE);
		} else if (userEmail.isEmpty() || feedbackMessage.isEmpty()) {
			showToast(MISSING_INPUT_MESSAGE);
		} else {
			trackFeedbackEvent(userEmail, feedbackMessage);
			showToast(SUCCESSFUL_FEEDBACK_MESSAGE);
			// Only this path returns true, which lets the dialog close.
			success = true;
		}
		return success;
	}

	
	protected abstract void showDialogInternal(Activity dialogContext, int layoutId, int feedbackDialogTheme);
}
