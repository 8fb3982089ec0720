// Stand-in for the AppsFlyer SDK (ad attribution, not rebuilt): logs what it is given instead of
// sending it to the attribution service.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each call only logs under the AppsFlyer tag. The stored conversion listener is never called,
 * unlike the real SDK, which reports attribution through it.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        Log.i(TAG, "init devKey=" + key + " package=" + context.getPackageName());
        return this;
    }

    public void startTracking(Application application) {
        Log.i(TAG, "startTracking devKey=" + devKey + " listener=" + (conversionListener != null)
                + " package=" + application.getPackageName());
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent \"" + eventName + "\" " + eventValues + " customerUserId=" + customerUserId);
    }
}
