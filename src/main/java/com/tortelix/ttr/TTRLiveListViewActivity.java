/*
 * Base for the Live list screens. onContentChanged, fired by setContentView in onCreate, finds the
 * list, adds the header from getHeaderView when there is one, and attaches a new LiveListAdapter
 * with this activity as the click listener. Subclasses fill the adapter with LiveListItem rows and
 * override onItemClick and beginLoadingContent. Each item writes its values into the six views of
 * a row cell when the adapter builds that row.
 */
package com.tortelix.ttr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.widget.TTRImageView;

import java.util.ArrayList;

public abstract class TTRLiveListViewActivity extends TTRLiveParentActivity implements AdapterView.OnItemClickListener {

    private LiveListAdapter adapter;
    private ListView listView;

    /**
     * Immutable data for one row: an icon, two texts on the left, two on the right, and an
     * optional badge.
     */
    protected static class LiveListItem {

        private final String text;
        private final String detailText;
        private final String additionalText;
        private final String additionalDetailText;

        private final String imageURL;
        private final Drawable imageDrawable;
        private final String badgeImageURL;
        private final Drawable badgeImageDrawable;

        /**
         * Creates a row without a badge.
         */
        public LiveListItem(String imageURL, Drawable imageDrawable, String text, String detailText) {
            this(imageURL, imageDrawable, text, detailText, null);
        }

        public LiveListItem(String imageURL, Drawable imageDrawable, String text, String detailText,
                Drawable badgeImageDrawable) {
            // Leaves the right-hand texts and the badge URL empty.
            this(imageURL, imageDrawable, text, detailText, null, null, null, badgeImageDrawable);
        }

        public LiveListItem(String imageURL, Drawable imageDrawable, String text, String detailText,
                String additionalText, String additionalDetailText, String badgeImageURL,
                Drawable badgeImageDrawable) {
            this.text = text;
            this.detailText = detailText;
            this.imageURL = imageURL;
            this.imageDrawable = imageDrawable;
            this.additionalText = additionalText;
            this.additionalDetailText = additionalDetailText;
            this.badgeImageURL = badgeImageURL;
            this.badgeImageDrawable = badgeImageDrawable;
        }

        public String getText() {
            return text;
        }

        /**
         * Every view is overwritten, so a recycled row never keeps another item's data. Null texts
         * leave their lines empty. The badge is shown when it has either a drawable or a URL, and
         * otherwise made INVISIBLE, which keeps its space in the row.
         */
        public void fill(TTRImageView icon, TextView firstLine, TextView secondLine, TextView firstLineRight,
                TextView secondLineRight, TTRImageView badge) {
            icon.setImageWithURL(imageURL, imageDrawable);
            firstLine.setText(text);
            secondLine.setText(detailText);
            firstLineRight.setText(additionalText);
            secondLineRight.setText(additionalDetailText);
            badge.setImageWithURL(badgeImageURL, badgeImageDrawable);
            badge.setVisibility(badgeImageDrawable != null || badgeImageURL != null ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected static class LiveListAdapter extends ArrayAdapter<LiveListItem> {
        private final LayoutInflater inflater;

        public LiveListAdapter(Context context) {
            // The resource id is 0 because getView inflates its own cell layout.
            super(context, 0, new ArrayList<LiveListItem>());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the list offers one, and inflates a new cell only
            // otherwise.
            if (view == null) {
                view = inflater.inflate(R.layout.live_list_view_table_cell, parent, false);
            }

            final LiveListItem item = getItem(position);
            item.fill((TTRImageView) view.findViewById(R.id.icon),
                    (TextView) view.findViewById(R.id.firstLine),
                    (TextView) view.findViewById(R.id.secondLine),
                    (TextView) view.findViewById(R.id.firstLineRight),
                    (TextView) view.findViewById(R.id.secondLineRight),
                    (TTRImageView) view.findViewById(R.id.badge));
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView triggers onContentChanged, so getListView and getListAdapter return null
        // until this line has run.
        setContentView(R.layout.live_list_view);
    }

    @Override
    public String group() {
        return "Live";
    }

    /**
     * Does nothing by default; subclasses load their rows here.
     */
    @Override
    protected void beginLoadingContent() {
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        listView = (ListView) findViewById(R.id.list);
        View headerView = getHeaderView();
        if (headerView != null) {
            // The header is added before setAdapter, which ListView required on older platform
            // versions.
            listView.addHeaderView(headerView);
        }
        // A new, empty adapter replaces any earlier one each time the content view changes.
        adapter = new LiveListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public ListView getListView() {
        return listView;
    }

    public LiveListAdapter getListAdapter() {
        return adapter;
    }

    /**
     * Subclasses return a view here to get a list header; null means no header.
     */
    protected View getHeaderView() {
        return null;
    }
}
