package org.pelrirel.android.sdk.feedback;

import android.app.Activity;
import android.content.Context;

public final class FeedbackServiceFactory {
	
	private FeedbackServiceFactory() {
	}
	
	/**
	 * @return The default instance of FeedbackService.
	 */
	public static FeedbackService<Activity> getFeedbackService(Context context) {
		return new FeedbackServiceAndroidImpl(context);
	}

	/**
	 * @return The instance of FeedbackService that does not use fragments.
	 * 
	 * It can be used in the absence of the support library.
	 */
	public static FeedbackService<Activity> getFeedbackServiceNoFragments(Context context) {
		return new FeedbackServiceAndroidNoFragmentImpl(context);
	}
}
