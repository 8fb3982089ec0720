/*
 * Drives Facebook login and forwards the resulting credentials to the SDK's own server login. The
 * constructor registers one LoginManager callback on a CallbackManager when the singleton is first
 * made. login then starts the read-permission flow on the current activity, and the host must pass
 * its onActivityResult calls through so that the callback fires. Success turns the access token
 * into a URL-encoded form string sent through ApiClient.loginByAuth, while cancel and error become
 * login failures through LoginNotifier.
 */
package com.melretec.ossdk.agent.login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.LoginNotifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

public class FacebookLogin {
    private CallbackManager callbackManager;
    /**
     * Set only by refreshActivity inside login, so sendToServer uses the activity of the latest
     * login call.
     */
    private Activity activity;
    //it will hold the FB Callback
    private void registerLoginCallback() {
        // Created once for the singleton; this same manager must receive onActivityResult for the
        // callback below to run.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                // The callback is raw-typed, so the result arrives as Object and is cast back to
                // LoginResult.
                LoginResult loginResult = (LoginResult) o;
                handleLoginResult(loginResult);
            }

            public void handleLoginResult(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                String userId = accessToken.getUserId();
                String token = accessToken.getToken();
                sendToServer(userId, token);
            }

            @Override
            public void onCancel() {
                logError("cancel");
            }

            @Override
            public void onError(FacebookException e) {
                logError("facebook login onError:" + e.toString());
            }
        });
    }

    public void sendToServer(String userId, String accessToken) {
        String param = "";
        try {
            // Both values are URL-encoded so characters such as '+' or '&' survive in the form
            // string; e.g. user "123" and token "a+b" give "userid=123&token=a%2Bb".
            param = String.format("userid=%s&token=%s", URLEncoder.encode(userId, "UTF-8"), URLEncoder.encode(accessToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().loginByAuth(activity, "102", param);
    }

    public void logError(String errInfo) {
        LoginNotifier.notifyLoginFail(errInfo);
    }

    public static FacebookLogin getInstance() {
        return FacebookLogin.Holder.instance;
    }

    private FacebookLogin() {
        registerLoginCallback();
    }

    private void refreshActivity() {
        activity = FoyoOSSDK.getInstance().getActivity();
    }

    public static void initSdk(Application app, String appId) {
        FacebookSdk.setApplicationId(appId);
        // Sets the app id used by the Facebook SDK and starts app event logging; static, so it
        // needs no login instance.
        AppEventsLogger.activateApp(app);
    }

    public void login() {
        refreshActivity();
        LoginManager lm = LoginManager.getInstance();
        lm.setDefaultAudience(lm.getDefaultAudience());
        lm.setLoginBehavior(lm.getLoginBehavior());
        // Only the public_profile read permission is requested; the outcome comes back through the
        // callback registered in the constructor.
        lm.logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("OSSDK", "requestCode = " + requestCode);
        Log.i("OSSDK", "resultCode = " + resultCode);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public static class Holder {
        public static FacebookLogin instance = new FacebookLogin();
    }
}
