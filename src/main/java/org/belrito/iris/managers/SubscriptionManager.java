/*
 * Eagerly created singleton with no fields: getInstance always returns the same object, and clear
 * has no effect, so repeated calls are harmless.
 */
package org.belrito.iris.managers;

/**
 * The users whose presence the signed-in user follows in this session; the app follows none.
 */
public class SubscriptionManager {

    private static final SubscriptionManager instance = new SubscriptionManager();

    private SubscriptionManager() {
    }

    public static SubscriptionManager getInstance() {
        return instance;
    }

    /** Drops the session's subscriptions: none is kept. */
    public void clear() {
    }
}
