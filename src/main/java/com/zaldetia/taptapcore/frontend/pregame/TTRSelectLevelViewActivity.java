/*
 * Lists the local tracks through TrackListAdapter under a player-info header. When the network is
 * reachable at creation, it also adds a featured-section title, the featured web page and a
 * get-more-music footer. Tapping a track opens TTRDifficultySelectActivity with that track as its
 * extra. A long press offers a context menu whose delete item removes non-bundled tracks from the
 * local database. onResume refreshes the player info and passes -1 to the adapter's setDifficulty
 * again, as creation and deletion also do.
 */
package com.zaldetia.taptapcore.frontend.pregame;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSString;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.TrackListAdapter;

public class TTRSelectLevelViewActivity extends Activity implements
        AdapterView.OnItemClickListener {
    
    private ListView listView;
    private TrackListAdapter trackListAdapter;
    private TTRPlayerInfoView playerInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_level_view);

        // add header view with player info
        listView = (ListView) findViewById(R.id.list);
        playerInfoView = new TTRPlayerInfoView(this);
        // Headers are added before setAdapter and marked non-selectable; onItemClick still checks
        // the item type.
        listView.addHeaderView(playerInfoView, null, false);
        
        // Checked once in onCreate; the featured headers and footer are not added or removed if
        // connectivity changes later.
        if (DMOReachability.sharedReachability().internetConnectionStatus() != DMONetworkStatus.NotReachable) {
            
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated against listView without attaching, so the list supplies its layout params;
            // addHeaderView attaches it below.
            final View sepView = inflater.inflate(R.layout.table_view_section_header, listView, false);
            final TextView sep = (TextView)sepView.findViewById(R.id.separator);
            // Default title, replaced by featured_title when the delegate's featured button
            // provides one.
            sep.setText(R.string.featured_track_web_view_title);
            final NSDictionary featuredButton = TTRAppDelegate.sharedDelegate().featuredButton();
            if (featuredButton != null) {
                final String featuredTitle = featuredButton.stringForKey("featured_title");
                if (featuredTitle != null) {
                    sep.setText(featuredTitle);
                }
            }
            
            listView.addHeaderView(sepView, null, false);
            listView.addHeaderView(new TTRFeaturedTrackWebView(this), null, false);
            listView.addFooterView(new TTRGetMoreMusicView(this), null, false);
        }

        trackListAdapter = new TrackListAdapter(this);
        listView.setAdapter(trackListAdapter);
        listView.setOnItemClickListener(this);
        trackListAdapter.setDifficulty(-1);
        registerForContextMenu(listView);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is only inflated for the list view registered in onCreate.
        if (v.getId() == listView.getId()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.select_level_view_list_menu, menu);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // ListView.getItemAtPosition counts header rows, so info.position maps to the right track
        // despite the headers above it.
        TTRTrack track = (TTRTrack)listView.getItemAtPosition(info.position);
        int itemId = item.getItemId();
        if (R.id.delete_track == itemId) {
            return deleteTrack(track);
        } else {
            return super.onContextItemSelected(item);
        }
    }
    
    private boolean deleteTrack(TTRTrack track) {
        // A bundled track is only reported in a dialog whose message formats the track title into
        // the string resource.
        if (track.isBundledTrack()) {
            final AlertDialog dialog = new AlertDialog.Builder(Activity.current())
                .setTitle(R.string.cant_delete_title)
                .setMessage(NSString.stringWithFormat(getString(R.string.cant_delete_message), track.getTitle()))
                .setPositiveButton(android.R.string.ok, null)
                .create();
            dialog.show();
        } else {
            // After removal, the adapter gets the same -1 call used on creation and resume.
            TTRLocalTrackDatabase.sharedDatabase().removeTrack(track);
            trackListAdapter.setDifficulty(-1);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerInfoView.update();
        trackListAdapter.setDifficulty(-1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Object item = parent.getItemAtPosition(position);
        // Header and footer rows hold no TTRTrack, so a click on one is logged and ignored.
        if (!(item instanceof TTRTrack)) {
            Log.e("TTR", "Item not a TTRTrack at position " + position
                    + " is " + item);
        } else {
            final TTRTrack track = (TTRTrack)item;
            Intent intent = new Intent(Activity.current(), TTRDifficultySelectActivity.class);
            // The track goes in as a Serializable extra, which TTRDifficultySelectActivity reads
            // back with getSerializableExtra.
            intent.putExtra(TTRDifficultySelectActivity.EXTRA_TRACK, track);
            RootViewController.startActivity(intent);
        }
    }
}
