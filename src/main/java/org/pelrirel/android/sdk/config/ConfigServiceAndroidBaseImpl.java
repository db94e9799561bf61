/*
 * Fetches a JSON config over HTTP. On success it writes the config's stats URL, its promotion URL
 * and a loaded flag to preferences, then passes the config to the subclass's processConfig. On
 * failure it hands the callback a typed exception and stores nothing. The request queue is created
 * on the first load and delivers answers on the main thread, and onResume and onPause keep a flag
 * that subclasses read before showing a dialog.
 */
package org.pelrirel.android.sdk.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;
import org.pelrirel.android.sdk.crossPromotion.CrossPromotionService;
import org.pelrirel.android.sdk.util.PreferencesUtil;
import org.pelrirel.android.sdk.util.VolleyUtil;

/**
 * Loads the config, stores the URLs it names and hands it to processConfig, which shows its
 * message.
 */
abstract class ConfigServiceAndroidBaseImpl implements ConfigService<Activity> {

	private static final String STATS_URL_KEY = "statsUrl";
	private static final String IS_CONFIG_LOADED_KEY = "is_config_loaded";
	private static final String STORE_PAGE_URL = "market://details?id=";

	protected boolean isActivityResumed;
	private Context context;
	private RequestQueue requestQueue;

	ConfigServiceAndroidBaseImpl(Context context) {
		// Keeps only the application context, which outlives any activity; it serves the
		// preferences, the queue and the store intent.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onResume() {
		isActivityResumed = true;
	}

	@Override
	public void onPause() {
		isActivityResumed = false;
	}

	@Override
	public void loadConfig(final Activity activity, String configUrl, final ConfigService.Callback callback) {
		if (requestQueue == null) {
			// The handler on the main looper makes Volley call both listeners on the main thread,
			// where processConfig may show a dialog.
			requestQueue = VolleyUtil.getRequestQueue(context, new Handler(Looper.getMainLooper()));
		}
		JsonObjectRequest request = new JsonObjectRequest(configUrl,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						onConfigResponse(activity, new Config(response), callback);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onConfigFailed(new ConfigServiceException(getFailureType(error),
								"Could not load config", error));
					}
				});
		request.setShouldCache(false);
		requestQueue.add(request);
	}

	private void onConfigResponse(Activity activity, Config config, ConfigService.Callback callback) {
		// A null value removes the key, so a config without statsUrl clears a stored one. Each
		// write is committed synchronously, so all three are in place before processConfig runs.
		PreferencesUtil.putString(context, STATS_URL_KEY, config.getStatsUrl());
		PreferencesUtil.putString(context, CrossPromotionService.PROMOTION_URL_KEY, config.getPromotionUrl());
		PreferencesUtil.putBoolean(context, IS_CONFIG_LOADED_KEY, true);
		processConfig(activity, config, callback);
	}

	/**
	 * Maps Volley's error classes to failure types. Anything that is not a timeout, network or
	 * parse error, such as an HTTP 404, counts as SERVER.
	 */
	private static ConfigServiceException.FailureType getFailureType(VolleyError error) {
		if (error instanceof TimeoutError) {
			return ConfigServiceException.FailureType.TIMEOUT;
		} else if (error instanceof NetworkError) {
			return ConfigServiceException.FailureType.NETWORK;
		} else if (error instanceof ParseError) {
			return ConfigServiceException.FailureType.PARSE;
		}
		return ConfigServiceException.FailureType.SERVER;
	}

	/**
	 * Opens the app's store page.
	 */
	protected void onUpdateApproved() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE_URL + context.getPackageName()));
		// Needed because the intent is started from the application context rather than from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected abstract void processConfig(Activity activity, Config config, ConfigService.Callback callback);
}
