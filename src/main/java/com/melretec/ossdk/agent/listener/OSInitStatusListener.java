/*
 * Receives the initialisation outcome as an integer status and a message.
 */
package com.melretec.ossdk.agent.listener;

public interface OSInitStatusListener {
    void callbackStatus(int status, String msg);
}
