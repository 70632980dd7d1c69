/*
 * Lists calendar events fetched from the server and opens a detail screen for a tapped event.
 * onCreate only shows progress; once the web API is available the events are requested, and
 * onServerResponse converts the reply. When the intent carries a matching event id, it jumps
 * straight to that event's details and finishes; otherwise it fills the adapter on the UI thread.
 * Coming back from the detail screen restarts the whole activity unless the result asks not to. A
 * managed dialog (DLG) can also show one event in a scroll view built from the list-item layout.
 */
package com.quabelix.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.quabelix.android.R;
import com.quabelix.android.data.CalendarEvent;
import com.quabelix.android.data.DataController;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

public class ListCalendarEventsActivity extends
		ResponseListActivity<CalendarEvent> {
	
	/**
	 * Managed-dialog id handled by onCreateDialog and onPrepareDialog; any other id falls through
	 * to the superclass.
	 */
	private static final int DLG = 1028028;
	private static final int CALENDAR_EVENT_ACTIVITY = 1;
	/**
	 * Both views are built once in onCreateDialog and reused by onPrepareDialog every time the
	 * dialog is shown again.
	 */
	private ScrollView mScrollView;
	private View mConvertible;
	
	/**
	 * Event last tapped in the list; onPrepareDialog renders it into the details dialog.
	 */
	private CalendarEvent mSelectedEvent;
	private static final String EVENT_ID = "EVENT_ID";
	
	/**
	 * Builds an intent that opens this list and then jumps to the event with the given id once
	 * events arrive; tryHandleRedirection treats an id of 0 as no redirection.
	 */
	public static Intent createRedirectIntent(Context caller, Integer eventId) {
		Intent createIntent = new Intent(caller, ListCalendarEventsActivity.class);
		createIntent.putExtra(EVENT_ID, eventId);
		return createIntent;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showProgress(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mSelectedEvent = getItemForPos(position);
		startCalendarEventDetails(mSelectedEvent);
	}
	
	private void startCalendarEventDetails(CalendarEvent event) {
		Intent intent = new Intent(this, CalendarEventActivity.class);
		intent.putExtra("item", event);
		// The request code lets onActivityResult recognise this detail screen's result and decide
		// whether to reload.
		startActivityForResult(intent, CALENDAR_EVENT_ACTIVITY);		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getResources().getString(R.string.details_view));
			
			mScrollView = new ScrollView(this);
			mScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				
			// Because mScrollView is passed as root, the item layout is attached to it and inflate
			// returns that root, so mConvertible is the scroll view holding the item views.
			mConvertible = getLayoutInflater().inflate(R.layout.list_item_calendar_events, mScrollView);
			
			alertDialog.setView(mScrollView);
			alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
			return alertDialog.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DLG) {
			// A reused dialog would otherwise reopen at the scroll position it had last time.
			mScrollView.fullScroll(View.FOCUS_UP);
			CalendarEventActivity.fillViewData(this, mSelectedEvent, mConvertible, true);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onServerResponse(ServerTalk.WebApiMethod method, boolean success,
			ServerTalk.ResponseContent response) {

		final ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>();
		// The list is filled in place; result tells whether conversion succeeded.
		final boolean result = DataController.responseToCalendarEventList(
				response, list);
		
		showProgress(false);
		
		// Redirection is tried before any adapter work: when the requested event is present, its
		// details open and this list closes without being shown.
		if (tryHandleRedirection(list)) {
			finish();
			return;
		}

		// Adapter and dialog work is posted to the UI thread; the isFinishing check skips it if
		// the activity is closing by the time it runs.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isFinishing())
					return;

				if (result) {
					updateAdapterList(list);
				} else {
					showManagedDialog(ActivityDialog.CONNECTION_PROBLEM);
				}

				// Emptiness is checked separately from result, so a failed conversion that leaves
				// the list empty also queues the empty-list dialog.
				if (list.isEmpty())
					showManagedDialog(ActivityDialog.EMPTY_LIST);
			}
		});
	}
	
	/**
	 * Returns true only when the EVENT_ID extra is non-zero and some event has that id. The loop
	 * does not stop at a match, so with duplicate ids the last one wins. Example: extra 42, events
	 * with ids 7 and 42, so event 42 opens and true is returned.
	 */
	private boolean tryHandleRedirection(ArrayList<CalendarEvent> events) {
		Intent givenIntent = getIntent();
		// A missing extra yields the default 0, which means no redirection.
		Integer redirectIndex = givenIntent.getIntExtra(EVENT_ID, 0);
		
		if (redirectIndex != 0) {
			CalendarEvent foundEvent = null;			
			for (int i = 0; i < events.size(); ++i) {
				CalendarEvent event = events.get(i);
				if (event.getmID() == redirectIndex) {
					foundEvent = event;
				}
			}
			
			if (foundEvent != null) {
				startCalendarEventDetails(foundEvent);
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected String getEmptyListDialogMessage() {
		return getResources().getString(R.string.no_activity_notes);
	}

	@Override
	protected String getEmptyListDialogTitle() {
		return getResources().getString(R.string.information);
	}

	@Override
	protected String getProgressDialogMessage() {
		return getResources().getString(R.string.retrieving_notes);
	}

	@Override
	protected void onApiAvailable(ServerTalk.WebApi webApi) {
		webApi.requestCalendarEvents(this);
	}

	@Override
	protected View renderView(CalendarEvent item, int position,
			boolean isSelected, View convertView, ViewGroup parent,
			LayoutInflater inflater) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_calendar_events,
					parent, false);
		}
		View convertible = convertView;
		CalendarEventActivity.fillViewData(this, item, convertible, false);
		return convertView;
	}

	/**
	 * Opens the linked work order when the span is clicked.
	 */
	protected static class LinkClicker extends ClickableSpan {
		private final int lpWoId;
		private final int woId;

		/**
		 * right must be a decimal integer string, or parseInt throws NumberFormatException while
		 * the span is being built.
		 */
		public LinkClicker(int left, String right, Activity a) {
			lpWoId = left;
			woId = Integer.parseInt(right);
			this.activity = a;
		}

		private final Activity activity;

		@Override
		public void onClick(View widget) {
			// Both ids go to WorkOrderActivity.createIntent, woId first and then lpWoId.
			activity.startActivity(WorkOrderActivity.createIntent(activity,
					woId, lpWoId));
		}
	}
	
	
	/**
	 * The copied intent keeps every extra, including EVENT_ID, so the restarted list redirects to
	 * that event again if it is still returned.
	 */
	protected void reloadActivity() {
		finish();
		startActivity(new Intent(getIntent()));		
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CALENDAR_EVENT_ACTIVITY) {
			if (resultCode == Activity.RESULT_OK) {
				// shouldReload defaults to true, so an OK result skips the reload only when the
				// detail screen explicitly sets it to false; any other result code, including
				// cancel, always reloads.
				boolean shouldReload = data.getBooleanExtra("shouldReload", true);
				if (shouldReload) {
					reloadActivity();
				}
			} else {
				/* Any other result reloads the activity */
				reloadActivity();
			}
		}
	}
}
