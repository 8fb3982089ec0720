/*
 * Stateless Android helpers used across the SDK: reading manifest meta-data, converting between dp
 * and pixels, checking email and password input, querying screen size, orientation and app
 * version, reading a text file and extracting a URL's host. getScreenSize and getAppVersionName
 * use the static OSApplication.sContext instead of a parameter, so that context has to be set
 * before they run. The meta-data, file, URL and version helpers catch their exceptions, print them
 * and return a default (null, 0 or an empty string) instead of throwing.
 */
package com.melretec.ossdk.agent.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melretec.ossdk.agent.ui.OSApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    /**
     * 通过key获取metadata对应的String值
     */
    public static String getMetaDataString(Context context, String key) {
        String val = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Meta-data is only filled in when GET_META_DATA is requested; without the flag
            // appInfo.metaData comes back null.
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo != null ? appInfo.metaData : null;
            // A missing key, or an app with no meta-data at all, yields null.
            val = bundle != null ? bundle.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * 通过key获取metadata对应的int值
     */
    public static int getMetaDataInt(Context context, String key) {
        int val = 0;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo != null ? appInfo.metaData : null;
            // Bundle.getInt gives 0 for a missing key, so a 0 result means either a stored 0 or no
            // entry.
            val = bundle != null ? bundle.getInt(key) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 dp at density 2.75
        // gives 27.5 + 0.5, which becomes 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 28 px at density 2.75 gives about 10.18 + 0.5, which becomes
        // 10 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 判断是否是合法邮箱地址
     */
    public static boolean isValidEmail(String email) {
        if (email == null || "".equals(email)) {
            return false;
        }
        boolean result;
        String pattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(email);
        result = matcher.matches();
        return result;
    }

    /**
     * 判断输入合法性 不为空
     */
    public static boolean isNotEmpty(String string) {
        // The empty-string check already covers length 0, so this is a plain null-or-empty test;
        // whitespace-only text counts as not empty.
        return !(string == null || "".equals(string) || string.length() <= 0);

    }

    /**
     * 判断是否是合法密码，即长度合法
     */
    public static boolean isValidPassword(String password) {
        boolean result = false;
        if (password != null) {
            int length = password.length();
            // Only the length is checked, 6 to 20 characters inclusive, not the content.
            if (length >= 6 && length <= 20) {
                result = true;
            }
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int[] getScreenSize() {
        WindowManager wm = (WindowManager) OSApplication.sContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics includes system decoration such as the navigation bar, which is why API
        // 17 is required; width and height follow the current rotation.
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        return new int[] { outMetrics.widthPixels, outMetrics.heightPixels };
    }

    public static String readFileAsString(File file) {
        String result = "";
        try {
            // Non-files and empty files skip reading and return the empty string.
            if (file.isFile() && file.length() != 0) {
                FileInputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    while ((line = br.readLine()) != null) {
                        // Every line, including the last, ends with \n in the result, whatever
                        // line ending the file used.
                        sb.append(line).append("\n");
                    }
                } finally {
                    // Runs even when reading throws, so the file is closed before the outer catch
                    // prints the error.
                    br.close();
                    is.close();
                }
                result = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // result is only assigned after all lines are read, so any exception leaves it as "".
        return result;
    }

    /**
     * 获取 横竖屏的标记 1：竖屏 0：横屏
     */
    public static String getOrientationFlag(Context context) {
        // Any orientation other than portrait, including undefined, maps to "0".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "0";
    }

    /**
     * 从url中获取域名
     */
    public static String getUrlHost(String urlStr) {
        String result;
        URL url;
        try {
            url = new URL(urlStr);
            // getHost returns only the host, without port or path; a string with no known protocol
            // throws MalformedURLException and gives "".
            result = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * 获取 版本名称
     */
    public static String getAppVersionName() {
        String appVersionName = "";
        try {
            PackageInfo packageInfo = OSApplication.sContext.getPackageManager().getPackageInfo(OSApplication.sContext.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.debug("app versionName : " + appVersionName);
        // String.valueOf turns a null versionName into the text "null" instead of returning null.
        return String.valueOf(appVersionName);
    }
}
