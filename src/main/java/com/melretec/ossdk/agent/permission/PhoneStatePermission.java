/*
 * Asks for phone-state permission as the last link of the extended chain, with request code 1000
 * and pendingType 4. It sets the pending state before firing the system request. Like the other
 * handlers, it passes results down the chain, continues the chain on grant and shows the refusal
 * dialog on denial.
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

class PhoneStatePermission extends PermissionHandler{
	
	private PhoneStatePermission() {
        super(Manifest.permission.READ_PHONE_STATE);
    }

    public static PhoneStatePermission getInstance() {
        return PhoneStatePermission.Holder.instance;
    }
	
	@Override
    void requestPermission(final Activity activity) {       
        Log.i("requestPermissions", "requestPermissions = "+ getClass().getSimpleName());
        int permission = ContextCompat.checkSelfPermission(activity, this.permission);
        if (permission != PackageManager.PERMISSION_GRANTED) {
        	pendingType = 4;
        	settingsResult = 0;
        	// Request code 1000 is matched in onRequestPermissionsResult; it is unrelated to the
        	// settingsResult value 1000.
        	ActivityCompat.requestPermissions(activity, new String[]{this.permission}, 1000);            
        } else {
        	if(!hasNoNext()){
                next.requestPermission(activity);
            }
        }
    }
	
	@Override
	void onRequestPermissionsResult(final Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// With no next handler the forward is skipped, so this handler's own check still runs.
		if(!hasNoNext()){
            next.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
        if (requestCode == 1000) {
            if (isGranted(grantResults)) {
                // Continues only if something was linked after this handler; in the chain built by
                // PermissionManager nothing is.
                if(!hasNoNext()){
                    next.requestPermission(activity);
                }
                Log.i("grantResults.length ", "grantResults.length  = " + grantResults.length);
            } else if (grantResults.length>0&&grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(activity, ResourceUtil.getString("fyos_refuse_permission_of_phone_state"),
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
        private static PhoneStatePermission instance = new PhoneStatePermission();
    }
}
