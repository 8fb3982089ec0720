/*
 * Head of the permission chain, asking for external-storage write permission with request code
 * 1001 and pendingType 0. PermissionManager calls both requestPermission and
 * onRequestPermissionsResult on this handler, so every system result enters the chain here and is
 * passed to next before the 1001 check. A grant moves on to the next handler; a denial shows the
 * storage refusal dialog.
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

/**
 * Check the Permission of STORAGE
 */
class WriteStoragePermission extends PermissionHandler {
    private WriteStoragePermission() {
        super(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static WriteStoragePermission getInstance() {
        return WriteStoragePermission.Holder.instance;
    }

    @Override
    void requestPermission(final Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, this.permission);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The system dialog is shown asynchronously; its answer returns through
            // onRequestPermissionsResult with code 1001.
            ActivityCompat.requestPermissions(activity, new String[]{this.permission}, 1001);
            pendingType = 0;
            settingsResult = 0;
            Log.i("requestPermissions", "requestPermissions = "+ getClass().getSimpleName());
        } else {
            // Relies on requestAll having linked ReadStoragePermission as next.
            next.requestPermission(activity);
        }
    }

    @Override
    void onRequestPermissionsResult(final Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding before the handler's own check means the owning handler, wherever it sits in
        // the chain, sees the result.
        next.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            if (isGranted(grantResults)) {
                Log.i("grantResults.length ", "grantResults.length  = " + grantResults.length);
                next.requestPermission(activity);
            } else if (grantResults.length>0&&grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(activity, ResourceUtil.getString("fyos_refuse_permission_of_external_storage"),
                        new PermissionCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // Re-requesting after the dialog starts the chain again
                                        // from this handler.
                                        requestPermission(activity);
                                    }
                                }
                );
            }
        }
    }

    private static class Holder {
        private static WriteStoragePermission instance = new WriteStoragePermission();
    }
}
