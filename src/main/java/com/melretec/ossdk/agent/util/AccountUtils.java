/*
 * Keeps the accounts the login screens use. One current user is held in a static field, and four
 * values are persisted in the "fyos_account" preferences file as serialized Base64 text through
 * LanguageUtil. Each public add, get and remove method maps onto one of three shared helpers over
 * a key, so the email, quick-login and phone lists all behave alike. Every change reads the whole
 * list, edits it and writes it back. The last-user entry is a single record, overwritten on each
 * save.
 */
package com.melretec.ossdk.agent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.ui.OSApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 账号存储：当前用户只在内存；上次登录用户、邮箱账号、快速登录记录和手机账号记录
 * 序列化后存于 SharedPreferences。记录按用户 id 去重，最新的在前。
 */
public class AccountUtils {
    private static final String KEY_LAST_USER = "last_user";
    private static final String KEY_EMAIL_ACCOUNTS = "email_accounts";
    private static final String KEY_QUICK_LOGIN = "quick_login_records";
    private static final String KEY_PHONE = "phone_records";

    /**
     * Lives only in memory; after the process restarts it is null until something sets it again.
     */
    private static UserInfo currentUser;

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    public static boolean isLoggedIn() {
        return currentUser != null;
    }

    /**
     * 上次登录的用户，没有时为 null
     */
    public static UserInfo getLastUserInfo() {
        Object user = read(KEY_LAST_USER);
        // A missing key gives null, and a failed decode gives the empty string from deserialize;
        // both fail the type test and return null.
        return user instanceof UserInfo ? (UserInfo) user : null;
    }

    public static void saveUserInfo(UserInfo user) {
        write(KEY_LAST_USER, user);
    }

    public static void saveEmailAccount(UserInfo user) {
        addRecord(KEY_EMAIL_ACCOUNTS, user);
    }

    public static List<UserInfo> getUserList() {
        return getRecords(KEY_EMAIL_ACCOUNTS);
    }

    public static void removeUserFromList(UserInfo user) {
        removeRecord(KEY_EMAIL_ACCOUNTS, user);
    }

    public static void addAccount(UserInfo user) {
        addRecord(KEY_QUICK_LOGIN, user);
    }

    public static List<UserInfo> getQuickLoginRecords() {
        return getRecords(KEY_QUICK_LOGIN);
    }

    public static void removeQuickLoginRecord(UserInfo user) {
        removeRecord(KEY_QUICK_LOGIN, user);
    }

    public static void savePhoneAccount(UserInfo user) {
        addRecord(KEY_PHONE, user);
    }

    public static List<UserInfo> getPhoneLoginRecords() {
        return getRecords(KEY_PHONE);
    }

    public static void removePhoneLoginRecord(UserInfo user) {
        removeRecord(KEY_PHONE, user);
    }

    @SuppressWarnings("unchecked")
    private static List<UserInfo> getRecords(String key) {
        Object records = read(key);
        // Anything other than an ArrayList, including a failed read, yields a new empty list, so
        // callers always get a list they can add to and remove from.
        return records instanceof ArrayList ? (ArrayList<UserInfo>) records : new ArrayList<UserInfo>();
    }

    private static void addRecord(String key, UserInfo user) {
        List<UserInfo> records = getRecords(key);
        // Dropping any record with the same id first keeps one entry per account: with [B, A]
        // saved, adding a newer A gives [A, B].
        removeFrom(records, user);
        records.add(0, user);
        write(key, records);
    }

    private static void removeRecord(String key, UserInfo user) {
        List<UserInfo> records = getRecords(key);
        removeFrom(records, user);
        write(key, records);
    }

    private static void removeFrom(List<UserInfo> records, UserInfo user) {
        Iterator<UserInfo> it = records.iterator();
        while (it.hasNext()) {
            // Matches by user id, as UserInfo.equals does; user must not be null, and every match
            // is removed, not just the first.
            if (TextUtils.equals(it.next().getUserId(), user.getUserId())) {
                it.remove();
            }
        }
    }

    private static Object read(String key) {
        String text = prefs().getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            return LanguageUtil.deserialize(text);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void write(String key, Object value) {
        try {
            // commit writes before returning; if serializing fails, the previously stored value is
            // left as it was.
            prefs().edit().putString(key, LanguageUtil.serialize(value)).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static SharedPreferences prefs() {
        // All four keys share this private file, kept apart from the "fyos_device" file that
        // DeviceUtils uses.
        return OSApplication.sContext.getSharedPreferences("fyos_account", Context.MODE_PRIVATE);
    }
}
