/*
 * List-screen counterpart of ConfigActivity, built on SherlockListActivity from ActionBarSherlock.
 * It shows the action bar with the application icon as logo, reapplies the icon on every resume,
 * and folds the options menu into one submenu that subclasses fill through the SubMenu overload.
 */
package com.quabelix.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.actionbarsherlock.app.SherlockListActivity;
import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.helpers.FsLogger;

public class ConfigListActivity extends SherlockListActivity implements ConfigActivityHelper.ConfigActivityInterface{
	protected FsLogger logger = FsLogger.getInstance();
	protected boolean skipCustomTitle = false;
	SubMenu acitivtyMenu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setLogo(MyApplication.getInstance().getIcon());
		this.getSupportActionBar().show();
	}
	
	@Override
	protected void onResume() {
		this.getSupportActionBar().setIcon(MyApplication.getInstance().getIcon());
		this.getSupportActionBar().setDisplayOptions(10);
		super.onResume();
	}
	
	@Override
	public void SetupTitleBar() 
	{	
	}
	
	@Override
	public void SetupCrashReports() 
	{
	}
	
	@Override
    public final boolean onCreateOptionsMenu(Menu menu) {
		this.acitivtyMenu = menu.addSubMenu(getResources().getString(R.string.menu));
        MenuItem item = acitivtyMenu.getItem();
        item.setIcon(R.drawable.icon_menu);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        this.onCreateOptionsMenu(acitivtyMenu);
        return super.onCreateOptionsMenu(menu);
    }
	
	
	public void onCreateOptionsMenu(SubMenu menu) { }
}
