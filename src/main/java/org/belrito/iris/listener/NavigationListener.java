package org.belrito.iris.listener;

import org.belrito.iris.datamodel.Notification;

/**
 * What the app's screens ask of the activity that hosts their navigation.
 */
public interface NavigationListener {

    /**
     * Shows an in-app notification in the notification layer; null closes the layer.
     */
    void showNotificationSnackbar(Notification notification);

    /**
     * Hands a notification update on: the side menu's header marks pending notifications and the
     * notification is shown.
     */
    void dispatchUpdate(Notification notification);
}
