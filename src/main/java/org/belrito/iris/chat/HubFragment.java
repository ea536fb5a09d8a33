/*
 * Reuses the help page screen with the hub title and a URL taken from the server config held by
 * ServerClient.
 */
package org.belrito.iris.chat;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.http.ServerClient;

/**
 * The hub: the web page the config links under the reference "hub".
 */
public class HubFragment extends HelpFragment {

    public static final String TAG = "HubFragment";

    @Override
    int title() {
        return R.string.hub_title;
    }

    /** The URL of the config's enabled "hub" link, null when it has none. */
    @Override
    String url() {
        ConfigDetailsBean config = ServerClient.getInstance().getConfigDetails();
        LinkBean links = (config != null) ? config.getLinkBean() : null;
        if (links != null && links.getLinks() != null) {
            for (LinkBean.Link link : links.getLinks()) {
                // The first enabled link whose ref equals "hub", ignoring case, wins; disabled
                // ones are skipped.
                if ("hub".equalsIgnoreCase(link.getRef()) && link.isEnabled()) {
                    return link.getUrl();
                }
            }
        }
        // Reached when there is no config, no links, or no enabled hub link.
        return null;
    }
}
