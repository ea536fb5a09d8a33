/*
 * Shows the profile named by the "contactId" argument, taken from the first vCard the server
 * returns for it. onViewCreated binds the views and then calls load, which sets the status line to
 * loading and requests the vCard. The answer comes back to show, which fills in name, e-mail and
 * photo or says the contact was not found. load runs again whenever the network comes back while
 * the view exists.
 */
package org.belrito.iris.chat;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.response.VCardResponse;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.http.ServerClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's own profile ("contactId", the user's IMP id or user id): the name, e-mail address
 * and photo of the user's vCard on the UMS server.
 */
public class UserProfileFragment extends ChatBaseFragment {

    public static final String TAG = "UserProfileFragment";

    private ImageView photoView;
    private TextView nameView;
    private TextView emailView;
    private TextView statusView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoView = view.findViewById(R.id.profile_photo);
        nameView = view.findViewById(R.id.profile_name);
        emailView = view.findViewById(R.id.profile_email);
        statusView = view.findViewById(R.id.profile_status);
        initToolbar();
        setupToolbar(getString(R.string.profile_title), null, null, null, null);
        load();
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        // The view check keeps load from touching statusView before onViewCreated has bound it or
        // after the view is gone.
        if (connected && getView() != null) {
            load();
        }
    }

    private void load() {
        // Without arguments, or without that key, requestVCard is given a null id.
        String contactId = (getArguments() != null) ? getArguments().getString("contactId") : null;
        statusView.setText(R.string.settings_loading);
        ServerClient.getInstance().requestVCard(contactId, new Callback<VCardResponse>() {
            @Override
            public void onResponse(Call<VCardResponse> call, Response<VCardResponse> response) {
                VCardResponse body = response.body();
                // Only the first vCard is shown; a missing body, a null list and an empty list all
                // count as not found.
                show((body != null && body.getVcards() != null && !body.getVcards().isEmpty()) ? body.getVcards().get(0) : null);
            }

            @Override
            public void onFailure(Call<VCardResponse> call, Throwable t) {
                // A failed request shows the same not-found text as an empty answer.
                show(null);
            }
        });
    }

    private void show(VCardResponse.VCard vCard) {
        // The answer can arrive after the view was destroyed; the bound views then belong to no
        // screen, so nothing is set.
        if (getView() == null) {
            return;
        }
        if (vCard == null) {
            statusView.setText(R.string.contact_not_found);
            return;
        }
        nameView.setText(vCard.getDisplayName());
        emailView.setText(vCard.getEmail());
        if (vCard.getPhoto() != null) {
            // The photo arrives as Base64 text; decodeByteArray returns null for bytes that are no
            // image, and setImageBitmap(null) then clears the image view.
            byte[] photo = Base64.decode(vCard.getPhoto(), Base64.DEFAULT);
            photoView.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        }
        // The loading text stays until here; clearing it marks the load as done.
        statusView.setText(null);
    }
}
