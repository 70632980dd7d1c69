/*
 * Shows the user's work orders in a list and refetches them from the server whenever the sort key,
 * customer filter, viewed user or on-hold flag changes. Each fetch runs through
 * ListGetWorkOrdersTask, which captures the current filter fields and replaces the adapter when
 * the data arrives. Results from the work order detail screen update the status of the tapped row
 * in place, or trigger a refetch. The customer and user pickers load their choices on a background
 * thread, then post back to the UI thread to show a dialog. While the screen is in the foreground,
 * GPS updates recompute each row's distance.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.adapters.WorkOrderAdapter;
import com.quabelix.android.helpers.BasicNameValuePair;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.helpers.NameValuePair;
import com.quabelix.android.objects.WorkOrder;
import com.quabelix.android.services.FileUploader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that lists the current user's work orders. Changing the sort, customer filter, user or
 * on-hold toggle refetches the list from the server. While shown it receives location updates to
 * refresh distances.
 */
public class WorkOrderListActivity extends ConfigListActivity implements LocationListener{

	/**
	 * Cast from getApplication(); sendApiRequest is called on it from the background threads.
	 */
	private MyApplication application;
	/**
	 * Shared by the customer and user pickers: set when a background load starts, dismissed when
	 * its result runs on the UI thread, and also dismissed by sortList.
	 */
	private ProgressDialog progressDialog = null;
	private WorkOrderListActivity context;
	/**
	 * Replaced, not mutated, on every fetch and on every sortList call, so code that uses it must
	 * read the field again rather than keep an old reference.
	 */
	private WorkOrderAdapter workOrderAdapter;
	/**
	 * Only ever set to true, after a fetch whose result allows switching; the switch-user menu
	 * item checks it.
	 */
	private volatile boolean userIsAllowedToSwitchUser = false;
	/**
	 * Starts at -1 before any tap; onActivityResult uses it to find the row the detail screen was
	 * opened from.
	 */
	private int workOrderViewedPosition = -1;

	private Runnable getCustomers;
	private Runnable getUsers;

	/**
	 * Always one of the keys in sortingTypes; it is sent as sort_by with both the work order and
	 * the picker requests.
	 */
	private String sortBy = "default";
	private String filterByCustomerId = "";
	private String usePersonID = "";

	private LinearLayout searchBox = null;
	private EditText searchBoxField = null;
	private Button searchBoxButton = null;

	private EditText filterField = null;
	private ImageButton filterClearButton = null;

	/**
	 * Sent to the server as "1" when true and "0" when false; the show-on-hold menu check mark is
	 * its inverse.
	 */
	private volatile boolean filterPutOnHoldWorkOrders = true;

	/**
	 * Runs parallel to sortingTypesLabels: the index chosen in the sort dialog picks the key at
	 * the same position.
	 */
	final CharSequence[] sortingTypes = {"default", "work_order_number_asc", "customer_asc", "store_number_asc", "received_date_asc", "ecd_asc", "wo_status_asc", "city_asc", "active_first"};

	/**
	 * Filled in lockstep with customersId, so a dialog index maps to the id at the same index; the
	 * same holds for usersLabel and usersId.
	 */
	private ArrayList<CharSequence> customersLabel = null;
	private ArrayList<CharSequence> customersId = null;
	private ArrayList<CharSequence> usersLabel = null;
	private ArrayList<CharSequence> usersId = null;

	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	static final int OPTION_MENU_SORTING 		= 11;
	static final int OPTION_MENU_ADD_FILTER 	= 12;
	static final int OPTION_MENU_CUSTOMER_FILTER = 13;
	static final int OPTION_MENU_SWITCH_USER	= 14;
	static final int OPTION_MENU_REFRESH 		= 15;
	static final int OPTION_MENU_SHOW_PUT_ON_HOLD	= 16;

	/**
	 * Compared against the "done_action_code" extra returned by the detail screen.
	 */
	static final int TIMER_START_ACTION_CODE = 55;
	static final int TIMER_STOP_ACTION_CODE = 56;
	static final int WORK_ORDER_CONFIRMATION_ACTION_CODE = 57;
	static final int WORK_ORDER_COMPLETION_ACTION_CODE 	= 58;
	static final int WORK_ORDER_EXTENDED				= 59;
	static final int WORK_ORDER_ASSIGNED                = 60;

	CharSequence[] sortingTypesLabels = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the file upload service as a foreground service when this screen is created.
		ContextCompat.startForegroundService(this,new Intent(this, FileUploader.class));
		setContentView(R.layout.work_order_list_empty);

