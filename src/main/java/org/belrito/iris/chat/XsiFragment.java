/*
 * Subclasses bind statusView and then call read or write. XsiSettings runs the request and calls
 * back on the main thread, where the subclass uses canShow to drop answers for a view that is gone
 * and to set the status line. The latest request is kept in request and disposed when the view is
 * destroyed, so its callback does not run afterwards. On reconnection, refresh calls load only
 * while a view exists.
 */
package org.belrito.iris.chat;

import android.widget.TextView;

import io.reactivex.disposables.Disposable;

import it.vodafone.android.smart.business.communication.R;

/**
 * Base of the screens that show documents of the user's XSI profile: a status line says while a
 * request is under way and when it failed, the request under way goes with the view, and a shown
 * screen reads its documents again once the network is back.
 */
abstract class XsiFragment extends ChatBaseFragment {

    /** The read or save under way. */
    protected Disposable request;
    /** Says that a request is under way or failed; the screen binds it. */
    protected TextView statusView;

    /** Reads what the screen shows; nothing by default. */
    void load() {
    }

    /** Reads the screen's documents again, when it shows. */
    public void refresh() {
        if (getView() != null) {
            load();
        }
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        if (connected) {
            refresh();
        }
    }

    @Override
    public void onDestroyView() {
        if (request != null) {
            request.dispose();
        }
        super.onDestroyView();
    }

    /** Reads a document of the user's profile, the status line saying so. */
    void read(String path, XsiSettings.Callback callback) {
        // statusView must be bound before the first read or write; while it is null this line
        // throws a NullPointerException.
        statusView.setText(R.string.settings_loading);
        request = XsiSettings.read(path, callback);
    }

    /** Saves a document of the user's profile and reads it back, the status line saying so. */
    void write(String path, String xml, XsiSettings.Callback callback) {
        statusView.setText(R.string.settings_loading);
        request = XsiSettings.save(path, xml, callback);
    }

    /**
     * Whether an answer is to be shown: not once the view is gone, nor after an error, which the
     * status line then says; otherwise the status line is cleared for it.
     */
    boolean canShow(Throwable error) {
        if (getView() == null) {
            return false;
        }
        // An error leaves the error text on the status line; success clears the loading text.
        statusView.setText(error != null ? getString(R.string.settings_error) : null);
        return error == null;
    }
}
