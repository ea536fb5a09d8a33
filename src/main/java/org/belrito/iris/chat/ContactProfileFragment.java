/*
 * Looks the contact up on a background io thread: first in the app's MessageStore by contactId,
 * then through UserSession's directory search, with ConnectionManager converting a hit. The result
 * returns on the main thread to show(). show() fills in the name and the non-empty numbers and
 * address, and keeps the contact for the call and chat buttons. Both buttons do nothing until a
 * contact has been found. The request is disposed in onDestroyView, so a late result never reaches
 * released views.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.xsilibrary.contacts.XsiContact;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppUtils;

/**
 * A contact's profile ("contactId": IM&P id or user id): name, numbers and e-mail address from the
 * app's store, else from the directory, with buttons to call the contact and to chat with it.
 */
public class ContactProfileFragment extends ChatBaseFragment {

    public static final String TAG = "ContactProfileFragment";

    /**
     * Null until show() receives a found contact; both buttons check it.
     */
    private ContactBean contact;
    private TextView nameView;
    private TextView detailsView;
    private Disposable request;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView = view.findViewById(R.id.contact_name);
        detailsView = view.findViewById(R.id.contact_details);
        view.findViewById(R.id.contact_call).setOnClickListener(v -> {
            if (contact != null) {
                CallManager.getInstance().makeCall(getActivity(), AppUtils.getContactNumber(contact), 1);
            }
        });
        view.findViewById(R.id.contact_chat).setOnClickListener(v -> chat());
        initToolbar();

        // A missing id skips the store and is passed to the directory search as null.
        final String id = (getArguments() != null) ? getArguments().getString("contactId") : null;
        final MessageStore store = ((IrisApp) requireContext().getApplicationContext()).getMessageStore();
        // Placeholder text while the lookup runs.
        nameView.setText(R.string.settings_loading);
        // Maybe.fromCallable completes without a value when the callable returns null, so a miss
        // reaches the completion handler and an exception reaches the error handler. Both show the
        // not-found text.
        request = Maybe.fromCallable(() -> {
            ContactBean stored = (store != null && id != null) ? store.findContact(id) : null;
            if (stored != null) {
                return stored;
            }
            XsiContact found = UserSession.getInstance().searchContact(id);
            return (found != null) ? ConnectionManager.getInstance().toContactBean(found) : null;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, error -> show(null), () -> show(null));
    }

    @Override
    public void onDestroyView() {
        if (request != null) {
            request.dispose();
        }
        super.onDestroyView();
    }

    private void show(ContactBean found) {
        contact = found;
        if (found == null) {
            nameView.setText(R.string.contact_not_found);
            return;
        }
        nameView.setText(AppUtils.getDisplayName(found));
        StringBuilder details = new StringBuilder();
        // The order is work number, mobile, extension, e-mail. Empty values are skipped and a
        // newline goes only between values, so a contact with only a mobile number and an e-mail
        // gets two lines.
        for (String value : new String[] {found.getWorkNumber(), found.getMobileNumber(), found.getExtension(), found.getEmail()}) {
            if (!TextUtils.isEmpty(value)) {
                details.append(details.length() > 0 ? "\n" : "").append(value);
            }
        }
        detailsView.setText(details);
    }

    /** Opens the chat window with the contact. */
    private void chat() {
        // Chat needs the contact's user id, which becomes the window id.
        if (contact == null || TextUtils.isEmpty(contact.getUserId())) {
            return;
        }
        MessageBean window = new MessageBean();
        window.setWindowId(contact.getUserId());
        window.setOwnerId(ServerClient.getInstance().getUserId());
        Bundle args = new Bundle();
        args.putSerializable("message", window);
        args.putString("actionString", "join");
        CallFragment conversation = new CallFragment();
        conversation.setArguments(args);
        showScreen(conversation, CallFragment.TAG);
    }
}
