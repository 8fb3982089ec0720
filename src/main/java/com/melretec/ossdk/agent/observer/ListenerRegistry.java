/*
 * Lazily built singleton that keeps listeners in an ArrayList and calls each one's onEvent in the
 * order they were registered. The private constructor creates the list when the holder class first
 * loads, so any instance method already sees it non-null.
 */
package com.melretec.ossdk.agent.observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListenerRegistry {

    /**
     * Static, but assigned only by the constructor, which runs when InstanceHolder builds its
     * instance.
     */
    private static List<Listener> listeners;

    private ListenerRegistry() {
        listeners = new ArrayList<Listener>();
    }

    public static class InstanceHolder {
        private static ListenerRegistry instance = new ListenerRegistry();
    }

    public static ListenerRegistry getInstance() {
        return InstanceHolder.instance;
    }

    public void dispatch() {
        if (listeners != null) {
            for (Listener listener : listeners) {
                listener.onEvent();
            }
        }
    }

    public void removeListener(Listener listener) {
        if (!listeners.isEmpty()) {
            Iterator<Listener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Listener holder = iterator.next();
                // Compares by reference, not equals, and keeps iterating, so every occurrence of
                // the same object is removed.
                if (holder == listener) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Duplicates are kept: a listener added twice gets onEvent twice per dispatch.
     */
    public void addListener(Listener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

}
