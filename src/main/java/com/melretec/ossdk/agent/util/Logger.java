/*
 * Thin wrappers around android.util.Log that write only while SdkConfig.debugEnabled is true;
 * debug, error and errorWithException use the fixed tag "OSSDK", while logWithTag takes the
 * caller's tag.
 */
package com.melretec.ossdk.agent.util;

import android.util.Log;

public class Logger {
    public static void debug(String msg) {
        if (SdkConfig.debugEnabled) {
            Log.d("OSSDK", msg);
        }
    }

    public static void logWithTag(String tag, String msg) {
        if (SdkConfig.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void error(String msg) {
        if (SdkConfig.debugEnabled) {
            Log.e("OSSDK", msg);
        }
    }

    public static void errorWithException(String msg, Throwable tr) {
        if (SdkConfig.debugEnabled) {
            Log.e("OSSDK", msg, tr);
        }
    }
}
