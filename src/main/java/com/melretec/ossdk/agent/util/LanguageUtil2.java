package com.melretec.ossdk.agent.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
public class LanguageUtil2 {
    private static Locale mLocale = Locale.ENGLISH;

    /**
     * 字符串的反序列化
     */
    public static Object deserialize(String base64Object) throws IOException {
        Object object = "";
        ByteArrayInputStream bi = null;
        ObjectInputStream oi = null;
        try {
            bi = new ByteArrayInputStream(Base64Codec.decode(base64Object));
            oi = new ObjectInputStream(bi);
            object = oi.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oi != null) {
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
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (oos != null) {
                oos.close();
            }
        }
        return new String(Base64Codec.encode(output));
    }

    /**
     * 存储语言选择
     */
    public static void saveLanguageSelect(int languageCode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OSApplication.sContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("language_select", languageCode);
        editor.commit();
    }

    /**
     * 获得语言选择
     */
    public static int loadLanguageSelect() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OSApplication.sContext);
        int languageCode = preferences.getInt("language_select", 0);
        return languageCode;
    }

    public static Locale getLocale() {
        return mLocale;
    }

    public static void setLocale(Locale _locale) {
        mLocale = _locale;
    }
}
