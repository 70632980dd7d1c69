/*
 * Builds the main menu as a list of rows, each a map of name, icon and color bound to a row layout
 * by a SimpleAdapter, and sends taps to other screens. populateMenu filters entries from the names
 * resource by server id and permission flag, appends a Logout row when login data is saved, and
 * adds a footer under the rows. onListItemClick finds the tapped row by its icon resource rather
 * than its position, so the icon id is the key for each action. The options menu offers
 * configuration, which restarts StartActivity with server selection forced, and uploading the
 * internal database.
 */
package com.quabelix.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.activities.timesheet.TimeSheetActivity;
import com.quabelix.android.helpers.ApiUrlService;
import com.quabelix.android.services.DeviceIdService;
import com.quabelix.android.services.UploadQueue;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuActivity extends ConfigListActivity {
	private static final int OPTION_MENU_CONFIGURATION = Menu.FIRST;
	private static final int OPTION_MENU_SEND_DB = Menu.FIRST + 1;
	private static final int OPTION_MENU_PRIVACY_POLICY = Menu.FIRST + 2;
	/**
	 * True when the permission flag is set or the server id is "FS"; when false the client row is
	 * hidden.
	 */
	private boolean mFullMenu = false;
	/**
	 * Rows in display order; onListItemClick indexes it by list position, so it must match the
	 * adapter's data exactly.
	 */
	private ArrayList<HashMap<String, Object>> mMenuList;
	private boolean mAuthenticated;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The stored permission flag decides whether the full menu is shown.
		populateMenu(MyApplication.appPreferences.hasLabtechPermissions());
	}

	private void populateMenu(boolean authenticated) {
		mFullMenu = authenticated;
		String id = new ApiUrlService(this).getId();
		// The route list row appears only when the current server id is in SERVERS_MGM.
		boolean isClientListEnabled = MyApplication.SERVERS_MGM.contains(id);
		this.mFullMenu = authenticated || "FS".equals(id);
		String[] mMenuNames = getResources().getStringArray(
				R.array.main_menu_names);
		// Icons and colors are read at the same index as the names, so all three must keep the
		// same order, and neither array may be shorter than the names resource or the loop throws
		// ArrayIndexOutOfBoundsException.
		int[] mMenuIcons = new int[] { R.drawable.mainmenu_work_order_list,
				R.drawable.mainmenu_route_list, R.drawable.main_menu_misc_ex,
				R.drawable.mainmenu_activity_list, R.drawable.client_icon,
				R.drawable.mainmenu_activity_notes,
				R.drawable.mainmenu_vendor_statistics,
				R.drawable.mainmenu_photo_list,
				R.drawable.main_menu_uploads,
				R.drawable.mainmenu_configuration,
				R.drawable.mainmenu_dashboard,
				R.drawable.mainmenu_suggestions
		};
		int[] mMenuColors = new int[] { R.color.ui_pink,
				R.color.ui_blue_dark, R.color.ui_orange_dark,
				R.color.ui_orange, R.color.ui_blue_dark, R.color.ui_green,
				R.color.ui_blue_dark, R.color.ui_blue_dark,
				R.color.ui_green_dark, R.color.ui_blue_dark,
				R.color.ui_blue_dark, R.color.ui_blue_dark };
		mMenuList = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < mMenuNames.length; i++) {

			int icon = mMenuIcons[i];
			// The route row depends only on the MGM check, so it stays even without the full menu;
			// the client row is the only one the full-menu flag removes.
			if (icon == R.drawable.mainmenu_route_list) { // only for MGM servers
				if (!isClientListEnabled) {
					continue;
				}
			} else if (!mFullMenu) {
				if (icon == R.drawable.client_icon) {
					continue;
				}
			}

			// These four entries are left out whatever the server or permissions.
			if (icon == R.drawable.mainmenu_dashboard
					|| icon == R.drawable.mainmenu_vendor_statistics
					|| icon == R.drawable.mainmenu_photo_list || icon == R.drawable.mainmenu_suggestions) {
				continue;
			}

			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", mMenuNames[i]);
			item.put("icon", icon);
			item.put("color", mMenuColors[i]);

			mMenuList.add(item);
		}

		// Logout is appended after every resource row, only while saved credentials exist.
		if (DeviceIdService.getInstance().getDeviceCredentialStore().isLoginDataSaved()) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", "Logout");
			item.put("icon", R.drawable.ic_logout);
			item.put("color", R.color.ui_pink);
			mMenuList.add(item);
		}

		// The footer is added before setListAdapter, the order older ListView versions require for
		// footer views.
		setupFooter();

		SimpleAdapter adapter = new SimpleAdapter(this, mMenuList,
				R.layout.list_item_main_menu, new String[] { "name", "icon",
						"color" }, new int[] { android.R.id.text1,
						R.id.li_imageview_icon, R.id.li_imageview_bg });
		setListAdapter(adapter);
		getListView().setBackgroundColor(
				getResources().getColor(R.color.ui_gray_bar));
		getListView().setDrawSelectorOnTop(true);
	}

	private void setupFooter() {
		LayoutInflater vi = getLayoutInflater();
		View footer = vi.inflate(R.layout.list_footer_main_menu, null);
		getListView().addFooterView(footer);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int icon;
		// The footer sits right after the last row, so its position equals mMenuList.size(); with
		// 7 rows, a tap at position 7 is the footer and opens the suggestions screen.
		if (position == mMenuList.size()) {
			icon = R.drawable.mainmenu_suggestions;
		} else {
			icon = (Integer) mMenuList.get(position).get("icon");

		}

		switch (icon) {
		case R.drawable.mainmenu_configuration:
			// The extra makes StartActivity show server selection again; finish() removes this
			// menu so it is rebuilt for the chosen server.
			Intent config = new Intent(MainMenuActivity.this, StartActivity.class);
			config.putExtra("force_server_selection", true);

			finish();
			startActivity(config);
			break;
		case R.drawable.mainmenu_work_order_list:
			startActivity(new Intent(MainMenuActivity.this,
					WorkOrderListActivity.class));
			break;
		case R.drawable.main_menu_misc_ex:
			startActivity(new Intent(MainMenuActivity.this,
					MiscExpensesListActivity.class));
			break;
		case R.drawable.client_icon:
			startActivity(new Intent(MainMenuActivity.this, LetterFilter.class));
			break;
		case R.drawable.mainmenu_dashboard:
			startActivity(new Intent(MainMenuActivity.this,
					DashboardActivity.class));
			break;
		case R.drawable.mainmenu_suggestions:
			startActivity(new Intent(MainMenuActivity.this, Suggestion.class));
			break;
		case R.drawable.mainmenu_photo_list:
			startActivity(new Intent(MainMenuActivity.this,
					PhotoGalleryActivity.class));
			break;
		case R.drawable.mainmenu_activity_notes:
			startActivity(new Intent(MainMenuActivity.this,
					ListCalendarEventsActivity.class));
			break;
		case R.drawable.mainmenu_activity_list:
			startActivity(new Intent(MainMenuActivity.this,
					TimeSheetActivity.class));
			break;
		case R.drawable.mainmenu_route_list:
			startActivity(RouteListActivity
					.createIntent(MainMenuActivity.this));
			break;
		case R.drawable.main_menu_uploads:
			startActivity(new Intent(MainMenuActivity.this,
					UploadQueueActivity.class));
			break;
		// Clearing the saved login also stops the Logout row from being added the next time the
		// menu is built.
		case R.drawable.ic_logout:
			DeviceIdService.getInstance().getDeviceCredentialStore().clearLoginData();
			Intent logut = new Intent(MainMenuActivity.this, StartActivity.class);

			finish();
			startActivity(logut);
		}
	}

	@Override
	public void onCreateOptionsMenu(SubMenu menu) {
		// Configuration goes in the action bar when there is room; sending the database stays in
		// the overflow menu.
		menu.add(
				0,
				OPTION_MENU_CONFIGURATION,
				0,
				getResources().getString(R.string.configuration))
				.setIcon(android.R.drawable.ic_menu_myplaces)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, OPTION_MENU_SEND_DB, 0, getResources().getString(R.string.senddb))
		.setIcon(android.R.drawable.ic_menu_myplaces)
		.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTION_MENU_CONFIGURATION: {
			Intent intent = new Intent(this, StartActivity.class);
			intent.putExtra("force_server_selection", true);

			finish();
			startActivity(intent);
			return true;
		}
		// Starts the upload of the internal database through the upload queue.
		case OPTION_MENU_SEND_DB: 
			sendDB();
			break;
		case OPTION_MENU_PRIVACY_POLICY: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.privacy_policy_url)));
			startActivity(intent);
		}
		}

		return false;
	}

	private void sendDB() {
		UploadQueue.uploadInternalDatabase();
		
	}

}
