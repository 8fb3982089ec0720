/*
 * Receives crash information as two strings, a message and its content.
 */
package com.melretec.ossdk.agent.listener;

public interface OSCrashInfoListener {
    void crashInfo(String msg, String content);
}
