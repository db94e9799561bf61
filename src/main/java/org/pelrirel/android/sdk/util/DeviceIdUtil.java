/*
 * Produces and stores the device identifier, then derives session identifiers from it.
 * generateDeviceId prefers a previously stored ID, then the Google advertising ID, then a random
 * UUID, writes the choice back to preferences and reports it through a callback. getDeviceId and
 * generateSessionId only read the stored value, so they work only after generation has finished.
 * Session IDs are MD5 hex digests of the device ID joined with the current time.
 */
package org.pelrirel.android.sdk.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.pelrirel.android.sdk.worker.AsyncWorker;

public final class DeviceIdUtil {
    /**
     * Preference key shared by the generator and getDeviceId.
     */
    private static final String DEVICE_ID_KEY = "deviceId";

    private static final String TAG = DeviceIdUtil.class.getSimpleName();

    private DeviceIdUtil() {
        // private constructor prevents instantiation
    }

    /**
     * Generates an unique device ID.
     * <p/>
     * An already stored ID is reused. Otherwise, if the Google Play Services can be used, the advertising ID of
     * the device is taken, else a random UUID is generated.
     * <p/>
     * The result is stored in the preferences.
     *
     * @param context
     * @param callback
     */
    public static void generateDeviceId(Context context, final Callback callback) {
        // doInBackground runs the private generateDeviceId, and onDone forwards the result to
        // callback only when a callback was given.
        AsyncWorker<Context, String> idWorker = new AsyncWorker<Context, String>(context) {
            @Override
            protected void onDone(String deviceId) {
                if (callback != null) {
                    callback.onDone(deviceId);
                }
            }

            @Override
            protected String doInBackground(Context context) {
                return DeviceIdUtil.generateDeviceId(context);
            }
        };
        idWorker.execute();
    }

    private static String generateDeviceId(Context context) {
        // A stored ID always wins, so once written, the ID stays the same across calls.
        String deviceId = PreferencesUtil.getString(context, DEVICE_ID_KEY);
        if (deviceId == null) {
            deviceId = getGoogleAdvertisingId(context);
        }
        // Reached when the advertising ID lookup failed or returned no ID; the random UUID is then
        // stored in its place.
        if (deviceId == null) {
            Log.d(TAG, "Advertising ID not found. Falling back to custom generated devide ID");
            deviceId = UUID.randomUUID().toString();
        }
        PreferencesUtil.putString(context, DEVICE_ID_KEY, deviceId);
        return deviceId;
    }

    /**
     * Throws IllegalArgumentException when generateDeviceId has not yet stored an ID, instead of
     * returning null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = PreferencesUtil.getString(context, DEVICE_ID_KEY);
        if (deviceId == null) {
            throw new IllegalArgumentException("There is no unique device id. Call generateDeviceId(" +
                    " to obtain one");
        }
        return deviceId;
    }

    private static String getGoogleAdvertisingId(Context context) {
        AdvertisingIdClient.Info info = null;
        try {
            // AdvertisingIdClient throws IllegalStateException when called on the main thread.
            // Every caught failure below leaves info null, so the caller falls back to a UUID.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Method called on main thread", e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "Non - fatal error while trying to connect to Google Play Services", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to connect to Google Play Services", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Google Play Services not installed on device", e);
        }
        String advertisingId = null;
        if (info != null) {
            advertisingId = info.getId();
        }
        return advertisingId;
    }

    /**
     * Generates unique session ID
     */
    public static String generateSessionId(Context context) {
        // Throws if no device ID is stored. For example, device ID abc at time 42 hashes the
        // string abc42.
        String deviceId = getDeviceId(context);
        long time = System.currentTimeMillis();
        String string = deviceId + time;
        return md5(string);
    }

    private static String md5(String string) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset.
            digest.update(string.getBytes());
            byte[] array = digest.digest();
            // BigInteger drops leading zero digits. A digest whose first byte is 0x0f gives 31 hex
            // digits, and the loop pads it back to 32.
            hash = new BigInteger(1, array).toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Missing MD5 algorithm", e);
        }
        // Null when MD5 is unavailable, which then becomes the session ID.
        return hash;
    }

    /**
     * Receives the device ID produced by the asynchronous generateDeviceId.
     */
    public interface Callback {
        void onDone(String deviceId);
    }
}
