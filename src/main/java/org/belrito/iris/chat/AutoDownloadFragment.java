/*
 * Two switches show and store whether attachments download automatically on Wi-Fi and on mobile
 * data; each is read from AppPreferences when the view is created and written back on every
 * toggle.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.util.AppPreferences;

/**
 * Whether message attachments are downloaded automatically over Wi-Fi and over mobile data, kept
 * in the app's preferences.
 */
public class AutoDownloadFragment extends ChatBaseFragment {

    public static final String TAG = "AutoDownloadFragment";

    /** Preference keys of the two settings, on Wi-Fi by default and off on mobile data. */
    public static final String KEY_WIFI = "autoDownloadWifi";
    public static final String KEY_MOBILE = "autoDownloadMobile";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auto_download, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The defaults apply only while nothing is stored: on for Wi-Fi, off for mobile data.
        bind(view.findViewById(R.id.auto_download_wifi), KEY_WIFI, true);
        bind(view.findViewById(R.id.auto_download_mobile), KEY_MOBILE, false);
        initToolbar();
        setupToolbar(getString(R.string.auto_download_title), null, null, null, null);
    }

    /** Shows a stored setting on its switch and stores each change. */
    private void bind(SwitchCompat view, String key, boolean def) {
        // The stored value is set before the listener is attached, so this initial setChecked does
        // not write a preference back.
        view.setChecked(AppPreferences.getBoolean(key, def));
        view.setOnCheckedChangeListener((button, checked) -> AppPreferences.putBoolean(key, checked));
    }
}
