/*
 * Shows a web page inside the app under a title; a subclass changes only title() and url().
 * reload() calls url() afresh each time, so the URL is taken when the page loads, not when the
 * fragment is created.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import it.vodafone.android.smart.business.communication.R;

/**
 * The help pages of the app (helpURL) in the app, under their title; a page shown the same way
 * extends it with its own title and URL.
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
        // setTitle takes the string resource id that title() returns.
        requireActivity().setTitle(title());
        // The web view is bound before reload() so that there is a view to load into.
        bindWebView(view, getString(title()));
        reload();
    }

    @Override
    public void reload() {
        loadPage(url(), getString(title()));
    }

    /** The page's title, also the activity's. */
    int title() {
        return R.string.help_title;
    }

    /** The URL of the page; without one the page shows as unreachable. */
    String url() {
        return getString(R.string.helpURL);
    }
}
