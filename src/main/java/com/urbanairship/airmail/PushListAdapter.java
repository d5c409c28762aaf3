/*
 * Backs the per-app push settings list with one checkbox row per feature, reading and writing each
 * feature's state through the given Relier. The rows shown depend on the alert state: with alerts
 * on, the rows are Alert, Sound and Vibrate; with alerts off, only Alert. A checkbox click calls
 * the matching enable or disable method on the Relier and then notifies the list, which recomputes
 * the rows. Turning Alert off therefore shrinks the list from three rows to one.
 */
package com.urbanairship.airmail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class PushListAdapter extends BaseAdapter {

  /**
   * Feature keys compared by string in getView and clicked; their order here is the row order.
   */
  public static String[] features = new String[] { "Alert", "Sound", "Vibrate" };

  Context ctx;
  Relier relier;

  public PushListAdapter(Context ctx, Relier relier) {
    super();
    this.ctx = ctx;
    this.relier = relier;
  }

  /**
   * Recomputed on every call, so count and items follow the Relier's current alert state.
   */
  public String[] items() {
    if (relier.alertEnabled())
      return features;
    else
      return new String[] { "Alert"};
  }

  @Override
  public boolean isEnabled(int pos) {
    return true;
  }

  @Override
  public long getItemId(int pos) {
    return pos;
  }

  @Override
  public int getCount() {
    return items().length;
  }

  @Override
  public String getItem(int pos) {
    return items()[pos];
  }

  @Override
  public View getView(int pos, View view, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on each call; the recycled view argument is not used.
    View root = inflater.inflate(R.layout.push_settings_list_item, null);

    TextView valueView = (TextView)root.findViewById(R.id.value);
    TextView detailView = (TextView)root.findViewById(R.id.detail);
    CheckBox enabledView = (CheckBox)root.findViewById(R.id.enabled);
    ImageView iconView = (ImageView)root.findViewById(R.id.icon);

    String feature = items()[pos];

    // The listener captures the row position and looks the feature up again when clicked.
    enabledView.setOnClickListener(clicked(pos));

    if (feature.equals("Sound")) {
      enabledView.setChecked(relier.soundEnabled());
      iconView.setImageResource(R.drawable.sound_big);
      valueView.setText(R.string.sound);
      detailView.setText(R.string.sound_desc);
    } else if (feature.equals("Vibrate")) {
      enabledView.setChecked(relier.vibrateEnabled());
      iconView.setImageResource(R.drawable.vibrate_big);
      valueView.setText(R.string.vibrate);
      detailView.setText(R.string.vibrate_desc);
    } else if (feature.equals("Alert")) {
      enabledView.setChecked(relier.alertEnabled());
      if (relier.alertEnabled()) {
        valueView.setText(R.string.push_enabled);
        detailView.setText(R.string.push_enabled_detail);
      } else {
        valueView.setText(R.string.push_disabled);
        detailView.setText(R.string.push_disabled_detail);
        // With alerts off the icon is removed from the layout; the Sound and Vibrate branches
        // cannot run then, since those rows are not listed.
        iconView.setVisibility(ImageView.GONE);
      }
    }

    return root;
  }

  public View.OnClickListener clicked(final int pos) {
    View.OnClickListener l = new View.OnClickListener() {
      public void onClick(View v) {
        CheckBox cb = (CheckBox)v;
        // The checkbox has already toggled, so isChecked gives the state the user chose.
        String item = getItem(pos);

        if (item.equals("Sound")) {
          if (cb.isChecked())
            relier.enableSound();
          else
            relier.disableSound();
        } else if (item.equals("Vibrate")) {
          if (cb.isChecked())
            relier.enableVibrate();
          else
            relier.disableVibrate();
        } else if (item.equals("Alert")) {
          if (cb.isChecked())
            relier.enableAlert();
          else
            relier.disableAlert();
        }

        // Redraws the rows and re-reads items, so an Alert change adds or removes the Sound and
        // Vibrate rows.
        notifyDataSetChanged();
      }
    };

    return l;
  }

}
