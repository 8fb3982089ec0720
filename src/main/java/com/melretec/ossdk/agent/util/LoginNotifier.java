/*
 * Decides how a login ends and reports its outcome to the game. checkVipAndLogin sends non-VIP
 * users to the upgrade screen unless the bind-tips setting is "0", and otherwise reports success
 * and closes the SDK activities. notifyLoginSuccess and notifyLoginFail choose the plain login
 * listener when the static loginType is 0 and the switch-account listener for any other value, and
 * skip the callback when that listener is unset.
 */
package com.melretec.ossdk.agent.util;

import android.app.Activity;
import android.util.Log;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.listener.OSSwitchAccountListener;
import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.LoginRequest;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.ui.BaseActivity;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.ui.OSUpgradeActivity;

public class LoginNotifier {
    public static void checkVipAndLogin(Activity activity) {
        // Resumes the SDK with the activity it has stored, not the activity passed in.
        FoyoOSSDK.getInstance().onResume(FoyoOSSDK.getInstance().getActivity());
        UserInfo userInfo = AccountUtils.getLastUserInfo();
        String bindTips = ConfigManager.getInstance().getBindTips();
        // 非VIP账户且配置不为"0"时进入升级页面
        if (userInfo != null && !userInfo.isVip() && !"0".equals(bindTips)) {
            OSUpgradeActivity.start(activity);
        } else {
            // Reached for VIP users, when bindTips is "0", and when no last user is stored;
            // notifyLoginSuccess then reads the user again separately, through getCurrentUser.
            notifyLoginSuccess();
            ActivityStack.getInstance().finishAll();
        }
    }

    /**
     * 通知游戏已登录成功
     */
    public static void notifyLoginSuccess() {
        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (userInfo == null) {
            // A missing current user becomes a failure report, so the game gets a failure callback
            // instead of none.
            notifyLoginFail("未知错误，userInfo == null");
            return;
        }
        LoginRequest request = new LoginRequest();
        request.uid = userInfo.getUserId();
        request.nickName = userInfo.getNickName();
        request.token = userInfo.getToken();
        // extra holds a small JSON object such as {"isVisitor":true}, built by concatenating the
        // boolean.
        request.extra = "{\"isVisitor\":" + userInfo.isVisitor() + "}";
        if (BaseActivity.loginType == 0) {
            OSLoginListener listener = FoyoOSSDK.getInstance().getLoginListener();
            if (listener != null) {
                listener.osLoginSuccess(request);
            }
        } else {
            OSSwitchAccountListener listener = FoyoOSSDK.getInstance().getSwitchAccountListener();
            if (listener != null) {
                listener.osLoginSuccess(request);
            }
        }
    }

    /**
     * 通知游戏已登录失败
     */
    public static void notifyLoginFail(String desc) {
        // Written with Log.i directly, so it appears even when SdkConfig.debugEnabled is false.
        Log.i("OSSDK", "DESC = " + desc);
        if (OS3LoginActivity.loginType == 0) {
            OSLoginListener listener = FoyoOSSDK.getInstance().getLoginListener();
            if (listener != null) {
                listener.osLoginFail(desc);
            }
        } else {
            OSSwitchAccountListener listener = FoyoOSSDK.getInstance().getSwitchAccountListener();
            if (listener != null) {
                listener.osLoginFail(desc);
            }
        }
    }
}
