/*
 * Reports logout as success or failure; neither callback carries any detail.
 */
package com.melretec.ossdk.agent.listener;

public interface OSLogoutListener {
    void LogoutSuccess();

    void LogoutFailed();
}
