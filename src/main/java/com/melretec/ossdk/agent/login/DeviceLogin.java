/*
 * Logs in by device: login reads the SDK's current activity and this device's id and hands both to
 * ApiClient.loginByPuid; the single instance is created when Holder is first loaded.
 */
package com.melretec.ossdk.agent.login;

import android.app.Activity;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.DeviceUtils;

public class DeviceLogin {

    private DeviceLogin() {

    }

    public static DeviceLogin getInstance() {
        return DeviceLogin.Holder.instance;
    }

    public void login() {

        Activity activity = FoyoOSSDK.getInstance().getActivity();
        String deviceId = DeviceUtils.getDeviceId();
        ApiClient.getInstance().loginByPuid(activity, deviceId);

    }

    public static class Holder {
        public static DeviceLogin instance = new DeviceLogin();
    }


}
