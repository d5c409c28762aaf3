/*
 * Shows the main settings screen. It is a list whose fixed header rows hold a banner, a section
 * title, a push on/off checkbox, a quiet-time row and an app section title, followed by one row
 * per app from RelierListAdapter. onCreate builds the headers and then sets the adapter; refresh
 * re-reads the adapter and runs again on every resume. The push checkbox and the quiet-time row
 * both work through the shared preferences held by UAShared: togglePush writes the push flag, and
 * a listener registered in setupQuietTime and removed in onDestroy redraws the quiet-time text.
 * Tapping an app row opens PushSettingsActivity for that package, and the options menu opens an
 * About dialog or, when Config.debug is set, DebugActivity.
 */
package com.urbanairship.airmail;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.urbanairship.Logger;

import java.text.DateFormat;
import java.util.Date;

public class MainListActivity extends ListActivity {

    /**
     * Push on/off header row; togglePush reads its two text views, so this must be inflated before
     * togglePush is first called.
     */
    public View pushEnabledView;
    public UAShared mixin = UAShared.get();
    /**
     * Supplies the per-app rows below the headers; refresh and onListItemClick both read its
     * count.
     */
    public RelierListAdapter adapter = new RelierListAdapter(this);
    /**
     * Menu item ids compared in onOptionsItemSelected; the About item is always added, the Debug
     * item only when Config.debug is set.
     */
    public int MENU_DEBUG = 0;
    public int MENU_ABOUT = 1;
    public int UPDATE_QUIET_TIME = 1;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that setupQuietTime
     * registered; it stays null until then.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener sharedPrefListener = null;

