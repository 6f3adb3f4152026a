package com.tencent.wework.api.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page given in the intent's "url" extra.
 */
public class H5Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // The tests start this with a guide page url ending in "?appid=" and the app id.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
