/*
 * Opens a page in a WebView with JavaScript on. initView sets the title from the extra and
 * prepares the view. initData loads the "link" extra after the core network class's toServerUrl
 * has turned it into the address to load.
 */
package qsbk.app.doll.net;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.doll.R;

/** A web page: the extra "link" (through the network setting) with the extra "title". */
public class DollWebActivity extends BaseActivity {
    private WebView mWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doll_web;
    }

    @Override
    protected void initView() {
        setUp();
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        mWebView = $(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        // Uses mWebView, so initView must have run first.
        mWebView.loadUrl(qsbk.app.core.net.b_2.toServerUrl(getIntent().getStringExtra("link")));
    }
}
