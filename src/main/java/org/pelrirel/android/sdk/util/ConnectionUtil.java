/*
 * Inspects the active network through ConnectivityManager. hasInternetConnection answers whether a
 * link exists, and getInternetConnectionType reduces the network type and mobile subtype to one of
 * the short labels declared here. The tracker writes that label into the connectionType field of
 * each event.
 */
package org.pelrirel.android.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class ConnectionUtil {
    /**
     * Labels returned by getInternetConnectionType. NONE also covers every case the mapping does
     * not recognise.
     */
    public static final String TYPE_4G = "4G";
    public static final String TYPE_3G = "3G";
    public static final String TYPE_2G = "2G";
    public static final String TYPE_WIFI = "wifi";
    public static final String NONE = "none";

    private ConnectionUtil() {
        // private constructor prevents instantiation
    }

    /**
     * Checks if device has working Internet connection
     *
     * @param context context
     * @return true if there is an Internet connection, else false
     */
    public static boolean hasInternetConnection(Context context) {
        // A network that is still connecting also counts as a connection, and a missing service or
        // active network yields false.
        boolean hasConnection = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                hasConnection = activeNetwork.isConnectedOrConnecting();
            }
        }
        return hasConnection;
    }

    /**
     * Checks the internet connection mode type
     *
     * @param context context
     * @return string representation for the type of the connection
     */
    public static String getInternetConnectionType(Context context) {
        // Stays NONE when there is no service, no active network, or a network that is neither
        // connected nor connecting.
        String connectionType = NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                int type = info.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        // mobile connection
                        int subType = info.getSubtype();
                        switch (subType) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                connectionType = TYPE_2G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                connectionType = TYPE_3G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                connectionType = TYPE_4G;
                                break;
                            // Mobile subtypes not listed above leave the result as NONE, even
                            // though a connection exists.
                            default:
                                // unknown
                                break;
                        }
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                    // Bluetooth and Ethernet links are also reported with the wifi label, so the
                    // label means a non-mobile link.
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_ETHERNET:
                        connectionType = TYPE_WIFI;
                        break;
                    // Any other network type, such as WiMAX, falls through and reports NONE.
                    default:
                        break;
                }
            }
        }
        return connectionType;
    }
}
