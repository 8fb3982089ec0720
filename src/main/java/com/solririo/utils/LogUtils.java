package com.solririo.utils;

import android.util.Log;

/**
 * Logging wrapper; everything is dropped while isDebug is false.
 */
public class LogUtils {


    private static final String TAG = "way";


    /* 开关 */

    public static boolean isDebug = true;


    private LogUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }


    /**

     * 打印普通信息

     *

     * @param msg

     */

    public static void i(String msg) {

        if (isDebug)

            Log.i(TAG, msg);

    }

    /**

     * 打印调式信息

     *

     * @param msg

     */

    public static void d(String msg) {

        if (isDebug)

            Log.d(TAG, msg);

    }

    /**

     * 打印错误信息

     *

     * @param msg

     */

    public static void e(String msg) {

        if (isDebug)

            Log.e(TAG, msg);

    }

    /**

     * 打印复杂信息

     *

     * @param msg

     */

    public static void v(String msg) {

        if (isDebug)

            Log.v(TAG, msg);

    }

    /**

     * 打印普通信息

     *

     * @param tag

     * @param msg

     */

    public static void i(String tag, String msg) {

        if (isDebug)

            Log.i(tag, msg);

    }

    /**

     * 打印调式信息

     *

     * @param tag

     * @param msg

     */

    public static void d(String tag, String msg) {

        // The tagged d and v variants log at info level, unlike the untagged ones.
        if (isDebug)

            Log.i(tag, msg);

    }

    /**

     * 打印错误信息

     *

     * @param tag

     * @param msg

     */

    public static void e(String tag, String msg) {

        if (isDebug)

            Log.e(tag, msg);

    }

    /**

     * 打印复杂信息

     *

     * @param tag

     * @param msg

     */

    public static void v(String tag, String msg) {

        if (isDebug)

            Log.i(tag, msg);

    }

}
