/*
 * Holds one account record, which AccountUtils serializes as a whole when it saves to preferences.
 * Identity is the user id alone: equals and hashCode ignore every other field, so two records with
 * the same id but different tokens or passwords count as the same account in lists and sets. The
 * derived checks read the stored strings: the account type decides VIP or visitor, and a non-empty
 * password marks a remembered password.
 */
package com.melretec.ossdk.agent.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One account as the server returns it. tag 0 is an email account, 1 a phone account.
 */
public class UserInfo implements Serializable {
    /**
     * Fixed, so records saved earlier can still be read back after compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 1L;

    private String userId;
    private String password;
    private String token;
    private String email;
    private String emailState;
    private String nickName;
    // 用户类型，"0" 为游客
    private String userType;
    private String autoLogin;
    private String isnew;
    private int unionid;
    private String areaCode;
    private String phoneNum;
    private int tag;
    // A saved account may quick-login until a login check fails and clears this
    private boolean quickLogin = true;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailState(String emailState) {
        this.emailState = emailState;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setAutoLogin(String autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setIsnew(String isnew) {
        this.isnew = isnew;
    }

    public void setUnionid(int unionid) {
        this.unionid = unionid;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public boolean isQuickLogin() {
        return quickLogin;
    }

    public void setQuickLogin(boolean quickLogin) {
        this.quickLogin = quickLogin;
    }

    /** One account is one user id, whichever copy of its record is at hand. */
    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null ids as equal, so two records that both lack an id match
        // each other.
        return o instanceof UserInfo && TextUtils.equals(userId, ((UserInfo) o).userId);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, with 0 for a null id, so equal records always
        // share a hash.
        return userId == null ? 0 : userId.hashCode();
    }

    /**
     * 正式账号：用户类型已知且不是游客
     */
    public boolean isVip() {
        // Only a non-empty type other than "0" counts: "1" gives true, while "0", "" and null all
        // give false and so count as visitor.
        return !TextUtils.isEmpty(userType) && !"0".equals(userType);
    }

    public boolean isVisitor() {
        return !isVip();
    }

    /**
     * 登录时未记住密码的账号保存空密码
     */
    public boolean isRememberPwd() {
        // True for any non-empty password; null or "" reads as not remembered.
        return !TextUtils.isEmpty(password);
    }
}
