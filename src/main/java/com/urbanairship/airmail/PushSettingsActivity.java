/*
 * Shows one app's push settings. It loads the Relier for the package named in the package_name
 * extra and fills a header with the app's icon, name and notification count since registration.
 * The feature toggles are listed through PushListAdapter.
 */
package com.urbanairship.airmail;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.urbanairship.util.Util;

import java.text.DateFormat;

public class PushSettingsActivity extends ListActivity {

  Relier relier = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.push_settings);

    String pkg = null;
    Bundle extras = getIntent().getExtras();
    // Without extras, pkg stays null and is passed to Relier.get as is.
    if (extras != null) {
      pkg = extras.getString("package_name");
    }

    relier = Relier.get(pkg, this);

    ImageView iconView = (ImageView)findViewById(R.id.icon);
    TextView appNameView = (TextView)findViewById(R.id.app_name);
    TextView pushCountView = (TextView)findViewById(R.id.push_count);

    iconView.setImageDrawable(relier.getIcon());
    appNameView.setText(relier.appName());

    // An app with no registration date gets an empty date, so the line ends after the since text.
    String regDate = "";
    if (relier.regDate() != null) {
      regDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(relier.regDate());
    }
    int notificationString = Util.pluralize(relier.pushCount(), R.string.notification, R.string.notification_plural);
    // Joins count, noun, since text and date with spaces; the noun's string id is the one
    // Util.pluralize returns for the count and the two given ids.
    pushCountView.setText(
        String.format("%s %s %s %s", Integer.toString(relier.pushCount()), getString(notificationString), getString(R.string.since), regDate));

    setListAdapter(new PushListAdapter(this, relier));
  }
}
