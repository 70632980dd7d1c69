package com.quabelix.android.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelix.android.ClientUtils;
import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.objects.WorkOrder;

import java.util.ArrayList;

/**
 * Keeps two lists: items holds every work order, and filteredItems holds what getCount, getView
 * and getWorkOrder show. Positions always refer to filteredItems.
 */
public class WorkOrderAdapter extends ArrayAdapter<WorkOrder> implements Filterable{

    public boolean firstLaunch = true; //If true, the list is displayed unfiltered. As soon as the filter methods run, firstLaunch will be set to false
    public ArrayList<WorkOrder> items; //Unfiltered list of work orders
    public ArrayList<WorkOrder> filteredItems; //Filtered list of work orders, this change when the user search for a different criteria
    private String filteringString = ""; //This is what the user input in the search edittext
    private Context context;
    private ColorStateList defaultEcdTextColors; //Text colors of the completion date as inflated from the layout

    public WorkOrderAdapter(Context context, int textViewResourceId,ArrayList<WorkOrder> Items)
    {
        super(context, textViewResourceId, Items);
        items =Items;
        // A shallow copy, so the two lists start equal but adding to one does not change the other
        // until a filter run replaces filteredItems.
        filteredItems = (ArrayList<WorkOrder>) Items.clone();
        this.context = context;
    }

    /**
     * Add a WorkOrder object to the adapter
     */
    @Override
    public void add(WorkOrder workOrder) {
        Log.d("NEWWO", "ADDED: " + workOrder.toString());
        // Does not call the ArrayAdapter add and does not notify, so the row shows only after the
        // next refresh. Once a filter has run, a new order reaches the shown list only through the
        // next filter run, or directly when filteredItems is the same list as items.
        items.add(workOrder);
        if(firstLaunch)
        {
            filteredItems.add(workOrder);
        }
    }
    /**
     * Return the selected workorder for the given position in the list
     */
    public WorkOrder getWorkOrder(int index) {
        // Same as index < size: an index at or past the end gives null instead of throwing.
        if(filteredItems.size() > 0 && index+1 <= filteredItems.size()){
            return filteredItems.get(index);
        }
        return null;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        View v = row;
        if(v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.work_order_list, null);
            if(defaultEcdTextColors == null) {
                TextView ecd = (TextView) v.findViewById(R.id.wo_list_expected_completion_date);
                if(ecd != null)
                    defaultEcdTextColors = ecd.getTextColors();
            }
        }

