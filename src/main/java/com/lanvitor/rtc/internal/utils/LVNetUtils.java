/*
 * Queries ConnectivityManager and WifiManager to report network reachability, connection kind and
 * a coarse generation code, each as a boolean or a small integer. A null context or missing
 * service yields the "none" value (false, -1 or 9), except in getNetworkClass, which needs a
 * non-null context. Several lookups catch exceptions and treat them as "no network". getOperator
 * always returns the text "null" and ignores its argument.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * 网络相关工具类
 */
public class LVNetUtils {

    public static final String TAG = "LVNetUtils";

    /**
     * 网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            try {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // Uses isAvailable on the active network, which can be true while that network
                    // is not yet connected.
                    return networkInfo.isAvailable();
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * 获取网络连接状态：0 移动网络，1 WIFI，-1 无连接
     */
    public static int getNetworkState(Context context) {
        if (context == null) {
            return -1;
        }

        // 获取手机所有连接管理对象
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return -1;
        }
        NetworkInfo mobileNetworkInfo = null;
        try {
            // 获取移动网络连接信息
            mobileNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        } catch (Exception ignored) {
        }

        // Mobile is checked before Wi-Fi, so with both up the result is 0. CONNECTING counts the
        // same as CONNECTED.
        if (mobileNetworkInfo != null) {
            NetworkInfo.State state = mobileNetworkInfo.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return 0;
            }
        }

        // Only SecurityException is caught for the Wi-Fi lookup, while the mobile lookup above
        // catches any exception.
        NetworkInfo wifiNetworkInfo = null;
        try {
            // 获取WIFI网络连接信息
            wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (SecurityException ignored) {
        }
        if (wifiNetworkInfo != null) {
            NetworkInfo.State state = wifiNetworkInfo.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * 获取运营商名称，固定返回 "null"
     *
     * @return 运营商名称
     */
    public static String getOperator(Context context) {
        return "null";
    }

    /**
     * WiFi是否激活
     *
     * @return 是否激活
     */
    public static boolean isWiFiActive(Context context) {
        if (context == null) {
            return false;
        }
        // If the service is missing, the calls inside the try throw, the exception is caught, and
        // false is returned.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isWiFiActive = false;
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // 获取32位整型IP地址
            int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
            //判断wifi是否开启
            if (wifiManager.isWifiEnabled() && ipAddress != 0) {
               isWiFiActive = true;
            }
        } catch (Exception ignored) {
        }
        return isWiFiActive;
    }

    /**
     * 网络类型
     *
     * @return network class：1 WIFI，2 2G，3 3G，4 4G，9 未知
     */
    public static int getNetworkClass(Context context) {

        // Needs a non-null context; no check is made before the service lookup.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return 9;
        }

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Only a connected active network is classified. Other transport types, such as Ethernet,
        // fall through and return 9.
        if (networkInfo != null && networkInfo.isConnected()) { //当前network是可用的
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The mobile subtype is mapped to a generation: 2 for 2G radios, 3 for 3G, 4 for
                // LTE and IWLAN, and 9 for any other subtype, including newer ones.
                switch (networkInfo.getSubtype()) {                        //获取移动网络子类型

                    case TelephonyManager.NETWORK_TYPE_GPRS://GPRS
                    case TelephonyManager.NETWORK_TYPE_EDGE://EDGE
                    case TelephonyManager.NETWORK_TYPE_CDMA://CDMA
                    case TelephonyManager.NETWORK_TYPE_1xRTT://1xRTT
                    case TelephonyManager.NETWORK_TYPE_IDEN://IDEN
                    case TelephonyManager.NETWORK_TYPE_GSM://GSM

                        return 2;

                    case TelephonyManager.NETWORK_TYPE_UMTS://UMTS
                    case TelephonyManager.NETWORK_TYPE_EVDO_0://EVDO_0
                    case TelephonyManager.NETWORK_TYPE_EVDO_A://EVDO_A
                    case TelephonyManager.NETWORK_TYPE_HSDPA://HSDPA
                    case TelephonyManager.NETWORK_TYPE_HSUPA://HSUPA
                    case TelephonyManager.NETWORK_TYPE_HSPA://HSPA
                    case TelephonyManager.NETWORK_TYPE_EVDO_B://EVDO_B
                    case TelephonyManager.NETWORK_TYPE_EHRPD://EHRPD
                    case TelephonyManager.NETWORK_TYPE_HSPAP://HSPA_P
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA://TD_SCDMA
                        return 3;

                    case TelephonyManager.NETWORK_TYPE_LTE://LTE
                    case TelephonyManager.NETWORK_TYPE_IWLAN://IWLAN
                        return 4;
                    default:
                        return 9;
                }
            }
        }
        return 9;
    }
}
