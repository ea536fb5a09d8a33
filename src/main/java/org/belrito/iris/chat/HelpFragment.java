package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import it.vodafone.android.smart.business.communication.R;

/**
 * The help pages of the app (helpURL) in the app.
 */
public class HelpFragment extends NetworkAwareFragment {

    public static final String TAG = "HelpFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_one_hub, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle(R.string.help_title);
        bindWebView(view, getString(R.string.help_title));
        reload();
    }

    @Override
    public void reload() {
        loadPage(getString(R.string.helpURL), getString(R.string.help_title));
    }
}
