/*
 * Reports a binding result: success, or failure with a message.
 */
package com.melretec.ossdk.agent.listener;

public interface OSBindingListener {
    void bindSuccess();

    void bindFailed(String msg);
}
