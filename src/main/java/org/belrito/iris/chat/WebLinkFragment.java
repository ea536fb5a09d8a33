/*
 * Shows a configured link in a web view, either as a dialog or as a page in the content pane. The
 * URL comes from one of three sources, in this order: a URL already passed to loadUrl; a request
 * to the hosting activity to fill in the link's "%(" placeholders, which later calls loadUrl; or
 * the link's own URL. closeWebLink steps back through the page history and closes only at its
 * start. dismiss then closes the dialog or pops the back stack, and onDismiss passes the close on
 * to the listener.
 */
package org.belrito.iris.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.LinkBean;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * A web link of the config opened in the app: its page, once its URL is filled in, in a web view
 * that goes back through the pages seen before closing.
 */
public class WebLinkFragment extends BaseDialogFragment {

    public static final String TAG = "WebLinkFragment";

    private LinkBean.Link link;
    private DialogInterface.OnDismissListener listener;
    /**
     * Stored so that a URL handed over before the view exists is loaded once onViewCreated runs.
     */
    private String url;
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_one_hub, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = NetworkAwareFragment.bindWebView(view,
                new NetworkAwareFragment.PageClient(this, view.findViewById(R.id.progressBar)));
        if (link != null && getDialog() != null) {
            getDialog().setTitle(link.getRef());
        }
        // A stored URL wins, so the placeholders are not filled in a second time when the view is
        // created again.
        if (url != null) {
            webView.loadUrl(url);
        } else if (link != null && link.getUrl() != null && link.getUrl().contains("%(") && getActivity() instanceof HomeScreenActivity) {
            // The activity fills in the placeholders and hands the URL back to loadUrl.
            ((HomeScreenActivity) getActivity()).fetchContactForLink(link, true, true);
        } else if (link != null && link.getUrl() != null) {
            // Goes through loadUrl so the URL is also stored and is loaded again into a new view.
            loadUrl(link.getUrl());
        }
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    /** Told when the link's dialog closes; may be null. */
    public void setListener(DialogInterface.OnDismissListener listener) {
        this.listener = listener;
    }

    /** Loads the link's URL with its placeholders filled in. */
    public void loadUrl(String url) {
        this.url = url;
        // Before the view exists only the URL is stored; onViewCreated loads it.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /** Back: the page seen before, or the link closes when there is none. */
    public void closeWebLink() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    /** Closes the link: a dialog is dismissed, a page of the content pane leaves the back stack. */
    @Override
    public void dismiss() {
        // getShowsDialog tells a dialog apart from a fragment placed in a container, which has no
        // dialog to dismiss.
        if (getShowsDialog()) {
            super.dismiss();
        } else {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }
}
