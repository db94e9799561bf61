/*
 * Background worker that stores each incoming event and then tries to upload every pending one.
 * IntentService handles one intent at a time on a worker thread, using the database helper and
 * network created in onCreate and closed in onDestroy. Each intent's event is written first, so it
 * is kept when the device is offline or the upload fails. Such rows stay pending and are sent
 * along with a later intent. Only a request the server answers with true marks the batch as sent
 * and purges it.
 */
package org.pelrirel.android.sdk.tracker;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;

import java.util.Map;
import java.util.Set;

import org.pelrirel.android.sdk.util.ConnectionUtil;
import org.pelrirel.android.sdk.util.VolleyUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class EventService extends IntentService {
	
	private static final String TAG = EventService.class.getSimpleName();
	
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_JSON = "extra_json";
	public static final String EXTRA_DATE = "extra_date";
	
	private EventsDbHelper dbHelper;
	private BasicNetwork network;

	public EventService() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		dbHelper = new EventsDbHelper(getApplicationContext());
		network = new BasicNetwork(VolleyUtil.getHttpStack(this));
	}

	@Override
	public void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			persistEvent(intent);

			Map<Long, JSONObject> pendingEvents = dbHelper.findPendingEvents();
			
			if (ConnectionUtil.hasInternetConnection(this)) {
				boolean success = sendEventRequest(intent, pendingEvents);
				
				if (success) {
					onEventResponse(pendingEvents);
				}
				
			} else {
				Log.d(TAG, "No Internet connection avaialble. Event will be sent for tracking later");
			}
			
		} catch (JSONException e) {
		}
	}
	
	private boolean sendEventRequest(Intent intent, Map<Long, JSONObject> pendingEvents) {
		String url = intent.getStringExtra(EXTRA_URL);
		
		boolean result = false;
		// Without a URL nothing is sent and the pending rows are kept for a later intent.
		if (url == null) {
			Log.w(TAG, "Missing URL, maybe the config is not loaded yet");
		} else {
			EventRequest request = new EventRequest(url, pendingEvents.values());
			
			try {
				NetworkResponse response = network.performRequest(request);
				result = request.parseResponse(response);
			} catch (VolleyError e) {
				Log.e(TAG, "Error while sending event to server", e);
			}
		}
		return result;
	}

	private void persistEvent(Intent intent) {
		String json = intent.getStringExtra(EXTRA_JSON);
		// A missing date becomes 0. A missing JSON extra breaks the not-null event column, which
		// insert logs instead of throwing.
		long date = intent.getLongExtra(EXTRA_DATE, 0);
		
		dbHelper.insert(json, date);
	}

	protected void onEventResponse(Map<Long, JSONObject> pendingEvents) {
		Set<Long> ids = pendingEvents.keySet();
		dbHelper.markAsSent(ids);
		dbHelper.purgeDatabase();
	}

}
