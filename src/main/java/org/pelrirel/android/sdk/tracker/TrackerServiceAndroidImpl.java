/*
 * Records analytics events for the app's session lifecycle. Each event is built as JSON and handed
 * to EventService through startService, together with the stats URL kept in preferences.
 * trackSessionStart and trackSessionEnd share three things: the stored session ID, a stored
 * session end time and the in-memory bound counter. A start with no stored ID, or after more than
 * 30 seconds of inactivity, opens a new session and sends a device-specification event and then a
 * login event; a quicker start rejoins the current session. When bound drops to zero, the end time
 * is stored and a logout event is scheduled 30 seconds later, which the next rejoining start
 * cancels.
 */
package org.pelrirel.android.sdk.tracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.pelrirel.android.sdk.util.ConnectionUtil;
import org.pelrirel.android.sdk.util.DeviceIdUtil;
import org.pelrirel.android.sdk.util.DeviceSpecificationsUtil;
import org.pelrirel.android.sdk.util.PackageUtil;
import org.pelrirel.android.sdk.util.PingUtil;
import org.pelrirel.android.sdk.util.PreferencesUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android implementation of the TrackerService
 */
class TrackerServiceAndroidImpl implements TrackerService {
    private static final String TAG = TrackerServiceAndroidImpl.class.getSimpleName();

    /**
     * Inactivity limit in milliseconds. It is used both to decide whether a session has expired
     * and as the delay before the scheduled logout event fires.
     */
    private static final long MAX_INACTIVE_SESSION_INTERVAL = 30 * 1000;
    private static final String ANDROID_NAME_SUFFIX = "Android";
    private static final String LOGIN_EVENT_TYPE = "login";
    private static final String LOGOUT_EVENT_TYPE = "logout";
    private static final String EVENT_DATA_GAME = "game";
    private static final String EVENT_DATA_NAME_SUFFIX = "nameSuffix";
    private static final String EVENT_DATA_DATE = "date";
    private static final String EVENT_DATA_SESSION_ID = "sessionId";
    private static final String EVENT_DATA_DEVICE_ID = "deviceId";
    private static final String EVENT_DATA_TYPE = "type";
    private static final String EVENT_DATA_ADDITIONAL_DATA = "data";
    private static final String EVENT_DATA_VERSION = "version";
    private static final String EVENT_DATA_LATENCY = "latency";
    private static final String EVENT_DATA_CONNECTION_TYPE = "connectionType";
    private static final String SESSION_DATA_MODEL = "model";
    private static final String SESSION_DATA_OS_VERSION = "osVersion";
    private static final String SESSION_DATA_SCREEN_HEIGHT = "screenHeight";
    private static final String SESSION_DATA_SCREEN_WIDTH = "screenWidth";
    private static final String SESSION_DATA_SCREEN_INCHES = "inches";
    private static final String SESSION_DATA_CPU_INFO = "cpuInfo";
    private static final String SESSION_DATA_MOBILE_OPERATOR = "carrier";
    private static final String SESSION_DATA_LANGUAGE = "language";

    /**
     * Event type of the device-specification event sent once at the start of each new session.
     */
    private static final String SESSION_START_EVENT_TYPE = "additionalData";

    /**
     * Preference key for the wall-clock millis at which the session went inactive, or -1 while the
     * session is running.
     */
    private static final String SESSION_END_TIME_KEY = "sessionEndTime";

    private static final int MILLIS_PER_SECOND = 1000;

    private Context context;
    private String pingUrl;
    private EventsDbHelper dbHelper;
    private AlarmManager alarmManager;
    /**
     * Serialises building and dispatching of events, so two threads never build and send an event
     * at the same time through trackEvent.
     */
    private Object trackLock;
    /**
     * Number of trackSessionStart calls not yet matched by trackSessionEnd. It lives only in
     * memory and is reset to 1 on each new session.
     */
    private int bound;
    /**
     * Pending alarm that delivers the logout event. It is null until a session end is scheduled
     * and is reset on each new session.
     */
    private PendingIntent logoutIntent;

