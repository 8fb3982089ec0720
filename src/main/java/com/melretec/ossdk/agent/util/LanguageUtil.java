/*
 * Handles two concerns. The first is turning Serializable objects into Base64 text and back, which
 * AccountUtils uses for stored accounts. The second is the SDK's language choice, an int saved
 * under "language_select" in the default preferences. That int is mapped to a Locale kept in the
 * static mLocale, which stays English until init, applyLocale or setLanguage replaces it. Applying
 * a locale sets both the process default Locale and the configuration of the given resources, so
 * later string lookups follow it.
 */
package com.melretec.ossdk.agent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.melretec.ossdk.agent.common.Language;
import com.melretec.ossdk.agent.ui.OSApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 * @desc 语言工具
 */
public class LanguageUtil {
    private static Locale mLocale = Locale.ENGLISH;

    /**
     * 字符串的反序列化
     */
    public static Object deserialize(String base64Object) throws IOException {
        // Starts as the empty string, so any read failure returns "" rather than null; callers
        // must check the type of what comes back.
        Object object = "";
        ByteArrayInputStream bi = null;
        ObjectInputStream oi = null;
        try {
            bi = new ByteArrayInputStream(Base64Util.decodeBase64(base64Object));
            oi = new ObjectInputStream(bi);
            object = oi.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oi != null) {
                // An IOException while closing is not caught and reaches the caller.
                oi.close();
            }
            if (bi != null) {
                bi.close();
            }
        }
        return object;
    }

    /**
     * 对象序列化为字符串
     */
    public static String serialize(Object object) throws IOException {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        byte[] output = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            output = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are rethrown, for example a NotSerializableException for an object that is
            // not Serializable, so no text is produced.
            throw e;
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (oos != null) {
                oos.close();
            }
        }
        // output is always set when this line is reached, since every failure above leaves by the
        // throw.
        return new String(Base64Util.encodeBase64(output));
    }

    /**
     * 存储语言选择
     */
    public static void saveLanguageSelect(int languageCode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OSApplication.sContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("language_select", languageCode);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * 获得语言选择
     */
    public static int loadLanguageSelect() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OSApplication.sContext);
        // Returns 0 when no choice was ever saved.
        int languageCode = preferences.getInt("language_select", 0);
        return languageCode;
    }

    public static Locale getLocale() {
        return mLocale;
    }

    public static void setLocale(Locale _locale) {
        mLocale = _locale;
    }

    /**
     * 切换语言：保存选择并应用到当前资源
     */
    public static void setLanguage(int language) {
        saveLanguageSelect(language);
        mLocale = toLocale(language);
        updateLocale();
    }

    /**
     * 语言选择，Language 中的值
     */
    public static String getLanguage() {
        // Decimal text of the saved int, e.g. "2" for 2, read straight from preferences rather
        // than from mLocale.
        return String.valueOf(loadLanguageSelect());
    }

    /**
     * 当前语言的代码，如 zh-TW
     */
    public static String getLanguageCode() {
        // Taken from the active locale rather than the saved choice, e.g. "en" for Locale.ENGLISH.
        return mLocale.toLanguageTag();
    }

    public static void init() {
        // OSApplication.sContext must already be set, both for the preference read and for
        // updateLocale.
        mLocale = toLocale(loadLanguageSelect());
        updateLocale();
    }

    /**
     * 在 attachBaseContext 中调用，此时 OSApplication.sContext 尚未设置
     */
    public static void applyLocale(Context context) {
        // Reads the same key and default preferences file as loadLanguageSelect, so both see the
        // same choice.
        int language = PreferenceManager.getDefaultSharedPreferences(context).getInt("language_select", 0);
        mLocale = toLocale(language);
        applyTo(context.getResources());
    }

    public static void updateLocale() {
        applyTo(OSApplication.sContext.getResources());
    }

    private static void applyTo(Resources resources) {
        // Also changes the process-wide default Locale, which formatting and other
        // Locale-dependent calls use.
        Locale.setDefault(mLocale);
        Configuration config = resources.getConfiguration();
        config.setLocale(mLocale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static Locale toLocale(int language) {
        switch (language) {
            case Language.CHINA:
                return Locale.SIMPLIFIED_CHINESE;
            case Language.TAIWAN:
                return Locale.TRADITIONAL_CHINESE;
            case Language.ENGLISH:
                return Locale.ENGLISH;
            default:
                // Any value that matches none of the three constants follows the device's system
                // locale.
                return Resources.getSystem().getConfiguration().locale;
        }
    }
}
