package org.belrito.iris.listeners;

/**
 * Told by the directory search list when what it shows changes.
 */
public interface DirectorySearchListener {

    /** The result list changed. */
    void onResultsUpdated();

    /** There is nothing to show. */
    void onNoResults();
}
