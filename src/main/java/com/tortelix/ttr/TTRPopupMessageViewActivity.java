/*
 * Shows a queue of post-game messages one at a time in a transparent web view and publishes
 * entries typed "Facebook" as feed posts. onCreate splits the incoming list into the queue to
 * show, which drops Facebook entries when an "html" entry exists, and a static list of all
 * Facebook entries that getMsg returns. onStart sets the static showing flag, removes Facebook
 * entries when the user is not logged in, and shows the first entry. dismissView advances the
 * queue and finishes the activity when it is empty, and dismissCurrentView lets other code advance
 * whichever popup is in front.
 */
package com.tortelix.ttr;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSDictionary;
import com.quaredor.orbital.java.strings.StringUtil;
import com.zaldetia.taptapcore.facebook.FacebookConnectController;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptaprevenge4.R;

import java.util.ArrayList;
import java.util.List;

public class TTRPopupMessageViewActivity extends Activity {

    private List<NSDictionary> messages;
    /**
     * Static, so it outlives the activity; each onCreate replaces it.
     */
    private static List<NSDictionary> savedMessages;

    private TTRWebView webView;

    /**
     * Static and shared by all instances; true from onStart until onStop.
     */
    private static boolean showing = false;

    public static boolean isVisible() {
        return showing;
    }

    public static final String EXTRA_MESSAGES = "com.tortelix.ttr.extras.EXTRA_MESSAGES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_message_view);

        webView = (TTRWebView) findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes only move events, so the page cannot be dragged or scrolled while taps
                // still reach it.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        Intent intent = getIntent();
        List<NSDictionary> postGameMessages = (List<NSDictionary>) intent.getSerializableExtra(EXTRA_MESSAGES);
        // Both lists come from the original extras, so savedMessages keeps Facebook entries even
        // when they were left out of the queue.
        messages = removeFacebookMessagesIfEOGInterstitialExists(postGameMessages);
        savedMessages = collectFacebookMessages(postGameMessages);
    }

    @Override
    protected void onStart() {
        super.onStart();
        showing = true;
        displayMessages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        showing = false;
    }

    public static List<NSDictionary> getMsg() {
        return savedMessages;
    }

    /**
     * When an entry typed "html" is present, the result drops every entry typed "Facebook"
     * (case-insensitive); the rest keep their order.
     */
    private List<NSDictionary> removeFacebookMessagesIfEOGInterstitialExists(List<NSDictionary> postGameMessages) {
        List<NSDictionary> retVal = new ArrayList<NSDictionary>();
        boolean interstitialExists = false;
        for (NSDictionary d : postGameMessages) {
            String type = d.stringForKey("type");
            if ("html".equalsIgnoreCase(type)) {
                interstitialExists = true;
                break;
            }
        }

        // For example, types [html, Facebook, Level] give [html, Level], while a list without
        // "html" is copied unchanged.
        for (NSDictionary d : postGameMessages) {
            String type = d.stringForKey("type");
            if (interstitialExists && "Facebook".equalsIgnoreCase(type)) {
                continue;
            }

            retVal.add(d);
        }

        return retVal;
    }

    private List<NSDictionary> collectFacebookMessages(List<NSDictionary> postGameMessages) {
        List<NSDictionary> retVal = new ArrayList<NSDictionary>();
        for (NSDictionary d : postGameMessages) {
            String type = d.stringForKey("type");
            if ("Facebook".equalsIgnoreCase(type))
                retVal.add(d);
        }

        return retVal;
    }

    /**
     * Handles the head of the queue and then removes it. "Error" and "Level" are matched
     * case-sensitively and load their "html" value, and nothing is loaded when that value is
     * empty. A Facebook entry is published only for a logged-in user, and the publish completion
     * calls dismissView. Entries of other types are removed without loading anything.
     */
    private void displayNextTitleAndMessage() {
        if (messages.size() > 0) {
            showing = true;
            NSDictionary currentDic = messages.get(0);

            String type = currentDic.stringForKey("type");
            if ("Error".equals(type) ||
                    "Level".equals(type)) {
                String m = currentDic.stringForKey("html");
                if (!StringUtil.isNullOrEmpty(m)) {
                    webView.loadDataWithBaseURL(null, m, "text/html", "utf-8", null);
                }
            } else if ("Facebook".equalsIgnoreCase(type)) {
                FacebookConnectController facebookController = FacebookConnectController.controller();

                if (facebookController.connectState() == FacebookConnectController.FBConnectState.UserLoggedInLast) {
                    facebookController.publishFeed(this, currentDic, new FacebookConnectController.OnDoneListener() {
                        public void onDone() {
                            dismissView();
                        }
                    });
                }
            }
            // Removing the head after handling it lets the next dismissView move on to the
            // following entry.
            messages.remove(0);
        } else {
            dismissView();
        }
    }

    /**
     * Shows the next queued entry, or finishes the activity once the queue is empty.
     */
    public void dismissView() {
        if (messages.size() > 0) {
            displayNextTitleAndMessage();
        } else {
            finish();
        }
    }

    private void displayMessages() {
        FacebookConnectController facebookController = FacebookConnectController.controller();
        if (facebookController.connectState() != FacebookConnectController.FBConnectState.UserLoggedInLast) {
            for (int i = 0; i < messages.size(); ++i) {
                NSDictionary d = messages.get(i);
                String type = d.stringForKey("type");
                if ("Facebook".equalsIgnoreCase(type)) {
                    // Decrementing i after the removal re-checks the slot that the next entry
                    // shifted into; for [Facebook, Facebook, Level] both Facebook entries are
                    // removed.
                    messages.remove(i--);
                }
            }
        }
        displayNextTitleAndMessage();
    }

    /**
     * Acts only when the current foreground activity is this popup, and does nothing otherwise.
     */
    public static void dismissCurrentView() {
        Activity activity = Activity.current();
        if (activity instanceof TTRPopupMessageViewActivity) {
            ((TTRPopupMessageViewActivity) activity).dismissView();
        }
    }
}
