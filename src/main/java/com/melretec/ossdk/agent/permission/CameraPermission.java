/*
 * Asks for camera permission within the PermissionHandler chain, using request code 1004 and
 * pendingType 3. When the permission is already held, or once a 1004 result grants it, control
 * moves to the next handler if one is set. A refusal shows the shared dialog, whose confirm asks
 * again.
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

class CameraPermission extends PermissionHandler{
    private CameraPermission() {
        super(Manifest.permission.CAMERA);
    }

    public static CameraPermission getInstance() {
        return CameraPermission.Holder.instance;
    }

    @Override
    void requestPermission(final Activity activity) {
        Log.i("requestPermissions", "requestPermissions = "+ getClass().getSimpleName());
        int permission = ContextCompat.checkSelfPermission(activity, this.permission);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{this.permission}, 1004);
            settingsResult = 0;
            pendingType = 3;
        } else {
            // The guard lets this handler end the chain when no next handler was set.
            if(!hasNoNext()){
                next.requestPermission(activity);
            }
        }
    }

    @Override
    void onRequestPermissionsResult(final Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go down the chain before this handler checks its own code 1004.
        if(!hasNoNext()){
            next.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
        if (requestCode == 1004) {
            // Only the first grant entry is read, matching the single permission requested.
            if (isGranted(grantResults)) {
                Log.i("grantResults.length ", "grantResults.length  = " + grantResults.length);
                if(!hasNoNext()){
                    next.requestPermission(activity);
                }
            } else if (grantResults.length>0&&grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The dialog's positive button either calls onConfirm to request again or, after a
                // permanent refusal, opens the app settings screen.
                showPermissionDialog(activity, ResourceUtil.getString("fyos_refuse_permission_of_camera"),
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
        private static CameraPermission instance = new CameraPermission();
    }
}
