/*
 * Asks for external-storage read permission in the PermissionHandler chain, using request code
 * 1002 and pendingType 1. It sits right after the write-storage handler. When the permission is
 * already granted it passes on to the next link; otherwise it waits for the system result, which
 * continues the chain on grant or shows the storage refusal dialog on denial.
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

class ReadStoragePermission extends PermissionHandler{

    private ReadStoragePermission() {
        super(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static ReadStoragePermission getInstance(){
        return Holder.instance;
    }

    @Override
    void requestPermission(final Activity activity) {
        Log.i("requestPermissions", "requestPermissions = "+ getClass().getSimpleName());
        int permission = ContextCompat.checkSelfPermission(activity, this.permission);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // settingsResult is cleared so an earlier settings trip is not reported for this new
            // request.
            ActivityCompat.requestPermissions(activity, new String[]{this.permission}, 1002);
            settingsResult = 0;
            pendingType = 1;
        } else {
            // Without the platform "5002" links this handler is the chain's end, hence the guard.
            if(!hasNoNext()){
                next.requestPermission(activity);
            }
        }
    }

    @Override
    void onRequestPermissionsResult(final Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(!hasNoNext()){
            next.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
        if (requestCode == 1002) {
            if (isGranted(grantResults)) {
                Log.i("grantResults.length ", "grantResults.length  = " + grantResults.length);
                if(!hasNoNext()){
                    next.requestPermission(activity);
                }
            } else if (grantResults.length>0&&grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Uses the same storage refusal message as the write handler.
                showPermissionDialog(activity, ResourceUtil.getString("fyos_refuse_permission_of_external_storage"),
                        new PermissionCallback() {
                                @Override
                                public void onConfirm() {
                                    // Confirm re-enters requestPermission, which checks the grant
                                    // again before asking.
                                    requestPermission(activity);
                                }
                            }
                );
            }
        }
    }

    private static class Holder {
        private static ReadStoragePermission instance = new ReadStoragePermission();
    }
}
