/*
 * Sends a cross-promotion code request. getCrossPromotionCode builds a JSON payload with the
 * device ID, application name, push registration ID, target API key and platform. It then posts
 * the payload through CrossPromotionRequest to the URL stored under PROMOTION_URL_KEY. The Volley
 * queue is created on the first call and reused afterwards. Nothing is returned to the caller:
 * failures, including a false server reply, reach the error listener and are only logged.
 */
package org.pelrirel.android.sdk.crossPromotion;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.pelrirel.android.sdk.util.DeviceIdUtil;
import org.pelrirel.android.sdk.util.GcmUtil;
import org.pelrirel.android.sdk.util.PackageUtil;
import org.pelrirel.android.sdk.util.PreferencesUtil;
import org.pelrirel.android.sdk.util.VolleyUtil;
import org.json.JSONException;
import org.json.JSONObject;

class CrossPromotionServiceAndroidImpl implements CrossPromotionService<Activity> {
	
	private static final String REGISTRATION_ID = "registrationId";
	private static final String DEVICE_ID = "deviceId";
	private static final String PLATFORM = "platform";
	private static final String APPLICATION_ID = "applicationId";
	private static final String ANDROID = "android";
	private static final String API_KEY = "apiKey";
	private static final String TAG = CrossPromotionServiceAndroidImpl.class.getSimpleName();
	
	private Context context;
	private RequestQueue requestQueue;
	
	CrossPromotionServiceAndroidImpl(Context context) {
		// Keeps the application context, so the service does not hold on to the context passed in.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public void getCrossPromotionCode(Activity activity, String targetApiKey) {
		// A new Handler, bound to the calling thread's Looper, is made on each call, but it is
		// used only when the queue is first created.
		Handler handler = new Handler();
		if (requestQueue == null) {
			requestQueue = VolleyUtil.getRequestQueue(activity, handler);
		}
		
		try {
			// A JSONException while building the payload skips sending and is only logged.
			JSONObject payload = createRequestPayload(activity, targetApiKey);
			sendCrossPromotionCodeRequest(payload);
		} catch (JSONException e) {
			Log.e(TAG, "Could not create cross - promotion payload JSON", e);
		}
	}
	
	private void sendCrossPromotionCodeRequest(JSONObject payload) {
		// The URL must already be stored in preferences under PROMOTION_URL_KEY before this runs.
		String url = PreferencesUtil
				.getString(context, CrossPromotionService.PROMOTION_URL_KEY);
		CrossPromotionRequest request = new CrossPromotionRequest(url, payload, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "Cross - promotion request failed", error);
					}
				});
		requestQueue.add(request);
	}

	private JSONObject createRequestPayload(Activity activity, String targetApiKey) throws JSONException {
		JSONObject payload = new JSONObject();
		String deviceId = DeviceIdUtil.getDeviceId(context);
		payload.put(DEVICE_ID, deviceId);
		String applicationId = PackageUtil.getApplicationName(context);
		payload.put(APPLICATION_ID, applicationId);
		String registrationId = GcmUtil.getRegistrationId(activity);
		payload.put(REGISTRATION_ID, registrationId);
		payload.put(API_KEY, targetApiKey);
		payload.put(PLATFORM, ANDROID);
		return payload;
	}
}
