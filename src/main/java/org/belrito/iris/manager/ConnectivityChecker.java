package org.belrito.iris.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. isNetworkAvailable asks the system each time; isConnected follows
 * the connectivity broadcasts from its first call until stop.
 */
public class ConnectivityChecker {

    private static final ConnectivityChecker instance = new ConnectivityChecker();

    private Context followed;
    private volatile boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connected = isNetworkAvailable(context);
        }
    };

    private ConnectivityChecker() {
    }

    public static ConnectivityChecker getInstance() {
        return instance;
    }

    /** The active network, null when there is none. */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /** An active network is connected now. */
    public boolean isNetworkAvailable(Context context) {
        NetworkInfo network = getActiveNetworkInfo(context);
        return network != null && network.isConnected();
    }

    /** The device is connected, as the connectivity broadcasts last told. */
    public synchronized boolean isConnected(Context context) {
        if (followed == null) {
            followed = context.getApplicationContext();
            connected = isNetworkAvailable(followed);
            followed.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return connected;
    }

    /** Stops following the network state. */
    public synchronized void stop() {
        if (followed != null) {
            followed.unregisterReceiver(receiver);
            followed = null;
        }
    }
}
