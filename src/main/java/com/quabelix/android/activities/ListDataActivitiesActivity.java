/*
 * Shows the activities of one work order as a list of rows fetched from the server, where a
 * subject that does not fit can be expanded by tapping. onCreate reads the work order and link
 * person ids from the intent and shows progress. onApiAvailable then requests the activities, and
 * onServerResponse fills the adapter and sizes mExpanded to the list. renderView lays out each
 * row, measures whether its subject is cut off, and wires a click toggle backed by mExpanded. A
 * successful add from the options menu restarts this screen so the list is fetched again.
 */
package com.quabelix.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.data.DataController;
import com.quabelix.android.data.WorkOrderActivity;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

/**
 * List of the activities of a work order
 */
public class ListDataActivitiesActivity extends ResponseListActivity<WorkOrderActivity>
												implements ObjectAdapter.ViewSelector<WorkOrderActivity>{
	private static final int REQUEST_CODE_ADD_ACTIVITY = 1;
	
	/** ID of a WorkOrder for which this Activities need to be retrieved */
	public static final String KEY_INT_WORK_ORDER_ID = "wo_id";
	/** Id of a Person to be linked with */
	public static final String KEY_INT_LINK_PERSON_ID = "link_person_id";
	
    private static final int OPTION_MENU_ADD_NEW_ACTIVITY   = 1;
	/**
	 * Taken from each server response and passed to the add screen; true only when the parsed flag
	 * equals 0.
	 */
	private boolean quoteNeededEnabled = false;
	private int mWorkOrderID, mLinkPersonID;
	/**
	 * One flag per list position, true while that row shows its full subject; null until the first
	 * non-empty response, and renderView indexes it directly by position.
	 */
	private boolean[] mExpanded;
	private DisplayMetrics mMetric;
	/**
	 * Generation counter stored as each row view's tag; isEllipsized re-measures any view whose
	 * tag differs from it.
	 */
	private int mCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMetric = new DisplayMetrics();
        // The screen width in these metrics is the exact width isEllipsized measures rows against.
        getWindowManager().getDefaultDisplay().getMetrics(mMetric);

		getListView().setDivider(new ColorDrawable(0x0));
		// Scaled by density, so a density of 2.0 gives a 30 pixel gap between rows.
		getListView().setDividerHeight((int)(mMetric.density * 15f));
		getListView().setBackgroundColor(0xffdbe1eb);
		getListView().setCacheColorHint(0xffdbe1eb);
		
		// Both ids default to -1 when the extra is absent, and the work order id is passed to
		// requestActivities as it is.
		mWorkOrderID = getIntent().getIntExtra(KEY_INT_WORK_ORDER_ID, -1);
		mLinkPersonID = getIntent().getIntExtra(KEY_INT_LINK_PERSON_ID, -1);
		mCode = 1;
		
		showProgress(true);
	}

	@Override
	protected void onApiAvailable(ServerTalk.WebApi api) {
		api.requestActivities(this, mWorkOrderID);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
 		if (mExpanded != null){
			// Row widths change with the configuration, so every row collapses again; a fresh
			// array of the same length keeps position indexing valid.
			mExpanded = new boolean[mExpanded.length];
		}
		// Bumping the code makes every recycled view fail the tag check in isEllipsized and be
		// measured at the new width.
		mCode++;
        getWindowManager().getDefaultDisplay().getMetrics(mMetric);
		super.onConfigurationChanged(newConfig);
	};

	@Override
	public void onServerResponse(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent content) {
		showProgress(false);
		
		if (success){
			if (content.isStatusOK()){
				ArrayList<WorkOrderActivity> list = new ArrayList<WorkOrderActivity>();
				int[] quoteNeeded = new int[1];
				if (DataController.responseToWorkOrderActivitiesList(content,list, quoteNeeded) == true) {
					// quoteNeeded is a one-element out parameter filled by the parser; for example
					// a value of 0 enables quotes and 1 disables them.
					quoteNeededEnabled = (quoteNeeded[0] == 0 ? true : false); 

					if (list.size() > 0){
						updateAdapterList(list);
						// The length must equal the list size, since renderView reads
						// mExpanded[position] for every row.
						mExpanded = new boolean[list.size()];
					} else {
						showManagedDialog(ActivityDialog.EMPTY_LIST);						
					}
				}
				else{
					showManagedDialog(ActivityDialog.CONNECTION_PROBLEM);
				}
			} else {
				showManagedDialog(ActivityDialog.CONNECTION_PROBLEM);
			}
		} else {
			showManagedDialog(ActivityDialog.CONNECTION_PROBLEM);
		}
	}

	@Override
	protected String getEmptyListDialogMessage() {
		return getResources().getString(R.string.no_activities_for_wo);
	}

	@Override
	protected String getEmptyListDialogTitle() {
		return getResources().getString(R.string.information);
	}

	@Override
	protected String getProgressDialogMessage() {
		return getResources().getString(R.string.retrieving_activities_list);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	protected View renderView(final WorkOrderActivity item, final int position, boolean selected, View existingView, ViewGroup parent, LayoutInflater inflater) {
		if(existingView == null){
			existingView = inflater.inflate(item.isSystem() ? R.layout.list_item_activities_system: R.layout.list_item_activities_guest, parent, false);
		}
		((TextView) existingView.findViewById(R.id.li_textview_issuer)).setText(item.getIssuer());
		((TextView) existingView.findViewById(R.id.li_textview_timestamp)).setText(item.getCreationDate().toString());
		// The same parsed HTML is set on both the short and the full subject views, so toggling
		// only swaps visibility.
		final Spanned spanned = Html.fromHtml(item.toString());
		
		final TextView normal = (TextView) existingView.findViewById(R.id.li_textview_subject);
		final TextView full = (TextView) existingView.findViewById(R.id.li_textview_subject_full);
		final View info = existingView.findViewById(R.id.li_textview_info);

		final View include = existingView.findViewById(R.id.include);

		normal.setVisibility(View.VISIBLE);
		full.setVisibility(View.GONE);
		info.setVisibility(View.VISIBLE);

		// Captured before the new text is set, so isEllipsized can tell whether a recycled view is
		// showing different text.
		final String normalText = normal.getText().toString();
		
		normal.setText(spanned);
		full.setText(spanned);

		boolean ellipsized = isEllipsized(normal, existingView, normalText);
		
		// When the subject fits, only the short view shows and the hint is hidden. Otherwise the
		// row's flag chooses between short text plus hint and the full text.
		info.setVisibility(ellipsized && !mExpanded[position] ? View.VISIBLE : View.GONE);
		full.setVisibility(ellipsized && mExpanded[position] ? View.VISIBLE : View.GONE);
		normal.setVisibility(ellipsized && mExpanded[position] ? View.GONE : View.VISIBLE);

		if(ellipsized){
			// toggle between the shortened and the full subject text
			include.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener captures this position, so the flag survives recycling and the
					// next render of the row restores the same state.
					mExpanded[position] = !mExpanded[position];
					if(mExpanded[position]){
						normal.setVisibility(View.GONE);
						full.setVisibility(View.VISIBLE);
						info.setVisibility(View.GONE);
					}
					else{
						normal.setVisibility(View.VISIBLE);
						full.setVisibility(View.GONE);
						info.setVisibility(View.VISIBLE);
					}
				}
			});			
		}
		else{
			// Clears any toggle left on a recycled view that showed a longer subject.
			include.setOnClickListener(null);
		}
		
		return existingView;
	}
	
	/**
	 * Forces a layout so the subject TextView has a Layout to inspect. A subject counts as cut off
	 * when it spans more than two lines or its last line has ellipsized characters. The view is
	 * tagged with mCode afterwards.
	 */
	private boolean isEllipsized(TextView subject, View existingView, String normalText){
		if(existingView.getTag() == null || (Integer) existingView.getTag() != mCode){
			existingView.setTag(null);
			// Exact screen width and unspecified height, so the subject wraps as it would in the
			// list.
			existingView.measure(View.MeasureSpec.makeMeasureSpec(mMetric.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			existingView.layout(0, 0, existingView.getMeasuredWidth(), existingView.getMeasuredHeight());
		}
		else{
			// Already measured under the current code, so it is laid out again within its existing
			// bounds to refresh the subject's Layout.
			existingView.layout(existingView.getLeft(), existingView.getTop(), existingView.getRight(), existingView.getBottom());
		}
		Layout layout = subject.getLayout();

		boolean ellipsized  = false;
		// Guards against zero lines, where getEllipsisCount would be called with index -1.
		if(layout.getLineCount() > 0){
			ellipsized = layout.getLineCount() > 2 || layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
		}
		
		// A previously laid out view whose text changed asks for another layout pass.
		if(existingView.getTag() != null && normalText != null && !normalText.contentEquals(subject.getText())){
			existingView.requestLayout();
		}
		existingView.setTag(mCode);
		return ellipsized;
	}
	
	@Override
	public int getRenderedViewsTypeCount() {
		// Two types keep system and guest rows from being recycled into each other, since
		// renderView inflates a layout only when no view exists.
		return 2;
	}

	@Override
	public int getRenderedViewType(WorkOrderActivity item, int position) {
		return item.isSystem() ? 1 : 0;
	}

	@Override
	public boolean isRenderedViewClickable(WorkOrderActivity item, int position) {
		// Rows are not list-clickable; expansion is handled by the click listener on the include
		// view.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(SubMenu menu) {
		menu.add(0, OPTION_MENU_ADD_NEW_ACTIVITY, 0, getResources().getString(R.string.add_new_activity)) 
				.setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection opens the add screen; the item id is not checked.
		Intent intent=new Intent(this, WorkOrderActivityAddActivity.class);
		intent.putExtra("linkPersonWOID", mLinkPersonID);
		intent.putExtra("quote_needed_enabled", quoteNeededEnabled);
		startActivityForResult(intent, REQUEST_CODE_ADD_ACTIVITY);
		return true;
	}

	@Override
	protected void onDialogDismissed(ActivityDialog dialog) {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishing and restarting with the same intent reloads the list after a successful add.
		if(requestCode == REQUEST_CODE_ADD_ACTIVITY && resultCode == RESULT_OK){
			finish();
			startActivity(getIntent());
		}
	}
}
