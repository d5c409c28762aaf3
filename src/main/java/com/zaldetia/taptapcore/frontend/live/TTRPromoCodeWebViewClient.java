package com.zaldetia.taptapcore.frontend.live;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the promo page's links inside the redeem screen's web view.
 */
public class TTRPromoCodeWebViewClient extends WebViewClient {
	public TTRPromoCodeWebViewClient(TTRPromoRedeemActivity activity) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
