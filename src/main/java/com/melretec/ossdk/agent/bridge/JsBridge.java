/*
 * Exposes methods that JavaScript in a web page calls, through `@JavascriptInterface`. They switch
 * accounts, open a URL outside the page, close the hosting dialog, read the language and area-code
 * settings, write updated user info into local account storage, and pass binding results to a
 * registered listener. The host sets `activity` and `dialog` before the page runs. The account
 * switch and URL opening both need `activity` and then close the dialog.
 */
package com.melretec.ossdk.agent.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSBindingListener;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.LanguageUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页 JS bridge
 */
public class JsBridge {
    /**
     * Must be set before the page calls js_switchAccount or js_openOtherWebPage; while it is null,
     * both log an error and return without doing anything.
     */
    public Activity activity;


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 切换账号
     *
     */
    @JavascriptInterface
    public void js_switchAccount() {
        Log.e("OSSDK-OSJs","switchAccount");
        if (activity == null) {
            Log.e("OSSDK-OSJs","switchAccount activity is null !");
            return;
        }
        // The switch runs first, and only then is the dialog closed, so a failing switch leaves
        // the dialog open.
        FoyoOSSDK.getInstance().switchAccount(activity);
        dismissDialog();
    }
    /**
     * Optional; dismissDialog does nothing when it is null or not showing.
     */
    private Dialog dialog;

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    private void dismissDialog(){
        if (null!=dialog&&dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * 跳转其他网页 （系统浏览器）
     */
    @JavascriptInterface
    public void js_openOtherWebPage(String url) {
        // A null or empty URL is rejected before any parsing.
        if (TextUtils.isEmpty(url) || url == null) {
            Log.e("OSSDK-OSJs","openOtherWebPage url is null !");
            return;
        }
        if (activity == null) {
            Log.e("OSSDK-OSJs","openOtherWebPage activity is null !");
            return;
        }

        // Hands the URI to the system as an ACTION_VIEW intent, so another app handles it; the
        // dialog closes only after the launch call returns.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        activity.startActivity(intent);
        dismissDialog();
    }

    /**
     * dismiss Float View
     */
    @JavascriptInterface
    public void js_closeFloatView(){
        dismissDialog();
    }

    /**
     * 语言选择
     */
    @JavascriptInterface
    public String js_getLanguageSetting(){
        // Converts the numeric language value to its decimal string form, so the page receives
        // text.
        return String.valueOf(LanguageUtil.getLanguage());
    }

    /**
     * 获取区号json
     * @return json
     */
    @JavascriptInterface
    public String js_getAreaCodeJson(){
        return ConfigManager.getInstance().getAreaCodeJson();
    }

    /**
     * 更新用户信息
     */
    @JavascriptInterface
    public void js_updateUserInfo(String userinfo) {
        Log.i(">>>","update userinfo");
        JSONObject data = null;
        try {
            // Malformed JSON leaves data null, and the method returns without touching the stored
            // user.
            data = new JSONObject(userinfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data == null) {
            return;
        }
        // Edits the last stored user; keys that are missing become 0 or "" through optInt and
        // optString and overwrite the stored values.
        UserInfo user = AccountUtils.getLastUserInfo();
        user.setUnionid(data.optInt("unionid"));
        user.setToken(data.optString("token"));
        user.setEmail(data.optString("email"));
        user.setAreaCode(data.optString("phone_code"));
        user.setPhoneNum(data.optString("mobile"));
        // The password arrives Base64-encoded and its bytes are read as UTF-8; if that charset
        // cannot be found, an empty password is stored.
        String pwd64 = data.optString("password");
        byte[] pwd = Base64.decode(pwd64, Base64.DEFAULT);
        String password = "";
        try {
            password = new String(pwd,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        user.setPassword(password);
        // Saved before upgradeType sets the tag, so the tag change is applied only afterwards, for
        // setCurrentUser and addAccount.
        AccountUtils.saveUserInfo(user);
        final String upgradeType = data.optString("upgradeType");
        // "1" sets tag 1 and "2" sets tag 0; any other value leaves the tag as loaded.
        if ("1".equals(upgradeType)) {
            user.setTag(1);
        } else if ("2".equals(upgradeType)){
            user.setTag(0);
        }
        AccountUtils.setCurrentUser(user);

        AccountUtils.addAccount(user);

    }

    @JavascriptInterface
    public void js_bindStatus(String status){
        // Status "0" reports success, "1" reports "bind Failed" and "2" reports "cancel bind";
        // other values, or no listener, are ignored.
        OSBindingListener bindingListener = FoyoOSSDK.getInstance().getBindingListener();

        if (null!=bindingListener){
            if ("0".equals(status)){
                bindingListener.bindSuccess();
                return;
            }
            if ("1".equals(status)){
                bindingListener.bindFailed("bind Failed");
                return;
            }
            if ("2".equals(status)){
                bindingListener.bindFailed("cancel bind");
            }

        }
    }
}
