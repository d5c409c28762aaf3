/*
 * Shows a promo download button over a promo background. Tapping it opens the download link in an
 * external viewer, and returning to this screen records the track as unlocked, closes it and runs
 * the stored command URL. Track id, link and URL come from intent extras, while the web view and
 * parent activity come from static setters called beforehand. All of these live in static fields,
 * so they outlast any single instance.
 */
package com.zaldetia.taptapcore.frontend.live;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dratefen.ios.foundation.NSURL;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.home.TTRCmdActivity;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptaprevenge4.R;

public class TTRPromoAppActivity extends com.dratefen.android.Activity {
  public static final String EXTRA_TRACK_ID = "com.zaldetia.taptapcore.frontend.commonviews.extra.ID";
  public static final String EXTRA_TRACK_DL = "com.zaldetia.taptapcore.frontend.commonviews.extra.DLLink";
  public static final String EXTRA_TRACK_URL = "com.zaldetia.taptapcore.frontend.commonviews.extra.URL";
  public static final String EXTRA_TRACK_WV = "com.zaldetia.taptapcore.frontend.commonviews.extra.WebView";

  /**
   * This state is shared across launches: an extra missing from a new intent leaves the value from
   * the previous launch in place.
   */
  static String track_url = null;
  static Handler handler = null;
  static TTRWebView webView = null;
  static String downloadLink = "";
  static boolean isCmdAct = false;
  static String track_id = "";
  static boolean linkPressed = false;
  private static TTRPromoAppActivity instance = null;
  private static android.app.Activity parentActivity = null;
  Button downloadButton = null;
  ViewGroup viewRoot = null;

  public static void setParentAct(android.app.Activity act) {
    TTRPromoAppActivity.parentActivity = act;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Cleared on each create so a tap from an earlier instance cannot trigger the unlock.
    TTRPromoAppActivity.linkPressed = false;
    TTRPromoAppActivity.instance = this;
    String temp = (String) this.getIntent().getSerializableExtra(TTRPromoAppActivity.EXTRA_TRACK_ID);
    if (temp != null) {
      TTRPromoAppActivity.track_id = temp;
    }
    temp = (String) this.getIntent().getSerializableExtra(TTRPromoAppActivity.EXTRA_TRACK_DL);
    if (temp != null) {
      TTRPromoAppActivity.downloadLink = temp;
    }
    temp = (String) this.getIntent().getSerializableExtra(TTRPromoAppActivity.EXTRA_TRACK_URL);
    if (temp != null) {
      TTRPromoAppActivity.track_url = temp;
    }

    // With no web view set, the screen counts as opened from the command activity, which is killed
    // after the command runs.
    TTRPromoAppActivity.isCmdAct = TTRPromoAppActivity.webView == null;
    this.setContentView(R.layout.promo_download_view);

    this.downloadButton = (Button) this.findViewById(R.id.app_button);
    this.viewRoot = (ViewGroup) this.downloadButton.getParent();

    if (this.viewRoot != null) {
      // If there is no bitmap, the layout keeps its own background.
      Bitmap bg = TTRPromoManager.getInstance().getBG(3);
      if (bg != null) {
        BitmapDrawable bmpDraw = new BitmapDrawable(this.getResources(), bg);
        this.viewRoot.setBackgroundDrawable(bmpDraw);
      }
    }
    TTRPromoAppActivity.handler = new Handler(this.getMainLooper());

    this.downloadButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // A null or empty link does nothing, so linkPressed stays false and onResume skips the
        // unlock.
        if (TTRPromoAppActivity.downloadLink != null && TTRPromoAppActivity.downloadLink.length() > 0) {
          TTRPromoAppActivity.linkPressed = true;
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TTRPromoAppActivity.downloadLink));
          // Launched from the base class's current activity; the result is ignored by the empty
          // onActivityResult.
          com.dratefen.android.Activity.current().startActivityForResult(intent, 0);
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only a tap sets the flag, and it is cleared first, so the unlock runs once per tap rather
    // than on every resume.
    if (TTRPromoAppActivity.linkPressed) {
      TTRPromoAppActivity.linkPressed = false;
      // Posted to the main looper, so it runs after onResume returns. Order matters: save the
      // auth, finish, make the parent current, run the command URL, then kill the command activity
      // if needed.
      TTRPromoAppActivity.handler.post(new Runnable() {
        public void run() {
          TTRPromoManager.getInstance().saveAppTrackAuth(TTRPromoAppActivity.track_id);
          TTRPromoAppActivity.this.finish();
          if (TTRPromoAppActivity.parentActivity != null) {
            com.dratefen.android.Activity.setCurrent(TTRPromoAppActivity.parentActivity);
          }
          TTRAppDelegate.sharedDelegate().handleCommandURL(TTRPromoAppActivity.webView,
              NSURL.URLWithString(TTRPromoAppActivity.track_url));
          if (TTRPromoAppActivity.isCmdAct) {
            TTRCmdActivity.killCmdActivity();
          }
        }
      });
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    TTRPromoAppActivity.instance = null;
  }

  /**
   * Lets other code close the screen without recording an unlock; it does nothing when no instance
   * is alive.
   */
  public static void finishAppDownloadAct() {
    if (TTRPromoAppActivity.instance != null) {
      TTRPromoAppActivity.instance.finish();
      TTRPromoAppActivity.instance = null;
    }
  }

  public static void setWebView(TTRWebView webView) {
    TTRPromoAppActivity.webView = webView;
  }
}
