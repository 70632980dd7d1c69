/*
 * Lists every receipt (bill) of one work order and their entries in tabs, with a grand total, and
 * launches the screens that add or show entries. When the web API becomes available it requests
 * the bill list, then fetches the entries of one bill at a time through a queue of pending bill
 * ids, and builds the grouped list only after the last bill answers. All server responses arrive
 * in onServerResponse, which also keeps the progress dialog up until the chain ends. Any add or
 * show action returns through onActivityResult, which reloads the whole list. When started with
 * ACTION_ADD_EQUIPMENT, the screen opens the equipment add screen as soon as the bill list arrives
 * and closes itself when that screen returns.
 */
package com.quabelix.android.activities.receipts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.activities.helpers.CommonHandlers;
import com.quabelix.android.data.DataController;
import com.quabelix.android.data.Money;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.ReceiptEntry;
import com.quabelix.android.data.ReceiptsSet;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.objects.WorkOrder;
import com.quabelix.android.services.ServerTalk;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Met po noi tat ca thong tin cua hoa don thuoc cong viec Work Order. */
public class ReceiptsActivity extends ApiConnectedActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Option menu item ids; onOptionsItemSelected handles all four, but onCreateOptionsMenu adds
	 * only the material, equipment and tool items.
	 */
	private static final int OPTION_MENU_ADD_PO = 1;
	private static final int OPTION_MENU_ADD_MATERIALS = 2;
	private static final int OPTION_MENU_ADD_EQUIPMENT = 3;
	private static final int OPTION_MENU_ADD_TOOLS = 4;
	private static final boolean HIDE_ALL_LIST = true;
	private static final boolean HIDE_PO_LIST = true;
	/**
	 * Action value passed to createIntent; it makes the screen open the equipment add screen right
	 * after the bill list loads and finish when that screen returns.
	 */
	public static final int ACTION_ADD_EQUIPMENT = 1;
	private static final boolean SHOW_EMPTY_POPUP = false;

	private TabHost mTabHost;

	/**
	 * Six tab specs are built in onCreate, but only all, materials, equipment and tools are added
	 * to the TabHost.
	 */
	private TabHost.TabSpec mSpecAll, mSpecPO, mSpecMaterials, mSpecEquipment, mSpecTools, mSpecAllUngrouped;

	/**
	 * mAll holds the grouped summary rows (headers, receipts, entries, subtotals) built by
	 * setupReceipts.
	 */
	private ObjectAdapter<ReceiptSummaryItem> mAll;
	private ObjectAdapter<Receipt> mPO, mMaterials, mTools;
	/**
	 * Both entry adapters share mReceiptEntryRenderer, whose entry types are set from each entries
	 * response.
	 */
	private ObjectAdapter<ReceiptEntry> mEquipment, mAllUngrouped;
	private ObjectAdapter.ViewRenderer<Receipt> mReceiptRenderer;
	private ReceiptEntryRendererShort mReceiptEntryRenderer;

	private TextView mOverallTotal;
	/** Tao va huy bo phan hien thi Loading. */
	private ProgressDialog mProgressDialog;

	/**
	 * Entry type set from the last bill list response; it stays null until that response and is
	 * passed to every add and append screen.
	 */
	private ServerEnumSet mEntryTypes;

	/**
	 * Intent extra keys, prefixed with the app package, read in onCreate and written by
	 * createIntent.
	 */
	private static final String KEY_INT_WORKORDER_ID = MyApplication.APP_PACKAGE + ".work_order_id";
	private static final String KEY_INT_LP_WO_ID = MyApplication.APP_PACKAGE + ".lp_wo_id";
	private static final String KEY_INT_ACTION = MyApplication.APP_PACKAGE + ".action";

	/**
	 * Both ids default to -1 when the extra is missing and are sent unchanged with every bill list
	 * request.
	 */
	private int mWorkOrderId, mLinkPersonWorkOrderId;
	/** Supplier id tra ve tu man hinh them entry gan nhat. */
	private String mLastSupplierId = null;

	/**
	 * Queue of bill ids whose entries are still to be fetched; the head is always the bill of the
	 * request in flight.
	 */
	private List<Integer> mPendingBillIds = new ArrayList<Integer>();

	/**
	 * Maps each loaded entry to the bill it came from, so a click on an entry row can open its
	 * bill's actions.
	 */
	private Map<ReceiptEntry, Receipt> mReceiptMap = new HashMap<ReceiptEntry, Receipt>();
	/**
	 * Bill id to that bill's entries; addReceiptEntries reads it, so every listed bill must be
	 * filled here before setupReceipts runs.
	 */
	private Map<Integer, List<ReceiptEntry>> mReceiptEntriesMap = new HashMap<Integer, List<ReceiptEntry>>();

	/**
	 * Entries of all bills, gathered across the entries responses and cleared at each new bill
	 * list.
	 */
	private List<ReceiptEntry> mAllEntries = new ArrayList<ReceiptEntry>();
	/**
	 * Entries of equipment bills only; shown in the equipment tab.
	 */
	private List<ReceiptEntry> mEquipmentEntries = new ArrayList<ReceiptEntry>();
	private ReceiptsSet mReceiptsSet;
	private ArrayList<ReceiptSummaryItem> mAllItems;
	/**
	 * Keeps the tooltip from being shown twice on the same screen instance.
	 */
	private boolean tooltipShowing = false;
	/**
	 * Set from the launch action; cleared by onForceAddEquipmentHandled, which then finishes the
	 * screen.
	 */
	private boolean mOpenAddEquipment = false;

	/**
	 * Request code for the add and append screens; onActivityResult treats it the same as
	 * LIST_ENTRIES.
	 */
	public static final int	NEW_ENTRY = 1;
	/** Request code for the entry list screen. */
	public static final int LIST_ENTRIES = 2;

	private static final String TAG = ReceiptsActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipts_sections);

		mReceiptRenderer = new ReceiptRenderer(getLayoutInflater());
		mReceiptEntryRenderer = new ReceiptEntryRendererShort(getLayoutInflater());
		Intent intent = getIntent();
		// Ids come from the extras written by createIntent.
		mWorkOrderId = intent.getIntExtra(KEY_INT_WORKORDER_ID, -1);
		mLinkPersonWorkOrderId = intent.getIntExtra(KEY_INT_LP_WO_ID, -1);
		int action = intent.getIntExtra(KEY_INT_ACTION, -1);
		// Any action other than ACTION_ADD_EQUIPMENT, including a missing one (-1), leaves the
		// normal list behavior.
		mOpenAddEquipment = (action == ACTION_ADD_EQUIPMENT);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added, because this TabHost is found by id rather
		// than hosted by a TabActivity.
		mTabHost.setup();

		mSpecAll = mTabHost.newTabSpec(getResources().getString(R.string.all));
		View titleViewAll = createTabView(this, getResources().getString(R.string.all_costs));
		mSpecAll.setIndicator(titleViewAll);
		mSpecAll.setContent(R.id.rcpt_list_all);

		mSpecPO = mTabHost.newTabSpec(getResources().getString(R.string.purchase_orders));
		View titleViewPo = createTabView(this, getResources().getString(R.string.purchase_orders_uppercase));
		mSpecPO.setIndicator(titleViewPo);
		mSpecPO.setContent(R.id.rcpt_list_po);

		mSpecMaterials = mTabHost.newTabSpec(getResources().getString(R.string.materials));
		View titleViewMaterials = createTabView(this, getResources().getString(R.string.materials_uppercase));
		mSpecMaterials.setIndicator(titleViewMaterials);
		mSpecMaterials.setContent(R.id.rcpt_list_materials);

		mSpecEquipment = mTabHost.newTabSpec(getResources().getString(R.string.equipment));
		View titleViewEquipment = createTabView(this, getResources().getString(R.string.equipment_uppercase));
		mSpecEquipment.setIndicator(titleViewEquipment);
		mSpecEquipment.setContent(R.id.rcpt_list_equipment);

		mSpecTools = mTabHost.newTabSpec(getResources().getString(R.string.tools));
		View titleViewTools = createTabView(this, getResources().getString(R.string.tools_uppercase));
		mSpecTools.setIndicator(titleViewTools);
		mSpecTools.setContent(R.id.rcpt_list_tools);

		mSpecAllUngrouped = mTabHost.newTabSpec(getResources().getString(R.string.allall));
		View titleViewAllUngrouped = createTabView(this, getResources().getString(R.string.all_uppercase));
		mSpecAllUngrouped.setIndicator(titleViewAllUngrouped);
		mSpecAllUngrouped.setContent(R.id.rcpt_list_all_ungrouped);

		// The order of these calls sets the tab order; the PO and ungrouped specs are left out.
		mTabHost.addTab(mSpecAll);
		mTabHost.addTab(mSpecMaterials);
		mTabHost.addTab(mSpecEquipment);
		mTabHost.addTab(mSpecTools);

		//Tao Padding cho doan text.
		for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++)
		{
			// Narrows the padding of every tab indicator that was added.
			mTabHost.getTabWidget().getChildAt(i).setPadding(1, 1, 1, 1);
		}

		// Each adapter is bound to the ListView inside its tab container; the receipt tabs share
		// one renderer.
		mAll = attachAdapterToList(new CategoryReceiptRenderer(getLayoutInflater()), R.id.rcpt_list_all);
		mPO = attachAdapterToList(mReceiptRenderer, R.id.rcpt_list_po);
		mMaterials = attachAdapterToList(mReceiptRenderer, R.id.rcpt_list_materials);
		mEquipment = attachAdapterToList(mReceiptEntryRenderer, R.id.rcpt_list_equipment);
		mTools = attachAdapterToList(mReceiptRenderer, R.id.rcpt_list_tools);
		mAllUngrouped = attachAdapterToList(mReceiptEntryRenderer, R.id.rcpt_list_all_ungrouped);

		// The total label lives inside the all-costs container, so it is looked up from there.
		mOverallTotal = (TextView)findViewById(R.id.rcpt_list_all).findViewById(R.id.rcpt_textview_all_total);

		// The dialog stays up until onServerResponse stops it; the bill list itself is requested
		// in onApiAvailable.
		showProgress();

		// The tooltip shows only on the first run, per the flag stored in this screen's
		// preferences.
		if (!wasHintShown())
            showTooltop();
	}

	/**
	 * Inflates a tab indicator from tabs_bg and puts the given label into its tabsText view.
	 */
	private static View createTabView(final Context context, final String text)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Shows a tooltip over fake_view that prompts the user to add a purchase order; it is posted
	 * to the UI thread because the server callback also calls it.
	 */
	private void showTooltop()
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// Guard so a second call, such as from an empty bill list after the first-run
				// call, does nothing.
				if(!tooltipShowing)
				{

					tooltipShowing = true;
					final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
					final ToolTipView myToolTipView = toolTipRelativeLayout.showToolTipForView(new ToolTip()
				    		.withText(getResources().getString(R.string.click_to_add_po))
				    		.withTextColor(Color.WHITE)
				    		.withColor(0xff33b5e5)
				    		.withShadow(), findViewById(R.id.fake_view));
					// Tapping the tooltip or its surrounding layout removes it and hides the
					// layout.
					myToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {

				    		@Override
							public void onToolTipViewClicked(ToolTipView toolTipView)
							{
								myToolTipView.remove();
	                        	toolTipRelativeLayout.setVisibility(View.GONE);
							}
				    	});
					toolTipRelativeLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							myToolTipView.remove();
                        	toolTipRelativeLayout.setVisibility(View.GONE);
						}
					});
					// Marks the hint as shown as soon as it is displayed, not when it is
					// dismissed.
					setHintShown();
				}
			}
		});
	}

	/**
	 * Wraps the renderer in a new adapter, binds it to the list with id R.id.list inside the given
	 * container, and makes this screen that list's click listener.
	 */
	private <T> ObjectAdapter<T> attachAdapterToList(ObjectAdapter.ViewRenderer<T> renderer, int layoutId)
	{
		ObjectAdapter<T> adapter = new ObjectAdapter<T>(renderer);
		ViewGroup wrapper = (ViewGroup) findViewById(layoutId);
		ListView list = (ListView) wrapper.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return adapter;
	}

	/**
	 * Routes a row click by comparing the list's adapter with each field; every path ends at the
	 * action dialog of one bill.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

		final Adapter adapter = parent.getAdapter();
		// A summary row carries either a bill or an entry; header and subtotal rows have neither,
		// so they reach handleEntry with a null entry and nothing opens.
		if (adapter == mAll)
		{
			final ReceiptSummaryItem item = mAll.getItemAt(position);
			final Receipt item_receipt = item.receipt;
			if (item_receipt != null)
			{
				handleItemListClick(item_receipt);
			}
			else
				handleEntry(item.receiptEntry);
			return;
		}
		// Entry rows are turned into their owning bill through mReceiptMap.
		if (adapter == mAllUngrouped)
		{
			handleAsReceiptEntry(position, adapter);
			return;
		}
		else if (adapter == mEquipment)
		{
			// Every other adapter (PO, materials, tools) holds Receipt rows directly.
			handleAsReceiptEntry(position, adapter);
		}
		else
			handleItemListClick(((ObjectAdapter<Receipt>) adapter).getItemAt(position));
	}

	/**
	 * Reads the entry at the position from an adapter known to hold ReceiptEntry rows.
	 */
	private void handleAsReceiptEntry(int position, final Object adapter)
	{
		final ReceiptEntry entry = ((ObjectAdapter<ReceiptEntry>) adapter).getItemAt(position);
		handleEntry(entry);
	}

	private void handleEntry(final ReceiptEntry entry)
	{
		// Null when the entry was not loaded in the current pass, in which case the click is
		// ignored.
		final Receipt item_receipt = mReceiptMap.get(entry);
		if (item_receipt != null)
			handleItemListClick(item_receipt);// handle List Entry item
	}

	/**
	 * Asks what to do with a bill: a final bill offers only showing its entries, other bills can
	 * also get a new entry.
	 */
	private void handleItemListClick(Receipt item)
	{
		String[] items;
		String[] itemsFinal = new String[] { getResources().getString(R.string.show_entries) };
		String[] itemsNotFinal = new String[] { getResources().getString(R.string.show_entries),
				getResources().getString(R.string.add_new_entry_to_receipt) };
		if (item.isFinal())
			items = itemsFinal;
		else
			items = itemsNotFinal;
		final Receipt item_f = item;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index in the items array, so 0 is show entries and 1 is add entry,
				// which only non-final bills offer.
				switch (which)
				{
					case 0:
						final Intent intent = EntryListActivity.createIntent(
								ReceiptsActivity.this,item_f.getId());
						startActivityForResult(intent, LIST_ENTRIES);
						break;
					case 1:
						// Equipment bills use the equipment entry screen and all other sections
						// use the general one; both get the bill id, the section ordinal and the
						// entry types.
						Intent intent2 = (item_f.getSection() == Receipt.Section.EQUPIMENT) ? ReceiptEntryEquipmentActivity
								.createAppendIntent(ReceiptsActivity.this, item_f.getId(),
										item_f.getSection().ordinal(), mEntryTypes)
								: ReceiptEntryActivity
										.createAppendIntent(ReceiptsActivity.this, item_f.getId(),
												item_f.getSection().ordinal(), mEntryTypes);
						startActivityForResult(intent2, NEW_ENTRY);
						break;
					default:
						break;
				}
			}
		};

		// Builds a titled list dialog with a cancel button that only closes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_action));
		builder.setItems(items, listener);
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		final AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(this);
		dialog.show();

    }

	/** Hien thi may cham loading ve. */
	private void showProgress()
	{
		// Title is empty, and the dialog is indeterminate and cannot be cancelled by the user, so
		// it stays until stopProgress.
		mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.retrieving_receipts_data), true, false);
	}

	/** Init va thuc hien cac chuc nang them add tab co san. */
	public void onAddEntryClick(View v)
	{
		// Dispatches on the id of the clicked add button; unknown ids are ignored.
		switch (v.getId())
		{
			case R.id.rcpt_button_add_material:
				addMaterial();
				break;
			case R.id.rcpt_button_add_tool:
				addTool();
				break;
			case R.id.rcpt_button_add_equipment:
				addEquipment();
				break;
			case R.id.rcpt_button_add_po:
				addPO();
				break;
			default:
				break;
			}
	}

	/** Tai lai danh sach hoa don sau khi them hoac xem entry. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result from the add or list screens reloads the data; any other result still
		// finishes a screen that was opened only to add equipment.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case NEW_ENTRY:
				case LIST_ENTRIES:
					// In the add-equipment launch this finishes the screen; the reload below is
					// still requested.
					onForceAddEquipmentHandled();
					if (isApiAvailable())
					{
						showProgress();
						getApi().requestReceiptsList(this,mWorkOrderId, mLinkPersonWorkOrderId, null, null);
					}
					// The supplier chosen on the returning screen is kept and passed to the next
					// add screen.
					if (data != null)
						mLastSupplierId = data.getStringExtra(ReceiptEntryActivity.KEY_SUPPLIER_ID);
					break;

				default:
					break;
			}
        }
		else
			onForceAddEquipmentHandled();
    }

	/**
	 * Finishes the screen once when it was launched to add equipment, clearing the flag first so a
	 * later call does nothing.
	 */
	private void onForceAddEquipmentHandled()
	{
		if (mOpenAddEquipment)
		{
			mOpenAddEquipment = false;
			finish();// make ReceiptActivity closed
			return;
		}
	}

	/** nhan cac phan hoi response tu server. */
	@Override
	public void onServerResponse(ServerTalk.WebApiMethod method, boolean successful, ServerTalk.ResponseContent response)
	{
		// Cleared whenever another entries request is sent, so the progress dialog stays up until
		// the whole chain ends.
		boolean progressRequiresHandling = true;
		if (successful)
		{
			switch (method)
			{
			case RECEIPTS_LIST:
				try
				{
					// Entry types come from the bill list response and are reused by the add
					// screens.
					mEntryTypes = new ServerEnumSet(response, "entry_type");
					ArrayList<Receipt> list = CommonHandlers.handleStandardListResponse(this, true,
							successful, response, Receipt.class, "bills");
					if (list != null)
					{
						//Tao ra receipt set. (Trong dieu kien danh sach hoa don khong rong.)
						mReceiptsSet = new ReceiptsSet(list);
						// An empty bill set shows the add-PO tooltip again, even when the hint was
						// already shown.
						if(mReceiptsSet.isEmpty())
						{
							showTooltop();
						}
						// In the add-equipment launch no entries are fetched: the equipment screen
						// opens and the progress dialog closes at once.
						if (mOpenAddEquipment)
						{
							addEquipment();
							if (mProgressDialog != null)
								stopProgress();
							return;
						}
						// Results of an earlier load are cleared before the chain starts;
						// mReceiptEntriesMap is overwritten per bill id rather than cleared.
						mReceiptMap.clear();
						mAllEntries.clear();
						mEquipmentEntries.clear();
						mPendingBillIds.clear();
						// Queues every bill id in server order; for example, bills 7 and 9 give
						// [7, 9] and the entries of 7 are requested first.
						for (Receipt receipt : list)
						{
							mPendingBillIds.add(receipt.getId());
						}
						// With no bills, the empty grouped list is built at once and the progress
						// dialog is stopped below.
						if (mPendingBillIds.size() > 0)
						{
							int receiptId = mPendingBillIds.get(0);
							getApi().requestReceiptsListEntries(this, 0, 0, receiptId, null);
							// progress stays until all entries are loaded
							progressRequiresHandling = false;
						}
						else
							setupReceipts();
					}
				}
				catch (Exception e)
				{
					// A parse failure is logged and reported in a dialog; no entries are
					// requested.
					RB.exc(e, "ReceiptsActivity.receiptListResponse");
					CommonDialogs.showUnexpectedServerResponse(this, getApi(), response, true);
				}
				break;
			case RECEIPTS_ENTRIES:
				try
				{
					// Entries responses are expected as ReceiptsResponse; any other type throws
					// and is caught below.
					ServerTalk.ReceiptsResponse r = (ServerTalk.ReceiptsResponse) response;
					ServerEnumSet entry_types = new ServerEnumSet(r, "entry_type");
					mReceiptEntryRenderer.setEntryTypes(entry_types);
					JSONArray bills = r.getSpecificResponse().getJSONArray("bills");
					// Each entries request names one bill id, so only the first bill of the reply
					// is read.
					JSONObject bill = bills.getJSONObject(0);
					//tao ra 1 item moi cho bang liet ke cac hoa don (const: bills)
					Receipt tmpReceipt = new Receipt(bill);
					//liet ke fan chi tiet cua hoa don (const entries)
					JSONArray entries = bill.getJSONArray("entries");
					DataController.TypedListResult<ReceiptEntry> list2 = DataController.responseToTypedList(entries,
							ReceiptEntry.class);
					//Them vao danh sach
					mAllEntries.addAll(list2.list);
					// Equipment entries also fill the equipment tab, which is refreshed on the UI
					// thread after each equipment bill.
					if (tmpReceipt.getSection() == Receipt.Section.EQUPIMENT)
					{
						mEquipmentEntries.addAll(list2.list);
						//khu vuc phan hien thi text dong thoi khong dng duoc voi tien trinh ket noi server
						//ma can phai gan tu viec ket noi serve yeu cau can phai ad tuong tac giua 2 noi
						//dan den xay dung method: .runOnUIThread();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mEquipment.setRange(mEquipmentEntries);
							}
						});
					}
					// Links every entry of this bill back to it for later row clicks.
					for (ReceiptEntry entry : list2.list)
					{
						mReceiptMap.put(entry, tmpReceipt);
					}
					// Removes only the first queued id equal to this bill; with [7, 9] and a reply
					// for 7, the queue becomes [9] and bill 9 is requested next.
					final int parentId = tmpReceipt.getId();
					Iterator<Integer> it = mPendingBillIds.iterator();
					while (it.hasNext())
						if (it.next() == parentId)
						{
							it.remove();
							break;
						}

					// Stored under the bill id so addReceiptEntries can insert these entries under
					// the bill's row.
					mReceiptEntriesMap.put(parentId, list2.list);

					// When the queue is empty, every bill has its entries and the grouped list is
					// built.
					if (mPendingBillIds.size() > 0)
					{

						int receiptId = mPendingBillIds.get(0);
						getApi().requestReceiptsListEntries(this, 0, 0, receiptId, null);
						progressRequiresHandling = false;
					}
					else
						setupReceipts();
				}
				catch (Exception e)
				{
					// On a failure the chain stops without another request, and the progress
					// dialog is stopped below.
					RB.exc(e, "ReceiptsActivity.receiptsEntries");
				}
				break; // RECEIPTS_ENTRIES
			default:
				break;
			}
		}
		else
		{
			// A failed call of either kind shows the connectivity dialog and ends the loading.
			CommonDialogs.showConnectivityProblem(this, true);
		}
		// Stops the dialog unless an entries request is still in flight.
		if (progressRequiresHandling && (mProgressDialog != null))
			stopProgress();
	}


	/**
	 * Builds the grouped summary rows and the grand total from mReceiptsSet, then pushes them to
	 * the adapters on the UI thread.
	 */
	private void setupReceipts()
	{
		// The PO list is emptied here, so the PO group and the PO tab stay empty.
		mReceiptsSet.po.clear();// tmp
		mAllItems = new ArrayList<ReceiptSummaryItem>();
		// Capacity is the count of all bills, before the PO list is counted as empty.
		ArrayList<Money> moneys = new ArrayList<Money>(mReceiptsSet.po.size() + mReceiptsSet.equipment.size()
				+ mReceiptsSet.materials.size() + mReceiptsSet.tools.size() + mReceiptsSet.parkings.size());
		// Each group adds a header row, one row per bill, then a subtotal row; for example, two
		// material bills of 10 and 5 give a header, two bill rows with their entry rows, and a
		// subtotal of 15.
		if (!mReceiptsSet.po.isEmpty())
		{
			mAllItems.add(new ReceiptSummaryItem(getResources().getString(R.string.po)));
			ArrayList<Money> emonies = new ArrayList<Money>(mReceiptsSet.po.size());
			for (Receipt r : mReceiptsSet.po)
			{
				mAllItems.add(new ReceiptSummaryItem(r));
				emonies.add(r.getAmount());
				moneys.add(r.getAmount());
				addReceiptEntries(r, mAllItems);
			}
			mAllItems.add(new ReceiptSummaryItem(Money.sum(emonies, null)));
		}
		if (!mReceiptsSet.materials.isEmpty())
		{
			mAllItems.add(new ReceiptSummaryItem(getResources().getString(R.string.materials)));
			ArrayList<Money> emonies = new ArrayList<Money>(mReceiptsSet.materials.size());
			for (Receipt r : mReceiptsSet.materials)
			{
				mAllItems.add(new ReceiptSummaryItem(r));
				emonies.add(r.getAmount());
				moneys.add(r.getAmount());
				addReceiptEntries(r, mAllItems);
			}
			mAllItems.add(new ReceiptSummaryItem(Money.sum(emonies, null)));
		}
		// Equipment and tool groups list only bill rows, not their entries.
		if (!mReceiptsSet.equipment.isEmpty())
		{
			mAllItems.add(new ReceiptSummaryItem(getResources().getString(R.string.equipment)));
			ArrayList<Money> emonies = new ArrayList<Money>(mReceiptsSet.equipment.size());
			for (Receipt r : mReceiptsSet.equipment)
			{
				mAllItems.add(new ReceiptSummaryItem(r));
				emonies.add(r.getAmount());
				moneys.add(r.getAmount());
			}
			mAllItems.add(new ReceiptSummaryItem(Money.sum(emonies, null)));
		}
		if (!mReceiptsSet.tools.isEmpty())
		{
			mAllItems.add(new ReceiptSummaryItem(getResources().getString(R.string.tools)));
			ArrayList<Money> emonies = new ArrayList<Money>(mReceiptsSet.tools.size());
			for (Receipt r : mReceiptsSet.tools)
			{
				mAllItems.add(new ReceiptSummaryItem(r));
				emonies.add(r.getAmount());
				moneys.add(r.getAmount());
			}
			mAllItems.add(new ReceiptSummaryItem(Money.sum(emonies, null)));
		}
		if (!mReceiptsSet.parkings.isEmpty())
		{
			mAllItems.add(new ReceiptSummaryItem(getResources().getString(R.string.parkings)));
			ArrayList<Money> emonies = new ArrayList<Money>(mReceiptsSet.parkings.size());
			for (Receipt r : mReceiptsSet.parkings)
			{
				mAllItems.add(new ReceiptSummaryItem(r));
				emonies.add(r.getAmount());
				moneys.add(r.getAmount());
				addReceiptEntries(r, mAllItems);
			}
			mAllItems.add(new ReceiptSummaryItem(Money.sum(emonies, null)));
		}
		// Grand total of every bill amount added to the groups above.
		final Money ovtotal = Money.sum(moneys, null);
		// Adapters and the total label are updated on the UI thread, whichever thread delivers the
		// response.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mAll.setRange(mAllItems);// tmp
				mPO.setRange(mReceiptsSet.po);// tmp
				mMaterials.setRange(mReceiptsSet.materials);
				mTools.setRange(mReceiptsSet.tools);
				mOverallTotal.setText(ovtotal.getAmountHumanizedString());
			}
		});
	}

	/**
	 * Appends one summary row per entry of the given bill, taken from mReceiptEntriesMap; it needs
	 * that bill's entries to have been loaded.
	 */
	private void addReceiptEntries(Receipt r, ArrayList<ReceiptSummaryItem> result)
	{
		int parentId = r.getId();
		List<ReceiptEntry> entries = mReceiptEntriesMap.get(parentId);
		for (ReceiptEntry entry : entries)
		{
			result.add(new ReceiptSummaryItem(entry));
		}
	}

	private void stopProgress()
	{
		// Dismisses through GuiUtils and drops the reference, so later checks against null skip
		// it.
		GuiUtils.dismissSafe(mProgressDialog);
		mProgressDialog = null;
	}

	@Override protected void onApiAvailable(ServerTalk.WebApi api)
	{
		// First load of the bill list; onActivityResult issues the same request on reload.
		api.requestReceiptsList(this, mWorkOrderId, mLinkPersonWorkOrderId, null, null);
    }


	/**
	 * Adds the material, equipment and tool items, each as an action shown when there is room.
	 */
	@Override
	public void onCreateOptionsMenu(SubMenu menu)
	{
		menu.add(Menu.NONE, OPTION_MENU_ADD_MATERIALS, Menu.NONE, getResources().getString(R.string.add_material)).setIcon(
				android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, OPTION_MENU_ADD_EQUIPMENT, Menu.NONE, getResources().getString(R.string.add_equipment)).setIcon(
				android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, OPTION_MENU_ADD_TOOLS, Menu.NONE, getResources().getString(R.string.add_tools)).setIcon(
				android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each add item starts its add screen; other ids go to the superclass.
		switch (item.getItemId())
		{
			case OPTION_MENU_ADD_PO:
				addPO();
				return true;
			case OPTION_MENU_ADD_MATERIALS:
				addMaterial();
				return true;
			case OPTION_MENU_ADD_EQUIPMENT:
				addEquipment();
				return true;
			case OPTION_MENU_ADD_TOOLS:
				addTool();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void addTool()
	{
		// Needs mReceiptsSet from a finished bill list response; the tool bills, entry types and
		// last supplier go to the general entry screen.
		Intent intent5 = ReceiptEntryActivity.createIntent(this, mWorkOrderId, mLinkPersonWorkOrderId,
				mReceiptsSet.tools, Receipt.Section.TOOL, mEntryTypes, mLastSupplierId);
		startActivityForResult(intent5, NEW_ENTRY);
	}

	private void addMaterial()
	{
		// Same as addTool for the material section.
		Intent intent4 = ReceiptEntryActivity.createIntent(this, mWorkOrderId, mLinkPersonWorkOrderId,
				mReceiptsSet.materials, Receipt.Section.MATERIAL, mEntryTypes, mLastSupplierId);
		startActivityForResult(intent4, NEW_ENTRY);
	}


	private void addPO()
	{
		// Same as addTool for the PO section; it is reached from the PO button or menu id.
		Intent intent4 = ReceiptEntryActivity.createIntent(this, mWorkOrderId, mLinkPersonWorkOrderId,
				mReceiptsSet.po, Receipt.Section.PO, mEntryTypes, mLastSupplierId);
		startActivityForResult(intent4, NEW_ENTRY);
	}

	private void addEquipment()
	{
		// Equipment uses its own entry screen but takes the same arguments.
		Intent intent5 = ReceiptEntryEquipmentActivity.createIntent(this, mWorkOrderId, mLinkPersonWorkOrderId,
				mReceiptsSet.equipment, Receipt.Section.EQUPIMENT, mEntryTypes, mLastSupplierId);
		startActivityForResult(intent5, NEW_ENTRY);
	}

	/**
	 * Builds the launch intent with both work order ids; the action extra is written only when
	 * action is not null, so onCreate then reads -1.
	 */
	public static Intent createIntent(WorkOrder workOrder, Activity activity, Integer action)
	{
        Intent intent = new Intent(activity, ReceiptsActivity.class);
        intent.putExtra(KEY_INT_WORKORDER_ID, workOrder.work_order_id);
        intent.putExtra(KEY_INT_LP_WO_ID, workOrder.link_person_wo_id);
		if (action != null)
			intent.putExtra(KEY_INT_ACTION, action);
        return intent;
    }

	/** SharedPreferences rieng cua man hinh nay. */
	private SharedPreferences getPreferences()
	{
		// Private preferences file used only for the hint flag.
		return this.getSharedPreferences("com.quabelix.android.ra",
                Context.MODE_PRIVATE);
	}

	private String HINT_SHOWN = "hint_shown";

	/** Kiem tra xem goi y da duoc hien thi chua. */
	private boolean wasHintShown()
	{
		// Defaults to false, so the hint shows on the first launch.
		return this.getPreferences().getBoolean(HINT_SHOWN, false);
	}

	private void setHintShown()
	{
		// commit() writes the flag synchronously before returning.
		this.getPreferences().edit().putBoolean(HINT_SHOWN, true).commit();
	}
}
