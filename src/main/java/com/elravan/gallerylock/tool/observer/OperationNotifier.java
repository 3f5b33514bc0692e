/*
 * Holds one process-wide list of listeners that can be asked to scroll to the recycle bin; screens
 * add themselves once and remove themselves when done.
 */
package com.elravan.gallerylock.tool.observer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners that want to be told to show the recycle bin page.
 */
public class OperationNotifier {
    private static OperationNotifier instance;

    /**
     * A copy-on-write list lets callers iterate a snapshot while listeners are added or removed;
     * addIfAbsent keeps duplicates out.
     */
    private final CopyOnWriteArrayList<NotifierListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized OperationNotifier getInstance() {
        if (instance == null) {
            instance = new OperationNotifier();
        }
        return instance;
    }

    public void addListener(NotifierListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(NotifierListener listener) {
        listeners.remove(listener);
    }

    public interface NotifierListener {
        void scrollToRecycleBin();
    }
}
