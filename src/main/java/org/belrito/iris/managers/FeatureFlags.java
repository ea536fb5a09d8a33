package org.belrito.iris.managers;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;

import java.util.HashMap;
import java.util.Map;

import org.belrito.iris.http.ServerClient;

/**
 * The session's feature flags: a service ("Anywhere", "Remote Office", ...) is on when the
 * server's config lists it as visible. Read from the config on first use, until cleared.
 */
public class FeatureFlags {

    private static final FeatureFlags instance = new FeatureFlags();

    private Map<String, Boolean> flags;

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        return instance;
    }

    /** Whether the config has the service on; false before the config is downloaded. */
    public synchronized boolean isEnabled(String service) {
        ConfigDetailsBean config = ServerClient.getInstance().getConfigDetails();
        if (flags == null && config != null) {
            flags = new HashMap<>();
            if (config.getServices() != null) {
                for (ServiceSettings settings : config.getServices()) {
                    flags.put(settings.getName(), settings.isVisible());
                }
            }
        }
        return flags != null && Boolean.TRUE.equals(flags.get(service));
    }

    /** Forgets the flags; the next session reads its own config. */
    public synchronized void clear() {
        flags = null;
    }
}
