/*
 * Hosts the time sheet screen: an action bar with a daily and a weekly tab, each backed by a
 * TimeSheetFragment placed in a FrameLayout built in code, plus a viewless
 * TimeSheetCheckRequestFragment that talks to the server. Tab fragments are created once, then
 * detached and reattached as tabs change. The selected tab index survives recreation through the
 * saved state. When the request fragment finishes a timer action it calls onRefreshFragments,
 * which refreshes whichever tab fragments exist.
 */
package com.quabelix.android.activities.timesheet;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;

public class TimeSheetActivity extends AppCompatActivity implements ActionBar.TabListener,
        TimeSheetCheckRequestFragment.RefreshListener {
    private static final String STATE_INT_SELECTED_TAB = "state.int.selectedTab";

    private static final String TAG_DAY = "DAY";
    private static final String TAG_WEEK = "WEEK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // creating content view holder
        final FrameLayout fl = new FrameLayout(this);
        // The tab fragments are added into the view with this id, so the container must carry it
        // before any tab is selected.
        fl.setId(android.R.id.tabcontent);
        this.setContentView(fl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final ActionBar bar = this.getSupportActionBar();

        bar.setIcon(MyApplication.getInstance().getIcon());
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        bar.setTitle(getResources().getString(R.string.time_sheet));
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        final ActionBar.Tab dayTab = bar.newTab().setText(getResources().getString(R.string.daily_stats)).setTag(TAG_DAY)
                .setTabListener(this);

        final ActionBar.Tab weekTab = bar.newTab().setText(getResources().getString(R.string.weekly_stats))
                .setTag(TAG_WEEK).setTabListener(this);

        // Adding the first tab selects it, so onTabSelected runs here and adds the daily fragment.
        bar.addTab(dayTab);
        bar.addTab(weekTab);

        // After recreation the fragment manager restores the request fragment and the tab
        // fragments itself, so only the tab selection is replayed here. Adding the request
        // fragment again would create a second one.
        if (savedInstanceState != null) {
            bar.setSelectedNavigationItem(savedInstanceState.getInt(STATE_INT_SELECTED_TAB));
        } else {
            // fetching info from server
            final TimeSheetCheckRequestFragment requestFragment = new TimeSheetCheckRequestFragment();
            // Added with no container, so it has no view and serves only through its lifecycle,
            // options menu and server calls.
            getSupportFragmentManager().beginTransaction().add(requestFragment, "time_sheet_check_query").commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final ActionBar bar = getSupportActionBar();

        outState.putInt(STATE_INT_SELECTED_TAB, bar.getSelectedNavigationIndex());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = super.onOptionsItemSelected(item);

        int id = item.getItemId();

        // The home icon closes the activity; other items keep the result super returned.
        switch (id) {
            case android.R.id.home:
                finish();
                processed = true;
        }

        return processed;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        final String tag = (String) tab.getTag();
        final FragmentManager fm = getSupportFragmentManager();

        Fragment f = fm.findFragmentByTag(tag);

        // On first selection the fragment is created under the tab's tag so later lookups find it.
        // The only tags are DAY and WEEK, so any other tag throws.
        if (f == null) {
            if ((TAG_DAY).equals(tag)) {
                f = TimeSheetFragment.newInstance(TimeSheetFragment.DisplayMode.DAILY);
            } else if ((TAG_WEEK).equals(tag)) {
                f = TimeSheetFragment.newInstance(TimeSheetFragment.DisplayMode.WEEKLY);
            } else {
                throw new IllegalStateException();
            }

            ft.add(android.R.id.tabcontent, f, tag);
        } else {
            // Reattaching rebuilds the view of a fragment that onTabUnselected detached, keeping
            // its instance.
            ft.attach(f);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentByTag((String) tab.getTag());

        if (f != null) {
            ft.detach(f);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // no-op
    }

    @Override
    public void onRefreshFragments() {
        final String[] tags = { TAG_DAY, TAG_WEEK };
        final FragmentManager fm = getSupportFragmentManager();

        for (String tag : tags) {
            // A tab that was never selected has no fragment yet and is skipped.
            final TimeSheetFragment fragment = (TimeSheetFragment) fm.findFragmentByTag(tag);
            if (fragment != null) {
                fragment.refreshList();
            }
        }
    }
}
