/*
 * Public entry point that builds a fresh activity-based retention service on each call, throwing
 * IllegalArgumentException for an empty configuration.
 */
package org.pelrirel.android.sdk.retention;

import android.app.Activity;
import android.content.Context;

public final class RetentionServiceFactory {

	private RetentionServiceFactory() {}
	
	public static final RetentionService<Activity> getRetentionService(Context context,
			RetentionServiceConfiguration configuration) {
		return new RetentionServiceAndroidImpl(context, configuration);
	}
	
}
