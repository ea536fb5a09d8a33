/*
 * Keeps pending notifications in a LinkedHashMap keyed by id, so insertion order is age order, and
 * forwards the newest one to a screen that is held only weakly, so a destroyed screen is not kept
 * alive. add, remove and register change or read the map under the instance's lock. They then post
 * the delivery to the main looper outside the lock, so dispatchUpdate always runs on the main
 * thread. Notifications added before any screen registers are kept, and the newest of them is
 * handed on when a screen registers.
 */
package org.belrito.iris.manager;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.datamodel.Notification;
import org.belrito.iris.listener.NavigationListener;

/**
 * Holds the pending in-app notifications, one per id, and hands the newest one on to the
 * registered screen, on the main thread, which shows it in its notification layer.
 */
public class NotificationStore {

    private static final NotificationStore instance = new NotificationStore();

    /**
     * Insertion order is the age order; getLatest relies on this by taking the last value.
     */
    private final LinkedHashMap<Integer, Notification> notifications = new LinkedHashMap<>();
    private WeakReference<NavigationListener> screen;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NotificationStore() {
    }

    public static NotificationStore getInstance() {
        return instance;
    }

    /** The number of pending notifications. */
    public synchronized int getCount() {
        return notifications.size();
    }

    /** The pending notifications, oldest first. */
    public synchronized List<Notification> getNotifications() {
        return new ArrayList<>(notifications.values());
    }

    /** Registers the screen that shows notifications; it is shown the newest pending one. */
    public void register(NavigationListener listener) {
        synchronized (this) {
            screen = new WeakReference<>(listener);
        }
        Notification latest = getLatest();
        if (latest != null) {
            handOn(latest);
        }
    }

    /** Adds a notification, replacing a pending one with the same id, and shows it. */
    public void add(Notification notification) {
        synchronized (this) {
            // Removing first moves a replaced id to the end, because put alone on an existing key
            // keeps its old position and the replacement would not count as newest. Example:
            // adding ids 1 and 2, then id 1 again, gives the order 2, 1.
            notifications.remove(notification.getId());
            notifications.put(notification.getId(), notification);
        }
        handOn(notification);
    }

    /** Removes the notification with this id; the screen shows the next one, or closes its layer. */
    public void remove(int id) {
        Notification removed;
        synchronized (this) {
            removed = notifications.remove(id);
        }
        if (removed != null) {
            // When nothing is left, getLatest yields null, and null is what gets posted to the
            // screen.
            handOn(getLatest());
        }
    }

    /**
     * Walks every value to reach the last one inserted, so it costs time in proportion to the
     * number pending; it returns null when the map is empty.
     */
    private synchronized Notification getLatest() {
        Notification latest = null;
        for (Notification notification : notifications.values()) {
            latest = notification;
        }
        return latest;
    }

    private void handOn(Notification notification) {
        NavigationListener listener;
        synchronized (this) {
            // The referent may already have been collected, which gives null, and then nothing is
            // posted.
            listener = (screen != null) ? screen.get() : null;
        }
        if (listener != null) {
            // The listener and the notification are captured now, and the post runs later on the
            // main thread even if the map changes in the meantime.
            mainHandler.post(() -> listener.dispatchUpdate(notification));
        }
    }

    /** Drops the notifications and the registered screen. */
    public synchronized void clear() {
        notifications.clear();
        screen = null;
    }
}
