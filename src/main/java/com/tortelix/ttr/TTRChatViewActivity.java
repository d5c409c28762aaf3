/*
 * Shows a web-based chat screen. onCreate inflates the layout and registers this activity for
 * page-finished callbacks. When the page that finishes has the web view's loading page URL, the
 * activity replaces it with a chat URL built from device identifiers, an MD5 of the device ID plus
 * a store signature, and an API key. goBack asks the page's script whether it can go back, then
 * either navigates inside the page or closes the activity.
 */
package com.tortelix.ttr;

import android.os.Bundle;
import android.webkit.WebView;

import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.uikit.UIDevice;
import com.quaredor.orbital.util.Actionable;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptaprevenge4.R;

public class TTRChatViewActivity extends Activity implements TTRWebView.OnPageFinishedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_view);
        // This must come after setContentView, because getWebView looks the view up in the
        // inflated layout.
        getWebView().setOnPageFinishedListener(this);
    }

    public void goBack() {
        final TTRWebView webView = getWebView();
        // The answer arrives through the callback. Only the exact string "yes" navigates inside
        // the page; any other result, including null, finishes the activity.
        webView.stringByEvaluatingJavaScriptFromString("Views.canGoBack()", new Actionable<String>() {
            public void action(String result) {
                if ("yes".equals(result)) {
                    webView.executeJavaScript("Views.back()");
                } else {
                    finish();
                }
            }
        });
    }

    private TTRWebView getWebView() {
        // The view is looked up on every call rather than cached in a field.
        return(TTRWebView) findViewById(R.id.web_view);
    }

    private String getChatURLString() {
        final UIDevice device = UIDevice.currentDevice;
        final String deviceID = device.getUniqueIdentifier();
        final String signatureStr = deviceID + CSAppSpecificSettingsController.storeSignature();
        // The format's placeholders are filled in this order: device uid info, the MD5 hash, then
        // the API key.
        String chatURL = NSString.stringWithFormat(
                CSAppSpecificSettingsController.chatURL(),
                device.getUidInfo(), 
                NSString.MD5Hash(signatureStr),
                CSAppSpecificSettingsController.apiKey());
        return chatURL;
    }

    public void onPageFinished(WebView view, String pageUrl) {
        // Any other finished page is ignored, so only the loading page is replaced by the chat
        // page.
        if (pageUrl.equals(getWebView().getLoadingPageUrl())) {
            getWebView().loadUrl(getChatURLString());
        }
    }

}
