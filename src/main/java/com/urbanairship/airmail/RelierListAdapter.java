package com.urbanairship.airmail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.urbanairship.Logger;
import com.urbanairship.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles displaying applications in the ListView. It adapts the list of
 * Reliers for display.
 */
public class RelierListAdapter extends BaseAdapter {

	UAShared mixin = UAShared.get();
	List<Relier> reliers;
	Context context;

	public RelierListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Refresh the listing of our Reliers. Used when the dataset changes.
	 */
	public void refresh() {
		Logger.debug("Refreshing relier list. Enabled: " + mixin.pushEnabled());
		reliers = getReliers();
		notifyDataSetChanged();
	}

	/**
	 * Returns a list of enabled reliers from the database, if global push is
	 * enabled. Otherwise, it returns null.
	 */
	private List<Relier> getReliers() {
		List<Relier> reliers;

		if (!mixin.pushEnabled()) {
			reliers = null;
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("enabled", "1");
			reliers = Relier.reliers(context, map);
		}

		return reliers;
	}

	/**
	 * Returns the relier count.
	 */
	public int getCount() {
		if (mixin.pushEnabled()) {
			boolean uninstalledFound = false;
			for (Relier r : reliers) {
				// Very unfortunately, we must verify on every load that the app
				// is still installed. If not, it gets disabled.
				if (!r.installed()) {
					r.verifyInstalled();
					uninstalledFound = true;
				}
			}

			if (uninstalledFound) {
				// Refresh our list to populate the disabled field.
				reliers = getReliers();
			}

			return reliers.size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns a relier by position.
	 */
	public Relier getItem(int id) {
		return reliers.get(id);
	}

	public long getItemId(int id) {
		return id;
	}

	/**
	 * Returns the list item displayed for each entry in the ListView.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		View rowView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.app_list_item, null);
		} else {
			rowView = view;
		}

		TextView nameView = (TextView) rowView.findViewById(R.id.app_name);
		ImageView appIcon = (ImageView) rowView.findViewById(R.id.icon);
		ImageView soundIcon = (ImageView) rowView.findViewById(R.id.sound_icon);
		ImageView vibrateIcon = (ImageView) rowView.findViewById(R.id.vibrate_icon);
		TextView countView = (TextView) rowView.findViewById(R.id.count);

		Relier relier = reliers.get(position);

		nameView.setText(relier.appName());
		int stringId = Util.pluralize(relier.pushCount(),
				R.string.notification, R.string.notification_plural);
		countView.setText(relier.pushCount() + " "
				+ context.getString(stringId));
		appIcon.setImageDrawable(relier.getIcon());

		// Dim icons if alerts are not enabled for the Relier.
		toggleViewGroup(relier.alertEnabled(), (ViewGroup) rowView);

		soundIcon.setEnabled(relier.soundEnabled() && relier.alertEnabled());
		vibrateIcon.setEnabled(relier.vibrateEnabled() && relier.alertEnabled());

		return rowView;
	}

	private void toggleViewGroup(boolean enable, ViewGroup parent) {
		int imageOpacity = enable ? 255 : 128;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			if (view instanceof LinearLayout
					|| view instanceof RelativeLayout) {
				toggleViewGroup(enable, (ViewGroup) view);
			}
			view.setEnabled(enable);
			if (view instanceof ImageView) {
				((ImageView) view).setAlpha(imageOpacity);
			}
		}
	}
}
