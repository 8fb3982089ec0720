/*
 * Compile-time constants: a reporting switch, debug flag, app id, channel name and four
 * consecutive int codes.
 */
package com.jaltavio.utils;

public interface ConstantControl {


    boolean BUGLY_CONTROL = true;

    boolean BUGLY_DEBUG_MODE = false;

    String BUGLY_APPID = "YOUR_BUGLY_APPID";//Bugly平台实例



    String CHANNEL = "sample";

    int INIT = 102318;

    int LOGIN = 102319;

    int PAY = 102320;

    int PAYEND = 102321;


}
