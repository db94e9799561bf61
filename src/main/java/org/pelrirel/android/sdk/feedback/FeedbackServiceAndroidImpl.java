/*
 * Shows the feedback form as a fragment dialog, which needs a support FragmentActivity; any other
 * activity is rejected with an exception.
 */
package org.pelrirel.android.sdk.feedback;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

class FeedbackServiceAndroidImpl extends FeedbackServiceBaseImpl {
	
	FeedbackServiceAndroidImpl(Context context) {
		super(context);
	}
	
	@Override
	protected void showDialogInternal(Activity dialogContext, int layoutId, int feedbackDialogTheme) {
		if (!(dialogContext instanceof FragmentActivity)) {
			throw new IllegalArgumentException("The activity is not FragmentActivity");
		}
		FragmentActivity fActivity = (FragmentActivity) dialogContext;
		FragmentManager fm = fActivity.getSupportFragmentManager();
		// This service is passed as the dialog's callback, so its sendFeedback decides whether the
		// dialog closes.
		FeedbackDialogFragment.getInstance(
				layoutId, feedbackDialogTheme, this)
				.show(fm, FeedbackDialogFragment.TAG);
	}
}