		context = this;
		application = (MyApplication)WorkOrderListActivity.this.getApplication();

		// Starts empty so the list and the text watchers have an adapter before the first fetch
		// completes.
		workOrderAdapter = new WorkOrderAdapter(this, R.layout.work_order_list, new ArrayList<WorkOrder>());

		initTypeLabels();

		searchBox = (LinearLayout)findViewById(R.id.searchBox);
		searchBoxField = (EditText)findViewById(R.id.searchBoxField);
		searchBoxField.addTextChangedListener(searchBoxWatcher);
		searchBoxButton = (Button)findViewById(R.id.searchBoxButton);
		searchBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	searchBox.setVisibility(View.GONE);
            }
        });
		
		filterField = (EditText)findViewById(R.id.filterBoxField);
		filterField.addTextChangedListener(filterBoxWatcher);
		filterClearButton = (ImageButton)findViewById(R.id.filterBoxButton);
		filterClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	filterField.setText("");
            }
        });
		
		setListAdapter(workOrderAdapter);

		ListView list = getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int workOrderPosition, long id) {
				// Saved so onActivityResult can update this same row when the detail screen
				// returns.
				workOrderViewedPosition = workOrderPosition;

				int link_person_wo_id = workOrderAdapter.getWorkOrder(workOrderPosition).link_person_wo_id;
				int work_order_id = workOrderAdapter.getWorkOrder(workOrderPosition).work_order_id;

				Intent workOrderInfo = WorkOrderActivity.createIntent(context, work_order_id, link_person_wo_id);
                workOrderInfo.putExtra("work_order_actual_status", workOrderAdapter.getWorkOrder(workOrderPosition).actual_status);
				// Request code 1; onActivityResult ignores the code and branches only on the
				// returned "done_action_code" extra.
				startActivityForResult(workOrderInfo, 1);
			}
		});

		getWorkOrders();
	}

	private void initTypeLabels() {
		sortingTypesLabels = new CharSequence[]{
				getResources().getString(R.string.default2),
				getResources().getString(R.string.wo_number2), 
				getResources().getString(R.string.customer2),
				getResources().getString(R.string.store_number2),
				getResources().getString(R.string.received_date2),
				getResources().getString(R.string.expected_completion_date2),
				getResources().getString(R.string.wo_status),
				getResources().getString(R.string.city),
				getResources().getString(R.string.active_first)
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Distances are refreshed from location updates while the list is shown.
		((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 180000, 50, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches the watchers that were attached in onCreate.
		searchBoxField.removeTextChangedListener(searchBoxWatcher);
		filterField.removeTextChangedListener(filterBoxWatcher);
	}

	private void getWorkOrders() {
			// Each call builds a new task, so the sort key, filters and on-hold flag are read at
			// this moment; changing them later does not affect a fetch already running.
			new ListGetWorkOrdersTask().execute();
	}

	private final class ListGetWorkOrdersTask extends GetWorkOrdersTask {
		private ProgressDialog mProgressDialog;

		public ListGetWorkOrdersTask() {
			// Passes the activity's current filter state to the shared fetch logic; the on-hold
			// flag becomes the string "1" or "0".
			super(sortBy, filterByCustomerId, usePersonID, filterPutOnHoldWorkOrders ? "1" : "0");
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(
					WorkOrderListActivity.this,
					getResources().getString(R.string.please_wait2),
					getResources().getString(R.string.retrieving_data),
					true);
		}

		@Override
		protected void onPostExecute(WorkOrderRequestResult result) {
            GuiUtils.dismissSafe(mProgressDialog);
			// Grants switching but never revokes it, so once one result allows it the menu option
			// stays enabled for this activity.
			if (result.userIsAllowedToSwitchUser) {
				userIsAllowedToSwitchUser = true;
			}
			mProgressDialog = null;

			// A null list marks the error result; any error message is shown as a centred toast
			// and the screen then finishes instead of showing an empty list.
			if(result.workOrders != null) {
				workOrderAdapter = new WorkOrderAdapter(WorkOrderListActivity.this, R.layout.work_order_list, result.workOrders);

				setListAdapter(workOrderAdapter);
			} else {
				if (!TextUtils.isEmpty(result.errorMessage)) {
					Toast toast = Toast.makeText(
							WorkOrderListActivity.this,
							result.errorMessage,
							Toast.LENGTH_LONG
					);

					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

				finish();
			}
		}
		
	}

	/**
	 * Sorts the given list in place by the current sortBy key, dismisses any pending picker
	 * progress dialog, and installs a fresh adapter on that list.
	 */
	private void sortList(ArrayList<WorkOrder> workOrders) {
		GetWorkOrdersTask.sortWorkOrdersList(workOrders, sortBy);

		GuiUtils.dismissSafe(progressDialog);
		progressDialog = null;
		
		workOrderAdapter = new WorkOrderAdapter(this, R.layout.work_order_list, workOrders);
		setListAdapter(workOrderAdapter);
	}

	private TextWatcher searchBoxWatcher = new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        // Filters visible rows by the search text; filterBoxWatcher reapplies this same text
	        // after changing its own filter string.
	        workOrderAdapter.getFilter().filter(s);
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	    @Override
	    public void afterTextChanged(Editable s) {}
	};

	private TextWatcher filterBoxWatcher = new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        // Stores the filter box text on the adapter first, then reruns the filter with the
	        // search box text, so the rows are narrowed by both fields together.
	        workOrderAdapter.setFilteringString(s.toString());
	        workOrderAdapter.getFilter().filter(searchBoxField.getText().toString());
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	    @Override
	    public void afterTextChanged(Editable s) {}
	};
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// When the detail screen returns no intent, the switch is skipped but the list is still
		// re-sorted below.
		if(resultIntent != null){
			Bundle extras = resultIntent.getExtras();
			// getInt returns 0 when the extra is absent, which falls through to the default case.
			switch (extras.getInt("done_action_code")) {
				case WORK_ORDER_COMPLETION_ACTION_CODE: {
                    Log.i("WorkOrderListActivity", "WO COMPLETED: ViewedPosition:" + workOrderViewedPosition);
					// A null result here triggers a full refetch; the cases after this one catch
					// any exception from the lookup and leave the row unchanged.
					WorkOrder viewedWo = workOrderAdapter.getWorkOrder(workOrderViewedPosition);
					if (viewedWo != null) {
						viewedWo.actual_status = WorkOrder.WO_STATUS_COMPLETED;
					} else {
                        getWorkOrders();
                    }
					break;
				}
				case WORK_ORDER_CONFIRMATION_ACTION_CODE: {
					try {
						workOrderAdapter.getWorkOrder(workOrderViewedPosition).actual_status = WorkOrder.WO_STATUS_CONFIRMED;
					} catch(Exception exc) {}
					break;
				}
				case TIMER_START_ACTION_CODE: {
					try {
						workOrderAdapter.getWorkOrder(workOrderViewedPosition).actual_status = WorkOrder.WO_STATUS_IN_PROGRESS;
					} catch(Exception exc){
					}
					break;
				}
				case TIMER_STOP_ACTION_CODE: {
					try {
                        // The detail screen sends back the status it had when opened; that decides
                        // whether a stopped timer leaves the row completed or in progress and on
                        // hold.
                        int oldActualStatus = extras.getInt("work_order_actual_status");
                        if (oldActualStatus == 6) { //if the work order was closed before the user stopped the timer.
                            workOrderAdapter.getWorkOrder(workOrderViewedPosition).actual_status = WorkOrder.WO_STATUS_COMPLETED;
                        } else {
                            workOrderAdapter.getWorkOrder(workOrderViewedPosition).actual_status = WorkOrder.WO_STATUS_IN_PROGRESS_AND_HOLD;
                        }
					} catch(Exception exc){
					}
					break;
				}
				case WORK_ORDER_EXTENDED:
				case WORK_ORDER_ASSIGNED:
					// Reloads from the server, because an extended or assigned order can change
					// which rows appear in the list.
					getWorkOrders();
					break;
				default: {                	
					break;
				}
			}
		}

		// Runs for every result, so a row whose status changed moves to its sorted place, for
		// example under the "wo_status_asc" key. After a refetch the old items are sorted until
		// the new task replaces the adapter.
		sortList(workOrderAdapter.items);
		workOrderAdapter.notifyDataSetChanged();
	}
	 
	@Override
	public void onCreateOptionsMenu(SubMenu menu) {
		menu.add(0, OPTION_MENU_SORTING, 0, getResources().getString(R.string.sorting)).setIcon(R.drawable.sorting);
		menu.add(0, OPTION_MENU_ADD_FILTER, 0, getResources().getString(R.string.add_filter)).setIcon(R.drawable.filtering);
		menu.add(0, OPTION_MENU_CUSTOMER_FILTER, 0, getResources().getString(R.string.customers)).setIcon(R.drawable.filtering);
		menu.add(0, OPTION_MENU_SHOW_PUT_ON_HOLD, 0, getResources().getString(R.string.show_put_on_hold))
				.setCheckable(true)
				.setIcon(R.drawable.calendar_icon)
				.setChecked(!filterPutOnHoldWorkOrders);
		menu.add(0, OPTION_MENU_SWITCH_USER, 0, getResources().getString(R.string.switch_user)).setIcon(R.drawable.filtering);
		menu.add(0, OPTION_MENU_REFRESH, 0, getResources().getString(R.string.refresh)).setIcon(R.drawable.refresh);
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case OPTION_MENU_SORTING: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.sort_by));
				builder.setItems(sortingTypesLabels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is an index into sortingTypesLabels and so also into sortingTypes.
						sortWorkOrders(which);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			case OPTION_MENU_ADD_FILTER: {
				searchBox.setVisibility(View.VISIBLE);
				break;
			}
			case OPTION_MENU_CUSTOMER_FILTER: {
				getCustomers();
				break;
			}
			case OPTION_MENU_SWITCH_USER: {
				if (userIsAllowedToSwitchUser) {
					getUsers();
				} else {
					Toast.makeText(this, getResources().getString(R.string.not_allowed_to_use_option), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case OPTION_MENU_SHOW_PUT_ON_HOLD: {
				// The check mark is toggled first and the flag is taken from its new state,
				// keeping the two inverse before the refetch.
				item.setChecked(!item.isChecked());
				filterPutOnHoldWorkOrders = !item.isChecked();
				getWorkOrders();

				break;
			}
			case OPTION_MENU_REFRESH: {
				// Refreshes by finishing this activity and starting it again with the same intent,
				// which resets the filters to their defaults.
				finish();
	        	startActivity(getIntent());
	    		break;
			}
			default: {
				// Returning false leaves unhandled item ids to other handlers.
				return false;
			}
		}

		return true;
	}
	
	private void getCustomers() {
		getCustomers = new Runnable() {
			public void run() {
				getCustomersFromServer();
	        }
	    };
	     
	    // The request runs off the UI thread; the progress dialog is shown after the thread starts
	    // and is dismissed by returnCustomersRes.
	    Thread thread =  new Thread(null, getCustomers, "CrmBackground");
	    thread.start();
	    progressDialog = ProgressDialog.show(
	            WorkOrderListActivity.this,
	            getResources().getString(R.string.please_wait2),
	            getResources().getString(R.string.retrieving_customers),
				true
	    );
	}

	private void getCustomersFromServer() {
		customersId = new ArrayList<CharSequence>();
		customersLabel = new ArrayList<CharSequence>();
		// Index 0 is always the "all customers" choice, with id "0"; server entries follow from
		// index 1.
		customersId.add("0");
		customersLabel.add(getResources().getString(R.string.all_customers));
		
		List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
        
        try {
            apiParams.add(new BasicNameValuePair("sort_by", sortBy));
            // Sends the currently selected customer id along with the sort key.
            apiParams.add(new BasicNameValuePair("company_person_id", filterByCustomerId));

            JSONObject jsonObject = application.sendApiRequest("getcustomers", apiParams);
            // Entries are added only when the response status is 1; otherwise the dialog offers
            // just the "all customers" entry.
            if(jsonObject != null && jsonObject.getInt("status") == 1) {
            	JSONArray customers = jsonObject.getJSONArray("response");
                int len = customers.length();
                
                for (int i=0; i < len; i++) {
                    JSONObject customer = customers.getJSONObject(i);
                    customersId.add(customer.getString("id"));
                    // The label shows the server count after two spaces, so label "North" with
                    // count 3 becomes "North  (3)".
                    customersLabel.add(customer.getString("label") + "  (" + customer.getString("count")+")");
                }
            }
        } catch (Exception ex) {
			// After an exception the lists keep whatever entries were added, and the dialog is
			// still posted below.
			RB.handledException(ex);
        } 
        
        // Dialogs must be built on the UI thread, so the result is posted there and the lists
        // filled above are read by returnCustomersRes.
        runOnUiThread(returnCustomersRes);
	}

	private Runnable returnCustomersRes = new Runnable() {
        public void run() {
        	GuiUtils.dismissSafe(progressDialog);
			CharSequence[] items = customersLabel.toArray(new CharSequence[customersLabel.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrderListActivity.this);
			builder.setTitle(getResources().getString(R.string.show_wo_from_customer));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					filterByCustomer(item);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
        }
    };
    
    private void getUsers() {
		getUsers = new Runnable() {
			public void run() {
				getUsersFromServer();
	        }
	    };
	     
	    Thread thread =  new Thread(null, getUsers, "CrmBackground");
	    thread.start();
	    progressDialog = ProgressDialog.show(
	            WorkOrderListActivity.this,
	            getResources().getString(R.string.please_wait2),
	            getResources().getString(R.string.retrieving_users),
				true
	    );
	}

	private void getUsersFromServer() {
		usersId = new ArrayList<CharSequence>();
		usersLabel = new ArrayList<CharSequence>();
		// Index 0 has an empty id; choosing it sets usePersonID back to "", which is the value the
		// screen starts with.
		usersId.add("");
		usersLabel.add(getResources().getString(R.string.back_to_me));
		
		List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
        
        try {
            apiParams.add(new BasicNameValuePair("sort_by", sortBy));
            apiParams.add(new BasicNameValuePair("use_person_id", usePersonID));

            JSONObject jsonObject = application.sendApiRequest("getusers", apiParams);
            if(jsonObject != null && jsonObject.getInt("status") == 1) {
            	JSONArray users = jsonObject.getJSONArray("response");
                int len = users.length();
                
                for (int i=0; i < len; i++) {
                    JSONObject user = users.getJSONObject(i);
                    usersId.add(user.getString("id"));
                    usersLabel.add(user.getString("label"));
                }
            }
        } catch (Exception ex) {
			RB.handledException(ex);
        }
	
        runOnUiThread(returnUsersRes);
	}
	 
	private Runnable returnUsersRes = new Runnable() {
        public void run() {
        	GuiUtils.dismissSafe(progressDialog);
        	
            CharSequence[] items = usersLabel.toArray(new CharSequence[usersLabel.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrderListActivity.this);
			builder.setTitle(getResources().getString(R.string.switch_to_user));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switchUser(item);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
        }
    };
	 
	private void sortWorkOrders(int sortId) {
		try {
			// An index outside sortingTypes throws here and is passed to RB.handledException, so
			// sortBy keeps its old value and no fetch starts.
			sortBy = sortingTypes[sortId].toString();
			getWorkOrders();
		} catch(Exception exc) {
			RB.handledException(exc);
		}
	}

	private void filterByCustomer(int customerListId) {
		try {
			// Index 0 gives "0", the "all customers" entry added first in getCustomersFromServer.
			filterByCustomerId = customersId.get(customerListId).toString();
			getWorkOrders();
		} catch(Exception exc) {
			RB.handledException(exc);
		}
	}
	
	private void switchUser(int userListId) {
		try {
			// Index 0 gives "", the back-to-me entry; other indexes give the user ids returned by
			// the server.
			usePersonID = usersId.get(userListId).toString();
			getWorkOrders();
		} catch(Exception exc) {
			RB.handledException(exc);
		}
	}
 
    @Override
	public void onLocationChanged(Location location) {
		// Only the rows the adapter currently reports are updated, and notifyDataSetChanged
		// redraws them with the new distances.
		int workOrderCount = workOrderAdapter.getCount();
		for (int counter = 0; counter < workOrderCount; counter++) {
			workOrderAdapter.getWorkOrder(counter).calculateActualDistance(location);
		}
		workOrderAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onProviderDisabled(String provider) {	
	}
 
	@Override    
	public void onProviderEnabled(String provider) {	
	}
 
	@Override   
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Result of one fetch. onPostExecute treats a null workOrders as failure; the error
	 * constructor always sets workOrders to null and switching to false.
	 */
	public static final class WorkOrderRequestResult {
		public final ArrayList<WorkOrder> workOrders;
		public final String errorMessage;
		public final Boolean userIsAllowedToSwitchUser;

		/**
		 * Success result: errorMessage is null, and the switch-user permission comes from the
		 * server response.
		 */
		public WorkOrderRequestResult(ArrayList<WorkOrder> workOrders, Boolean userIsAllowedToSwitchUser) {
			this.workOrders = workOrders;
			errorMessage = null;
			this.userIsAllowedToSwitchUser = userIsAllowedToSwitchUser;
		}

		public WorkOrderRequestResult(String errorMessage) {
			this.errorMessage = errorMessage;
			workOrders = null;
			userIsAllowedToSwitchUser = false;
		}
	}
}
