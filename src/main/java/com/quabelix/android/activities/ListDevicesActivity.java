/*
 * Lists the network devices returned for the path in the launch intent's data URI. In no-choice
 * mode, tapping a row opens the photo grid for that device with upload enabled. In multiple-choice
 * mode, rows show checkboxes and confirming returns the selected device ids. Dismissing any dialog
 * closes the screen.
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
import com.quabelix.android.data.DataController;
import com.quabelix.android.data.Device;
import com.quabelix.android.services.PhotoType;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

public class ListDevicesActivity extends ResponseListActivity<Device> {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a data URI, getData() returns null and this call throws, so the screen finishes
		// before progress is shown or a request is made.
		try{
			// the intent data path is required
			getIntent().getData().getPath();
		}
		catch(Exception e){
			RB.handleInfo(e);
			finish();
			return;
		}
		
		showProgress(true);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// Photos open only in no-choice mode; the base class still gets every click so it can
		// handle selection.
		if(getChoiceMode() == ListView.CHOICE_MODE_NONE){
			Intent intent = new Intent(this,GridPhotosActivity.class);
			intent.putExtra("record_id", getItemForPos(position).getID());
			intent.putExtra("photo_type", (Parcelable) PhotoType.NETWORK_DEVICES);
			intent.putExtra("enable_upload", true);
			startActivity(intent);
		}
		
		super.onListItemClick(l, v, position, id);
	};

	@Override
	protected void onApiAvailable(ServerTalk.WebApi api) {
		api.requestDevices(getIntent().getData().getPath(), this, false);
	}

	@Override
	protected String getEmptyListDialogTitle() {
		return getResources().getString(R.string.information);
	}

	@Override
	protected String getEmptyListDialogMessage() {
		return getResources().getString(R.string.no_network_devices);
	}

	@Override
	protected String getProgressDialogMessage() {
		return getResources().getString(R.string.retrieving_network_devices);
	}

	@Override
	public void onServerResponse(ServerTalk.WebApiMethod method, boolean success,
								 ServerTalk.ResponseContent content) {
		ArrayList<Device> deviceList = new ArrayList<Device>();
		boolean statusOk = DataController.responseToDevicesList(content, deviceList);
		showProgress(false);

		showProgress(false);
		if(success){
			if(statusOk){
				updateAdapterList(deviceList);
				// An empty result still goes to the adapter before the dialog, and dismissing that
				// dialog finishes the screen.
				if(deviceList.isEmpty()){
					showManagedDialog(ActivityDialog.EMPTY_LIST);										
				}
			}
			else{
				showManagedServerErrorDialog(content);					
			}
		}
		else{
			showManagedDialog(ActivityDialog.CONNECTION_PROBLEM);
		}
	}
	
	@Override
	protected View renderView(Device item, int position, boolean selected,
			View existingView, ViewGroup parent, LayoutInflater inflater) {
		if(existingView == null){
			existingView = inflater.inflate(R.layout.list_item_devices, parent, false);
		}
		TextView name = (TextView) findViewById(existingView, R.id.li_textview_name);
		TextView ipAddress = (TextView) findViewById(existingView, R.id.li_textview_ip_address);
		TextView lastContact = (TextView) findViewById(existingView, R.id.li_textview_last_contact);
		TextView upTime = (TextView) findViewById(existingView, R.id.li_textview_up_time);
		TextView status = (TextView) findViewById(existingView, R.id.li_textview_status);
		TextView mac = (TextView) findViewById(existingView, R.id.li_textview_mac);

		// In multiple-choice mode the extra details are hidden and the checkbox mirrors the row's
		// selected state.
		if(getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
			LinearLayout layoutMore = (LinearLayout) findViewById(existingView, R.id.li_layout_more);
			CheckBox checkbox = (CheckBox) findViewById(existingView, R.id.li_checkbox_check);
			layoutMore.setVisibility(View.GONE);
			checkbox.setVisibility(View.VISIBLE);
			
			checkbox.setChecked(selected);
		}
		
		name.setText(item.getName());
		ipAddress.setText(item.getIPAddress());
		lastContact.setText(item.getLastContact());
		mac.setText(item.getMAC());
		// Minutes split into hours and remainder, for example 135 becomes "2h 15m".
		upTime.setText(String.format("%dh %dm", item
				.getUpTimeMin() / 60, item.getUpTimeMin() % 60));
		status.setText(item.isStatusOK() ? getResources().getString(R.string.ok) :getResources().getString(R.string.problems) );
		
		return existingView;
	}

	@Override
	protected void onDialogDismissed(ActivityDialog dialog) {
		finish();
	}

	@Override
	protected int onSelectionConfirm(int[] positions, Intent resultData) {
		// Maps each selected position to its device id, keeping the order of positions, and
		// returns them with RESULT_OK.
		int[] ids = new int[positions.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = getItemForPos(positions[i]).getID();
		}
		
		resultData.putExtra("key_selected_items", ids);
		
		return RESULT_OK;
	}

}
