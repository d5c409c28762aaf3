/*
 * Header view that shows the web page named by the app delegate's featured button dictionary, with
 * a progress spinner showing until loading finishes. The constructor sizes both views from
 * getFeaturedHeight, starts loading getFeaturedURL and keeps the web view invisible.
 * onPageFinished then shows the page and hides the spinner.
 */
package com.zaldetia.taptapcore.frontend.pregame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSDictionary;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptaprevenge4.R;

public class TTRFeaturedTrackWebView extends RelativeLayout implements
        TTRWebView.OnPageFinishedListener {
    
    private final ProgressBar progress;
    private final TTRWebView webView;
    
    public TTRFeaturedTrackWebView(Context context) {

        super(context);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.featured_track_web_view, this, true);
        
        progress = (ProgressBar) findViewById(R.id.progress);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getFeaturedHeight() / 2, getFeaturedHeight() / 2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progress.setLayoutParams(params);
        progress.setBackgroundColor(0);
        
        webView = (TTRWebView) findViewById(R.id.web_view);
        RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(
                webView.getLayoutParams().width, getFeaturedHeight());
        webView.setLayoutParams(webLayoutParams);
        webView.loadUrl(getFeaturedURL());
        webView.setOnPageFinishedListener(this);
        // INVISIBLE rather than GONE keeps the web view's space reserved while the spinner is
        // shown.
        webView.setVisibility(View.INVISIBLE);
    }
    
    private int getFeaturedHeight() {
        final NSDictionary featuredButton = TTRAppDelegate.sharedDelegate().featuredButton();
        if (featuredButton != null) {
            final Integer height = featuredButton.integerForKey("featured_web_height");
            if (height != null) {
                Activity tempActivity = Activity.current();
                tempActivity.getWindow().getWindowManager().getDefaultDisplay();
                float density = getContext().getResources().getDisplayMetrics().density;
                // featured_web_height is in density-independent units, so 150 on a density of 2.0
                // gives 300 px; the fallback of 100 is used as pixels and is not scaled.
                return (int) (height * density);
            }
        }
        return 100;
    }
    
    private String getFeaturedURL() {
        final NSDictionary featuredButton = TTRAppDelegate.sharedDelegate().featuredButton();
        if (featuredButton != null) {
            final String stringURL = featuredButton.stringForKey("featured_web_url");
            if (stringURL != null) {
                return stringURL;
            }
        }
        // Null when there is no featured button or the button has no featured_web_url.
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
    }

}
