package org.pelrirel.android.sdk.util;

import android.content.Context;

/**
 * Reads the GCM registration ID that the app stored with PreferencesUtil.
 */
public final class GcmUtil {
    private static final String REGISTRATION_ID_KEY = "registrationId";

    private GcmUtil() {
        // private constructor prevents instantiation
    }

    /**
     * @return the stored registration ID, or null when there is none
     */
    public static String getRegistrationId(Context context) {
        return PreferencesUtil.getString(context, REGISTRATION_ID_KEY);
    }
}
