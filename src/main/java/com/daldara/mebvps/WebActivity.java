/*
 * Shows one web page, the "url" extra, in a full-screen WebView. LoginActivity opens the terms
 * and privacy pages with it; links inside the page stay in this WebView.
 */
package com.daldara.mebvps;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.setWebViewClient(new WebViewClient());
        setContentView(web);
        String url = getIntent().getStringExtra("url"); if (url != null) web.loadUrl(url);
    }

    @Override protected void onDestroy() { web.stopLoading(); web.destroy(); super.onDestroy(); }
}
