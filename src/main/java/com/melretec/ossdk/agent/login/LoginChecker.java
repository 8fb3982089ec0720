/*
 * Verifies a user id and token with the server through ApiClient.checkLogin. On success it records
 * a statistic, shows a welcome toast and hands off to LoginNotifier.checkVipAndLogin; on failure
 * it only reaches the caller's callback.
 */
package com.melretec.ossdk.agent.login;

import android.app.Activity;

import com.melretec.ossdk.agent.listener.OSCheckLoginListener;
import com.melretec.ossdk.agent.model.LoginRequest;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.LoginNotifier;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.ToastUtil;

public class LoginChecker {

    private LoginChecker() {
    }

    public static LoginChecker getInstance() {
        return LoginChecker.Holder.instance;
    }

    /**
     * The nickName argument is unused; an empty string and type 4 are sent in its place.
     */
    public void checkLogin(final Activity activity, String userId, String token, String nickName,
                           final LoginCheckCallback callback) {

        ApiClient.getInstance().checkLogin(activity, userId, token, "", 4, new OSCheckLoginListener() {
            @Override
            public void checkSuccess(LoginRequest loginRequest) {
                // Reports statistic "106" with no extra data before any UI work.
                ApiClient.getInstance().reportStatistic("106", null, 0);


                // Failures in the resource lookup or the toast are swallowed, so checkVipAndLogin
                // below still runs.
                try {
                    // Falls back to the uid when the nickname is empty; e.g. nickName "" and uid
                    // "8801" greet as "<welcome text>,8801".
                    if ("".equals(loginRequest.nickName)) {
                        ToastUtil.showCustomToast(activity.getString(ResourceUtil.getStringId("fyos_welcome"))+ "," + loginRequest.uid);
                    } else {
                        ToastUtil.showCustomToast(activity.getString(ResourceUtil.getStringId("fyos_welcome")) + "," + loginRequest.nickName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LoginNotifier.checkVipAndLogin(activity);
            }

            @Override
            public void checkFailed() {
                // The callback is optional and is used only on failure; success never calls it.
                if (callback != null) {
                    callback.onCheckFailed();
                }
            }
        });

    }


    public static class Holder {
        public static LoginChecker instance = new LoginChecker();
    }

    public interface LoginCheckCallback {
        void onCheckFailed();
    }

}
