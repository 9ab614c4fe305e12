/*
 * Shows the page for the given URL, run through b_2.toServerUrl, in a WebView inside a full-screen
 * translucent dialog with a close button. Every dismissal posts the start_up_dismiss event through
 * qsbk.app.doll.b_2. In MainScreenTest, closing the start-up page this way is followed by the
 * first-charge page.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import qsbk.app.core.net.b_2;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;

/**
 * A web page (start-up or first-charge) in a dialog. Dismissing posts "start_up_dismiss".
 */
public class LiveStartUpDialog extends BaseDialog {

    private String mUrl;

    public LiveStartUpDialog(Context context, String url) {
        super(context, R.style.SimpleDialog_Fullscreen_Translucent);
        mUrl = url;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_start_up_dialog;
    }

    @Override
    protected void initView() {
        setUp();
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The event is posted from the dismiss listener, not from the close button, so a back
        // press or any other dismiss posts it too.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qsbk.app.doll.b_2.postEvent("start_up_dismiss");
            }
        });
    }

    @Override
    protected void initData() {
        WebView webView = $(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(b_2.toServerUrl(mUrl));
    }
}
