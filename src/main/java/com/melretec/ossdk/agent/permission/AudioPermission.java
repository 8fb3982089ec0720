/*
 * Asks for microphone recording permission as one link in the PermissionHandler chain.
 * requestPermission either fires a request with code 1003, recording pendingType 2 for
 * PermissionManager, or skips straight to the next handler when the permission is already granted.
 * Results pass down the chain first; a 1003 result then either continues the chain or shows the
 * refusal dialog, whose confirm asks again.
 */
package com.melretec.ossdk.agent.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.melretec.ossdk.agent.util.ResourceUtil;

class AudioPermission extends PermissionHandler {

    private AudioPermission() {
        super(Manifest.permission.RECORD_AUDIO);
    }

    public static AudioPermission getInstance() {
        return AudioPermission.Holder.instance;
    }

    @Override
    void requestPermission(final Activity activity) {
        Log.i("requestPermissions", "requestPermissions = "+ getClass().getSimpleName());
        int permission = ContextCompat.checkSelfPermission(activity, this.permission);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Code 1003 ties the system result back to this handler; resetting settingsResult
            // clears any earlier trip to the settings screen.
            ActivityCompat.requestPermissions(activity, new String[]{this.permission}, 1003);
            settingsResult = 0;
            pendingType = 2;
        } else {
            next.requestPermission(activity);
        }
    }

    @Override
    void onRequestPermissionsResult(final Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarded first so whichever handler owns the request code reacts; the codes differ per
        // handler, so at most one branch matches.
        next.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        if (requestCode == 1003) {
            if (isGranted(grantResults)) {
                Log.i("grantResults.length ", "grantResults.length  = " + grantResults.length);
                next.requestPermission(activity);
            } else if (grantResults.length>0&&grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(activity, ResourceUtil.getString("fyos_refuse_permission_of_record_audio"),
                        new PermissionCallback() {
                                    @Override
                                    public void onConfirm() {
                                        requestPermission(activity);
                                    }
                                }
                );
            }
        }
    }

    private static class Holder {
        private static AudioPermission instance = new AudioPermission();
    }
}
