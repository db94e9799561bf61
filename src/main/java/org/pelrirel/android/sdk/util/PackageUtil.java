package org.pelrirel.android.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads the app's label and version.
 */
public final class PackageUtil {
    private static final String TAG = PackageUtil.class.getSimpleName();

    private PackageUtil() {
        // private constructor prevents instantiation
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return the app's version name, or null when it cannot be read
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found", e);
        }
        return versionName;
    }
}
