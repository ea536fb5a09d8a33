/*
 * Inflates the about layout, loads the branded information page into its web view, and fills the
 * version line from the app name and the package's versionName.
 */
package org.belrito.iris.chat;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.logging.Logger2;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.util.BrandingUtils;

/**
 * The About dialog: the app's information page with the branded logo, and the app's name and
 * version.
 */
public class AboutFragment extends BaseDialogFragment {

    public static final String TAG = "AboutFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        BrandingUtils.loadInfoPage((WebView) view.findViewById(R.id.about_info), requireContext());
        // Starts empty so a failed lookup still produces a version line, just without the number;
        // versionName can also be null, which the text line turns into empty.
        String version = "";
        try {
            // Looks up this app's own installed package; flags 0 asks for no extra package data.
            version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error(TAG, "No package info", e);
        }
        ((TextView) view.findViewById(R.id.about_version)).setText(
                getString(R.string.about_version, getString(R.string.app_name), version != null ? version : ""));
        return view;
    }
}
