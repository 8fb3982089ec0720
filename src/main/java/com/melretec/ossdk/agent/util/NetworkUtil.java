/*
 * Reports whether the device has an active network through ConnectivityManager, and holds two
 * shared constants: a content URI for the preferred APN and a browser-style user agent built from
 * the Android release and build ID. isNetworkConnected only tests that an active NetworkInfo
 * exists.
 */
package com.melretec.ossdk.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class NetworkUtil {
    public static Uri preferredApnUri = Uri.parse("content://telephony/carriers/preferapn");
    public static String userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + "Build/" + Build.ID + ")";

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        // Any exception, such as a missing permission, is logged and turned into null, so callers
        // treat it as no network.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Log.e("FoyoGame", "couldn't get connectivity manager");
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo;
                }
            }
        } catch (Exception e) {
            Log.e("FoyoGame", e.toString(), e);
        }
        return null;
    }

}
