/*
 * Static getters that read the device model, OS version, screen size and diagonal, CPU ABI,
 * carrier and language from the platform.
 */
package org.pelrirel.android.sdk.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Describes the device for the session start event.
 */
public final class DeviceSpecificationsUtil {

    private DeviceSpecificationsUtil() {
        // private constructor prevents instantiation
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Sets size to the screen's width and height in pixels.
     */
    public static void getScreenSize(Context context, Point size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Fills the caller's Point instead of returning a new one.
        size.set(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return the screen's diagonal in inches
     */
    public static double getDeviceInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch gives inches per side. For 1080×1920 at 480 dpi that is
        // 2.25 and 4, so the diagonal is sqrt(5.0625 + 16) ≈ 4.59.
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static String getCPUInfo() {
        return Build.CPU_ABI;
    }

    public static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the system has no telephony service.
        return manager == null ? null : manager.getNetworkOperatorName();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
