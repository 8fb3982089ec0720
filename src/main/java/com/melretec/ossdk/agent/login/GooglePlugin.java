/*
 * Runs Google sign-in and forwards the account's id and ID token to the SDK's server login. signIn
 * reads the client id from the manifest meta-data, rebuilds the GoogleSignInClient and launches
 * the sign-in activity with request code 9002. The host must route onActivityResult here, where
 * the matching code leads to handleSignInResult and then sendUserInfo. Missing config, a foreign
 * request code and an ApiException each end in LoginNotifier.notifyLoginFail. signOut reuses the
 * client built by the last signIn.
 */
package com.melretec.ossdk.agent.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.LoginNotifier;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GooglePlugin {
    /**
     * Built fresh in each signIn; null until the first one, which signOut checks for.
     */
    private GoogleSignInClient client;
    /**
     * Activity of the latest signIn, used both to launch the sign-in intent and as the context for
     * loginByAuth.
     */
    private Activity activity;

    private GooglePlugin() {
    }

    public static GooglePlugin getInstance() {

        return GooglePlugin.Holder.instance;
    }

    /**
     * Requesting the ID token with the configured client id is what lets the account carry an ID
     * token for sendUserInfo.
     */
    private void initClient(Activity activity, String clientId) {
        this.activity = activity;
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        client = GoogleSignIn.getClient(activity, gso);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Task returned from this call is always completed, no need to attach a listener.
        // Check the requestCode to distinguish this result from others you're handling.
        if (requestCode == 9002) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            // Any other request code is reported as a login failure, so only results of the
            // sign-in intent should be passed here.
            logError("requestCode != RC_SIGN_IN  requestCode = " + requestCode);
        }
    }

    /**
     * Synchronized so two calls cannot interleave rebuilding client and activity.
     */
    public synchronized void signIn() {
        Activity activity = FoyoOSSDK.getInstance().getActivity();
        String clientId = CommonUtil.getMetaDataString(activity, "google_client_id");
        // An empty client id from the meta-data stops the flow before any client is built, and the
        // failure goes to LoginNotifier.
        if ("".equals(clientId)) {
            LoginNotifier.notifyLoginFail("google login param init failed");
            return;
        }
        initClient(activity, clientId);
        Intent signInIntent = client.getSignInIntent();
        // this.activity was just assigned by initClient from the same activity read above.
        if (this.activity != null) {
            this.activity.startActivityForResult(signInIntent, 9002);
        }
    }

    public void signOut(final SignOutCallback callback) {
        // Before any sign-in, client is null and nobody is signed in, so the callback fires at once.
        if (client != null) {
            client.signOut()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (callback != null) callback.onSignedOut();
                        }
                    });
        } else if (callback != null) {
            callback.onSignedOut();
        }
    }


    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, sending control
            // to the catch block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // All account fields are copied, though only id and idToken reach the server.
            GoogleUserInfo info = new GoogleUserInfo();
            info.displayName = account.getDisplayName();
            info.email = account.getEmail();
            info.familyName = account.getFamilyName();
            info.givenName = account.getGivenName();
            info.id = account.getId();
            info.idToken = account.getIdToken();
            info.serverAuthCode = account.getServerAuthCode();
            info.photoUrl = account.getPhotoUrl();

            sendUserInfo(info);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            e.printStackTrace();
            logError(e.toString());
        }
    }


    /**
     * Non-static inner class, so each instance holds a reference to the plugin; type and name are
     * never filled here and toString leaves them out.
     */
    public class GoogleUserInfo implements Serializable {
        public String displayName;
        public String email;
        public String familyName;
        public String givenName;
        public String id;
        public String idToken;
        public String serverAuthCode;
        public Uri photoUrl;
        public String type;
        public String name;


        @Override
        public String toString() {
            return "GoogleUserInfo{" +
                    "displayName='" + displayName + '\'' +
                    ", email='" + email + '\'' +
                    ", familyName='" + familyName + '\'' +
                    ", givenName='" + givenName + '\'' +
                    ", id='" + id + '\'' +
                    ", idToken='" + idToken + '\'' +
                    ", serverAuthCode='" + serverAuthCode + '\'' +
                    ", photoUrl='" + photoUrl + '\'' +
                    '}';
        }
    }

    public void sendUserInfo(GoogleUserInfo userInfo) {
        String params = "";
        try {
            // id and idToken are URL-encoded into a form string such as "id=42&idToken=ab%2Fc" for
            // a token "ab/c"; it goes to loginByAuth together with the literal type "101".
            params = String.format("id=%s&idToken=%s", URLEncoder.encode(userInfo.id, "UTF-8"), URLEncoder.encode(userInfo.idToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().loginByAuth(activity, "101", params);
    }

    public void logError(String errInfo) {
        LoginNotifier.notifyLoginFail(errInfo);
    }

    /**
     * Lets callers wait until Google sign-out completes before continuing.
     */
    public interface SignOutCallback {
        void onSignedOut();
    }

    public static class Holder {
        public static GooglePlugin instance = new GooglePlugin();
    }
}
