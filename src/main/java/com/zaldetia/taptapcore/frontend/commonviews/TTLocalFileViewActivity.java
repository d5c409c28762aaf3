package com.zaldetia.taptapcore.frontend.commonviews;

import android.os.Bundle;
import android.util.Log;

import com.zalmevia.analytics.DMOJSON;
import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.taptapcore.frontend.localfile.TTLocalFileMgr;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptaprevenge4.R;

/**
 *  TTLocalFileViewActivity is an Activity for viewing local HTML content in
 *  TTLocalFileView, and manages URL navigation and JavaScript interaction
 *  between the TTLocalFileView and local Java code.
 *
 *  Because any TTLocalFileViewActivity has a one-to-one correspondence to
 *  a particular page of HTML content, the string "page identifier" can be
 *  used as a key whenever referring to this page of content. This identifier
 *  is based on the first part of the URL path used to open the Activity; for example,
 *  the identifier for "ttr4cmd://pages/medals/foo" would be "medals".
 */
public class TTLocalFileViewActivity extends Activity {

    private static final String TAG = "TTR";
    public static final String EXTRA_URL = "com.zaldetia.taptapcore.frontend.commonviews.extra.URL";

    protected TTRWebView localHTMLView;
    private NSURL initialUrl;
    private NSArray<NSURL> urlList;
    private boolean pageIndicatedLoad;
    private boolean didCallFocus;
    private String pageIdentifier;

