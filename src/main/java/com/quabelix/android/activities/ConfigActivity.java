/*
 * Base activity that puts the application's icon on the support action bar at creation and again
 * on every resume, and gathers all options menu items under one always-shown submenu. Subclasses
 * add items by overriding the onCreateOptionsMenu(SubMenu) overload rather than the Menu one. The
 * crash-report and title-bar hooks from ConfigActivityInterface are empty here.
 */
package com.quabelix.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.helpers.FsLogger;

public class ConfigActivity extends AppCompatActivity implements ConfigActivityHelper.ConfigActivityInterface {

    protected FsLogger logger = FsLogger.getInstance();
    protected boolean skipCustomTitle = false;
    SubMenu acitivtyMenu;
    ActionMode mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(MyApplication.getInstance().getIcon());
        }
    }

    @Override
    protected void onResume() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(MyApplication.getInstance().getIcon());
            actionBar.setDisplayOptions(10);
        }
        super.onResume();
    }

    @Override
    public void SetupTitleBar() {
    }

    @Override
    public void SetupCrashReports() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The submenu is created on the real menu first and then handed to the overload, so
        // subclass items land inside it; acitivtyMenu keeps a reference.
        this.acitivtyMenu = menu.addSubMenu(getResources().getString(R.string.menu));
        final MenuItem item = acitivtyMenu.getItem();
        item.setIcon(R.drawable.icon_menu);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        this.onCreateOptionsMenu(acitivtyMenu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Empty hook; overriding it is how a subclass fills the submenu.
     */
    public void onCreateOptionsMenu(SubMenu menu) {
    }
}
