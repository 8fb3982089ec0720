/*
 * Returns the Google Play services availability code for an activity; callers compare it against
 * ConnectionResult.SUCCESS.
 */
package com.melretec.ossdk.agent.pay;

import android.app.Activity;

import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesChecker {

    public static int getPlayServicesStatus(Activity activity) {
        //检查是否安装有googlePlay服务
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
    }
}
