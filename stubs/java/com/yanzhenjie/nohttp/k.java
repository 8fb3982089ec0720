// Stand-in for the HTTP library's logger (outside code): logs to logcat under its tag while on.
package com.yanzhenjie.nohttp;

import android.util.Log;

public class k {
    private static boolean a = true;
    private static String b = "NoHttp";

    public static void a(boolean enabled) {
        a = enabled;
    }

    public static void a(String tag) {
        b = tag;
    }

    public static void a(Throwable e) {
        if (a) {
            Log.e(b, String.valueOf(e.getMessage()), e);
        }
    }
}
