/*
 * Reports a login check: success with the LoginRequest, or plain failure.
 */
package com.melretec.ossdk.agent.listener;

import com.melretec.ossdk.agent.model.LoginRequest;

public interface OSCheckLoginListener {
    void checkSuccess(LoginRequest loginRequest);

    void checkFailed();
}
