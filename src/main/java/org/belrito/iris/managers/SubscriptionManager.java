package org.belrito.iris.managers;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The users whose presence the signed-in user follows in this session.
 */
public class SubscriptionManager {

    private static final SubscriptionManager instance = new SubscriptionManager();

    private final Set<String> subscriptions = new CopyOnWriteArraySet<>();

    private SubscriptionManager() {
    }

    public static SubscriptionManager getInstance() {
        return instance;
    }

    public void subscribe(String userId) {
        subscriptions.add(userId);
    }

    public boolean isSubscribed(String userId) {
        return subscriptions.contains(userId);
    }

    /** Drops the session's subscriptions. */
    public void clear() {
        subscriptions.clear();
    }
}
