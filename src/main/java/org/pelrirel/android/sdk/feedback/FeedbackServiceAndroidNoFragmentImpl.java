/*
 * Shows the feedback form as a plain dialog on any activity, with this service as callback and no
 * fragment manager involved.
 */
package org.pelrirel.android.sdk.feedback;

import android.app.Activity;
import android.content.Context;

class FeedbackServiceAndroidNoFragmentImpl extends FeedbackServiceBaseImpl {
	
	FeedbackServiceAndroidNoFragmentImpl(Context context) {
		super(context);
	}
	
	@Override
	protected void showDialogInternal(Activity dialogContext, int layoutId, int feedbackDialogTheme) {
		FeedbackDialog dialog = new FeedbackDialog(dialogContext, layoutId, feedbackDialogTheme, this);
		dialog.show();
	}
}
