/*
 * Base of a chain of single-permission handlers: each handler requests its own permission and, on
 * grant or when the permission is already held, passes control to next, so one call on the head
 * walks the whole chain. Results are forwarded down the chain, and each handler reacts only to its
 * own request code. A refusal shows a non-cancelable dialog that either asks again, opens the
 * app's settings screen while setting settingsResult to 1000, or exits the game. The static
 * pendingType records which handler is waiting, for PermissionManager to read.
 */
package com.melretec.ossdk.agent.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.melretec.ossdk.agent.util.ResourceUtil;

public abstract class PermissionHandler {
    /**
     * Null at the end of the chain; set by PermissionManager.requestAll.
     */
    protected PermissionHandler next;

    // index of the handler whose permission request is currently pending
    protected static int pendingType;

    /**
     * The manifest permission string this handler checks, requests and tests for rationale.
     */
    protected String permission;

    /**
     * 1000 once the user was sent to the settings screen from this handler's dialog; reset to 0 on
     * each new request.
     */
    protected int settingsResult = 0;

    protected PermissionHandler(String permission) {
        this.permission = permission;
    }

    public void setNext(PermissionHandler next) {
        this.next = next;
    }

    protected boolean hasNoNext() {
        return next == null;
    }

    abstract void requestPermission(final Activity activity);

    abstract void onRequestPermissionsResult(final Activity activity, int requestCode,
                                             @NonNull String[] permissions, @NonNull int[] grantResults);

    private AlertDialog dialog;

    void showPermissionDialog(final Activity activity, String message,final PermissionCallback callback) {
        // A new builder for each dialog, so it shows on the activity passed in, also after that
        // activity was recreated.
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(ResourceUtil.getString("fyos_setting_again"));
        configureDialogButtons(activity, dialogBuilder,callback);
        dialogBuilder.setNegativeButton(ResourceUtil.getString("fyos_exit_game"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
                // After the activity is finished, the process is killed and the VM exited, ending
                // the app outright.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });

        dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private AlertDialog.Builder dialogBuilder;
    private void configureDialogButtons(final Activity activity, final AlertDialog.Builder dialogBuilder, final PermissionHandler.PermissionCallback callback) {
        // Called after a denial, so false means the user chose not to be asked again and only the
        // settings screen can grant the permission.
        final boolean showRationale = shouldShowRationale(activity, permission);
        dialogBuilder.setPositiveButton(ResourceUtil.getString(showRationale ? "fyos_setting_again" : "fyos_go_accredit"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (showRationale) {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    settingsResult = 1000;
                    // The settings screen is launched with request code 10001, distinct from every
                    // permission request code in the chain.
                    activity.startActivityForResult(intent, 10001);
                }
            }
        });
    }

    protected boolean shouldShowRationale(final Activity activity, String permission){
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Each handler requests a single permission, so only grantResults[0] matters; an empty array
     * counts as not granted.
     */
    public boolean isGranted(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public interface PermissionCallback{
        void onConfirm();
    }
}
