/*
 * Shows a paged list of miscellaneous expense receipts fetched from the server and lets the user
 * open one or add a new general or fuel entry. Paging uses two counters: mCurrentPages is the next
 * page to request and mLastLoadedPage the last one answered; onApiAvailable loads the first page
 * and the scroll listener asks for more when the list bottom is visible. onServerResponse parses
 * the bills, creates or extends the adapter on the UI thread, and clears the busy flag, progress
 * dialog and toast. An add that returns RESULT_OK closes this screen.
 */
package com.quabelix.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.receipts.EntryListActivity;
import com.quabelix.android.activities.receipts.ReceiptEntryActivity;
import com.quabelix.android.adapters.MiscExpensesAdapter;
import com.quabelix.android.data.MiscExReceipt;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerTalk;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiscExpensesListActivity extends ApiConnectedActivity{

	public static final int OPTION_MENU_ADD = Menu.FIRST;
	public static final int OPTION_MENU_ADD_FUEL = Menu.FIRST+2;
	/**
	 * Request code for opening an existing receipt; results with it do not close the screen,
	 * unlike request code 1.
	 */
	public static final int ADD_NEW = 2;
	private ListView mList;
	private MiscExpensesAdapter mAdapter;
	/**
	 * Set by showProgress and dismissed after every server response.
	 */
	private DialogInterface mProgressDialog;
	private Integer mCurrentPages;
	private Integer mLastLoadedPage;
	/**
	 * Blocks further page requests from repeated scroll callbacks while one is pending.
	 */
	protected boolean isUpdating;
	protected SuperActivityToast mSuperTost;
	
	/**
	 * Entry types from the latest list response; null until the first successful one, and passed
	 * to both add intents.
	 */
	private ServerEnumSet mEntryTypes;

	

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Errors while saving or restoring toast state are ignored so they cannot stop the
		// activity lifecycle.
		try {
			SuperActivityToast.onSaveState(outState);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	

		try {
			SuperActivityToast.onRestoreState(this, savedInstanceState);
		} catch (Exception e) {
		}
		
		
		setContentView(R.layout.activity_misc_expenses_list);
		// Counters start at 1 and 0 so the first request is page 1 and the scroll check passes
		// once it returns rows.
		resetPages();

		mList = (ListView) findViewById(R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Receipt receipt = (Receipt) mAdapter.getItem(position);
				Intent intent = EntryListActivity
						.createIntent(MiscExpensesListActivity.this, receipt.getId());
				
				MiscExpensesListActivity.this.startActivityForResult(intent,
						ADD_NEW);
				
			}
		});
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads only when the last row is visible, the previous page returned rows and
				// nothing is pending; after page 1 returns 5 bills the counters are 2 and 1, so
				// scrolling down asks for page 2.
				if (null != mList
						&& mList.getChildCount() > 0
						&& (firstVisibleItem + visibleItemCount) == totalItemCount
						&& mCurrentPages > mLastLoadedPage && !isUpdating
						&& isApiAvailable()) {
					isUpdating = true;
					loadNextPage();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	}
	
	@Override 
	protected void onApiAvailable(ServerTalk.WebApi api){
		loadNextPage();
		if(mAdapter!=null){
			mAdapter.setWebApi(api);
		}
	}

	@Override
	public void onServerResponse(ServerTalk.WebApiMethod apiMethod, boolean success,
			ServerTalk.ResponseContent content) {
		if (success && ServerTalk.WebApiMethod.MISC_EXPENSES_RECEIPTS_LIST.equals(apiMethod)) {
			try {
				ServerTalk.ReceiptsResponse response = (ServerTalk.ReceiptsResponse) content;

				// Entry types are refreshed from every successful list response.
				mEntryTypes = new ServerEnumSet(response, "entry_type");
				
				JSONObject specificResponse = response.getSpecificResponse();

				JSONArray array = specificResponse
						.getJSONArray("bills");
				final List<Receipt> list = new ArrayList<Receipt>();

				for (int i = 0; i < array.length(); i++) {
					// A bill that fails to parse is reported with the raw response and skipped;
					// the rest of the page is kept.
					try {
						list.add(new MiscExReceipt(array.getJSONObject(i)));

					} catch (Exception e) {
						RB.exc(e,content.getRawResponse());
					}
				}

				// If page 2 comes back empty, mLastLoadedPage becomes 2 while mCurrentPages stays
				// 2, so the scroll check fails and no more pages load.
				mLastLoadedPage = mCurrentPages;

				if (list.size() > 0) {

					// Page 1 replaces the adapter, so a reload starts a fresh list instead of
					// appending duplicates.
					if (mAdapter == null || mCurrentPages == 1) {
						mAdapter = new MiscExpensesAdapter(list, getApi());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mList.setAdapter(mAdapter);
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mAdapter.addEntries(list);
							}
						});
					}
					mCurrentPages++;

				}
			} catch (Exception e) {
				if (null != content) {
					RB.exc(e, content.getRawResponse());
				} else {
					RB.exc(e);
				}
			}
		}
		// The busy flag is cleared even on failure; the counters are left as they were, so the
		// next scroll retries the same page.
		if (ServerTalk.WebApiMethod.MISC_EXPENSES_RECEIPTS_LIST.equals(apiMethod)) {
			isUpdating = false;
		}
		GuiUtils.dismissSafe(mProgressDialog);
		dismissToast();

	}

	private void showProgress() {
		// Indeterminate and not cancelable, so the user waits until the response dismisses it.
		mProgressDialog = ProgressDialog
				.show(this,
						"",
						getResources().getString(
								R.string.retrieving_new_entry), true, false);
	}

	@Override
	public void onCreateOptionsMenu(SubMenu menu) {

		menu.add(0, OPTION_MENU_ADD, 0,
				getResources().getString(R.string.add_new)).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, OPTION_MENU_ADD_FUEL, 0,
				getResources().getString(R.string.add_new_fuel)).setIcon(
				android.R.drawable.ic_menu_add);

				
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == OPTION_MENU_ADD) {
			legacyHandleAdd();
			return true;
		}else if (item.getItemId() == OPTION_MENU_ADD_FUEL) {
			// Failures building or starting the fuel intent are reported instead of crashing the
			// screen.
			try {
				startActivityForResult(
						ReceiptEntryActivity.createAddFuelIntent(this, mEntryTypes),
						1);
			} catch (Exception e) {
				RB.exc(e);
			}
		}
		// The fuel item and any unknown ids also reach the superclass handler.
		return super.onOptionsItemSelected(item);
	}
	
	private void legacyHandleAdd() {
		startActivityForResult(
				ReceiptEntryActivity.createAddMiscIntent(this, mEntryTypes),
				1);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {

			// Both add intents use request code 1, so a saved new entry closes this list.
			if (requestCode == 1) {
				finish();
			}
		}
	}

	
	/**
	 * The progress dialog is shown before the request; onServerResponse dismisses it whatever the
	 * outcome.
	 */
	private void loadNextPage() {
		showProgress();
		getApi().requestMiscExpensesReceiptsList(this,
				mCurrentPages);
	}

	private void resetPages() {
		mCurrentPages = 1;
		mLastLoadedPage = 0;
	}

	
	private void dismissToast() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No toast may be showing, so the null check is needed before dismissing.
				if (mSuperTost != null) {
					mSuperTost.dismiss();
				}

			}
		});

	}

	
}
