/*
 * Turns the tracks of one difficulty level into a flat list for an Android ListView: tracks sorted
 * by artist, with a one-letter heading string inserted before each new initial. Items are either
 * String headings or TTRTrack rows. getItemViewType tells them apart by type, getView dispatches
 * on that type and reuses convertView per type, and only track rows are enabled. setDifficulty
 * rebuilds the list and notifies observers, so it has to be called before the list shows anything.
 */
package com.tortelix.ttr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.commonviews.TTRAchievementGridView;
import com.zaldetia.taptapcore.frontend.commonviews.TTRTrackArtworkView;
import com.zaldetia.taptapcore.frontend.live.TTRPromoManager;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the tracks of a difficulty level sorted by artist, grouped under
 * separators holding the artist's first letter.
 */
public class TrackListAdapter extends BaseAdapter {

  /**
   * The ordinals are the values getItemViewType returns, so they stay within
   * 0..getViewTypeCount()-1, as BaseAdapter requires.
   */
  enum ViewType {
    Separator,
    Track;
    
    static ViewType fromOrdinal(int ordinal) {
      for (ViewType type : values()) {
        if (type.ordinal() == ordinal) {
          return type;
       }
      }    
      // The ordinals that getItemViewType produces always match a constant, so this is thrown only
      // for an ordinal from elsewhere.
      throw new IllegalStateException(
          "ViewType.fromOrdinal could not convert ordinal value " + ordinal +
          ".");
    }
  }

  /**
   * The level whose scores the rows show, which stays 0 until setDifficulty is called.
   */
  private int difficulty;
  /**
   * Holds String headings and TTRTrack rows mixed in display order.
   */
  private ArrayList<Object> items = new ArrayList<Object>();
  private Resources m_Resources = null;
  private final LayoutInflater inflater;
  
  public TrackListAdapter(Context context) {
    m_Resources = context.getResources();
    inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
  }

  public int getDifficulty() {
    return difficulty;
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Heading rows are disabled, so not every item is enabled.
    return false;
  }
  
  @Override
  public int getViewTypeCount() {
    return ViewType.values().length;
  }

  @Override
  public boolean isEnabled(int position) {
    return getItemViewType(position) == ViewType.Track.ordinal();
  }
  
  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    // The position serves as the id, so ids shift whenever setDifficulty rebuilds the list.
    return position;
  }
  
  @Override
  public int getItemViewType(int position) {
    return getItem(position) instanceof TTRTrack
       ? ViewType.Track.ordinal()
       : ViewType.Separator.ordinal();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewType viewType = ViewType.fromOrdinal(getItemViewType(position));
    switch (viewType) {
      case Separator:
        return getSeparatorView(
            (String)items.get(position), convertView, parent);
      case Track:
        return getTrackView(
            (TTRTrack)items.get(position), convertView, parent);
      default:
        throw new IllegalStateException(
            "TrackListAdapter does not support view type " + viewType);
    }
  }
  
  private View getSeparatorView(
      String separator, View convertView, ViewGroup parent) {
    View view = convertView;
    // The ListView passes only a convertView of the same view type, so a header layout is inflated
    // only when none can be reused.
    if (view == null) {
      view = inflater.inflate(
          R.layout.table_view_section_header, parent, false);
    }
    fillSeparatorView(separator, (TextView)view.findViewById(R.id.separator));
    return view;
  }

  private void fillSeparatorView(
      String separator, TextView separatorView) {
    separatorView.setText(separator);
  }
  
  private View getTrackView(TTRTrack track, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = inflater.inflate(R.layout.track_table_view_cell, parent, false);
    }
    fillTrackView(track,
        (TTRTrackArtworkView) view.findViewById(R.id.icon),
        (TextView) view.findViewById(R.id.title_text),
        (TextView) view.findViewById(R.id.info_text),
        (TextView) view.findViewById(R.id.score_text),
        (TTRAchievementGridView) view.findViewById(R.id.achievement_grid));
    return view;
  }

  private void fillTrackView(TTRTrack track,
      TTRTrackArtworkView iconView, TextView titleView, TextView infoView,
      TextView scoreView, TTRAchievementGridView achievementGridView) {
    Bitmap bitmap = track.getArtworkBitmap();
    if (bitmap != null) {
      iconView.setImageBitmap(bitmap);
    } else {
      // Tracks without artwork show the bundled icon, which also replaces any artwork left on a
      // recycled view.
      iconView.setImageResource(R.drawable.icon_15x);
    }
    Bitmap overlayBitmap = TTRPromoManager.getInstance().testAndGetOverlay(track);
    if (overlayBitmap != null) {
      iconView.setImageOverlay(overlayBitmap);
    } else {
      // Clear any overlay left on a recycled view.
      iconView.setImageOverlay(null);
    }
    titleView.setText(track.getTitle());
    infoView.setText(track.getTrackInfoString(track));
    // The score shown is for the adapter's difficulty and the current shakes setting.
    scoreView.setText(track.scoreStringForDifficultyLevelUsingShakes(
        difficulty, TTRAppDelegate.sharedDelegate().hasShakes()));
    // Fills grid slots 1 to 4 with the best accuracy as a percent, so 0.87 becomes 87.0, whatever
    // the adapter's difficulty is.
    for (int i = 1; i <= 4; ++i) {
      achievementGridView.setAchievementLevelAndAccuracy(i,
          100.0f * track.bestAccuracyForDifficultyLevel(i));
    }
  }

  public void setDifficulty(int difficulty) {
    this.difficulty = difficulty;
    ArrayList<TTRTrack> tracks = getSortedTracks(difficulty);
    // The extra 26 leave room for one heading per letter; this is only an initial capacity, and
    // the list grows if more headings are needed.
    items = new ArrayList<Object>(tracks.size() + 26);
    String currentHeader = null;
    for (TTRTrack track : tracks) {
      // The heading is the artist's first character in upper case, so an artist starting with "b"
      // falls under "B".
      String trackHeader = track.getArtist()
          .substring(0, 1)
          .toUpperCase();
      // After the sort, tracks with the same initial sit next to each other, so each run of one
      // initial gets exactly one heading.
      if (!trackHeader.equals(currentHeader)) {
        currentHeader = trackHeader;
        items.add(currentHeader);
      }
      items.add(track);
    }
    // Observers are notified so that an attached ListView redraws from the new items.
    notifyDataSetChanged();
  }

  private ArrayList<TTRTrack> getSortedTracks(int difficulty) {
    ArrayList<TTRTrack> tracks = TTRLocalTrackDatabase.sharedDatabase()
        .tracksForDifficultyLevel(difficulty);
    // Sorts the returned list in place, comparing upper-cased artist names so that case does not
    // affect the order.
    Collections.sort(tracks,
        new Comparator<TTRTrack>() {
          public int compare(TTRTrack lhs, TTRTrack rhs) {
            return lhs.getArtist().toUpperCase().compareTo(
                rhs.getArtist().toUpperCase());
          }
        });
    return tracks;
  }
}
