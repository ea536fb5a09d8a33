package org.belrito.iris.chat;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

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
    private String url;
    private WebView webView;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_one_hub, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link to one of the app's screens (a deep link) opens it instead of a page.
                Uri uri = Uri.parse(url);
                return uri.getHost() != null && getActivity() instanceof HomeScreenActivity
                        && ((HomeScreenActivity) getActivity()).handleDeepLink(uri, view);
            }
        });
        if (link != null && getDialog() != null) {
            getDialog().setTitle(link.getRef());
        }
        if (url != null) {
            webView.loadUrl(url);
        } else if (link != null && link.getUrl() != null && link.getUrl().contains("%(") && getActivity() instanceof HomeScreenActivity) {
            // The activity fills in the placeholders and hands the URL back to loadUrl.
            ((HomeScreenActivity) getActivity()).fetchContactForLink(link, true, true);
        } else if (link != null && link.getUrl() != null) {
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
