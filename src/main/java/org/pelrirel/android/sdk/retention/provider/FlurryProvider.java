/*
 * Maps start and stop onto a Flurry session: onStartSession opens it with the configured key as
 * the API key, and onEndSession closes it for that activity, while the data map passed to stop is
 * ignored.
 */
package org.pelrirel.android.sdk.retention.provider;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.Map;

import org.pelrirel.android.sdk.retention.ExternalRetentionService;

/**
 * Retention provider working with the Flurry service
 */
public class FlurryProvider extends RetentionProvider {

	FlurryProvider(String key) {
		super(ExternalRetentionService.FLURRY, key);
	}

	@Override
	public void onStart(Activity activity) {
		FlurryAgent.onStartSession(activity, key);
	}

	@Override
	public void onStop(Activity activity, Map<String, Object> data) {
		FlurryAgent.onEndSession(activity);
	}

}
