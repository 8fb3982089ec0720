/*
 * Entry point for the runtime permission chain. requestAll links the handler singletons and starts
 * at WriteStoragePermission: write then read storage always, and for platform id "5002" also
 * audio, camera and phone state. onRequestPermissionsResult feeds every system result into the
 * same head, so each result travels down the links. hasReturnedFromSettings tells the host whether
 * the pending handler sent the user to the settings screen.
 */
package com.melretec.ossdk.agent.permission;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.util.SdkConfig;

/**
 * 运行时权限管理
 */

public class PermissionManager {
    /**
     * The activity is read when the singleton is created and read again on each request and result,
     * so a recreated host activity is the one asked.
     */
    private Activity activity = FoyoOSSDK.getInstance().getActivity();

    private PermissionManager() {
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        activity = FoyoOSSDK.getInstance().getActivity();
        WriteStoragePermission.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void requestAll() {
        activity = FoyoOSSDK.getInstance().getActivity();

        // Links persist on the singletons, so the chain keeps this shape for later result calls.
        WriteStoragePermission.getInstance().setNext(ReadStoragePermission.getInstance());
        if ("5002".equals(SdkConfig.platformId)) {
            ReadStoragePermission.getInstance().setNext(AudioPermission.getInstance());
            AudioPermission.getInstance().setNext(CameraPermission.getInstance());
            CameraPermission.getInstance().setNext(PhoneStatePermission.getInstance());
        }
        // Starts at the head; each handler skips to its next while its permission is already
        // granted.
        WriteStoragePermission.getInstance().requestPermission(activity);
    }

    public boolean hasReturnedFromSettings() {
    	
		// pendingType names the handler that last fired a request (0 write, 1 read, 2 audio, 3
		// camera, 4 phone state); e.g. camera sent to settings gives pendingType 3 and
		// settingsResult 1000, so the result is true.
		if (PermissionHandler.pendingType == 0) {
			return WriteStoragePermission.getInstance().settingsResult == 1000;
		} else if (PermissionHandler.pendingType == 1) {
			return ReadStoragePermission.getInstance().settingsResult == 1000;
		} else if (PermissionHandler.pendingType == 2) {
			return AudioPermission.getInstance().settingsResult == 1000;
		} else if (PermissionHandler.pendingType == 3) {
			return CameraPermission.getInstance().settingsResult == 1000;
		} else if (PermissionHandler.pendingType == 4) {
			return PhoneStatePermission.getInstance().settingsResult == 1000;
		}
		return false;
    }

    public static PermissionManager getInstance() {
        return PermissionManager.Holder.instance;
    }

    private static class Holder {
        private static PermissionManager instance = new PermissionManager();
    }
}
