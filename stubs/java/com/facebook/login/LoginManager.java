// Stand-in for Facebook's LoginManager (sign-in SDK, not rebuilt). logInWithReadPermissions starts
// ACTION_LOGIN for REQUEST_CODE; the result's extras carry EXTRA_USER_ID and EXTRA_TOKEN, or
// EXTRA_ERROR, and RESULT_CANCELED means the user cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();

    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        return instance;
    }

    public DefaultAudience getDefaultAudience() {
        return defaultAudience;
    }

    public LoginManager setDefaultAudience(DefaultAudience audience) {
        defaultAudience = audience;
        return this;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public LoginManager setLoginBehavior(LoginBehavior behavior) {
        loginBehavior = behavior;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (token == null) {
                    callback.onError(new FacebookException("no access token in the login result"));
                } else {
                    AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // This stub sends an implicit ACTION_LOGIN intent with its own extras, so login works only
        // if some activity handles that action; the SDK instead opens its own login screen.
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("default_audience", defaultAudience.name())
                .putExtra("login_behavior", loginBehavior.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // In this stub only the current access token is cleared, while the SDK's logOut also
        // clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
