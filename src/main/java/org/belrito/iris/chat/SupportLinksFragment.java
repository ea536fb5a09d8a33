/*
 * Builds a list from the config's links once, when the view is created, keeping only enabled links
 * that have a URL. links and rows are filled in the same loop, so a row's position indexes its
 * link in the click handler. A tap hands the link to HomeScreenActivity, either to show it inside
 * the app or to fill it and open it.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.ServerClient;

/**
 * The support links of the config; a link opens in the app when its target is "main", otherwise
 * outside it.
 */
public class SupportLinksFragment extends ChatBaseFragment {

    public static final String TAG = "SupportLinksFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ConfigDetailsBean config = ServerClient.getInstance().getConfigDetails();
        LinkBean linkBean = (config != null) ? config.getLinkBean() : null;
        final List<LinkBean.Link> links = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        // No config, no link bean or no links all lead to the empty message.
        if (linkBean != null && linkBean.getLinks() != null) {
            for (LinkBean.Link link : linkBean.getLinks()) {
                // Disabled links and links without a URL are left out of both lists, keeping them
                // aligned.
                if (link.isEnabled() && link.getUrl() != null) {
                    links.add(link);
                    // The row shows the link's ref, or its URL when the ref is null or empty.
                    rows.add(TextUtils.isEmpty(link.getRef()) ? link.getUrl() : link.getRef());
                }
            }
        }
        ((TextView) view.findViewById(R.id.settings_status)).setText(links.isEmpty() ? getString(R.string.support_links_empty) : null);
        ListView listView = view.findViewById(R.id.settings_list);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, item, position, id) -> {
            LinkBean.Link link = links.get(position);
            HomeScreenActivity home = (HomeScreenActivity) requireActivity();
            // The target compares without case, so "Main" or "MAIN" also open in the app; a null
            // target takes the else branch.
            if ("main".equalsIgnoreCase(link.getTarget())) {
                home.launchWebLinkFragment(link);
            } else {
                // Other targets go through fetchContactForLink with both flags true, where the
                // landing page passes false, false.
                home.fetchContactForLink(link, true, true);
            }
        });
        initToolbar();
        setupToolbar(getString(R.string.support_links), null, null, null, null);
    }
}
