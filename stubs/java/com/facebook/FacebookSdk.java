// Stand-in for Facebook's FacebookSdk (sign-in SDK, not rebuilt): holds the app id.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static volatile String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
        Log.i("FacebookSdk", "applicationId=" + id);
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
