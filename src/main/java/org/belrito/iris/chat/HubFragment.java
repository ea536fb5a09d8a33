package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.http.ServerClient;

/**
 * The hub: the web page the config links under the reference "hub".
 */
public class HubFragment extends NetworkAwareFragment {

    public static final String TAG = "HubFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_one_hub, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle(R.string.hub_title);
        bindWebView(view, getString(R.string.hub_title));
        reload();
    }

    @Override
    public void reload() {
        loadPage(hubUrl(), getString(R.string.hub_title));
    }

    /** The URL of the config's enabled "hub" link, null when it has none. */
    private static String hubUrl() {
        ConfigDetailsBean config = ServerClient.getInstance().getConfigDetails();
        LinkBean links = (config != null) ? config.getLinkBean() : null;
        if (links != null && links.getLinks() != null) {
            for (LinkBean.Link link : links.getLinks()) {
                if ("hub".equalsIgnoreCase(link.getRef()) && link.isEnabled()) {
                    return link.getUrl();
                }
            }
        }
        return null;
    }
}
