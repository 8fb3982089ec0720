/*
 * Same three outcomes as login, used when BaseActivity.loginType is not 0.
 */
package com.melretec.ossdk.agent.listener;

import com.melretec.ossdk.agent.model.LoginRequest;

public interface OSSwitchAccountListener {
    void osLoginSuccess(LoginRequest loginRequest);

    void osLoginFail(String msg);

    void osLoginCancel();
}
