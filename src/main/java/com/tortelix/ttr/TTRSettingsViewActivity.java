/*
 * Shows the app's settings screen from the preferences XML, stored under the same
 * shared-preferences name that NSUserDefaults uses, and attaches behaviour to single entries.
 * onCreate loads the XML before the hook methods run, because they look entries up by key.
 * Developer entries get version labels, a force-quit action and live summaries for text fields.
 * The profile entry and the dialog handlers either warn when there is no Internet connection or
 * pass a command URL to the app delegate. Ad views follow the activity's pause, resume and destroy
 * calls, and each resume refreshes the audio calibration summary.
 */
package com.tortelix.ttr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.PreferenceActivity;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.quaredor.orbital.java.strings.StringUtil;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.Tapplication;
import com.zaldetia.taptapcore.TTRPreprocessor;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadableItem;
import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.zaldetia.taptapcore.frontend.store.TTRStore;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptapcore.LiveDownloadCache;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.widget.AudioCalibrationPreference;
import com.tortelix.ttr.widget.DynamicDialogPreference;
import com.tortelix.ttr.widget.TAPAdView;

import java.util.List;

public class TTRSettingsViewActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_view);
    // This must be set before addPreferencesFromResource so that the inflated preferences read and
    // write the same store that NSUserDefaults uses.
    getPreferenceManager().setSharedPreferencesName(
        NSUserDefaults.standardUserDefaults().getSharedPreferencesName());
    addPreferencesFromResource(R.xml.preferences);
    
    // Both hooks call findPreference, so they must run after addPreferencesFromResource has added
    // the entries.
    hookDeveloper();
    hookEditProfile();
      
    TAPAdView.initAds(this);
    
  }
  
  @Override
  public String group() {
    return "Options";
  }
  
  private void hookDeveloper() {
    PreferenceScreen developer = (PreferenceScreen) findPreference(
        "prefs_developer");
    
    // Only show developer options if enabled.
    if (!TTRPreprocessor.useDeveloperOptions()) {
      // Removing the screen only detaches it from the root, and the developer reference stays
      // usable, so the wiring below still runs on the hidden screen.
      getPreferenceScreen().removePreference(developer);
    }

    developer.findPreference("prefs_force_quit").setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          public boolean onPreferenceClick(Preference preference) {
            finish();
            // finish() alone would leave the process running, so the activity's own pid is killed
            // right after it.
            android.os.Process.killProcess(android.os.Process.myPid());
  
            return false;
          }
        });
    
    String versionName;
    // If the package lookup fails, both labels read "Unknown": versionNumber keeps this default
    // and the catch assigns versionName.
    String versionNumber = "Unknown";
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(
          getPackageName(), 0);
      versionName = packageInfo.versionName;
      versionNumber = String.valueOf(packageInfo.versionCode);
    } catch (PackageManager.NameNotFoundException ex) {
      versionName = "Unknown";
    }
    developer.findPreference("version_name").setTitle(versionName);
    developer.findPreference("version_number").setTitle(versionNumber);
    // This label is looked up on the root screen, not on developer, so it is set even when the
    // developer screen was removed; a versionName of 2.1 and a versionCode of 42 show as "v. 2.1
    // (42)".
    findPreference("app_version_name").setTitle("v. " + versionName + " ("+versionNumber+")");
    
    hookEditTextPreferences(developer);
  }
  
  /**
   * Walks the group depth-first and recurses into nested groups, so every EditTextPreference below
   * root shows its stored value as its summary and keeps that summary current when the value
   * changes.
   */
  private void hookEditTextPreferences(PreferenceGroup root) {
    for (int i = 0; i < root.getPreferenceCount(); ++i) {
      Preference preference = root.getPreference(i);
      
      if (preference instanceof EditTextPreference) {
        // Reads the stored string straight from shared preferences, and a missing key gives null,
        // which shows as <Not Set>.
        updateSummary(
            preference, preference.getSharedPreferences().getString(
                preference.getKey(), null));
        preference.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
              public boolean onPreferenceChange(Preference preference,
                  Object newValue) {
                updateSummary(preference, (String) newValue);
                // The listener runs before the new value is stored, so the summary is taken from
                // newValue, and returning true lets the save go ahead.
                return true;
              }
            });
      } else if (preference instanceof PreferenceGroup) {
        hookEditTextPreferences((PreferenceGroup) preference);
      }
    }
  }

  /**
   * Null and empty strings both show the placeholder, so clearing a field brings back <Not Set>.
   */
  private void updateSummary(Preference preference, String string) {
    preference.setSummary(
        StringUtil.isNullOrEmpty(string) ? "<Not Set>" : string);
  }
  
  private void hookEditProfile() {
    PreferenceScreen editProfile = 
        (PreferenceScreen)findPreference("prefs_edit_profile");
    editProfile.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          public boolean onPreferenceClick(Preference preference) {
            editProfile();
            // Returning true marks the click as handled.
            return true;
          }
        });
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    TAPAdView.onPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    TAPAdView.onDestroy(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    TAPAdView.onResume(this);
    
    // Each time the activity resumes, update the summary for audio
    // calibration.
    Preference calibration = findPreference("kTTRAudioOffsetMS");
    ((AudioCalibrationPreference)calibration).updateAfterCalibration();
  }
  
  @SelectorTarget
  public void restorePurchasedTracks(DynamicDialogPreference source,
      DialogInterface dialog, Integer index) {
    // verifyPurchases runs before the button is checked, so it runs for any button of the dialog.
    TTRStore.instance().verifyPurchases();
    // index holds a DialogInterface button constant, and only the positive button continues.
    if (index == DialogInterface.BUTTON_POSITIVE) {
      if (DMOReachability.sharedReachability().internetConnectionStatus() ==
          DMONetworkStatus.NotReachable) {
        new AlertDialog.Builder(this)
            .setTitle("Connection Required")
            .setMessage("An Internet connection is required to restore " +
                "your purchased tracks.")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
      } else {
        // The wait message stays up until setTrackInfos dismisses it, which it does on each of its
        // return paths.
        Tapplication.displayNetworkWaitMessage("Loading");
        // Requests the purchased songs, with this object and the key "trackInfos", which pairs
        // with setTrackInfos below.
        TTRConnection.connection().sendAllPurchasedSongsToAndKey(this,
            "trackInfos");
      }
    }
  }
  
  @SelectorTarget
  public void setTrackInfos(NSDictionary netDict) {
    // A null reply only closes the wait message, and nothing is downloaded.
    if (netDict == null) {
      // TODO: Handle errors better.
      Tapplication.dismissNetworkWaitMessage();
      return;
    }
    List<NSDictionary> trackInfos =
        (List<NSDictionary>)netDict.get("songs");
    NSArray<TTRDownloadableItem> items = new NSArray<TTRDownloadableItem>();
    for (NSDictionary attributes : trackInfos) {
      TTRDownloadableItem item = new TTRDownloadableItem().
          initWithAttributes(attributes);
      item.setShouldNotOverwriteWhenDownloading(true);
      items.addObject(item);
    }
    // The count is never negative, so this branch runs when the reply's songs list is empty.
    if (items.count() <= 0) {
      Tapplication.dismissNetworkWaitMessage();
      new AlertDialog.Builder(this)
          .setTitle("Nothing to Restore")
          .setMessage("There are no purchased tracks associated with " +
              "your Tortelix profile.")
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, null)
          .create()
          .show();
    } else {
      // The downloads are started before the wait message is dismissed.
      RootViewController.downloadTracks(items);
      Tapplication.dismissNetworkWaitMessage();
    }
  }
  
  @SelectorTarget
  public void downloadUnlockedTracks(DynamicDialogPreference source,
      DialogInterface dialog, Integer index) {
  	// Only the positive button acts, and the other buttons just close the dialog.
  	if (index == DialogInterface.BUTTON_POSITIVE) {
  		if (DMOReachability.sharedReachability().internetConnectionStatus() ==
          DMONetworkStatus.NotReachable) {
      new AlertDialog.Builder(this)
          .setTitle("Connection Required")
          .setMessage("An Internet connection is required to restore " +
              "your unlocked tracks.")
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, null)
          .create()
          .show();
      } else {
        String tapURL = TTRAppDelegate.sharedDelegate().defaultURLScheme() +
        "://pages/store/#download_unlocked";
        NSURL url = NSURL.URLWithString(tapURL);
        TTRAppDelegate.sharedDelegate().handleCommandURL(null, url);
      }
    }
  }

  
  @SelectorTarget
  public void deleteDownloadedTracks(DynamicDialogPreference source,
      DialogInterface dialog, Integer index) {
  	Log.i("TTR", "deleteDownloadedTracks: which="+index);
    // On the positive button the database entries are removed first and the cached files are
    // deleted second, and any other button only logs.
    if (index == DialogInterface.BUTTON_POSITIVE) {
      Log.i("TTR", "deleteDownloadedTracks: Calling removeAllDownloads()");
      TTRLocalTrackDatabase.sharedDatabase().removeAllDownloads();
      
      Log.i("TTR", "deleteDownloadedTracks: Calling deleteAllCachedFiles()");
      LiveDownloadCache.sharedCache().deleteAllCachedFiles();
    }
  }
  
  public void editProfile() {
    // When the network is unreachable, the dialog's OK listener does nothing beyond closing the
    // dialog.
    if (DMOReachability.sharedReachability().internetConnectionStatus() ==
        DMONetworkStatus.NotReachable) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Connection Required")
          .setMessage("An Internet connection is required to edit your profile.")
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    } else {
      // Forms <scheme>://profile and passes it to the same delegate handler that the store link
      // uses.
      String tapURL = TTRAppDelegate.sharedDelegate().defaultURLScheme() +
          "://profile";
      NSURL url = NSURL.URLWithString(tapURL);
      TTRAppDelegate.sharedDelegate().handleCommandURL(null, url);
    }
  }  
}