    /**
     * Constructs an instance of the class
     *
     * @param context  any context
     * @param pingUrl  URL used to measure the latency
     */
    TrackerServiceAndroidImpl(Context context, String pingUrl) {
        // The application context is kept so that this long-lived instance does not hold on to
        // whatever context was passed in.
        this.context = context.getApplicationContext();
        dbHelper = new EventsDbHelper(this.context);
        trackLock = new Object();
        this.pingUrl = pingUrl;
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Starts a new session when no ID is stored or the old one expired. Otherwise it rejoins the
     * current one, marks it running again, counts the extra start and cancels a pending logout. A
     * generateDeviceId run must have finished first, or generateSessionId throws
     * IllegalArgumentException.
     */
    @Override
    public void trackSessionStart() {
        String sessionId = PreferencesUtil.getString(context, "sessionId");
        boolean isSessionExpired = checkSessionExpired();
        if (isSessionExpired || sessionId == null) {
            sessionId = DeviceIdUtil.generateSessionId(context);
            PreferencesUtil.putString(context, "sessionId", sessionId);
            // -1 marks the session as running, so checkSessionExpired treats it as never expired
            // until trackSessionEnd stores a real end time.
            PreferencesUtil.putLong(context, SESSION_END_TIME_KEY, -1);
            Map<String, Object> initialData = createSessionData();
            // The device-specification event is dispatched before the login event, and both carry
            // the freshly generated ID, not a value read back from preferences.
            trackEvent(SESSION_START_EVENT_TYPE, initialData, sessionId);
            trackEvent(LOGIN_EVENT_TYPE, null, sessionId);
            bound = 1;
            logoutIntent = null;
            Log.d(TAG, "Tracked a new session with ID: " + sessionId);
        } else {
            // A rejoined session keeps its ID and sends no login event. It only counts one more
            // start, so an equal number of end calls is needed before a logout is scheduled.
            ++bound;
            PreferencesUtil.putLong(context, SESSION_END_TIME_KEY, -1);
            // Cancels the logout alarm set by the last trackSessionEnd. That alarm fires only if
            // no start arrives within the 30-second window.
            cancelSessionEnd();
            Log.d(TAG, "Session with ID " + sessionId + " is now active");
        }
    }

    /**
     * Has no effect when no logout was scheduled during the life of this instance.
     */
    private void cancelSessionEnd() {
        if (logoutIntent != null) {
            alarmManager.cancel(logoutIntent);
        }
    }

    /**
     * Example: with a stored end time of 1000000, a start at 1031000 gives delta 31000 > 30000, so
     * the session is expired. At 1030000 the delta is exactly 30000, so it is not expired. A
     * missing or -1 value never expires.
     */
    private boolean checkSessionExpired() {
        boolean isSessionExpired = false;
        long sessionEnd = PreferencesUtil.getLong(context, SESSION_END_TIME_KEY, -1);
        if (sessionEnd > 0) {
            long currentTime = System.currentTimeMillis();
            long sessionDelta = currentTime - sessionEnd;
            isSessionExpired = sessionDelta > MAX_INACTIVE_SESSION_INTERVAL;
        }
        return isSessionExpired;
    }

    /**
     * Collects device details into a map that becomes the data object of the session-start event.
     */
    private Map<String, Object> createSessionData() {
        Map<String, Object> data = new HashMap<String, Object>();
        // model
        String model = DeviceSpecificationsUtil.getModel();
        data.put(SESSION_DATA_MODEL, model);
        // os version
        String osVersion = DeviceSpecificationsUtil.getOsVersion();
        data.put(SESSION_DATA_OS_VERSION, osVersion);
        // screen
        Point screenSize = new Point();
        // Fills screenSize in place; x is stored as the width and y as the height.
        DeviceSpecificationsUtil.getScreenSize(context, screenSize);
        data.put(SESSION_DATA_SCREEN_WIDTH, screenSize.x);
        data.put(SESSION_DATA_SCREEN_HEIGHT, screenSize.y);
        // screen inches
        data.put(SESSION_DATA_SCREEN_INCHES, DeviceSpecificationsUtil.getDeviceInches(context));
        // cpu info
        String cpuInfo = DeviceSpecificationsUtil.getCPUInfo();
        data.put(SESSION_DATA_CPU_INFO, cpuInfo);
        // mobile operator
        String carrier = DeviceSpecificationsUtil.getCarrier(context);
        data.put(SESSION_DATA_MOBILE_OPERATOR, carrier);
        // device language
        String language = DeviceSpecificationsUtil.getLanguage();
        data.put(SESSION_DATA_LANGUAGE, language);
        return data;
    }

    @Override
    public void trackEvent(String eventType, Map<String, Object> data) {
        // Uses whatever session ID is stored. If none has been started yet, the ID passed on is
        // null.
        String sessionId = PreferencesUtil.getString(context, "sessionId");
        trackEvent(eventType, data, sessionId);
    }

    private void trackEvent(String eventType, Map<String, Object> data, String sessionId) {
        synchronized (trackLock) {
            Log.d(TAG, "Tracking event " + eventType);
            try {
                JSONObject jsonObject = createEvent(eventType, data, sessionId);
                if (jsonObject != null) {
                    sendServiceIntent(jsonObject);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not create event JSON object", e);
            }
        }
    }

    private void sendServiceIntent(JSONObject jsonObject) {
        Intent eventIntent = createEventIntent(jsonObject);
        context.startService(eventIntent);
    }

    /**
     * The extras carry the stats URL from preferences, the full event JSON and its date for
     * EventService.
     */
    private Intent createEventIntent(JSONObject jsonObject) {
        Intent eventIntent = new Intent(context, EventService.class);
        eventIntent.putExtra(EventService.EXTRA_URL, PreferencesUtil.getString(context, "statsUrl"));
        eventIntent.putExtra(EventService.EXTRA_JSON, jsonObject.toString());
        try {
            // The date is stored as fractional seconds, and getLong truncates it: 1234.567 becomes
            // 1234.
            eventIntent.putExtra(EventService.EXTRA_DATE, jsonObject.getLong(EVENT_DATA_DATE));
        } catch (JSONException e) {
            Log.w(TAG, "Missing property date", e);
        }
        return eventIntent;
    }

    /**
     * Gathers the app name, event type, data, session, time, device ID, app version, latency
     * measured against pingUrl, and connection type into one JSON object.
     */
    private JSONObject createEvent(String eventType, Map<String, Object> data, String sessionId) throws
            JSONException {
        JSONObject jsonObject = new JSONObject();
        // game
        String gameName = PackageUtil.getApplicationName(context);
        jsonObject.put(EVENT_DATA_GAME, gameName);
        // suffix
        jsonObject.put(EVENT_DATA_NAME_SUFFIX, ANDROID_NAME_SUFFIX);
        // type
        jsonObject.put(EVENT_DATA_TYPE, eventType);

        // A null data map becomes an empty JSON object, so the data field is present on every
        // event.
        Map<String, Object> finalDataMap = data;
        if (data == null) {
            finalDataMap = Collections.emptyMap();
        }

        // additional data
        JSONObject jsonData = new JSONObject(finalDataMap);
        jsonObject.put(EVENT_DATA_ADDITIONAL_DATA, jsonData);
        // session id
        jsonObject.put(EVENT_DATA_SESSION_ID, sessionId);
        // date
        long currentTime = System.currentTimeMillis();
        // Example: 1234567 ms becomes 1234.567 seconds.
        double timeInSeconds = currentTime / (double) MILLIS_PER_SECOND;
        jsonObject.put(EVENT_DATA_DATE, timeInSeconds);
        // device id
        String deviceId = DeviceIdUtil.getDeviceId(context);
        jsonObject.put(EVENT_DATA_DEVICE_ID, deviceId);
        // version
        String version = PackageUtil.getVersionName(context);
        jsonObject.put(EVENT_DATA_VERSION, version);
        // latency
        long latency = PingUtil.getLatency(pingUrl, context);
        jsonObject.put(EVENT_DATA_LATENCY, latency);
        // connection type
        String connectionType = ConnectionUtil.getInternetConnectionType(context);
        jsonObject.put(EVENT_DATA_CONNECTION_TYPE, connectionType);
        return jsonObject;
    }

    @Override
    public void onPause() {
        // Only closes the events database helper; onResume does nothing in return.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void trackSessionEnd(Map<String, Object> data) {
        // The counter is clamped at zero. An end call without a matching start still reaches zero
        // and schedules a logout.
        decrementBound();
        if (bound == 0) {
            String sessionId = PreferencesUtil.getString(context, "sessionId");
            if (sessionId != null) {
                try {
                    // The end time must be stored before the alarm is set. A start within 30
                    // seconds then sees an unexpired session and cancels the alarm.
                    long currentTime = persistSessionEndTime(sessionId);
                    sendSessionEndEvent(sessionId, data, currentTime);
                } catch (JSONException e) {
                    Log.w(TAG, "Could not create JSON object", e);
                }
            }
        }
    }

    private void sendSessionEndEvent(String sessionId, Map<String, Object> data, long currentTime) throws JSONException {
        // Example: an end at 1000000 sets the alarm for 1030000, the same moment after which
        // checkSessionExpired starts reporting expiry.
        long triggerAtMillis = currentTime + MAX_INACTIVE_SESSION_INTERVAL;
        // The logout JSON, including its date, is built now, so it records the moment of ending
        // rather than the moment the alarm fires.
        JSONObject json = createEvent(LOGOUT_EVENT_TYPE, data, sessionId);
        Intent eventIntent = createEventIntent(json);
        // Request code and target are fixed, so alarmManager.set replaces an earlier logout alarm
        // instead of adding a second one, and FLAG_UPDATE_CURRENT gives it this logout's extras.
        logoutIntent = PendingIntent.getService(context, 0, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, logoutIntent);
    }

    private long persistSessionEndTime(String sessionId) {
        long currentTime = System.currentTimeMillis();
        PreferencesUtil.putLong(context, SESSION_END_TIME_KEY, currentTime);
        Log.d(TAG, "Session with ID " + sessionId + " is inactive");
        return currentTime;
    }

    /**
     * Never lets the counter go below zero when end calls outnumber starts.
     */
    private void decrementBound() {
        --bound;
        if (bound < 0) {
            bound = 0;
        }
    }
}
