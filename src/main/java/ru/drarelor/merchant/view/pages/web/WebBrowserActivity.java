package ru.drarelor.merchant.view.pages.web;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.view.AActivity;

/**
 * Shows the web page of the "url" extra under the "title" extra; links open in the same view.
 */
public class WebBrowserActivity extends AActivity {

    @Override
    protected void create() {
        WebView web = (WebView) findViewById(R.id.webView);
        // Without a client of its own the WebView hands links to another app; this keeps them
        // here.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.web_act;
    }

    @Override
    protected String getTopBarTitle() {
        // A missing title extra gives a null title.
        return getIntent().getStringExtra("title");
    }
}
