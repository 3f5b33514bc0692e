package com.elravan.gallerylock.tool.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of screens that want to be tracked while they are alive (HttpServerActivity registers
 * in onCreate and unregisters in onDestroy).
 */
public class ActivityTracker {
    private static ActivityTracker instance;

    private final List<Listener> listeners = new ArrayList<>();

    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void registerListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Marker for tracked screens.
     */
    public interface Listener {
    }
}
