/*
 * Callback with a single no-argument method that ListenerRegistry calls on dispatch.
 */
package com.melretec.ossdk.agent.observer;

public interface Listener {
    void onEvent();
}
