/*
 * Settings screen for push notifications, stored in the same shared preferences file as
 * `NSUserDefaults`. After the XML preferences load, one checkbox is added for each dictionary in
 * the app delegate's push settings array. Toggling a box writes 1 or 0 straight into that
 * dictionary's "value". When the screen pauses, every entry is flattened into one dictionary, sent
 * to the server, and the application is told the notification settings changed.
 */
package com.zaldetia.taptapcore.frontend.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.dratefen.android.Application;
import com.dratefen.android.PreferenceActivity;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptaprevenge4.R;

public class TTRPushNotificationActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_view);
		// Points the preference manager at the defaults file so XML preferences read and write the
		// same values as `NSUserDefaults`.
		getPreferenceManager().setSharedPreferencesName(NSUserDefaults.standardUserDefaults().getSharedPreferencesName());
		addPreferencesFromResource(R.xml.preferences_notification);
		hookNotifications();
	}
	
    @Override
	public String group() {
		return "Options";
	}
    
    private void hookNotifications()
    {
    	NSArray<NSDictionary> pushSettingsArray = TTRAppDelegate.sharedDelegate().pushSettingsArray();
    	if (pushSettingsArray == null)
    		return;
    	
    	// The checkboxes go into the last top-level preference, which must be a
    	// `PreferenceCategory` or this cast throws.
    	PreferenceCategory parent = (PreferenceCategory) getPreferenceScreen().getPreference(getPreferenceScreen().getPreferenceCount() - 1);
    	for (final NSDictionary pref : pushSettingsArray)
    	{
    		String name = pref.stringForKey("name");
    		// Only a stored value of exactly 1 shows as checked.
    		boolean isChecked = pref.integerForKey("value").intValue() == 1;
    		CheckBoxPreference checkbox = new CheckBoxPreference(this);
    		parent.addPreference(checkbox);
    		checkbox.setTitle(name);
    		checkbox.setChecked(isChecked);
    		checkbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Changes the shared dictionary from the delegate's array in place, which is
					// what `onPause` later reads and submits.
					pref.put("value", (Boolean)newValue? 1 : 0);
					// Returning true lets the checkbox take the new state.
					return true;
				}
			});
    	}
    }
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	NSDictionary dict = NSDictionary.dictionary();
    	NSArray<NSDictionary> pushArray = TTRAppDelegate.sharedDelegate().pushSettingsArray();
    	if (pushArray == null)
    		return;
    	// Flattens the array into indexed keys, e.g. two settings give name0, value0, name1,
    	// value1.
    	for (int i=0;i<pushArray.count();i++)
    	{
    		String nameString = "name" + i, valueString = "value" + i;
    		NSDictionary pushItem = pushArray.objectAtIndex(i);
    		dict.setObjectForKey(pushItem.objectForKey("name"), nameString);
    		dict.setObjectForKey(pushItem.objectForKey("value"), valueString);
    	}
    	TTRConnection.connection().submitPushNotificationSettings(dict);
    	
    	Application.instance().application().clearHaveToldDelegate();
    	Application.instance().application().onNotificationSettingChange();
    }
}
