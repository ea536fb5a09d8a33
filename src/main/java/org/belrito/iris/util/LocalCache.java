/*
 * Holds one process-wide map of values by string key behind a singleton. Each access locks the
 * instance, so reads, writes and clear from different threads never interleave.
 */
package org.belrito.iris.util;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of what the signed-in session read from the servers. Cleared at session
 * teardown.
 */
public class LocalCache {

    private static final LocalCache instance = new LocalCache();

    /**
     * HashMap accepts null values, so a null from get cannot tell a stored null from a missing
     * key.
     */
    private final Map<String, Object> entries = new HashMap<>();

    private LocalCache() {
    }

    public static LocalCache getInstance() {
        return instance;
    }

    /** The value cached under key, null when none. */
    public synchronized Object get(String key) {
        return entries.get(key);
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, value);
    }

    /** Drops every value. */
    public synchronized void clear() {
        entries.clear();
    }
}
