/*
 * Process-wide singleton with no state: getInstance always returns the one eagerly built object,
 * and clear changes nothing.
 */
package org.belrito.iris.managers;

/**
 * The session's feature flags; the app reads none.
 */
public class FeatureFlags {

    private static final FeatureFlags instance = new FeatureFlags();

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        return instance;
    }

    /** Forgets the flags: none is kept. */
    public void clear() {
    }
}
