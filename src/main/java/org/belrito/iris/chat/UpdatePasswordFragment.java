/*
 * Dialog with old, new and confirm fields that changes the portal password. update checks the
 * fields, builds the XML body and runs XsiClient.putService on an IO thread with the session's
 * server, user and token, returning to the main thread for the result. On success the session's
 * password, and the stored one when a password is remembered, take the new value and the dialog
 * closes; on failure the button comes back with an error message. A pending request is disposed
 * with the view.
 */
package org.belrito.iris.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;

/**
 * Changes the user's portal password on the XSI server with the body
 * XsiXmlBuilder.portalPasswordXml builds; a remembered password follows the change.
 */
public class UpdatePasswordFragment extends BaseDialogFragment {

    public static final String TAG = "UpdatePasswordFragment";
    /**
     * Resource path passed to putService for the password change.
     */
    static final String PORTAL = "profile/Password/Portal";

    private EditText oldView;
    private EditText newView;
    private EditText confirmView;
    private TextView messageView;
    private Button updateView;
    /**
     * The running change, disposed in onDestroyView so its result does not reach views that are
     * gone.
     */
    private Disposable request;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.password_title);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        oldView = view.findViewById(R.id.password_old);
        newView = view.findViewById(R.id.password_new);
        confirmView = view.findViewById(R.id.password_confirm);
        messageView = view.findViewById(R.id.password_message);
        updateView = view.findViewById(R.id.password_update);
        updateView.setOnClickListener(v -> update());
    }

    @Override
    public void onDestroyView() {
        // Null until the first change is sent.
        if (request != null) {
            request.dispose();
        }
        super.onDestroyView();
    }

    private void update() {
        final String oldPassword = oldView.getText().toString();
        final String newPassword = newView.getText().toString();
        // The old and new passwords must both be non-empty; the confirmation is checked only by
        // equality.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            messageView.setText(R.string.password_empty);
            return;
        }
        // Compared exactly, nothing trimmed, so surrounding spaces count.
        if (!newPassword.equals(confirmView.getText().toString())) {
            messageView.setText(R.string.password_mismatch);
            return;
        }
        // The session object is taken now, but its server, user and token are read only when the
        // callable runs on the IO thread.
        final UserSession session = UserSession.getInstance();
        final String xml = new XsiXmlBuilder().portalPasswordXml(oldPassword, newPassword);
        // The button stays off while the request runs, so a second tap cannot send another change;
        // it comes back only on failure, since success closes the dialog.
        updateView.setEnabled(false);
        messageView.setText(null);
        request = Single.fromCallable(() -> XsiClient.putService(session.getServer(), session.getDefaultUser(), session.getToken(), PORTAL, xml))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(answer -> {
                    session.setPassword(newPassword);
                    // A remembered password is replaced by the new one; if none was remembered,
                    // the new one is not stored either.
                    if (AppPreferences.getSavedPassword() != null) {
                        AppPreferences.putString("uPassword", newPassword);
                    }
                    dismiss();
                }, error -> {
                    // The fields keep their text, so the user can try again after the error.
                    Logger2.error(TAG, "Password not changed", error);
                    updateView.setEnabled(true);
                    messageView.setText(R.string.password_failed);
                });
    }
}
