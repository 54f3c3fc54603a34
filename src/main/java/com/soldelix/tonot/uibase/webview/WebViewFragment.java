/*
 * Inflates the web view layout and loads into it the address stored under web_url in the
 * fragment's arguments, once each time the view is created.
 */
package com.soldelix.tonot.uibase.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.AppFragment;

/**
 * Shows the page given in the "web_url" argument; Back closes it.
 */
public class WebViewFragment extends AppFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_webview_fragment, container, false);
        WebView webView = view.findViewById(R.id.wv_content);
        // The fragment must be created with arguments holding a web_url string, because
        // getArguments() is read here with no check.
        webView.loadUrl(getArguments().getString("web_url"));
        return view;
    }
}
