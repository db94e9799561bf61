package org.pelrirel.android.sdk.feedback;

import org.pelrirel.android.sdk.LifecycleAware;

public interface FeedbackService<C> extends LifecycleAware {

	/**
	 * Shows the feedback dialog with the given layout and theme while the activity is resumed.
	 */
	void showDialog(C dialogContext, int layoutId, int feedbackDialogTheme);
}
