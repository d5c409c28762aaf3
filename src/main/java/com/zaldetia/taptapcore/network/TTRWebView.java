/*
 * A WebView that either loads a URL directly or first downloads the whole response through an
 * NSURLConnection, so it can put bundled jQuery data in front of the page and replace fragment
 * markers with stored fragment text before showing the result with loadDataWithBaseURL. The fields
 * connectionData, requestURL, prependJQuery, mimeType and encodingName carry one download from
 * loadUrl through the connection callbacks. loadUrl fills them first, the response callback sets
 * the MIME type and encoding, and connectionDidFinishLoading uses them all. The view also exposes
 * three JavaScript bridges (ttrLocalStorage, ttrEvalResult, game), turns app-scheme navigations
 * into commands, and follows reachability notifications while attached to a window.
 */
package com.zaldetia.taptapcore.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSMutableData;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSURLConnection;
import com.dratefen.ios.foundation.NSURLRequest;
import com.dratefen.ios.foundation.NSURLResponse;
import com.quaredor.orbital.util.Actionable;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.live.TTRPromoManager;
import com.zaldetia.taptapcore.frontend.localfile.TTLocalFileMgr;
import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.tortelix.taptaprevenge4.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TTRWebView extends WebView {
    /**
     * A marker has the form "<!--FRAGMENT:key -->". The key ends at the first space or tab, and
     * the end marker is searched for only after the key.
     */
    private final static String FRAGMENT_START_MARKER = "<!--FRAGMENT:";
    private final static String FRAGMENT_END_MARKER = "-->";

    private static final String TAG = "TTR";

    private static final boolean DEBUG = false;

    /**
     * Holds the body bytes of the current upfront download; loadUrl replaces it with a new buffer
     * before each connection starts.
     */
    private NSMutableData connectionData;
    private NSURL requestURL;
    private String mimeType;
    private String encodingName;
    /**
     * Static, so the raw resource is read once, on the first load that asks for jQuery, and every
     * instance shares it.
     */
    static private NSData sJQueryLibData;
    /**
     * Set again by every non-null loadUrl call from that URL's query string.
     */
    private boolean prependJQuery;
    private boolean touchEnabled = true;
    OnPageFinishedListener onPageFinishedListener;
    /**
     * When true, marker substitution is skipped, and loadUrl goes straight to the WebView unless
     * the URL asks for jQuery.
     */
    private boolean ignoreFragments = false;

    public void setIgnoreFragments(boolean ignoreFragments) {
        this.ignoreFragments = ignoreFragments;
    }

    public String getLoadingPageUrl() {
        return "file:///android_asset/loading.html";
    }

    public TTRWebView(Context context) {
        this(context, null, 0);
    }

    public TTRWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Network status is read here because the reachability observer is only registered once the
     * view is attached to a window.
     */
    public TTRWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);
        updateNetworkStatus();
        getSettings().setSupportZoom(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabasePath(Application.instance().getExternalFilesDir());
        setWebViewClient(new TTRWebViewClient());
        setWebChromeClient(new TTRWebChromeClient());
        setFocusable(true);
        setFocusableInTouchMode(true);
        addJavascriptInterface(new TTRLocalStorageJavaScriptInterface(), "ttrLocalStorage");
        addJavascriptInterface(new TTREvalResultJavaScriptInterface(), "ttrEvalResult");
        TTRGameJavaScriptInterface gameProperties = new TTRGameJavaScriptInterface();
        addJavascriptInterface(gameProperties, "game");

        // Only index 0 of the TTRWebView styleable is read; it defaults to false.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TTRWebView);
        boolean showLoadingPage = a.getBoolean(0, false);
        if (showLoadingPage) {
            // Calls super.loadUrl so the local asset skips the overridden loadUrl and is never
            // fetched through a connection.
            super.loadUrl(getLoadingPageUrl());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so reachabilityChanged only runs while the
        // view is in a window.
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this,
                new Selector("reachabilityChanged"), "DMOReachabilityChangedNotification", null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * The network counts as available for every status except NotReachable.
     */
    private void updateNetworkStatus() {
        setNetworkAvailable(DMOReachability.sharedReachability()
                .internetConnectionStatus() != DMONetworkStatus.NotReachable);
    }

    @SelectorTarget
    public void reachabilityChanged(NSNotification note) {
        updateNetworkStatus();
    }

    public void setUserInteractionEnabled(boolean uiEnabled) {
        touchEnabled = uiEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled, the event is reported as consumed and the WebView never sees it.
        return touchEnabled ? super.onTouchEvent(event) : true;
    }

    /**
     * Finds the first start marker, reads the key up to a space, tab or the end of the text, then
     * finds "-->" after the key and replaces the whole marker with the fragment for that key. It
     * then searches again from the beginning, so fragment text that contains markers is expanded
     * too. The loop stops when no start marker is left, or when a start marker has no end marker
     * after it. Null input gives "", and a missing fragment becomes "". Example:
     * "a<!--FRAGMENT:hdr -->b" becomes "a" + fragment(hdr) + "b".
     */
    private String stringWithFragmentSub(String stringData) {
        String fragBlob;
        if (stringData == null)
            return "";
        StringBuilder mutableStringData = new StringBuilder(stringData);
        boolean done;
        do {
            done = true;
            int startMarker = mutableStringData.indexOf(FRAGMENT_START_MARKER);
            if (startMarker != -1) {
                int startKeyMarker = startMarker + FRAGMENT_START_MARKER.length();
                int endKeyMarker;
                for (endKeyMarker = startKeyMarker; endKeyMarker < mutableStringData.length(); endKeyMarker++) {
                    char c = mutableStringData.charAt(endKeyMarker);
                    // A key must be followed by whitespace; in "<!--FRAGMENT:hdr-->" the key would
                    // run past "-->" to the next space.
                    if (c == ' ' || c == '\t')
                        break;
                }
                String fragKey = mutableStringData.substring(startKeyMarker, endKeyMarker);
                int endMarker = mutableStringData.indexOf(FRAGMENT_END_MARKER, endKeyMarker);
                if (endMarker != -1) {
                    fragBlob = TTLocalFileMgr.sharedLocalFileMgr().fragmentForIdentifier(fragKey);
                    if (fragBlob == null) {
                        Log.w(TAG, "TTLocalFileMgr fragment for " + fragKey + " appears to be corrupt (null)");
                        fragBlob = "";
                    } else {
                        if (fragBlob.length() == 0)
                            Log.w(TAG, "TTLocalFileMgr fragment for " + fragKey + " appears to be corrupt (length=0)");
                    }
                    mutableStringData.replace(startMarker, endMarker + FRAGMENT_END_MARKER.length(), fragBlob);
                    // The replacement shifts later indices, so the next pass searches the whole
                    // text again instead of continuing from the old position.
                    done = false;
                }
            }
        } while (!done);
        return mutableStringData.toString();
    }

    /**
     * Splits the query on "&" and each part on "=", skips parts that don't give exactly two
     * pieces, and returns true at the first exact, case-sensitive jQuery=1. Example:
     * "a=2&jQuery=1" gives true, while "jQuery=1=2" and "jquery=1" do not match.
     */
    private static boolean shouldLoadjQueryLibForURL(final NSURL url) {
        boolean shouldLoad = false;

        final NSArray<String> keyValuePairs = NSString.componentsSeparatedByString(url.query(), "&");
        for (final String keyValStr : keyValuePairs) {
            final NSArray<String> keyValPair = NSString.componentsSeparatedByString(keyValStr, "=");

            if (keyValPair.count() != 2)
                continue;

            final String key = keyValPair.objectAtIndex(0);
            final String value = keyValPair.objectAtIndex(1);

            if (key.equals("jQuery") && value.equals("1")) {
                shouldLoad = true;
                break;
            }
        }

        return shouldLoad;
    }

    /**
     * Null URLs are ignored. The page is downloaded upfront whenever fragments must be substituted
     * or jQuery must be prepended. Example: with ignoreFragments true, "…?jQuery=1" is still
     * downloaded upfront, while "…?x=1" goes straight to the WebView.
     */
    @Override
    public void loadUrl(String url) {
        if (url != null) {
            final NSURL reqURL = NSURL.URLWithString(url);

            prependJQuery = shouldLoadjQueryLibForURL(reqURL);

            final boolean loadAllDataUpfront =
                !ignoreFragments || prependJQuery;

            if (loadAllDataUpfront) {
                // A fresh buffer and URL are set before the connection starts, so the callbacks
                // collect only this request's data.
                connectionData = new NSMutableData();
                requestURL = reqURL;
                NSURLConnection.connectionWithRequestDelegate(NSURLRequest
                        .requestWithURL(reqURL), this);
            } else {
                super.loadUrl(url);
            }
        }
    }

    /**
     * Cuts s to len characters and, only when it does cut, replaces line breaks with spaces.
     * Example: truncate("abc\ndef", 4) gives "abc ...(TRUNCATED)".
     */
    private static String truncate(String s, int len) {
        if (s != null && s.length() > len) {
            s = s.substring(0, len).replace('\n', ' ').replace('\r', ' ') + "...(TRUNCATED)";
        }
        return s;
    }

    /**
     * The base URL must be non-null, since toString is called on it. The content is always loaded
     * as text/html in UTF-8.
     */
    public void loadHTMLStringAndBaseURL(String string, NSURL baseURL) {
        if (!ignoreFragments) {
            string = stringWithFragmentSub(string);
        }
        loadDataWithBaseURL(baseURL.toString(), string, "text/html", "utf-8", null);
    }

    public void executeJavaScript(String js) {
        Log.d(TAG, "Execute: " + js);
        // Uses super.loadUrl because the override would parse the javascript: URL and try to
        // download it.
        super.loadUrl("javascript:" + js);
    }

    /**
     * The result comes back asynchronously. js is placed as the second argument of a call, so it
     * must be a single expression. Example: "1+1" runs as window.ttrEvalResult.setResult('<uuid>',
     * 1+1).
     */
    public void stringByEvaluatingJavaScriptFromString(String js,
                                                       final Actionable<String> action) {
        // A random key per call lets several evaluations be pending at once without their results
        // mixing up.
        final UUID uuid = UUID.randomUUID();

        // The result is delivered back from JavaScript; hand it to the caller on the main thread
        TTREvalResultJavaScriptInterface.registerResultAction(uuid.toString(), new Actionable<String>() {
            @Override
            public void action(final String obj) {
                // JavaScript bridge methods run on a WebView background thread, so the result is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        action.action(obj);
                    } 
                }); 
            }
        });

        // The callback is registered before this script runs, so setResult always finds a pending
        // entry for the key.
        String evalJS = "window.ttrEvalResult.setResult('" + uuid.toString() + "', " + js + ")";

        executeJavaScript(evalJS);
    }

    @SelectorTarget
    public void connectionDidReceiveResponse(NSURLConnection connection,
                                             NSURLResponse response) {
        // Stored for connectionDidFinishLoading, which passes them to loadDataWithBaseURL.
        mimeType = response.getMIMEType();
        encodingName = response.getEncodingName();
    }

    @SelectorTarget
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data) {
        connectionData.appendDataByReference(data);
    }

    @SelectorTarget
    public void connectionDidFinishLoading(NSURLConnection connection) {
        // An empty body loads nothing, and the view keeps whatever it was showing.
        if (connectionData.length() > 0) {
            // The library bytes go in front of the body, so they come before the page's own
            // content.
            NSMutableData jQueryPlusBody = NSMutableData.init();
            // Only a URL that asks for the library gets it before its page, and only then is it read.
            if (prependJQuery) {
                if (sJQueryLibData == null) {
                    sJQueryLibData = NSData.dataWithContentsOfStream(getContext().getResources()
                            .openRawResource(R.raw.jquery_plus_json));
                }
                jQueryPlusBody.appendDataByReference(sJQueryLibData);
            }
            jQueryPlusBody.appendDataByReference(connectionData);
            String jQueryPlusBodyString = jQueryPlusBody.toString();
            // Substitution runs on the combined text, so any markers in the library data are
            // replaced as well.
            if (!ignoreFragments) {
                jQueryPlusBodyString = stringWithFragmentSub(jQueryPlusBodyString);
            }
            // The requested absolute URL is the base, so relative references in the page resolve
            // against it.
            loadDataWithBaseURL(requestURL.absoluteString(),
                    jQueryPlusBodyString,
                    mimeType, encodingName, "http://www.studio.example/");
        }
    }

    @SuppressWarnings("unused")
    class TTRWebViewClient extends WebViewClient {
        private static final String TTR4CMD_EXECUTION_METHOD_ERROR =
                "This web page attempted to execute a command via an unsupported method.";
        private static final String TTR4CMD_NOT_SUPPORTED_ERROR =
                "This web page attempted to execute a command that is not supported.";

        // Used to drop the same command URL repeated within a short interval
        private String lastUrlString;
        private long lastUrlTime;

        /**
         * Navigations with the app's URL scheme are always consumed. Each one is offered to the
         * promo manager if it is a download URL, then to the generic command handler, and an error
         * dialog appears if neither accepts it. market: URLs open through an Intent, and every
         * other scheme returns false so the WebView loads it. The same URL string within 1000 ms
         * of the last accepted one is dropped; example: accepted at t=0, dropped at t=600, handled
         * at t=1200.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Log.d(TAG, "shouldOverrideUrlLoading: " + urlString);
            NSURL url = NSURL.URLWithString(urlString);
            if (url.scheme().equals(TTRAppDelegate.sharedDelegate().defaultURLScheme())) {
                long urlTime = System.currentTimeMillis();
                if (urlString.equals(lastUrlString) && urlTime - lastUrlTime < 1000) {
                    Log.e(TAG, "Dropped repeated navigation within 1000ms: " + urlString);
                } else {
                    lastUrlString = urlString;
                    lastUrlTime = urlTime;

                    boolean bHalt = false;
                    if (TTRAppDelegate.sharedDelegate().isDownloadURL(url)) {
                        // Removing "//download/" from the resource specifier leaves the track id
                        // that is passed to the promo manager.
                        String trackGUID = url.resourceSpecifier().replace("//download/", "");

                        if (TTRPromoManager.getInstance().testAndHandleTrackCmd(trackGUID, urlString, TTRWebView.this)) {
                            bHalt = true;
                        }
                    }
                    if (bHalt == false) {
                        if (!TTRAppDelegate.sharedDelegate().handleCommandURL(TTRWebView.this, url)) {
                            loadErrorPage(view, TTR4CMD_NOT_SUPPORTED_ERROR, urlString);
                        }
                    }
                }
                return true;
            } else if (url.scheme().equals("market")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                RootViewController.startActivity(intent);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (onPageFinishedListener != null) {
                onPageFinishedListener.onPageFinished(view, url);
            }
        }

        /**
         * Subresource loads with the ttr4cmd scheme only get the unsupported-method dialog;
         * commands run only through shouldOverrideUrlLoading.
         */
        @Override
        public void onLoadResource(WebView view, String urlString) {
            NSURL url = NSURL.URLWithString(urlString);
            if (url.scheme().equals("ttr4cmd")) {
                loadErrorPage(view, TTR4CMD_EXECUTION_METHOD_ERROR, urlString);
            }
        }

        /**
         * Shows a dialog on the current activity, with the URL as title and the message as text,
         * instead of loading a page; only OK closes it.
         */
        private void loadErrorPage(WebView view, final String err, final String urlString) {
            new AlertDialog.Builder(Activity.current())
                    .setTitle(urlString).setMessage(err).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null).create().show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "onReceivedError: Error #" + errorCode + " on " + failingUrl + ": " + description);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg,
                                       Message continueMsg) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
            Log.d(TAG, "onTooManyRedirects");
            // Sending continueMsg makes the WebView keep following redirects past its limit.
            continueMsg.sendToTarget();
        }
    }

    class TTRWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsTimeout() {
            Log.d(TAG, "onJsTimeout");
            return super.onJsTimeout();
        }

        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
            view.requestFocus();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog,
                                      boolean userGesture, Message resultMsg) {
            // Returning false means no new windows are opened.
            return false;
        }

        @Override
        public void onCloseWindow(WebView window) {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }     
        
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // The alert appears as a native dialog that only OK closes. confirm() lets the page's
            // script go on, and returning true tells the WebView the alert was handled.
            new AlertDialog.Builder(getContext())
                    .setTitle(url).setMessage(message).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .create().show();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            // Returning false here and in the next two handlers leaves these dialogs to the
            // WebView's default handling.
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return false;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            Log.d(TAG, "Exceeded database quota");
            /* Increase the quota to 1MB. */
            quotaUpdater.updateQuota(1000000L);
        }
    }

    /**
     * Backs window.ttrLocalStorage with an NSDictionary created along with the bridge, so each
     * view starts with empty storage. key(index) is not supported and throws.
     */
    static class TTRLocalStorageJavaScriptInterface {

        private final NSDictionary data;

        public TTRLocalStorageJavaScriptInterface() {
            super();
            data = new NSDictionary();
        }

        @SelectorTarget
        public int length() {
            return data.size();
        }

        @SelectorTarget
        public String key(int index) {
            throw new UnsupportedOperationException();
        }

        @SelectorTarget
        public Object getItem(String key) {
            return data.get(key);
        }

        @SelectorTarget
        public void setItem(String key, String data) {
            this.data.put(key, data);
        }

        @SelectorTarget
        public void removeItem(String key) {
            data.remove(key);
        }

        @SelectorTarget
        public void clear() {
            data.clear();
        }
    }

    /**
     * The map is static, so it is shared by every view. Access is synchronized because entries are
     * added by callers and results arrive on the bridge thread. remove() hands each key's callback
     * exactly one result and then forgets it.
     */
    static class TTREvalResultJavaScriptInterface {

        private static Map<String, Actionable<String>> resultActions =
                new HashMap<String, Actionable<String>>();

        public static void registerResultAction(String uuid,
                                                Actionable<String> action) {
            synchronized (resultActions) {
                resultActions.put(uuid, action);
            }
        }

        @SelectorTarget
        public void setResult(String uuid, String result) {
            synchronized (resultActions) {
                Actionable<String> action = resultActions.remove(uuid);
                action.action(result);
            }
        }
    }

    /**
     * Exposed to pages as window.game. Sizes are pixels divided by display density, truncated to
     * int; example: 1080 px at density 3.0 gives 360.
     */
    class TTRGameJavaScriptInterface {
        @SelectorTarget
        public int version() {
            // A constant that pages can read to check which version of the game interface they
            // have.
            return 1;
        }

        // WebView width/height in density independent pixels.
        @SelectorTarget
        public int viewWidth() {
            return (int) (TTRWebView.this.getWidth() / getContext().getResources().getDisplayMetrics().density);
        }

        @SelectorTarget
        public int viewHeight() {
            return (int) (TTRWebView.this.getHeight() / getContext().getResources().getDisplayMetrics().density);
        }

        // Screen width/height in density independent pixels.
        @SelectorTarget
        public int screenWidth() {
            return (int) (getContext().getResources().getDisplayMetrics().widthPixels / getContext().getResources().getDisplayMetrics().density);
        }

        @SelectorTarget
        public int screenHeight() {
            return (int) (getContext().getResources().getDisplayMetrics().heightPixels / getContext().getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Called from TTRWebViewClient.onPageFinished with the same view and URL whenever a listener
     * is set.
     */
    public interface OnPageFinishedListener {
        void onPageFinished(WebView view, String url);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
        this.onPageFinishedListener = onPageFinishedListener;
    }
}
