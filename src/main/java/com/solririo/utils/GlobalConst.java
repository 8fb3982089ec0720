package com.solririo.utils;

public class GlobalConst {

    /**
     * Sent as the request source with the version below.
     */
    public static final String SOURCE = "taiwan2_sample-android_20190829";

    /**
     * Includes the "/check" path that ElmerioApi strips to get the base URL.
     */
    public static final String SERVER = "http://login.game.example:5050/check";

    public static final String VERSION = "1.21.0";
}
