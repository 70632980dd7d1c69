/*
 * Lists the computers for the location whose id is the path of the intent data, requested once the
 * web API becomes available. Replies are sorted into a filled list, a server-error dialog or a
 * connection-problem dialog. In normal mode tapping a computer opens its photo grid. In
 * multiple-choice mode rows show checkboxes and onSelectionConfirm returns the chosen computer ids
 * in the result intent. An empty list shows a warning whose dismissal closes the activity.
 */
package com.quabelix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.Computer;
import com.quabelix.android.data.DataController;
import com.quabelix.android.services.PhotoType;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

/**
 * Activity listing the computers of the location passed as intent data.
 */
public class ListComputersActivity extends ResponseListActivity<Computer> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing intent data makes getData() return null and this call throw, so the activity
		// logs it and finishes before showing progress; onApiAvailable relies on the path being
		// present.
		try {
			getIntent().getData().getPath();
		} catch (Exception e) {
			RB.handleInfo(e);
			finish();
			return;
		}

		showProgress(true);
	}

	@Override
	public void onServerResponse(ServerTalk.WebApiMethod method, boolean success,
			ServerTalk.ResponseContent response) {
		ArrayList<Computer> computers = new ArrayList<Computer>();
		// The reply is parsed before success is checked; the parse result matters only when the
		// transport succeeded.
		boolean result = DataController.responseToComputersList(response,
				computers);
		showProgress(false);
		if (success) {
			if (result) {
				updateAdapterList(computers);
				if (computers.isEmpty())
					showManagedDialog(ActivityDialog.EMPTY_LIST);
			} else {
				showManagedServerErrorDialog(response);
			}
		} else {
			showManagedDialog(ActivityDialog.CONNECTION_PROBLEM);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		// Photos open only outside selection mode; super is called either way so the base class
		// can track selection.
		if ( getChoiceMode() == ListView.CHOICE_MODE_NONE) {
			// open the photos of the clicked computer
			Intent intent = new Intent(ListComputersActivity.this, GridPhotosActivity.class);
			intent.putExtra("record_id", getItemForPos(position).getID());
			intent.putExtra("photo_type", (Parcelable)PhotoType.COMPUTERS);
			intent.putExtra("enable_upload", true);
			startActivity(intent);
		}
		super.onListItemClick( l ,  v,  position,  id);
	}
	
	@Override
	protected String getProgressDialogMessage() {
		return getResources().getString(R.string.retrieving_computers);
	}

	@Override
	protected void onApiAvailable(ServerTalk.WebApi webApi) {
		// The intent data's path is the location id.
		webApi.requestComputers(getIntent().getData().getPath(), this, false);
	}

	@Override
	protected View renderView(Computer computer, int pos,
			boolean isLastPressedPosition, View view, ViewGroup parent,
			LayoutInflater inflater) {
		View convertView = view;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_computers,
					parent, false);
		}
		TextView name = (TextView) findViewById(convertView, R.id.li_textview_name);
		TextView domain = (TextView) findViewById(convertView,
				R.id.li_textview_domain);
		TextView user = (TextView) findViewById(convertView, R.id.li_textview_user);
		TextView time = (TextView) findViewById(convertView,
				R.id.li_textview_time_precise);
		TextView os = (TextView) findViewById(convertView, R.id.li_textview_os_version);
		// Only CHOICE_MODE_MULTIPLE changes the row: the extra-details layout is hidden and the
		// checkbox is shown, checked when isLastPressedPosition is true.
		switch ( getChoiceMode()) {
		case ListView.CHOICE_MODE_MULTIPLE:
			CheckBox checkbox = (CheckBox) findViewById(convertView, R.id.li_checkbox_check);
			LinearLayout moreLayout = (LinearLayout) findViewById(convertView, R.id.li_layout_more);
			moreLayout.setVisibility(View.GONE);
			checkbox.setVisibility(View.VISIBLE);
			checkbox.setChecked(isLastPressedPosition);
			break;
		}
		
		name.setText(computer.getName());
		domain.setText(computer.getDomain());
		user.setText(computer.getLoggedUser());
		// %+d always prints the sign of the zone offset, e.g. time "10:00" with zone 2 gives
		// "10:00 +2" and zone -5 gives "10:00 -5".
		time.setText(String.format("%s %+d",computer.getDateTime(), computer.getTimeZone()));
		// OS name and version are shown on two lines.
		os.setText(String.format("%s\n%s", computer.getOperatingSystem(),
				computer.getOSVersion()));

		return convertView;
	}

	@Override
	protected String getEmptyListDialogMessage() {
		return getResources().getString(R.string.no_computers_selected);
	}

	@Override
	protected String getEmptyListDialogTitle() {
		return getResources().getString(R.string.warning);
	}
	
	@Override
	protected void onDialogDismissed(ActivityDialog dialog) {
		// Dismissing the empty-list warning closes the activity because there is nothing to
		// choose; other dialogs leave it open.
		switch (dialog) {
		case EMPTY_LIST:
			finish();
			break;			
		default:
			
			break;
		}
	}
	
	@Override
	protected int onSelectionConfirm(int[] selectedItems, Intent resultIntent) {	
		// We have to transform array of positions to array of item id
		int[] itemIdList = new int[selectedItems.length];
		for (int i = 0; i < selectedItems.length; ++i) {
			itemIdList[i] = getItemForPos(selectedItems[i]).getID();
		}
		resultIntent.putExtra("key_selected_items", itemIdList);
		return RESULT_OK;
	}
}
