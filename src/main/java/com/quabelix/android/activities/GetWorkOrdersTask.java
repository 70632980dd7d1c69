/*
 * Fetches the work-order list on a background thread and turns it into a
 * WorkOrderListActivity.WorkOrderRequestResult. The constructor stores four request filters, and
 * doInBackground sends them as the wolist API request. It parses each entry of the response array
 * into a WorkOrder, sorts the list and returns it with the allow_user_switch flag; any failure
 * returns a result holding only an error message. sortWorkOrdersList is public and static, so the
 * same ordering can be applied to any list.
 */
package com.quabelix.android.activities;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.helpers.BasicNameValuePair;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.helpers.NameValuePair;
import com.quabelix.android.objects.WorkOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWorkOrdersTask extends AsyncTask<Void, Void, WorkOrderListActivity.WorkOrderRequestResult> {

    private static final String TAG = "GetWorkOrdersTask";
    /**
     * All four values go to the server unchanged as request parameters; sortBy also selects the
     * local sort.
     */
    private String sortBy;
    private String companyPersonId;
    private String usePersonId;
    private String putOnHold;

    public GetWorkOrdersTask(String sortBy, String companyPersonId, String usePersonId, String putOnHold) {
        this.sortBy = sortBy;
        this.companyPersonId = companyPersonId;
        this.usePersonId = usePersonId;
        this.putOnHold = putOnHold;
    }

    @Override
    protected WorkOrderListActivity.WorkOrderRequestResult doInBackground(Void ... params) {
        MyApplication application = MyApplication.getInstance();
        SystemClock.elapsedRealtime();

        List<NameValuePair> requestData = new ArrayList<NameValuePair>();
        try {
            requestData.add(new BasicNameValuePair("sort_by", sortBy));
            requestData.add(new BasicNameValuePair("company_person_id", companyPersonId));
            requestData.add(new BasicNameValuePair("use_person_id", usePersonId));
            requestData.add(new BasicNameValuePair("put_on_hold", putOnHold));

            // The reply is used synchronously on this background thread; a null return is reported
            // as a server-side error below.
            final JSONObject json = application.sendApiRequest("wolist", requestData);

            // A nonzero status means success; status 0 carries a server message handled in the
            // else branch.
            if(json!=null && json.getInt("status")!=0){
                final JSONObject extra_data = json.getJSONObject("extra_data");
                // Only the value 1 enables user switching; 0 or any other number gives false.
                // getJSONObject and getInt throw if extra_data or the key is missing, which lands
                // in the catch.
                boolean allow_user_switch = extra_data.getInt("allow_user_switch")==1?true:false;
                // A success status with no response array is reported as an invalid server
                // response rather than as an empty list.
                if(!json.has("response")){
                    String message = application.getResources().getString(R.string.no_valid_server_response);
                    return new WorkOrderListActivity.WorkOrderRequestResult(message);
                }

                final JSONArray jsonArray = json.getJSONArray("response");
                // The literal string NULL is mapped to 0 so the parse below succeeds, e.g. NULL
                // gives 0 and 57 gives 57; any other non-numeric value makes Integer.valueOf throw
                // and the whole request fails through the catch.
                String NOT_COMPLETED_LPWO_id = json.getJSONObject("extra_data").get("not_completed_lpwo_id").toString();
                Log.i("WO_LIST", "Not Completed LinkPerson Id: " +NOT_COMPLETED_LPWO_id);
                if (NOT_COMPLETED_LPWO_id.contentEquals("NULL")) {
                    NOT_COMPLETED_LPWO_id = "0";
                }
                int notCompletedWorkOrderInstance = Integer.valueOf(NOT_COMPLETED_LPWO_id);
                ArrayList<WorkOrder> result = new ArrayList<WorkOrder>();
                JSONObject workOrder;
                // Entries are read with getInt and getString, which throw on a missing key, so one
                // malformed entry discards the whole list; the opt calls below fall back to
                // defaults instead.
                for (int i = 0, size = jsonArray.length(); i < size; i ++) {
                    workOrder = jsonArray.getJSONObject(i);
                    int workOrderId = workOrder.getInt("work_order_id");
                    int linkPersonWoId = workOrder.getInt("link_person_wo_id");
                    String type = workOrder.getString("type");
                    String workOrderNumber = workOrder.getString("work_order_number");
                    String client = workOrder.getString("client");
                    String expectedCompletionDateArr = workOrder.getString("expected_completion_date");
                    FsDate expectedCompletionDate = new FsDate(expectedCompletionDateArr);

                    WorkOrder wo = new WorkOrder(workOrderId, linkPersonWoId, type, workOrderNumber, client, expectedCompletionDate, notCompletedWorkOrderInstance, false, -1, false, null, false);
                    wo.company_person_id = workOrder.getInt("company_person_id");
                    wo.store_number = workOrder.getString("store_number");
                    String confirmed_date = workOrder.getString("confirmed_date");
                    wo.confirmed_date = new FsDate(confirmed_date);
                    wo.setAddress(workOrder.getString("address"), workOrder.getString("city"), workOrder.getString("state"), workOrder.getString("zip_code"));
                    // The list's location updates compute each row's distance from these.
                    wo.setLocation(workOrder.getString("gps_latitude"), workOrder.getString("gps_longitude"));
                    wo.days_to_ecd = workOrder.getInt("days_to_ecd");
                    wo.priority = workOrder.getInt("priority");
                    wo.workOrderDescription = workOrder.getString("wo_description");
                    // optString yields an empty string and optInt yields -1 when these keys are
                    // absent.
                    wo.setPutOnHoldDate(workOrder.optString("wo_put_on_hold"));
                    wo.setTimeSpentOnWorkOrder(workOrder.optInt("time_spent_on_wo", -1));
                    // A work order the WorkOrder reports as currently being done is forced to
                    // WO_STATUS_IN_PROGRESS instead of vendor_status, which is what the default
                    // sort moves to the front.
                    if(wo.isCurrentlyDoing()){
                        // status 4: currently doing
                        wo.actual_status = WorkOrder.WO_STATUS_IN_PROGRESS;
                    }else{
                        wo.actual_status = workOrder.getInt("vendor_status");
                    }
                    // Runs last with the same raw entry, after all the explicit fields above are
                    // set.
                    wo.fillFromJson(workOrder);
                    result.add(wo);
                }
                sortWorkOrdersList(result, sortBy);
                return new WorkOrderListActivity.WorkOrderRequestResult(result, allow_user_switch);
            }else{
                // Null JSON gives the generic server-side error; status 0 replaces it with the
                // server's own message.
                String error_message = application.getResources().getString(R.string.server_side_error);
                if(json!=null && json.getInt("status")==0){
                    error_message = json.getString("message");
                }
                return new WorkOrderListActivity.WorkOrderRequestResult(error_message);
            }
        }catch(Exception e){
            // Any exception, from JSON or number parsing alike, is logged through RB and turned
            // into a processing-error result.
            RB.handledException(e);
            String error_message = application.getResources().getString(R.string.response_processing_exception);
            return new WorkOrderListActivity.WorkOrderRequestResult(error_message);
        }
    }

    /**
     * Only sortBy equal to default reorders the list; any other value keeps the server's order.
     * Collections.sort is stable, so entries that compare as 0 stay in server order. Example: A
     * with status 2, B in progress and C with status 3 become B, A, C.
     */
    public static void sortWorkOrdersList(ArrayList<WorkOrder> jobs, String sortBy) {
        if (sortBy.equals("default")) {
            Collections.sort(jobs, new Comparator<WorkOrder>() {
                // work orders currently being done go first
				public int compare(WorkOrder lhs, WorkOrder rhs) {
                    int result = 0;
                    if (lhs.actual_status == WorkOrder.WO_STATUS_IN_PROGRESS) {
                        result = -1;
                    } else if (rhs.actual_status == WorkOrder.WO_STATUS_IN_PROGRESS) {
                        result = 1;
                    }
                    return result;
                }
            });
        }
    }

    @Override
    protected void onPostExecute(WorkOrderListActivity.WorkOrderRequestResult result) {

    }
}
