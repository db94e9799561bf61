/*
 * Internal provider that reports sessions to the SDK's own tracker service, which the constructor
 * creates once for a fixed server address and which carries no key. Session start is reported only
 * when the shared preference is_config_loaded is true. Session end is reported on every stop with
 * the caller's data map, whatever that flag holds.
 */
package org.pelrirel.android.sdk.retention.provider;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.pelrirel.android.sdk.retention.ExternalRetentionService;
import org.pelrirel.android.sdk.tracker.TrackerService;
import org.pelrirel.android.sdk.tracker.TrackerServiceFactory;
import org.pelrirel.android.sdk.util.PreferencesUtil;

public class IOProvider extends RetentionProvider {

	private TrackerService tracker;

	IOProvider(Context context) {
		super(ExternalRetentionService.IMPERIA_ONLINE, null);
		tracker = TrackerServiceFactory.getTrackerService(context, "http://www.game-server.example");
	}

	@Override
	public void onStart(Activity activity) {
		Context applicationContext = activity.getApplicationContext();
		boolean isConfigLoaded = PreferencesUtil.getBoolean(applicationContext, "is_config_loaded", false);
		if (isConfigLoaded) {
			tracker.trackSessionStart();
		}
	}

	@Override
	public void onStop(Activity activity, Map<String, Object> data) {
		tracker.trackSessionEnd(data);
	}
}
