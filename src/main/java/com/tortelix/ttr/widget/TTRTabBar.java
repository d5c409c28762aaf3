/*
 * A RadioGroup whose buttons act as tabs: each button shows its own views inside the FrameLayout
 * with id tab_content, which lives in the same root view as the bar. addTab stores a Tab under a
 * sequential id, gives the button that same id, attaches the tab's views to the content frame and
 * then restyles and reweights every button. Checking a button calls onCheckedChanged. That method
 * first lets the optional listener veto the change, then checks reachability and shows either the
 * connected or the disconnected view. When offline with no disconnected view, it shows an alert
 * and restores the previous check. Tabs should be added before setDefaultTab makes the first
 * selection.
 */
package com.tortelix.ttr.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.tortelix.taptaprevenge4.R;

import java.util.HashMap;
import java.util.Map;

public class TTRTabBar extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    /**
     * Starts at -1, meaning no tab shown yet, and changes only when a change is approved and can
     * be displayed.
     */
    private int currentTabIndex = -1;
    /**
     * Keys are the button ids given out in addTab, so they run 0, 1, 2 in order of addition.
     */
    private final Map<Integer,Tab> tabs = new HashMap<Integer,Tab>();

    public TTRTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBaselineAligned(false);
        setOrientation(HORIZONTAL);
        setPadding(5, 3, 5, 4);
        setOnCheckedChangeListener(this);
    }

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    private FrameLayout getTabContentView() {
        // Searches from the root view, so the bar must sit in a hierarchy that has a tab_content
        // view before addTab is called.
        return (FrameLayout)getRootView().findViewById(R.id.tab_content);
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    public int addTab(int textResid, int contentViewResid) {
        // The content view must already be inside the tab content frame, or this lookup returns
        // null.
        View view = getTabContentView().findViewById(contentViewResid);
        return addTab(textResid, view);
    }

    public int addTab(int textResid, View contentView) {
        // Passing one view for both states makes the tab show in both states, online or offline.
        return addTab(textResid, contentView, contentView, 0);
    }

    public int addTab(int connectedTextResid, View connectedContentView, int disconnectedResid) {
        // With no disconnected view, this tab cannot open offline, and disconnectedResid becomes
        // the alert's message.
        return addTab(connectedTextResid, connectedContentView, null, disconnectedResid);
    }

    public int addTab(int textResid, View connectedContentView, View disconnectedContentView) {
        return addTab(textResid, connectedContentView, disconnectedContentView, 0);
    }

    private int addTab(int textResid, View connectedContentView, View disconnectedContentView, int disconnectedResid) {
        int id = tabs.size();
        Tab tab = new Tab(connectedContentView, disconnectedContentView, disconnectedResid);
        tab.setVisibility(Tab.Visibility.INVISIBLE);
        tabs.put(id, tab);
        TTRTabButton tabButton = new TTRTabButton(getContext());
        tabButton.setText(textResid);
        tabButton.setId(id);
        this.addView(tabButton);
        // Views already inside a parent, such as ones declared in the layout, are not added again,
        // since addView refuses a view that has a parent.
        if (connectedContentView.getParent() == null)
            getTabContentView().addView(connectedContentView);
        if (null != disconnectedContentView && disconnectedContentView != connectedContentView) {
            if (disconnectedContentView.getParent() == null)
                getTabContentView().addView(disconnectedContentView);
        }

        // Backgrounds are set again on every add: one button gets left only, two get left and
        // right, and three get left, middle and right.
        if (getChildCount() >= 1)
            getChildAt(0).setBackgroundResource(R.drawable.tab_bar_left);
        for (int i = 1; i < getChildCount() - 1; i++)
            getChildAt(i).setBackgroundResource(R.drawable.tab_bar_middle);
        if (getChildCount() >= 2)
            getChildAt(getChildCount() - 1).setBackgroundResource(R.drawable.tab_bar_right);

        // All buttons have zero width and equal weight, so they share the width. For example, four
        // tabs get 0.25 each, and 36dp at density 2 gives a height of 72 px.
        float weight = 1f/(float)getChildCount();
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        for (int i = 0; i < getChildCount(); i++ )
            getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, (int) (density*36), weight));
        return id;
    }

    public void setDefaultTab(int defaultTab) {
        // An index out of range falls back to tab 0 when any tabs exist.
        if ((defaultTab < 0 || defaultTab >= tabs.size()) && tabs.size() > 0) {
            setDefaultTab(0);
            return;
        }
        check(defaultTab);
        // RadioGroup.check does not notify again when the id is already checked, so this direct
        // call makes sure the tab is shown anyway.
        onCheckedChanged(this, defaultTab);
    }

    public void onCheckedChanged(RadioGroup group, int checkedTabIndex) {
        // check(-1), moving back before any tab was current, only clears the selection.
        if (checkedTabIndex == -1)
            return;
        Tab tab = tabs.get(checkedTabIndex);
        boolean connected = isConnected();
        if (null != listener) {
            boolean confirmedChange = this.listener.onTabChanging(currentTabIndex, checkedTabIndex);
            if (!confirmedChange) {
                // Restoring the check calls this method again with the old index, so the listener
                // sees oldTabIndex equal to newTabIndex. When no tab was current yet, check(-1)
                // hits the -1 guard.
                check(currentTabIndex);
                return;
            }
        }
        // Offline, only tabs that have a disconnected view can be shown
        if (connected || null != tab.disconnectedView) {
            // Every tab is hidden first, so only the chosen tab's view ends up visible.
            for (Tab tx : tabs.values())
                tx.setVisibility(Tab.Visibility.INVISIBLE);
            tab.setVisibility(connected ? Tab.Visibility.CONNECTED : Tab.Visibility.DISCONNECTED);
            currentTabIndex = checkedTabIndex;
            if (null != listener)
                listener.onTabChanged(currentTabIndex);
        } else {
            // The radio selection is set back to the tab that is still shown, so the checked
            // button matches the visible content.
            showDisconnectedTabAlert(tab);
            check(currentTabIndex);
        }
    }

    private void showDisconnectedTabAlert(Tab tab) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true)
                .setTitle(R.string.connection_required_text)
                .setMessage(tab.disconnectedResid)
                .setIcon(0)
                .setPositiveButton(R.string.ok_text, null);
        builder.show();
    }

    private boolean isConnected() {
        // Any status other than NotReachable counts as connected.
        return DMOReachability.sharedReachability().internetConnectionStatus() != DMONetworkStatus.NotReachable;
    }

    private static class TTRTabButton extends RadioButton {
        public TTRTabButton(Context context) {
            super(context);
            
            // A transparent drawable hides the radio circle, so only the text and the background
            // set by addTab show.
            setButtonDrawable(android.R.color.transparent);
            setSingleLine(false);
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
            // A color state list lets the text color follow the checked state.
            setTextColor(getResources().getColorStateList(R.drawable.tab_text_color));
            setTextSize(14f);
            setTypeface(Typeface.DEFAULT_BOLD);
        }

        private static final int[] STATE_CHECKED = new int[]{
            android.R.attr.state_checked
        };

        private static final int[] STATE_PRESSED = new int[]{
            android.R.attr.state_pressed
        };

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
        }
    }

    /**
     * Holds a tab's views for the online and offline states, plus the alert message used when it
     * has no offline view.
     */
    private static class Tab {
        final int disconnectedResid;
        final View connectedView;
        final View disconnectedView;

        public Tab(View connectedView, View disconnectedView, int resid) {
            this.connectedView = connectedView;
            this.disconnectedView = disconnectedView;
            this.disconnectedResid = resid;
        }

        enum Visibility { INVISIBLE, CONNECTED, DISCONNECTED }

        public void setVisibility(Visibility visibility) {
            // When one view serves both states, CONNECTED and DISCONNECTED both make it visible.
            if (connectedView == disconnectedView) {
                connectedView.setVisibility(visibility == Visibility.INVISIBLE ? View.INVISIBLE : View.VISIBLE);
            } else {
                connectedView.setVisibility(visibility == Visibility.CONNECTED ? View.VISIBLE : View.INVISIBLE);
                // The disconnected view can be null for tabs that cannot open offline.
                if (null != disconnectedView)
                    disconnectedView.setVisibility(visibility == Visibility.DISCONNECTED ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Only one listener is kept; setOnTabChangeListener replaces the previous one.
     */
    private OnTabChangeListener listener = null;

    public interface OnTabChangeListener {
        public abstract void onTabChanged(int tabIndex);
        /**
         * Runs before any view changes; returning false cancels the change and restores the old
         * check.
         */
        public abstract boolean onTabChanging(int oldTabIndex, int newTabIndex);
    }
}
