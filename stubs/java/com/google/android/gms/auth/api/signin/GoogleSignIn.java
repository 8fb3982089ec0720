// Stand-in for Google sign-in (Play services, not rebuilt). The sign-in screen's result intent
// carries the account in extras (id, idToken, email, displayName, givenName, familyName,
// serverAuthCode, photoUrl), or a "statusCode" when it failed; no account means cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getPackageName(), options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            int status = data == null ? SIGN_IN_CANCELLED : data.getIntExtra("statusCode", SIGN_IN_CANCELLED);
            return Task.forException(new ApiException(status));
        }
        GoogleSignInAccount account = new GoogleSignInAccount();
        account.id = data.getStringExtra("id");
        account.idToken = data.getStringExtra("idToken");
        account.email = data.getStringExtra("email");
        account.displayName = data.getStringExtra("displayName");
        account.givenName = data.getStringExtra("givenName");
        account.familyName = data.getStringExtra("familyName");
        account.serverAuthCode = data.getStringExtra("serverAuthCode");
        String photo = data.getStringExtra("photoUrl");
        account.photoUrl = photo == null ? null : Uri.parse(photo);
        return Task.forResult(account);
    }
}
