/*
 * The whole screen is one WebView made in code, loading the string extra "extra-data" as its
 * address.
 */
package com.melbetra.ads;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A web view of the search address it is given.
 */
public class SearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("extra-data"));
    }
}