    /**
     * Returns this page's identifier.
     */
    public String pageIdentifier() {
        return pageIdentifier;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EXTRA_URL must be set by the launching intent; both the first page load and the page
        // identifier come from this URL.
        this.initialUrl = NSURL.URLWithString(getIntent().getStringExtra(EXTRA_URL));
        this.pageIdentifier = pageIdentifierFromURL(this.initialUrl);

        this.urlList = NSArray.arrayWithCapacity(10);

        this.setContentView(R.layout.local_file_view_activity);
        this.localHTMLView = (TTRWebView)this.findViewById(R.id.web_view);
        // Touches stay off until the page reports it is ready through pageDidLoad, which turns
        // them back on.
        this.localHTMLView.setUserInteractionEnabled(false);

        // listen for purchase notifications
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this,
                new Selector("itemFailedToBePurchasedNotification"),
                TTRConnection.kTTRItemFailedToBePurchasedNotificationName, null);
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this,
                new Selector("itemPurchasingWasCancelledNotification"),
                TTRConnection.kTTRItemPurchasingWasCancelledNotificationName, null);
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this,
                new Selector("itemReceiptWasVerifiedNotification"),
                TTRConnection.kTTRItemReceiptWasVerifiedNotificationName, null);
    }

    @Override
    public String group() {
        return this.pageIdentifier;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every purchase observation registered in onCreate, so no notification reaches a
        // destroyed activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The initial URL is loaded only on the first resume. Clearing it stops later resumes from
        // reloading the page and pushing it into the history again.
        if (this.initialUrl != null) {
            loadFileContent(this.initialUrl);
            this.initialUrl = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Call JavaScript Focus.focus(), if appropriate
     */
    private void callFocusIfNecessary() {
        // Focus.focus() runs at most once per activity, and only after the page has signalled that
        // it loaded.
        if (this.pageIndicatedLoad && !this.didCallFocus) {
            this.didCallFocus = true;
            this.localHTMLView.executeJavaScript("Focus.focus()");
        }

        // Interaction is re-enabled on every call, even when focus is skipped.
        this.localHTMLView.setUserInteractionEnabled(true);
    }

    /**
     * Called when the page's document is ready.
     *
     * @param pageID The local file view's page identifier
     */
    public void pageDidLoad(String pageID) {
        // A load signal for any other page identifier is treated as a programming error and
        // throws.
        if (!pageID.equals(this.pageIdentifier)) {
            throw new IllegalStateException("pageDidLoad(\"" + pageID + "\") sent to a TTLocalFileViewActivity displaying " + this.pageIdentifier);
        }

        this.pageIndicatedLoad = true;
        this.callFocusIfNecessary();
    }

    private void loadFileContent(NSURL url) {
        // The URL enters the history before loading, so after the first load the history holds one
        // entry and canGoBack() is false.
        this.urlList.addObject(url);

        // Get HTMLString from Local File Mgr
        String htmlString = TTLocalFileMgr.sharedLocalFileMgr().HTMLForPageIdentifier(pageIdentifier);
        // A missing or empty page throws rather than showing a blank view.
        if (htmlString == null || htmlString.length() == 0)
            throw new IllegalStateException("loadFileContent returned '"+htmlString+"' for " + pageIdentifier);

        // Get baseURL from Local File Mgr
        NSURL baseURL = TTLocalFileMgr.sharedLocalFileMgr().baseURLForPageIdentifier(pageIdentifier);

        // Check for '#fragment'
        // fragment will be non-empty if url has a '#' string
        String fragment = url.fragment();
        if (fragment.length() > 0) {
            String baseURLWithFrag = baseURL.fullURL();
            if (!baseURLWithFrag.endsWith("/"))
                baseURLWithFrag += "/";
            baseURLWithFrag += "#" + fragment;
            baseURL = NSURL.URLWithString(baseURLWithFrag);
        }

        this.localHTMLView.loadHTMLStringAndBaseURL(htmlString, baseURL);
    }

    public void handleCommandURL(NSURL url) {
        // If the URL is for a file page, remember it in the history
        if (url.host().equalsIgnoreCase("pages"))
            this.urlList.addObject(url);

        // The rest of our active URLs relate to the state of this LocalFileViewController
        // Escape the URL so it cannot break out of the JavaScript string literal
        String escapedUrl = url.toString().replace("\\", "\\\\").replace("'", "\\'");
        String js = "Navigator.clientLocationUpdate('"+escapedUrl+"');";
        this.localHTMLView.executeJavaScript(js);
    }

    public boolean canGoBack() {
        // Going back needs the current entry plus one earlier entry to return to.
        return this.urlList.count() > 1;
    }

    public void goBack() {
        // Should pop twice and then go back to new top.
        if (this.canGoBack()) {
            // Pops the current page and re-sends the new top. For a "pages" URL, handleCommandURL
            // appends it again, so the second pop removes that duplicate.
            urlList.removeLastObject();
            NSURL url = urlList.lastObject();
            this.handleCommandURL(url);
            urlList.removeLastObject();
        }
    }

    @SelectorTarget
    public void itemReceiptWasVerifiedNotification(NSNotification note) {
        this.notifyWebViewOfPurchase("Store.purchaseSuccess", note);
    }

    @SelectorTarget
    public void itemFailedToBePurchasedNotification(NSNotification note) {
        this.notifyWebViewOfPurchase("Store.purchaseFailed", note);
    }

    @SelectorTarget
    public void itemPurchasingWasCancelledNotification(NSNotification note) {
        this.notifyWebViewOfPurchase("Store.purchaseCanceled", note);
    }

    private void notifyWebViewOfPurchase(String methodName, NSNotification note) {
        Activity current = Activity.current();
        // Every live instance observes these notifications. Only the foreground one forwards them.
        if (current != this) {
            Log.d(TAG, "Dropped purchase notification because this web view is not current");
            return;
        }
        if (this.urlList.count() == 0) {
            Log.d(TAG, "Dropped purchase notification because this web view is not at a URL");
            return;
        }
        // The most recent history entry decides whether the purchase concerns this page.
        String url = this.urlList.lastObject().absoluteString();

        // Ignores based on strings. could create NSURL and call URL's host() and path() to get the same results.
        if (!url.startsWith("ttr4cmd://pages/store/#package") &&
                !url.startsWith("ttr4cmd://pages/store/#track") &&
                !url.startsWith("ttr4cmd://pages/store/#item")) {
            Log.d(TAG, "Dropped purchase notification because this web view is at the wrong URL: "+url);
            return;
        }

        NSDictionary itemInfo = note.userInfo();
        String jsonItemInfo = DMOJSON.JSONStringFromDictionary(itemInfo);
        if (jsonItemInfo == null || jsonItemInfo.length() <= 0) {
            Log.d(TAG, "Dropped purchase notification because JSON conversion failed.");
            return;
        }

        // The script receives the notification's userInfo as a JSON literal, for example
        // "Store.purchaseSuccess( {...} )".
        this.localHTMLView.executeJavaScript(methodName+"( " + jsonItemInfo + " )");
    }

    public static String pageIdentifierFromURL(NSURL url) {
        NSArray<String> components = NSString.pathComponents(url.path());
        if (components.count() == 0)
            return null;

        // Index 1 is the first segment after the root. For example, path "/medals/foo" yields
        // "medals", as the class comment describes.
        String pageID = components.objectAtIndex(1);

        if (pageID == null || pageID.length() == 0) {
            return null;
        } else {
            return pageID;
        }
    }
}