    @Override
  public void onCreate(Bundle icicle) {
      this.setTitle(R.string.airmail_settings);
    super.onCreate(icicle);
    setContentView(R.layout.main);

    // One typeface loaded from the app assets is shared by all header titles below.
    Typeface museo = Typeface.createFromAsset(this.getAssets(), "fonts/museo.ttf");

    // Set up the header view for the app list
    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The two section titles reuse one layout; each inflate gives a separate view whose text is
    // set below.
    View myAppsHeaderView = inflater.inflate(R.layout.list_header, null);
    View prefsHeaderView = inflater.inflate(R.layout.list_header, null);
    View uaHeaderView = inflater.inflate(R.layout.ua_header, null);
    TextView appsTv = (TextView)myAppsHeaderView.findViewById(R.id.header_text);
    appsTv.setTypeface(museo);
    appsTv.setText(R.string.app_settings);

    TextView prefsTv = (TextView)prefsHeaderView.findViewById(R.id.header_text);
    prefsTv.setTypeface(museo);
    prefsTv.setText(R.string.pref_settings);

    TextView airmailTv = (TextView)uaHeaderView.findViewById(R.id.airmail);
    airmailTv.setTypeface(museo);
    TextView byUA = (TextView)uaHeaderView.findViewById(R.id.urbanairship);
    byUA.setTypeface(museo);

    Display display = getWindowManager().getDefaultDisplay(); 
    // On displays narrower than 320 pixels the byline is hidden; INVISIBLE keeps its space, so the
    // banner layout does not shift.
    if (display.getWidth() < 320) {
      byUA.setVisibility(View.INVISIBLE);
    }

    // Set up the push enabled header view
    pushEnabledView = inflater.inflate(R.layout.notification_enabled_header, null);
    final CheckBox enabledView = (CheckBox)pushEnabledView.findViewById(R.id.push_enabled);
    // Called with the stored value, so here it only sets the texts; togglePush writes a preference
    // only when the value differs.
    togglePush(mixin.pushEnabled());
    enabledView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The checkbox has already flipped when the click arrives, so isChecked is the new state;
        // refresh then re-evaluates the no-apps notice, which depends on the push flag.
        togglePush(enabledView.isChecked());
        refresh();
      }
    });
    enabledView.setChecked(mixin.pushEnabled());

    // Lets focusable widgets inside rows, such as the header checkbox, take focus and clicks.
    this.getListView().setItemsCanFocus(true);
    // Headers appear in the order added: banner, preferences title, push row, quiet-time row, then
    // the app section title, five in all. Passing false marks them not selectable, so the list
    // treats them as disabled items.
    this.getListView().addHeaderView(uaHeaderView, null, false);
    this.getListView().addHeaderView(prefsHeaderView, null, false);
    this.getListView().addHeaderView(pushEnabledView, null, false);

    // Set up the quiet time header view
    View quietTimeView = inflater.inflate(R.layout.quiet_time_header, null);
    this.getListView().addHeaderView(quietTimeView, null, false);

    // App settings header
    this.getListView().addHeaderView(myAppsHeaderView, null, false);

    // Runs after the headers are in place, so the no-apps notice reflects the adapter's first
    // load.
    refresh();

    // set up the quiet time list header view and refresh the data
    setupQuietTime(quietTimeView);
    updateQuietTimeStatus();
    
    // The RelierListAdapter populates the rest of the activity
    this.setListAdapter(adapter);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-reads the app list each time the screen returns, for example after PushSettingsActivity
    // closes.
    refresh();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in setupQuietTime.
    mixin.prefs().unregisterOnSharedPreferenceChangeListener(sharedPrefListener);
  }

  public void refresh() {
    adapter.refresh();
    TextView noAppView = (TextView)findViewById(R.id.no_apps);
    // The no-apps notice shows only when push is on and no app rows exist; with push off it stays
    // hidden even on an empty list.
    if (adapter.getCount() == 0 && mixin.pushEnabled()) {
      noAppView.setVisibility(View.VISIBLE);
    } else {
      noAppView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (Config.debug) {
      menu.add(0, MENU_DEBUG, 0, "Debug");
    }
    menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.ic_menu_info_details);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = true;
    int id = item.getItemId();
    if (id == MENU_DEBUG) {
      showDebug();
    }
    else if (id == MENU_ABOUT) {
      showAbout();
    }
    else
      success = false;
    // Returning false for an unknown id leaves the item to the platform's default handling.
    return success;
  }

  @Override
  public void onListItemClick(ListView l, View v, int pos, long id) {
    Logger.debug("clicked on view at pos: " + pos);
    // With no app rows there is nothing to open.
    if (adapter.getCount() == 0) {
      return;
    }

    int headerCount = getListView().getHeaderViewsCount();
    int i = 0;
    if (pos < headerCount) {
      i = pos;
    } else {
      // Converts a list position to an adapter index by removing the header rows: with the five
      // headers added in onCreate, position 5 becomes app 0 and position 7 becomes app 2.
      i = pos - headerCount;
    }
    
    Intent i1 = new Intent();
    // PushSettingsActivity reads this package_name extra to load the same app's settings.
    i1.putExtra("package_name", ((Relier)getListAdapter().getItem(i)).pkgName);
    i1.setClassName(this.getPackageName(), PushSettingsActivity.class.getName());
    startActivity(i1);
  }

    /**
     * Sets the header texts for the given state and stores it under UA.PUSH_ENABLED.
     */
    public void togglePush(Boolean enabled) {
        TextView enabledText = (TextView)pushEnabledView.findViewById(R.id.push_enabled_text);
        TextView enabledDetails = (TextView)pushEnabledView.findViewById(R.id.push_detail_text);
        if (enabled) {
            enabledText.setText(getString(R.string.push_enabled));
            enabledDetails.setText(getString(R.string.push_enabled_detail));
        } else {
            enabledText.setText(getString(R.string.push_disabled));
            enabledDetails.setText(getString(R.string.push_disabled_detail));
        }
        // Writing only on a change skips a commit when the stored value already matches; commit
        // writes synchronously.
        if (enabled != mixin.pushEnabled()) {
            mixin.prefs()
                    .edit()
                    .putBoolean(UA.PUSH_ENABLED, enabled)
                    .commit();
        }
    }

    /**
     * The row and its menu control both open QuietTimeActivity. The listener reacts to the
     * UAQuietTime keys, which QuietTimeActivity writes in onStop.
     */
    public void setupQuietTime(View root) {
        View.OnClickListener quietTime = new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(
                        new Intent().setClassName(MainListActivity.this.getPackageName(),
                                QuietTimeActivity.class.getName()));
            }
        };

    	root.findViewById(R.id.quiet_time_layout).setOnClickListener(quietTime);
    	root.findViewById(R.id.quiet_time_menu).setOnClickListener(quietTime);

        sharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// The switch and each hour and minute key refresh the text.
				if (key != null && key.startsWith("UAQuietTime")) {
					updateQuietTimeStatus();
				}
			}
		};

        mixin.prefs().registerOnSharedPreferenceChangeListener(this.sharedPrefListener);
    }

    /**
     * Fills the quiet-time row's detail text from the shared settings; it runs at startup and
     * again whenever a UAQuietTime key changes.
     */
    public void updateQuietTimeStatus() {
    	TextView quietTimeStatus = (TextView)findViewById(R.id.quiet_detail_text);
    	if (mixin.quietTimeEnabled()) {
            // The time format follows the device's 12- or 24-hour setting, so a 22:00 start shows,
            // for example, as 10:00 PM on a 12-hour device.
            DateFormat formatter = android.text.format.DateFormat.getTimeFormat(this);
    		// Index 0 is the start and index 1 the end of the interval.
    		Date[] interval = mixin.quietTimeInterval();
    		Date startDate = interval[0];
    		Date endDate = interval[1];
    		
	    	String startString = formatter.format(startDate);
	    	String endString = formatter.format(endDate);
	    	
	    	quietTimeStatus.setText(String.format("Enabled from %s to %s", startString, endString));
    	} else {
    		quietTimeStatus.setText(getString(R.string.quiet_time_disabled));
    	}
    }

    /**
     * Only plays the animation resource; the view's visibility is not changed.
     */
    public void fadeOut(View view) {
    	view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
    }
    
    public void fadeIn(View view) {
    	view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    }

  /**
   * Builds and shows the About dialog. Its neutral button closes it and opens a second dialog with
   * device details; its positive button just closes it.
   */
  public void showAbout() {
    // inflate the view
    LayoutInflater inflater = getLayoutInflater();
    ViewGroup aboutView = (ViewGroup)inflater.inflate(R.layout.about,
        (ViewGroup) findViewById(R.id.layout_root));
    TextView description = (TextView)aboutView.findViewById(R.id.app_description);
    description.setText(R.string.app_description);

    // Generate the dialog box
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(R.drawable.icon)

    .setTitle(getString(R.string.app_name) + " " + "2.0.8")
    .setCancelable(true)
    .setView(aboutView)
    .setInverseBackgroundForced(true)
    .setNeutralButton(getString(R.string.device_info),
                      new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface dialog,
                          @SuppressWarnings("unused") final int id)
      {
         // On clicking the neutral button, a device info
         // popup should pop up with a hopefully helpful
         // debugging information for the user.
         dialog.cancel();

         // inflate the view
         LayoutInflater inflater = MainListActivity.this.getLayoutInflater();
         ViewGroup infoView =
             (ViewGroup) inflater.inflate(R.layout.info,
                                          (ViewGroup) MainListActivity.this.findViewById(R.id.layout_root));

         // Generate the dialog box
         AlertDialog.Builder builder =
             new AlertDialog.Builder(MainListActivity.this);

         builder.setIcon(R.drawable.icon)
             .setTitle(MainListActivity.this.getString(R.string.app_name) + " " + "2.0.8")
             .setCancelable(true)
             .setView(infoView)
             .setInverseBackgroundForced(true)
             .setPositiveButton(MainListActivity.this.getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                  public void onClick(final DialogInterface dialog,
                                                      @SuppressWarnings("unused") final int id) {
                                    dialog.cancel();
                                  }
                                });

         ConnectivityManager connectivity = (ConnectivityManager) MainListActivity.this.
             getSystemService(Context.CONNECTIVITY_SERVICE);
         // Read once when the info dialog opens, so the shown network type does not update while
         // the dialog stays open.
         NetworkInfo net = connectivity.getActiveNetworkInfo();

         ((TextView) infoView.findViewById(R.id.os_ver)).
             setText(Build.VERSION.RELEASE);
         Logger.debug("OS Version: " + Build.VERSION.RELEASE);

         ((TextView) infoView.findViewById(R.id.amcp_ver)).
             setText("2.0.8");
         Logger.debug("AMCP Version: " + "2.0.8");

         TextView apid = ((TextView) infoView.findViewById(R.id.apid));
         Logger.debug("APID: " + MainListActivity.this.mixin.pushId());
         apid.setText(MainListActivity.this.mixin.pushId());
         // Tapping the push id copies it to the clipboard and confirms with a short toast.
         apid.setOnClickListener(new View.OnClickListener() {
           public void onClick(View arg0) {
             ClipboardManager clipboard = (ClipboardManager)
              getSystemService(Context.CLIPBOARD_SERVICE);
             clipboard.setText(MainListActivity.this.mixin.pushId());

             Toast toast = Toast.makeText(
                 MainListActivity.this, getString(R.string.text_copied), Toast.LENGTH_SHORT);
             toast.show();
           }
         });

         ((TextView) infoView.findViewById(R.id.device_model)).
             setText(Build.MODEL);
         Logger.debug("Device Model: " + Build.MODEL);

         ((TextView) infoView.findViewById(R.id.build_type)).
             setText(Build.TYPE);
         Logger.debug("Device Type: " + Build.TYPE);

         // no active network when offline
         String networkType = net != null ? net.getTypeName() : "none";
         ((TextView) infoView.findViewById(R.id.network_type)).
             setText(networkType);
         Logger.debug("Network Type: " + networkType);

         AlertDialog alert = builder.create();
         // Both dialogs can also be dismissed by touching outside them.
         alert.setCanceledOnTouchOutside(true);
         alert.show();
      }
    })

    .setPositiveButton(getString(R.string.close),
                       new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface dialog,
                          @SuppressWarnings("unused") final int id)
      {
        dialog.cancel();
      }
    });

    AlertDialog alert = builder.create();
    alert.setCanceledOnTouchOutside(true);
    alert.show();
  }

  /**
   * Reachable only from the Debug menu item, which exists only when Config.debug is set.
   */
  public void showDebug() {
    this.startActivity(new Intent().setClassName(this.getPackageName(),
                                                 DebugActivity.class.getName()));
  }
}
