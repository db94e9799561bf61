// Stand-in for the AppsFlyer SDK, which is not served here: it only logs each call.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";

	public static void setAppsFlyerKey(String key) {
		Log.i(TAG, "setAppsFlyerKey " + key);
	}

	public static void setUseHTTPFalback(boolean useHttpFallback) {
		Log.i(TAG, "setUseHTTPFalback " + useHttpFallback);
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "sendTracking");
	}
}