        try {

            WorkOrder o = filteredItems.get(position);
            if(o != null) {

                TextView workOrderNumber = (TextView) v.findViewById(R.id.wo_list_work_order_number);
                TextView location = (TextView) v.findViewById(R.id.wo_list_location);
                TextView expectedCompletionDate = (TextView) v.findViewById(R.id.wo_list_expected_completion_date);
                TextView distance = (TextView) v.findViewById(R.id.wo_list_distance);
                TextView customer = (TextView) v.findViewById(R.id.wo_list_customer);
                TextView storeNumber = (TextView) v.findViewById(R.id.wo_list_store_number);
                TextView address = (TextView) v.findViewById(R.id.wo_list_address);
                TextView description = (TextView) v.findViewById(R.id.wo_list_wo_description);

                ImageView image = (ImageView) v.findViewById(R.id.wo_list_image);
                RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.wo_list_image_bg);

                int color;

                // Number color by priority: 5 yellow, 6 orange, 7 red, anything else white.
                switch (o.priority) {

                    case 5:
                        color = Color.YELLOW;
                        break;

                    case 6:
                        color = context.getResources().getColor(R.color.wo_orange);
                        break;

                    case 7:
                        color = Color.RED; // red
                        break;

                    default:
                        color = Color.WHITE; // white
                        break;

                }
                int backgroundColor = getWorkOrderStatusIconBackgroundResourceId(o.type,o.actual_status);
                relativeLayout.setBackgroundColor(context.getResources().getColor(backgroundColor));
                if(image!=null)
                    image.setImageResource(getWorkOrderStatusIconResourceId(o.type,o.actual_status));

                if(workOrderNumber != null) {

                    workOrderNumber.setTextColor(color);
                    workOrderNumber.setText("# "+o.work_order_number);

                }

                if(location != null) {
                    location.setText(o.address.getSubAdminArea()+", "+o.address.getAdminArea()+" "+o.address.getPostalCode());

                }

                if(expectedCompletionDate != null){
                    // Below 0 days red, 0 to 1 orange, 2 yellow. Above 2 the layout's default text
                    // color is restored.
                    if(o.days_to_ecd < 0)
                        expectedCompletionDate.setTextColor(Color.RED);
                    else if(o.days_to_ecd <= 1)
                        expectedCompletionDate.setTextColor(context.getResources().getColor(R.color.wo_orange));
                    else if(o.days_to_ecd <= 2)
                        expectedCompletionDate.setTextColor(Color.YELLOW);
                    else if(defaultEcdTextColors != null)
                        expectedCompletionDate.setTextColor(defaultEcdTextColors);
                    expectedCompletionDate.setText(o.expected_completion_date.toString());
                }

                // Runs after the completion date is set, so for this client an ETA replaces both
                // its text and its color.
                if(ClientUtils.isAalClient() && o.getEstimatedTimeArrival() !=null){
                    expectedCompletionDate.setText(o.getEstimatedTimeArrival().toString());
                    expectedCompletionDate.setTextColor(o.getEtaColor());

                }

                if(distance != null){
                    distance.setText(context.getResources().getString(R.string.distance_with_space)+o.distance+"km");
                }

                if(customer != null){
                    customer.setText(o.customer);
                }

                if(storeNumber != null) {
                    storeNumber.setText(context.getResources().getString(R.string.store_number_with_space)+o.store_number);
                }

                if(address != null){
                    address.setText(""+o.address.getAddressLine(0));
                }

                if(description != null){
                    // At most 100 characters shown: 97 kept plus "...", so a 120-character
                    // description shows its first 97 and the dots.
                    description.setText(o.workOrderDescription.length() > 97 ? o.workOrderDescription.substring(0,97)+"..." : o.workOrderDescription);

                    //If the preference is disabled or if the description is empty we hide the labels
                    if(!MyApplication.appPreferences.isShowDescriptionInWOListEnabled() || o.workOrderDescription.equals("")){
                        description.setVisibility(View.GONE);
                    } else {
                        description.setVisibility(View.VISIBLE);
                    }
                }

                TextView hardScheduledTime = (TextView) v
                        .findViewById(R.id.wo_list_hard_scheduled_time);

                // The hard-scheduled line is shown only for this client and an order with a hard
                // schedule, and hidden otherwise.
                if (ClientUtils.isClmClient()
                        && o.isHardSchedule()){
                    hardScheduledTime.setVisibility(View.VISIBLE);
                    hardScheduledTime.setText(String.format(context.getString(R.string.hard_scheduled_time),
                            o.getHardScheduleTime().toString()));
                } else {
                    hardScheduledTime.setVisibility(View.GONE);
                }

            }
        } catch(Throwable t) {
            RB.handledException(t);
        }

        return v;

    }

    @Override
    public int getCount() {
        if(filteredItems != null)
            return this.filteredItems.size();
        else
            return 0;

    }

    @Override
    public void clear() {

        // Neither list is cleared through the ArrayAdapter and no change is notified.
        this.filteredItems.clear();
        this.items.clear();
    }

    /**
     * This method is called to get the Filter used by the adapter
     * Here, we will override the publishResults method to use the filters
     * assigned to the list of work order
     */
    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                return ((WorkOrder) resultValue).toString();
            }


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Runs on the filter's worker thread, while publishResults runs on the UI thread.
                firstLaunch = false; //As soon as this method is called, set firstLaunch to false so added work orders no longer go straight into the filtered list

                String filterSeq = "";

                if(constraint != null)
                    filterSeq = constraint.toString();


                // With no search text, no number prefix or no work orders, the whole items list is
                // returned, so filteredItems then becomes the same list as items.
                if ((filterSeq.length() > 0 || filteringString.length() > 0) && items.size() > 0) {  //Only filter when there is a search string and work orders to filter

                    ArrayList<WorkOrder> filter = items;
                    ArrayList<WorkOrder> tempFilteredSuggestions = new ArrayList<>();

                    tempFilteredSuggestions.clear();

                    for (int i = 0; i < filter.size(); i++) {

                        // An order is kept when its number starts with filteringString and its
                        // toString contains the search text, ignoring case; an empty value skips
                        // its test. With prefix "12" and text "main", number "1234" is kept if its
                        // text holds "Main".
                        if (((filter.get(i).work_order_number.startsWith(filteringString)) || filteringString.length() == 0) && (filterSeq.length() == 0 || filter.get(i).toString().toLowerCase().contains(filterSeq.toLowerCase())))
                            tempFilteredSuggestions.add(filter.get(i));

                    }

                    FilterResults filteredResults = new FilterResults();
                    filteredResults.values = tempFilteredSuggestions;
                    filteredResults.count = tempFilteredSuggestions.size();
                    return filteredResults;

                } else {   //if there are no more filters, return items list

                    FilterResults filteredResults = new FilterResults();
                    filteredResults.values = items;
                    filteredResults.count = items.size();
                    return filteredResults;

                }

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.d("AKA", "POPULATE");
                /** This method is called to publish the filtered results to this adapter.
                 * This method is called right after the performfiltering method ends
                 **/

                if (results != null) {

                    try {
                        ArrayList<WorkOrder> arr = (ArrayList<WorkOrder>) results.values;   //Get the filters results
                        // Replaces the list reference instead of copying into it, so the list
                        // built in performFiltering becomes the displayed one.
                        filteredItems = arr;  //set filteredItems to new values
                    }catch (Exception ex){
                        RB.handledException(ex);
                    }

                }

                WorkOrderAdapter.this.notifyDataSetChanged();

            }



        };

    }



    /**
     * Maps raw work order type and status values into icons for map and list views
     */
    public static final int getWorkOrderStatusIconResourceId(String type, int status)
    {
        // type must not be null. Only "work", "quote" and "recall" have status icons, and each
        // gives statuses 2 and any other unlisted value the issued icon.
        if (type.contentEquals("work"))
        {
            switch(status) {

                case 1:
                    return R.drawable.wo_status_locked;        //Locked

                case 3:
                    return R.drawable.wo_status_confirmed;     // Confirmed - definitive sub-status for work order.

                case 4:
                    return R.drawable.wo_status_in_progress;   // InProgress
                case 5:
                    return R.drawable.wo_status_in_progress_and_hold;     // Hold

                case 6:
                    return R.drawable.wo_status_completed;  //Completed

                default:
                    return R.drawable.wo_status_issued; // Issued

            }
        }
        else if (type.contentEquals("quote"))
        {
            switch(status) {

                case 1:
                    return R.drawable.wo_quote_status_locked;        //Locked

                case 3:
                    return R.drawable.wo_quote_status_confirmed;     // Confirmed - definitive sub-status for work order.

                case 4:
                    return R.drawable.wo_quote_status_in_progress;   // InProgress
                case 5:
                    return R.drawable.wo_quote_status_in_progress_and_hold;     // Hold

                case 6:
                    return R.drawable.wo_quote_status_completed;  //Completed

                default:
                    return R.drawable.wo_quote_status_issued; // Issued

            }
        }
        else if (type.contentEquals("recall"))
        {
            switch(status) {

                case 1:
                    return R.drawable.wo_recall_status_locked;        //Locked

                case 3:
                    return R.drawable.wo_recall_status_confirmed;     // Confirmed - definitive sub-status for work order.

                case 4:
                    return R.drawable.wo_recall_status_in_progress;   // InProgress
                case 5:
                    return R.drawable.wo_recall_status_in_progress_and_hold;     // Hold

                case 6:
                    return R.drawable.wo_recall_status_completed;  //Completed

                default:
                    return R.drawable.wo_recall_status_issued; // Issued

            }
        }
        else { // unknown type
            return R.drawable.wo_unknown;
        }
    }

    /**
     * This method is called to update the searched string to be able to filter the work order list
     * and to display only results containing the given parameter
     */
    public void setFilteringString(String filteringString) {
        // Does not filter by itself; it takes effect on the next filter run. Must not be null,
        // since filtering reads its length.
        this.filteringString = filteringString;
    }





    public static final int getWorkOrderStatusIconBackgroundResourceId(String type, int status)
    {


                // The type is not used: the color depends only on status, 4 and 5 share orange,
                // and any status outside 1 to 6 is transparent.
                switch(status) {



                    case 1:
                        return R.color.ui_blue_dark;        //Locked

                    case 2:
                        return R.color.ui_pink;         // Issued

                    case 3:
                        return R.color.ui_blue;         // Confirmed

                    case 4:
                        return R.color.ui_orange;       // InProgress

                    case 5:
                        return R.color.ui_orange;       // Hold

                    case 6:
                        return R.color.ui_green;        //Completed


                    default:
                        return R.color.transparent;

                }


}
}
