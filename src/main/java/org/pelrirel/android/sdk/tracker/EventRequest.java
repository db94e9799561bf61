/*
 * POST request that carries a batch of stored events to the tracking server as one JSON array in
 * the form field json, and reports success as a boolean. It is run synchronously through a
 * BasicNetwork rather than a request queue: caching is off, the retry policy allows zero retries,
 * and the result is read with parseResponse.
 */
package org.pelrirel.android.sdk.tracker;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.pelrirel.android.sdk.BooleanRequest;
import org.json.JSONArray;
import org.json.JSONObject;

class EventRequest extends BooleanRequest {
	
	private static final String TAG = EventRequest.class.getSimpleName();
	
	private static final String PARAM_JSON = "json";
	
	private Collection<JSONObject> events;

	EventRequest(String url, Collection<JSONObject> events) {
		super(Method.POST, url, null);
		this.events = events;
		setShouldCache(false);
		setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Element order follows the collection's iteration order; from EventService that is a
		// HashMap's values, so the events are not sorted by date.
		JSONArray eventArray = new JSONArray(events);
		String eventArrayJson = eventArray.toString();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_JSON, eventArrayJson);
		Log.d(TAG, "Event JSON: \n" + eventArrayJson);
		
		return params;
	}
	
	public boolean parseResponse(NetworkResponse response) {
		Response<Boolean> parsedResponse = parseNetworkResponse(response);
		return parsedResponse.result.booleanValue();
	}

	@Override
	protected void deliverResponse(Boolean response) {
		// the caller parses the response synchronously via parseResponse
	}
	
	

}
