package org.belrito.iris.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.util.AppUtils;

/**
 * The unread state of the chat windows, from the app's message store. The unread count of a
 * window is kept until the store announces a change of the counts.
 */
public class ChatWindowManager {

    private static final ChatWindowManager instance = new ChatWindowManager();

    private final Map<String, Integer> unreadCounts = new ConcurrentHashMap<>();
    private boolean listening;

    private final BroadcastReceiver countsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unreadCounts.clear();
        }
    };

    private ChatWindowManager() {
    }

    public static ChatWindowManager getInstance() {
        return instance;
    }

    /** Unread messages of all windows. */
    public int getUnreadCount() {
        MessageStore store = store();
        return (store != null) ? store.getUnreadCount() : 0;
    }

    /** Unread messages of one window. */
    public int getUnreadCount(String windowId) {
        MessageStore store = store();
        if (windowId == null || store == null) {
            return 0;
        }
        synchronized (this) {
            if (!listening) {
                LocalBroadcastManager.getInstance(AppUtils.getAppContext()).registerReceiver(countsChanged,
                        new IntentFilter(MessageStore.ACTION_UPDATE_UNREAD_COUNT));
                listening = true;
            }
        }
        Integer count = unreadCounts.get(windowId);
        if (count == null) {
            count = store.getUnreadCount(windowId);
            unreadCounts.put(windowId, count);
        }
        return count;
    }

    /** Sets the status of a window's received messages; 2 marks them read. */
    public void setMessageStatus(String windowId, int status) {
        MessageStore store = store();
        if (windowId != null && store != null) {
            store.setMessageStatus(windowId, status);
            unreadCounts.remove(windowId);
        }
    }

    /** Forgets the kept counts and stops listening to the store. */
    public synchronized void clear() {
        unreadCounts.clear();
        if (listening) {
            LocalBroadcastManager.getInstance(AppUtils.getAppContext()).unregisterReceiver(countsChanged);
            listening = false;
        }
    }

    private static MessageStore store() {
        return ((IrisApp) AppUtils.getAppContext()).getMessageStore();
    }
}
