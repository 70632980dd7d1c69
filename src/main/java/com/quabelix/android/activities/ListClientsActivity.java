/*
 * Lists the clients returned for the filter string passed in KEY_STRING_FILTER and offers actions
 * for each client. Tapping a row stores the client and its location id, then shows a question
 * dialog. That dialog's entries are rebuilt on every showing from what the client has: an external
 * id, a global phone number, a query address. Two parallel lists keep each entry's label and
 * action at the same index, so the clicked index picks the action to run. The selected client is
 * saved across recreation so the dialog can be prepared again.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.data.Client;
import com.quabelix.android.data.DataController;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.PhotoType;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

public class ListClientsActivity extends ResponseListActivity<Client> {

	/**
	 * Extra key under which callers pass the filter string; LetterFilter sends a letter or an
	 * empty string.
	 */
	public static final String KEY_STRING_FILTER = MyApplication.APP_PACKAGE+".string_filter";

	private static final String KEY_CLIENT = "client";
	/**
	 * Null when the starting intent has no filter extra; it is passed to requestClients unchanged.
	 */
	private String mFilter;
	private Client mClient;
	/**
	 * Location id of the selected client, sent as intent data to the computers and devices lists.
	 */
	private String mLocationID;
	
	enum PressAction {
		COMPUTERS,
		DEVICES,
		WO,
		DIAL,
		DIRECTIONS,
		STORE_PHOTOS
	}
	
	/**
	 * Kept parallel: entry i of mActions is the label shown and entry i of mPressActions is the
	 * action run when row i is clicked.
	 */
	private ArrayList<CharSequence> mActions;
	private ArrayList<PressAction> mPressActions;

	private static final int DLG_QUESTION = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mFilter = intent.getStringExtra(KEY_STRING_FILTER);
		showProgress(true);

		// onPrepareDialog reads mClient, so the client is restored here for when the managed
		// dialog is shown again after recreation.
		if (savedInstanceState != null) {
			mClient = (Client) savedInstanceState.getParcelable(KEY_CLIENT);
			if (mClient != null)
				mLocationID = mClient.getLocationID();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only once a client has been picked; otherwise nothing is stored and restore finds
		// null.
		if (mClient != null)
			outState.putParcelable(KEY_CLIENT, mClient);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mClient = getItemForPos(position);
		mLocationID = mClient.getLocationID();
		GuiUtils.showSafeDialog(this, DLG_QUESTION);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The two lists are recreated on every showing. Example: a client with a non-zero external
		// id, a global phone number and a query address gets six entries. A client with none of
		// these gets only computers and devices.
		if (id == DLG_QUESTION) {
			mActions = new ArrayList<CharSequence>();
			mPressActions = new ArrayList<PressAction>();
			mActions.add(getResources().getString(R.string.show_computers));
			mActions.add(getResources().getString(R.string.show_devices));
			mPressActions.add(PressAction.COMPUTERS);
			mPressActions.add(PressAction.DEVICES);
			// An external id of 0 means the client gets no "new work order" entry.
			if (mClient.getExternalId()!=0) {
				mActions.add(getResources().getString(R.string.create_new_wo));
				mPressActions.add(PressAction.WO);
			}
			
			String phoneNumber = mClient.getPhoneNumber();
			// getAddress() is dereferenced directly, so every listed client must have an address
			// object.
			String queryAddress = mClient.getAddress().getQueryAddress();
			if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
				mActions.add(getResources().getString(R.string.dial) + " " + phoneNumber);
				mPressActions.add(PressAction.DIAL);
			}

			// Directions and photo storage both depend on a query address, so both are added
			// together or not at all.
			if (queryAddress != null) {
				mActions.add(getResources().getString(
						R.string.directions_to_address));
				mPressActions.add(PressAction.DIRECTIONS);
				
				mActions.add(getResources().getString(R.string.store_photos));
				mPressActions.add(PressAction.STORE_PHOTOS);
				
			}
			// The dialog was created with a two-item placeholder list; swapping the list view's
			// adapter here displays the prepared entries, while clicks still reach the builder's
			// listener with the row index.
			AlertDialog alertDialog = (AlertDialog) dialog;
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					this, android.R.layout.select_dialog_item, mActions);
			alertDialog.getListView().setAdapter(adapter);
		} else {
			super.onPrepareDialog(id, dialog);
		}

	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_QUESTION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(
					R.string.select_action_to_perform));
			builder.setCancelable(true);

			// These two labels only make the builder create a clickable list; onPrepareDialog
			// replaces what is displayed, and the listener maps the index through mPressActions.
			builder.setItems(new String[] {
					getResources().getString(R.string.computers),
					getResources().getString(R.string.devices) },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int index) {
							// The dialog is dismissed before any screen is launched.
							GuiUtils.dismissSafe(dialog);
							switch (mPressActions.get(index)) {
							case COMPUTERS: {
								Intent intent = new Intent(
										ListClientsActivity.this,
										ListComputersActivity.class);
								// The location id becomes the URI; for a plain id such as "123"
								// the parsed URI's path is "123", which ListComputersActivity
								// reads back with getData().getPath().
								intent.setData(Uri.parse(mLocationID));
								startActivity(intent);
							}
								break;
							case DEVICES: {
								Intent intent = new Intent(
										ListClientsActivity.this,
										ListDevicesActivity.class);
								intent.setData(Uri.parse(mLocationID));
								startActivity(intent);
							}
								break;
							case WO: {
								Intent intent = new Intent(
										ListClientsActivity.this,
										NewWorkOrderActivity.class);
								intent.putExtra(NewWorkOrderActivity.KEY_CLIENT,
										mClient);
								startActivity(intent);
							}
								break;
							case DIAL: {
								Intent intent = null;

								// ACTION_DIAL opens the dialer with the number filled in rather
								// than placing the call.
								intent = new Intent(
										Intent.ACTION_DIAL,
										Uri.parse("tel:"
												+ mClient.getPhoneNumber()));
								startActivity(intent);
							}
								break;
							case DIRECTIONS: {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("google.navigation:q="
												+ mClient.getAddress()
														.getQueryAddress()));
								startActivity(intent);
							}
								break;
							case STORE_PHOTOS: {
								Intent intent = new Intent(ListClientsActivity.this, GridPhotosActivity.class);
								// Photos are keyed by the location's external id with the ADDRESS
								// photo type, and uploading is enabled.
								intent.putExtra("record_id", mClient.getLocationExternalId());
								intent.putExtra("photo_type", (Parcelable)PhotoType.ADDRESS);
								intent.putExtra("enable_upload", true);
								startActivity(intent);								
							}
								break;
							default:
								break;
							}
						}
					});
			return builder.create();
		} else {
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onServerResponse(ServerTalk.WebApiMethod method, boolean success,
			ServerTalk.ResponseContent response) {
		showProgress(false);
		// Only CLIENTS responses are handled; any other method is ignored after the progress
		// indicator is hidden.
		switch (method) {
		case CLIENTS:
			ArrayList<Client> clients = new ArrayList<Client>();
			boolean result = DataController.responseToClientList(response,
					clients);
			// success reflects the transport and result reflects parsing: both true fills the
			// list, transport success with a parse failure shows the server error, and a transport
			// failure shows a connection problem.
			if (success) {
				if (result) {
					updateAdapterList(clients);
					if (clients.isEmpty())
						showManagedDialog(ActivityDialog.EMPTY_LIST);
				} else {
					showManagedServerErrorDialog(response);
				}
			} else {
				showManagedDialog(ActivityDialog.CONNECTION_PROBLEM);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected String getEmptyListDialogMessage() {
		return getResources().getString(R.string.no_clients);
	}

	@Override
	protected String getEmptyListDialogTitle() {
		return getResources().getString(R.string.information);
	}

	@Override
	protected String getProgressDialogMessage() {
		return getResources().getString(R.string.retrieving_client_list);
	}

	@Override
	protected void onApiAvailable(ServerTalk.WebApi webApi) {
		// This activity is passed as the callback, so the reply arrives in onServerResponse.
		webApi.requestClients(this, mFilter);
	}

	@Override
	protected View renderView(Client item, int position, boolean isSelected,
			View convertView, ViewGroup parent, LayoutInflater inflater) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_clients, parent, false);
		}

		TextView clientName = (TextView) view
				.findViewById(R.id.li_textview_client_name);
		TextView location = (TextView) view
				.findViewById(R.id.li_textview_location);
		TextView phoneNumber = (TextView) view
				.findViewById(R.id.li_textview_phone_number);
		TextView address = (TextView) view
				.findViewById(R.id.li_textview_address);

		clientName.setText(item.getDisplayedName());
		location.setText(item.getLocation());
		String number = item.getPhoneNumber();
		// Visibility is set on both branches because recycled rows would otherwise keep a previous
		// client's number; a null or empty number hides the row.
		if (number != null && number.length() > 0) {
			phoneNumber.setText(number);
			phoneNumber.setVisibility(View.VISIBLE);
		} else {
			phoneNumber.setVisibility(View.GONE);
		}

		address.setText(item.getAddress().toString());

		return view;
	}

}
