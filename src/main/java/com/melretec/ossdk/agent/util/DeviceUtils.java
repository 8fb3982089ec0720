/*
 * Gathers device facts from Build, the connectivity and telephony services, system resources and
 * CommonUtil. All of them go through the application context in OSApplication.sContext, which must
 * be set before any call. Only the device id is cached: it is read from or written to the
 * "fyos_device" preferences once per process and then served from a static field.
 */
package com.melretec.ossdk.agent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.melretec.ossdk.agent.ui.OSApplication;

import java.util.UUID;

/**
 * Device facts sent with requests and statistics. The device id is made once and kept in
 * SharedPreferences, so it stays the same across restarts.
 */
public class DeviceUtils {
    private static String deviceId;

    public static synchronized String getDeviceId() {
        // synchronized makes the check-then-create step atomic, so two threads calling for the
        // first time cannot create two different ids.
        if (deviceId == null) {
            SharedPreferences sp = OSApplication.sContext.getSharedPreferences("fyos_device", Context.MODE_PRIVATE);
            deviceId = sp.getString("device_id", null);
            if (deviceId == null) {
                // A random UUID with its four hyphens removed, which leaves 32 hex characters.
                deviceId = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("device_id", deviceId).apply();
            }
        }
        return deviceId;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 宽*高，如 1080*1920
     */
    public static String getScreenResolution() {
        return getScreenWidth() + "*" + getScreenHeight();
    }

    /**
     * WIFI、MOBILE 或 NONE
     */
    public static String getNetworkType() {
        NetworkInfo info = NetworkUtil.getNetworkInfo(OSApplication.sContext);
        if (info == null) {
            return "NONE";
        }
        // Any type other than Wi-Fi, Ethernet included, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    /**
     * SIM 运营商的 MCC+MNC，无 SIM 时为空
     */
    public static String getSimOperator() {
        TelephonyManager tm = (TelephonyManager) OSApplication.sContext.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    public static int getScreenWidth() {
        return CommonUtil.getScreenSize()[0];
    }

    public static int getScreenHeight() {
        return CommonUtil.getScreenSize()[1];
    }

    public static int getStatusBarHeight() {
        int id = OSApplication.sContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimension, and 0 is returned in that
        // case too.
        return id > 0 ? OSApplication.sContext.getResources().getDimensionPixelSize(id) : 0;
    }
}
