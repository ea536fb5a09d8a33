/*
 * Read-only pair of a service name and its visibility flag; visible is false when it was never
 * set.
 */
package com.belrito.android.umslibrary.model;

/**
 * A service the server config lists, with whether the user sees it.
 */
public class ServiceSettings {

    private String name;
    private boolean visible;

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
