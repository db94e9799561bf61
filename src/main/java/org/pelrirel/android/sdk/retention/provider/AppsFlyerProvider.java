/*
 * Adapts the AppsFlyer library to the provider interface. The constructor sets the library-wide
 * key and turns on its HTTP fallback option as a side effect. onStart sends tracking only on its
 * first call for each provider instance, guarded by the flag below, and stop does nothing.
 */
package org.pelrirel.android.sdk.retention.provider;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

import org.pelrirel.android.sdk.retention.ExternalRetentionService;

public class AppsFlyerProvider extends RetentionProvider {

	private boolean isAppsFlyerLaunched = false;
	
	AppsFlyerProvider(String key) {
		super(ExternalRetentionService.APPS_FLYER, key);
		AppsFlyerLib.setAppsFlyerKey(key);
		AppsFlyerLib.setUseHTTPFalback(true);
	}

	@Override
	public void onStart(Activity activity) {
		if (!isAppsFlyerLaunched) {
			isAppsFlyerLaunched = true;
			
			Context context = activity.getApplicationContext();
			AppsFlyerLib.sendTracking(context);
		}
	}

	@Override
	public void onStop(Activity activity, Map<String, Object> data) {
		/* nothing to stop */
	}

}
