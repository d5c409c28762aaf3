/*
 * Shows a check-in promo screen whose button sets the promo venue matched to the track id and
 * starts the check-in authorization. The static callbacks venueMatched and noVenueMatched report
 * the outcome. A match records the track as unlocked, closes the screen and runs the stored
 * command URL, while no match shows an error dialog and leaves the screen open for another try. As
 * on the download promo screen, track data, web view and parent activity are held in static
 * fields.
 */
package com.zaldetia.taptapcore.frontend.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class TTRPromoCheckinActivity extends com.dratefen.android.Activity {
  public static final String EXTRA_TRACK_ID = "com.zaldetia.taptapcore.frontend.commonviews.extra.ID";
  public static final String EXTRA_TRACK_URL = "com.zaldetia.taptapcore.frontend.commonviews.extra.URL";
  public static final String EXTRA_TRACK_WV = "com.zaldetia.taptapcore.frontend.commonviews.extra.WebView";

  static String track_url = null;
  static Handler handler = null;
  static TTRWebView webView = null;
  /**
   * Blocks a second authorize while one is pending; cleared by each callback and by finishCheckin.
   */
  static boolean authorizing = false;
  static boolean isCmdAct = false;
  static String track_id = "";
  private static TTRPromoCheckinActivity instance = null;
  private static android.app.Activity parentActivity = null;
  Button checkinButton = null;
  ViewGroup viewRoot = null;

  public static void setParentAct(android.app.Activity act) {
    TTRPromoCheckinActivity.parentActivity = act;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TTRPromoCheckinActivity.instance = this;
    // Each extra replaces the stored value only when present, so values can carry over from an
    // earlier launch.
    String temp = (String) this.getIntent().getSerializableExtra(TTRPromoCheckinActivity.EXTRA_TRACK_ID);
    if (temp != null) {
      TTRPromoCheckinActivity.track_id = temp;
    }
    temp = (String) this.getIntent().getSerializableExtra(TTRPromoCheckinActivity.EXTRA_TRACK_URL);
    if (temp != null) {
      TTRPromoCheckinActivity.track_url = temp;
    }
    // No web view means the screen came from the command activity, which is killed after a
    // successful match.
    TTRPromoCheckinActivity.isCmdAct = TTRPromoCheckinActivity.webView == null;

    this.setContentView(R.layout.promo_checkin_view);

    this.checkinButton = (Button) this.findViewById(R.id.checkin_button);
    this.viewRoot = (ViewGroup) this.checkinButton.getParent();

    if (this.viewRoot != null) {
      // If there is no bitmap, the layout keeps its own background.
      Bitmap bg = TTRPromoManager.getInstance().getBG(2);
      if (bg != null) {
        BitmapDrawable bmpDraw = new BitmapDrawable(this.getResources(), bg);
        this.viewRoot.setBackgroundDrawable(bmpDraw);
      }
    }
    TTRPromoCheckinActivity.handler = new Handler(this.getMainLooper());

    this.checkinButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // Repeated taps during authorization are ignored until a callback resets the flag.
        if (!TTRPromoCheckinActivity.authorizing) {
          TTRPromoCheckinActivity.authorizing = true;
          FourSquareManager.getInstance().setPromoVenue(
              TTRPromoManager.getInstance().getCheckinMatch(TTRPromoCheckinActivity.track_id));
          FourSquareManager.getInstance().authorize();

        }

      }
    });

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    TTRPromoCheckinActivity.instance = null;
  }

  /**
   * The flag is cleared even when no screen is alive. The work is posted to the main handler, and
   * instance is checked again inside because the activity may be destroyed before the runnable
   * runs.
   */
  public static void venueMatched() {
    TTRPromoCheckinActivity.authorizing = false;
    if (TTRPromoCheckinActivity.instance != null) {
      TTRPromoCheckinActivity.handler.post(new Runnable() {
        public void run() {
          if (TTRPromoCheckinActivity.instance != null) {
            // Order: save the auth, finish, restore the parent as current, run the command URL,
            // then kill the command activity if it was the opener.
            TTRPromoManager.getInstance().saveFourSquareTrackAuth(TTRPromoCheckinActivity.track_id);
            TTRPromoCheckinActivity.instance.finish();
            if (TTRPromoCheckinActivity.parentActivity != null) {
              com.dratefen.android.Activity.setCurrent(TTRPromoCheckinActivity.parentActivity);
            }
            TTRAppDelegate.sharedDelegate().handleCommandURL(TTRPromoCheckinActivity.webView,
                NSURL.URLWithString(TTRPromoCheckinActivity.track_url));
            if (TTRPromoCheckinActivity.isCmdAct) {
              TTRCmdActivity.killCmdActivity();
            }
          }
        }
      });
    }
  }

  /**
   * The flag is cleared so the user can tap again after dismissing the dialog; the screen stays
   * open.
   */
  public static void noVenueMatched() {
    TTRPromoCheckinActivity.authorizing = false;
    if (TTRPromoCheckinActivity.instance != null) {
      TTRPromoCheckinActivity.handler.post(new Runnable() {
        public void run() {
          if (TTRPromoCheckinActivity.instance != null) {
            AlertDialog.Builder bldr = new AlertDialog.Builder(TTRPromoCheckinActivity.instance);

            bldr.setTitle(R.string.promo_checkin_error_title);
            // The dialog body is built by the promo manager from the track id and the localized
            // template.
            bldr.setMessage(TTRPromoManager.getInstance().formatCheckinError(TTRPromoCheckinActivity.track_id,
                TTRPromoCheckinActivity.instance.getString(R.string.promo_checkin_error_body)));
            bldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            bldr.show();
          }
        }
      });
    }
  }

  /**
   * Closes the screen without recording an unlock and resets the guard; it does nothing when no
   * screen is alive.
   */
  public static void finishCheckin() {
    if (TTRPromoCheckinActivity.instance != null) {

      TTRPromoCheckinActivity.authorizing = false;
      TTRPromoCheckinActivity.instance.finish();
      TTRPromoCheckinActivity.instance = null;
    }
  }

  public static void setWebView(TTRWebView webView) {
    TTRPromoCheckinActivity.webView = webView;
  }
}
