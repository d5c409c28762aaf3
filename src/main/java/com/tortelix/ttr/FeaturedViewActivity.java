/*
 * Shows the URL from the intent's data in the TTRWebView of the featured_view layout; goBack moves
 * back through page history and closes the activity once there is nothing to go back to.
 */
package com.tortelix.ttr;

import android.os.Bundle;

import com.dratefen.android.Activity;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptaprevenge4.R;

public class FeaturedViewActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.featured_view);
        
        getWebView().setIgnoreFragments(true);
        
        if(getIntent() != null) {
            getWebView().loadUrl(getIntent().getDataString());
        }
    }
    
    public void goBack() {
        if(getWebView().canGoBack()) {
            getWebView().goBack();
        } else {
            finish();
        }
    }
    
    /**
     * The view is looked up on every call instead of being cached in a field.
     */
    private TTRWebView getWebView() {
        return ((TTRWebView)findViewById(R.id.web_view));
    }
}
