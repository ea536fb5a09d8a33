/*
 * Holds three things for the session: content observers that are notified directly rather than
 * through a ContentResolver, a list of named tasks, and the XSI requests those tasks send.
 * scheduleTask queues tasks and keeps one per id. They run only when runPendingTasks takes a
 * snapshot, clears the list and works through the snapshot on a new thread, after which the
 * observers hear a completion URI. signOut drops the tasks not yet run and sends a local broadcast
 * to the home screen.
 */
package org.belrito.iris.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * Sign-out and the session's pending work: tasks scheduled by name until they are run or
 * cancelled, the settings requests they send to the XSI server, and the content observers that
 * hear of the app's own changes ("observer:..." URIs) until they are dropped.
 */
public class SignOutManager {

    private static final String TAG = "SignOutManager";
    /** The task that pushes the outgoing call option, and its name. */
    private static final int TASK_UPDATE_CALL_OPTION = 200;
    private static final String UPDATE_CALL_OPTION = "update_call_option";
    /** The request that pushes the outgoing call option. */
    private static final int REQUEST_OUTGOING_CALL_OPTION = 207;
    /** Outgoing call options: through the mobile network, VoIP. */
    private static final int OPTION_MOBILE = 1;
    private static final int OPTION_VOIP = 3;

    private static final SignOutManager instance = new SignOutManager();

    /**
     * Copy-on-write, so notifyObservers can iterate while observers are added or removed from
     * other threads.
     */
    private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Every access is guarded by this list's own monitor.
     */
    private final List<PendingTask> tasks = new ArrayList<>();

    /** A task waiting to be run. */
    public static class PendingTask {

        private final int id;

        PendingTask(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** A settings request: the XSI document it saves and the body it saves. */
    public static class Request {

        private final String servicePath;
        private final String xml;

        Request(String servicePath, String xml) {
            this.servicePath = servicePath;
            this.xml = xml;
        }

        public String getServicePath() {
            return servicePath;
        }

        public String getXml() {
            return xml;
        }
    }

    private SignOutManager() {
    }

    public static SignOutManager getInstance() {
        return instance;
    }

    /** Keeps an observer until it is unregistered; it hears of the app's own changes. */
    public void registerObserver(ContentObserver observer) {
        // The contains check makes registration idempotent: the same observer registered twice is
        // kept only once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    /** Tells the registered observers that what uri names has changed. */
    public void notifyObservers(Uri uri) {
        for (ContentObserver observer : observers) {
            // dispatchChange runs each observer on its own handler when it has one, and otherwise
            // on the calling thread.
            observer.dispatchChange(false, uri);
        }
    }

    /** Signs the user out: pending tasks are dropped and the home screen is asked to sign out. */
    public void signOut(Activity activity) {
        synchronized (tasks) {
            // Cleared before the broadcast, so a later runPendingTasks finds nothing left over
            // from this session.
            tasks.clear();
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
    }

    public boolean hasPendingTask() {
        synchronized (tasks) {
            return !tasks.isEmpty();
        }
    }

    /** Schedules a task by name ("update_call_option"); it waits for runPendingTasks. */
    public void scheduleTask(String name) {
        if (!UPDATE_CALL_OPTION.equals(name)) {
            Logger2.e(TAG, "No such task: " + name);
            return;
        }
        synchronized (tasks) {
            // At most one call-option task is pending at a time; scheduling it again before it
            // runs adds nothing.
            if (findTask(TASK_UPDATE_CALL_OPTION) == null) {
                tasks.add(new PendingTask(TASK_UPDATE_CALL_OPTION));
            }
        }
    }

    /** The pending task with that id, null when none. */
    public PendingTask findTask(int id) {
        // Synchronizes on the same list that the calling code may already hold; Java monitors are
        // re-entrant, so a call from scheduleTask does not block.
        synchronized (tasks) {
            for (PendingTask task : tasks) {
                if (task.getId() == id) {
                    return task;
                }
            }
            return null;
        }
    }

    public void cancelTask(PendingTask task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    /**
     * Runs the pending tasks on a worker thread; once they are done the observers hear
     * "observer:callsettingsCompleted".
     */
    public void runPendingTasks() {
        final List<PendingTask> due;
        synchronized (tasks) {
            // Taking the snapshot and clearing under the lock means tasks scheduled while the
            // thread runs wait for the next call; they are neither lost nor run twice.
            due = new ArrayList<>(tasks);
            tasks.clear();
        }
        new Thread(() -> {
            for (PendingTask task : due) {
                if (task.getId() == TASK_UPDATE_CALL_OPTION) {
                    sendRequest(createRequest(REQUEST_OUTGOING_CALL_OPTION));
                }
            }
            // Sent even when no task was due or a request failed, since sendRequest only logs
            // failures.
            notifyObservers(Uri.parse("observer:callsettingsCompleted"));
        }).start();
    }

    /**
     * The outgoing option when none is saved: through the mobile network on a device that has
     * one, else VoIP.
     */
    public int getDefaultOutgoingCallOption() {
        boolean telephony = AppUtils.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // Example: a tablet without telephony gets 3, which is VoIP.
        return telephony ? OPTION_MOBILE : OPTION_VOIP;
    }

    /**
     * Builds a settings request; 207 saves the current outgoing call option. Null for another
     * type.
     */
    public Request createRequest(int type) {
        if (type != REQUEST_OUTGOING_CALL_OPTION) {
            Logger2.e(TAG, "No such request: " + type);
            return null;
        }
        // The option is read when the request is built, so it carries the value current when the
        // task runs, not when it was scheduled.
        return new Request("services/OutgoingCallOption", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<OutgoingCallOption xmlns=\"http://schema.belrito.com/xsi\"><option>"
                + CallSettings.getInstance().getOutgoingCallOption() + "</option></OutgoingCallOption>");
    }

    /** Sends a request to the XSI server. Blocking; a failure is logged. */
    public void sendRequest(Request request) {
        // A null request, such as createRequest returns for an unknown type, is ignored.
        if (request == null) {
            return;
        }
        UserSession session = UserSession.getInstance();
        try {
            // Authenticates with the saved user name and the stored token, and blocks the calling
            // thread until the server answers.
            XsiClient.putService(session.getServer(), session.getDefaultUser(), session.getToken(),
                    request.getServicePath(), request.getXml());
        } catch (IOException | XsiException e) {
            Logger2.error(TAG, "Request not sent: " + request.getServicePath(), e);
        }
    }

    /** Forgets option as the saved outgoing option, so switching back falls to the default. */
    public void resetOption(int option) {
        // The saved value is removed only when it equals option, so a different saved choice is
        // left untouched.
        if (AppPreferences.getInt("lastOutgoingCallOption", -1) == option) {
            AppPreferences.remove("lastOutgoingCallOption");
        }
    }
}
