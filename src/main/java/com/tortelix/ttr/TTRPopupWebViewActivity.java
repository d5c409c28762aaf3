/*
 * Shows a popup web view that first displays its loading page and, once that page finishes, loads
 * the URL given as the intent's data.
 */
package com.tortelix.ttr;

import android.os.Bundle;
import android.webkit.WebView;

import com.dratefen.android.Activity;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptaprevenge4.R;

public class TTRPopupWebViewActivity extends Activity implements TTRWebView.OnPageFinishedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_web_view);

        getWebView().setOnPageFinishedListener(this);
    }

    private TTRWebView getWebView() {
        return (TTRWebView) findViewById(R.id.web_view);
    }

    @Override
    public void onPageFinished(WebView view, String pageUrl) {
        // Once the loading page is shown, load the requested URL
        if (pageUrl.equals(getWebView().getLoadingPageUrl())) {
            getWebView().loadUrl(getIntent().getData().toString());
        }
    }
}
