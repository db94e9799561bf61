/*
 * Adapts Facebook's AppEventsLogger to the provider interface: activity start activates app event
 * logging and stop deactivates it, both passing the configured key as the application id and
 * ignoring the data map.
 */
package org.pelrirel.android.sdk.retention.provider;

import android.app.Activity;

import com.facebook.AppEventsLogger;

import java.util.Map;

import org.pelrirel.android.sdk.retention.ExternalRetentionService;

public class FacebookProvider extends RetentionProvider {

	FacebookProvider(String key) {
		super(ExternalRetentionService.FACEBOOK, key);
	}

	@Override
	public void onStart(Activity activity) {
		AppEventsLogger.activateApp(activity, key);
	}

	@Override
	public void onStop(Activity activity, Map<String, Object> data) {
		AppEventsLogger.deactivateApp(activity, key);
	}

}
