/*
 * Shows a work order's receipts as a categorized list with a total, and controls the move to the
 * description step. reloadList drops the held result and requests the list.
 * onResponsePreprocessing turns the response into a ProcessedReceiptRequest.
 * onResponseContentReceived stores it on success and calls updateUI, which switches between the
 * progress, list, empty and error states. updateUI enables the add buttons only while a result is
 * held, and onCreateOptionsMenu does the same for the save item. Entry screens are started with
 * NEW_ENTRY, so returning from any of them reloads the list.
 */
package com.quabelix.android.activities.stoptimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.receipts.CategoryReceiptRenderer;
import com.quabelix.android.activities.receipts.EntryListActivity;
import com.quabelix.android.activities.receipts.ReceiptEntryActivity;
import com.quabelix.android.activities.receipts.ReceiptEntryEquipmentActivity;
import com.quabelix.android.activities.receipts.ReceiptSummaryItem;
import com.quabelix.android.data.DataController;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.fragments.MessageDialogFragment;
import com.quabelix.android.fragments.WebApiFragment;
import com.quabelix.android.services.ServerTalk;

public class ReceiptListFragment extends WebApiFragment<ProcessedReceiptRequest> implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	/**
	 * Request code for the entry list and both add screens; onActivityResult reloads on any result
	 * code.
	 */
	private static final int NEW_ENTRY = 20;
	/**
	 * Request code for the description step; RESULT_OK from it finishes the host activity with
	 * that same result.
	 */
	private static final int REQUEST_DESCRIPTION = 32;

	private static final String FRAGMENT_CONFIRMATION_REQUIRED_DIALOG = "fragment_confirmation_required_dialog";
	private static final String FRAGMENT_PHOTO_REQUIRED_DIALOG = "fragment_photo_required_dialog";

	/**
	 * The intent extras become the arguments, so the work order ids read later come from the
	 * "arg.int.*" keys of that intent.
	 */
	public static ReceiptListFragment newInstance(Intent args) {
		ReceiptListFragment fragment = new ReceiptListFragment();
		fragment.setArguments(args.getExtras());
		return fragment;
	}
	
	private ListView mReceiptList;
	private ObjectAdapter<ReceiptSummaryItem> mListAdapter;
	private View mProgressView;
	private View mEmpty;
	private View mErrorView;
	private TextView mTotalAmount;
	private CategoryReceiptRenderer mCategoryRenderer;
	
	/**
	 * True from the moment a request is sent until its response arrives; updateUI shows the
	 * progress view while it is set.
	 */
	private boolean mRequestInProgress;
	/**
	 * Null before the first successful response and from each reloadList call until the next one;
	 * updateUI treats null as the error state.
	 */
	private ProcessedReceiptRequest mLastResult;
	private View mAddEquipment;
	private View mAddMaterial;
	private View mCheckEquipment;
	private View mCheckMaterials;
	
	
	/**
	 * Loads only when no result is held, so an API change after a successful load does not fetch
	 * again.
	 */
	@Override
	protected void onApiAvailable(ServerTalk.WebApi api, boolean changed) {
		if (mLastResult == null) {
			reloadList();
		}
	}

	/**
	 * Parses "bills" into receipts and "entry_type" into an enum set. Returns null if the enum set
	 * fails to parse or the list result flag is false.
	 */
	@Override
	protected ProcessedReceiptRequest onResponsePreprocessing(ServerTalk.WebApiMethod method, boolean success,
			ServerTalk.ResponseContent response) {
		DataController.TypedListResult<Receipt> result = DataController.responseToTypedList(response, "bills", Receipt.class);

		ServerEnumSet serverEnumSet;
		try {
			serverEnumSet  = new ServerEnumSet(response, "entry_type");
		} catch (Exception e) {
			RB.handledException(e);
			return null;
		}
		return result.result ? new ProcessedReceiptRequest(CategoryReceiptRenderer.categorizeReceipts(result.list, true), serverEnumSet) : null;
	}

	/**
	 * The progress flag is cleared on every response. A result is stored only on success, but it
	 * can still be null if preprocessing failed; in that case the error view is shown.
	 */
	@Override
	protected void onResponseContentReceived(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent response, ProcessedReceiptRequest result) {
		mRequestInProgress = false;
		if (success) {
			mLastResult = result;
		}

		updateUI();
	}
	
	/**
	 * Clears the result before requesting. If no API is available yet, nothing is sent;
	 * onApiAvailable then loads later because mLastResult is null.
	 */
	public final void reloadList() {
		mLastResult = null;
		ServerTalk.WebApi api = getWebApi();
		if (api != null) {
			mRequestInProgress = true;
			api.requestReceiptsList(getResponseHandler(), getWorkOrderId(), getLinkPersonWorkOrderId(), null, null);
		}
		updateUI();
	}

	/**
	 * A null progress view means there is no view (before onCreateView or after onDestroyView), so
	 * nothing is touched. Otherwise one of three states is shown: loading, loaded (list and
	 * total), or error (zero total and cleared list).
	 */
	private void updateUI() {
		if (mProgressView != null) {

			mProgressView.setVisibility(mRequestInProgress ? View.VISIBLE : View.GONE);
			if (mRequestInProgress) {
				mEmpty.setVisibility(View.GONE);
				mErrorView.setVisibility(View.GONE);

				mAddEquipment.setEnabled(false);
				mAddMaterial.setEnabled(false);
				mCheckEquipment.setEnabled(false);
				mCheckMaterials.setEnabled(false);

			} else {
				if (mLastResult != null) {
					// The renderer gets the entry types before the items are handed to the adapter
					// that draws with it.
					mCategoryRenderer.setEntryTypes(mLastResult.serverEnumSet);

					mListAdapter.setRange(mLastResult.result.summaryList);


					mTotalAmount.setText(mLastResult.result.overall.getAmountHumanizedString());

					// A successful empty result shows the empty view, not the error view.
					mEmpty.setVisibility(mLastResult.result.summaryList.isEmpty() ? View.VISIBLE : View.GONE);


					mAddEquipment.setEnabled(true);
					mAddMaterial.setEnabled(true);
					mErrorView.setVisibility(View.GONE);

					mCheckEquipment.setEnabled(true);
					mCheckMaterials.setEnabled(true);

				} else {
					mTotalAmount.setText(getResources().getString(R.string.zero_dollar));
					mEmpty.setVisibility(View.GONE);
					mErrorView.setVisibility(View.VISIBLE);

					mListAdapter.clear();

					mAddEquipment.setEnabled(false);
					mAddMaterial.setEnabled(false);
					mCheckEquipment.setEnabled(false);
					mCheckMaterials.setEnabled(false);
				}
			}
			// Re-runs onCreateOptionsMenu so the save item's enabled state follows mLastResult.
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.frg_receiptlist, container, false);

		mAddEquipment = root.findViewById(R.id.rcpt_button_add_equipment);
		mAddEquipment.setOnClickListener(this);

		mAddMaterial = root.findViewById(R.id.rcpt_button_add_material);
		mAddMaterial.setOnClickListener(this);

		mEmpty = root.findViewById(R.id.rcpt_empty_receipt_list);

		mProgressView = root.findViewById(R.id.progress_include);
		mReceiptList = (ListView) root.findViewById(R.id.rcpt_listview_receipts);
		mTotalAmount = (TextView) root.findViewById(R.id.rcpt_textview_all_total);

		mErrorView = root.findViewById(R.id.rcpt_error_message);

		root.findViewById(R.id.rcpt_button_refresh).setOnClickListener(this);

		mCheckEquipment = root.findViewById(R.id.rcpt_checkbox_no_more_equipment);
		mCheckMaterials = root.findViewById(R.id.rcpt_checkbox_no_more_materials);

		// The renderer is created per view and shared with the adapter; updateUI feeds it entry
		// types later.
		mCategoryRenderer = new CategoryReceiptRenderer(inflater);
		mListAdapter = new ObjectAdapter<ReceiptSummaryItem>(mCategoryRenderer, false);
		mReceiptList.setAdapter(mListAdapter);
		mReceiptList.setOnItemClickListener(this);

		// Applies any result held from before, e.g. when the view is recreated while the fragment
		// lives on.
		updateUI();

		return root;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEW_ENTRY) {
			reloadList();
		} else if (requestCode == REQUEST_DESCRIPTION) {
			if (resultCode == Activity.RESULT_OK) {
				getActivity().setResult(resultCode);
				getActivity().finish();
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rcpt_button_refresh:
				reloadList();
				break;
			case R.id.rcpt_button_add_equipment:
				addEquipment();
				break;
			case R.id.rcpt_button_add_material:
				addMaterial();
				break;
		}
	}

	/**
	 * Returning from the entry list comes back as NEW_ENTRY and reloads the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ReceiptSummaryItem item = (ReceiptSummaryItem) parent.getItemAtPosition(position);
		// only single receipt entries open the entry list
		if (item.getType() == 0) {
			startActivityForResult(EntryListActivity.createIntent(getActivity(), item.receipt.getId()), NEW_ENTRY);
		}
	}
	
	/**
	 * Reads mLastResult directly; it is reached only through the add button, which updateUI
	 * enables only while a result is held. Passes the existing material receipts and the entry
	 * types to the new screen.
	 */
	private
	void addMaterial() {
		Intent intent = ReceiptEntryActivity.createIntent(getActivity(), getWorkOrderId(), getLinkPersonWorkOrderId(),
				mLastResult.result.receiptsSet.materials, Receipt.Section.MATERIAL, mLastResult.serverEnumSet);
		startActivityForResult(intent, NEW_ENTRY);
	}
	
	/**
	 * Same as addMaterial, but for the equipment section and its screen.
	 */
	private
	void addEquipment() {
		Intent intent = ReceiptEntryEquipmentActivity.createIntent(getActivity(), getWorkOrderId(), getLinkPersonWorkOrderId(),
				mLastResult.result.receiptsSet.equipment, Receipt.Section.EQUPIMENT, mLastResult.serverEnumSet);
		startActivityForResult(intent, NEW_ENTRY);
	}

	/**
	 * Nulling mProgressView turns updateUI into a no-op until onCreateView runs again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mListAdapter = null;
		mProgressView = null;
		mReceiptList = null;
		mTotalAmount = null;
		mEmpty = null;
		mErrorView = null;
		mAddEquipment = null;
		mAddMaterial = null;
	}
	
	/**
	 * The save item is enabled only once a receipt list has loaded.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.stop_timer, menu);

		final MenuItem saveItem = menu.findItem(R.id.mi_frg_save_changes);
		saveItem.setEnabled(mLastResult != null);

	}

	/**
	 * Save checks three things in order. If photos are required, a photo warning is shown. If not,
	 * both "no more" checkboxes must be checked before the description step starts with
	 * REQUEST_DESCRIPTION. Otherwise a confirmation warning is shown. Home finishes the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_frg_save_changes) {
			if (!mLastResult.result.requiresPhotos) {

				if (isCheckBoxChecked(R.id.rcpt_checkbox_no_more_equipment) && isCheckBoxChecked(R.id.rcpt_checkbox_no_more_materials)) {
					startActivityForResult(WorkOrderTimerStopActivity.changeMode(getActivity().getIntent(), WorkOrderTimerStopActivity.ActionMode.DESCRIPTION),
							REQUEST_DESCRIPTION);
				} else {
					new MessageDialogFragment.Builder()
							.setTitle(getResources().getString(R.string.warning))
							.setMessage(getResources().getString(R.string.confirm_bill_is_complete))
							.build()
							.show(getFragmentManager(), FRAGMENT_CONFIRMATION_REQUIRED_DIALOG);
				}
			} else {
				new MessageDialogFragment.Builder()
						.setTitle(getResources().getString(R.string.warning))
						.setMessage(getResources().getString(R.string.take_required_photos))
						.build()
						.show(getFragmentManager(), FRAGMENT_PHOTO_REQUIRED_DIALOG);
			}

			return true;
		} else if (android.R.id.home == item.getItemId()) {
			getActivity().finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Looks the checkbox up in the current view, so this works only while the view exists.
	 */
	private boolean isCheckBoxChecked(int checkBoxResId) {
		return ((CheckBox)getView().findViewById(checkBoxResId)).isChecked();
	}

	/**
	 * Bundle.getInt gives 0 when the key is missing.
	 */
	private int getWorkOrderId() {
		return getArguments().getInt("arg.int.workOrderId");
	}

	private int getLinkPersonWorkOrderId() {
		return getArguments().getInt("arg.int.linkPersonWorkOrderId");
	}

}
