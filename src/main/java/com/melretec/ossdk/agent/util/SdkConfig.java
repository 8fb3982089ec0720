/*
 * Mutable process-wide SDK settings and session values kept as public static fields and read or
 * written directly; debugEnabled decides whether Logger writes anything.
 */
package com.melretec.ossdk.agent.util;

public class SdkConfig {
    public static String platformId = "1";//平台号
    public static String channelId = "1";//渠道编号
    public static String gameIdKey = "melretec_game_id";//游戏编号的键
    public static String zoneIdKey = "melretec_zone_id";//游戏区号的键
    public static String gameVersion = "1";//游戏版本号
    public static boolean debugEnabled = false;//是否显示log
    public static int logLimit = 50;
    public static String userToken = "";//用户token
    public static String userId = "";
    public static boolean floatClosed = false;//悬浮球已被用户关闭
}
