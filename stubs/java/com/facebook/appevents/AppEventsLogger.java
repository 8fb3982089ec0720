// Stand-in for Facebook's AppEventsLogger (app events SDK, not rebuilt): logs the app activation.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName() + " appId=" + FacebookSdk.getApplicationId());
    }
}
