/*
 * POST request that sends a JSON payload as one form field and reports a false Boolean reply as a
 * server error.
 */
package org.pelrirel.android.sdk.crossPromotion;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.ServerError;

import java.util.HashMap;
import java.util.Map;

import org.pelrirel.android.sdk.BooleanRequest;
import org.json.JSONObject;

class CrossPromotionRequest extends BooleanRequest {
	
	private static final String PARAM_JSON = "json";
	private JSONObject payload;
	
	CrossPromotionRequest(String url, JSONObject payload, Response.ErrorListener listener) {
		super(Method.POST, url, listener);
		// Caching is off, so each call reaches the server.
		this.setShouldCache(false);
		this.payload = payload;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		Map<String, String> params = new HashMap<>();
		params.put(PARAM_JSON, payload.toString());
		return params;
	}
	
	@Override
	protected void deliverResponse(Boolean response) {
		// A true reply is dropped silently. Only false is routed to the error listener as a
		// ServerError, so failures share one path.
		if (!response) {
			getErrorListener().onErrorResponse(new ServerError());
		}
	}
}
