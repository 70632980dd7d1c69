/*
 * Models one work order for display and timing. The constructor sets identity, customer and timer
 * state, fillFromJson then adds optional scheduling fields, and other public fields are set
 * directly or through setters. Read methods turn stored codes into display values: status names,
 * priority, due-date and arrival colours, elapsed-time text and distance. setAddress must run
 * before toString, and setLocation before calculateActualDistance, since both dereference those
 * fields. Several flags are stored as ints where only 1 means true.
 */
package com.quabelix.android.objects;

import android.graphics.Color;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.quabelix.android.RB;
import com.quabelix.android.data.Address;
import com.quabelix.android.data.Route;
import com.quabelix.android.helpers.FsDate;

import java.util.Date;

import org.json.JSONObject;

/**
 * This class represents a work order
 */
public class WorkOrder {

    /**
     * Two values for displayMode and a key name; this class only stores displayMode and never
     * compares it with these.
     */
    public static final String DISPLAY_MODE_VIEW = "view";
    public static final String DISPLAY_MODE_EDIT = "edit";
    public static final String DISPLAY_MODE = "display_mode";

    public int quote_status_type_id = 0;

    public int currentTimeSheetId;
    public boolean currentTimeSheetIsWork;

    public int work_order_id = 0;
    public int link_person_wo_id = 0;
    public FsDate expected_completion_date = null;
    public FsDate estimated_time_arrival = null;
    public FsDate confirmed_date = null;

    public int company_person_id = 0; //Company Person ID.

    public int priority = 0;

    public String work_order_number = "";
    public String customer = "";
    /**
     * Defaults to 3, which getECDColor maps to white until a smaller value is assigned.
     */
    public int days_to_ecd = 3;
    public String store_number = "";
    public String storeContact = "";
    public String storePhone ="";

    public String workOrderDescription = "";
    public FsDate received_date = null;
    public String type = "";
    /**
     * Set only by fillFromJson, and true only when "is_hard_schedule" is exactly the string "1".
     */
    private boolean isHardSchedule;
    private FsDate hardScheduleTime;

    public int status_type_id = 0;

    /**
     * Null means not on hold; isPutOnHold and getSleepWakeUpDate both read this one field.
     */
    private FsDate putOnHoldDate;
    public String description = "";
    public Location location = null;
    /**
     * Null until setAddress is called; toString dereferences it.
     */
    public Address address;

    /**
     * One of the WO_STATUS_ codes; any other value shows as "UNKNOWN" in getCurrentStatusAsString.
     */
    public int actual_status = 0;
    public boolean is_locked = false;

    public int actual_doing_link_person_wo_id = 0;
    /**
     * Computed once in the constructor, so later changes to either link id do not update it.
     */
    public boolean is_actual_doing = false;

    /**
     * Last result of calculateActualDistance in kilometres rounded to two decimals; 0.0 until
     * then.
     */
    public double distance = 0.0;

    public String customerInstructions = "";
    public TagItemList availableTimers = null;
    public boolean isCommentRequiredToStopTimer = false;
    public boolean isCompletionCodeRequired = false;
    /**
     * Read as a boolean by areAllTimersStopped, which is true only for 1.
     */
    public int areAllTimersStopped = 0;

    public int hasSignature = 0;

    public final boolean esvcApproved;
    public int notCompletedLinkPersonWOID = 0;

    /**
     * Defaults to 1, so a new work order counts as assigned to the user until changed.
     */
    public int imAssigned = 1; //1 if the work order is assigned to the user.

    /**
     * Status codes 1 to 7, turned into names by getCurrentStatusAsString.
     */
    public static final int WO_STATUS_LOCKED = 1;
    public static final int WO_STATUS_ISSUED = 2;
    public static final int WO_STATUS_CONFIRMED = 3;
    public static final int WO_STATUS_IN_PROGRESS = 4;
    public static final int WO_STATUS_IN_PROGRESS_AND_HOLD = 5;
    public static final int WO_STATUS_COMPLETED = 6;
    public static final int WO_STATUS_CANCELED = 7;

    /**
     * Priority codes 1 to 7; only HIGH, EMERGENCY and CRITICAL get a non-white colour in
     * getPriorityColor.
     */
    public static final int PRIORITY_SCHEDULED = 1;
    public static final int PRIORITY_LOW = 2;
    public static final int PRIORITY_NORMAL = 3;
    public static final int PRIORITY_MODERATE = 4;
    public static final int PRIORITY_HIGH = 5;
    public static final int PRIORITY_EMERGENCY = 6;
    public static final int PRIORITY_CRITICAL = 7;

    public int shop_address_id = -1;
    /**
     * May be null; getRoutes hides that from callers.
     */
    private Route[] mRoutes;

    private boolean hasWorkTimerStarted = false;

    /**
     * -1 marks the time as not yet set; hasTimeSpentOnWo and getTimeSpent rely on this marker.
     */
    private int timeSpentOnWorkOrderSec = -1;
    
    public WorkOrder(int work_order_id, int link_person_wo_id, String type,
            String work_order_number, String customer, FsDate expected_completion_date,
            int actual_doing_link_person_wo_id, boolean esvcApproved, int currentTimeSheetId,
            boolean currentTimeSheetIsWork, String displayMode, boolean hasTimerStarted) {
        this.esvcApproved = esvcApproved;
        this.work_order_id = work_order_id;
        this.link_person_wo_id = link_person_wo_id;
        this.type = type;
        this.work_order_number = work_order_number;
        // Html.fromHtml turns markup and entities into plain text, so "A &amp; B" is stored as "A
        // & B".
        this.customer = Html.fromHtml(customer).toString();
        this.expected_completion_date = expected_completion_date;
        this.actual_doing_link_person_wo_id = actual_doing_link_person_wo_id;
        // True when this user's link id matches the one currently doing the work; for example 42
        // and 42 give true.
        this.is_actual_doing = actual_doing_link_person_wo_id == this.link_person_wo_id;
        this.currentTimeSheetId = currentTimeSheetId;
        this.hasWorkTimerStarted = hasTimerStarted;
        this.currentTimeSheetIsWork = currentTimeSheetIsWork;

        this.displayMode = displayMode;
    }

	@Override
	public String toString() {
		// Joins fields with single spaces; an unset date prints as "null".
		return customer+" "+store_number+" "+
			type+" "+work_order_number+" "+
			expected_completion_date+ " "+address.getSubAdminArea();
	}

    /**
     * Stored as given by the constructor; the DISPLAY_MODE_ constants name two values for it.
     */
    public String displayMode;

    public boolean isHardSchedule() {
        return isHardSchedule;
    }

    public FsDate getHardScheduleTime() {
        return hardScheduleTime;
    }

    public FsDate getEstimatedTimeArrival() {
        return estimated_time_arrival;
    }

    /**
     * Never returns null, so callers need no special case.
     * 
     * @return an array containing the routes, or an array with a length of 0, but never null.
     */
    public Route[] getRoutes() {
        return mRoutes == null ? new Route[0] : mRoutes;
    }

    public void setRoutes(Route[] routes) {
        mRoutes = routes;
    }

    public void setLocation(String latitude, String longitude) {
        location = new Location("new_location");
        // Double.valueOf throws NumberFormatException for non-numeric text such as "abc".
        location.setLatitude(Double.valueOf(latitude));
        location.setLongitude(Double.valueOf(longitude));
    }

    public void setAddress(String street1, String city, String state, String zip) {
        address = new Address(street1, city, state, zip);
    }

    public void setPutOnHoldDate(String putOnHoldDateString) {
        // A null or empty string leaves the previous value, so this setter cannot clear a hold
        // once set.
        if (!TextUtils.isEmpty(putOnHoldDateString)) {
            putOnHoldDate = new FsDate(putOnHoldDateString);
        }
    }

    /**
     * @return true if the time spent on the work order has been set
     * */
    public boolean hasTimeSpentOnWo(){
        return timeSpentOnWorkOrderSec != -1;
    }

    /**
     * @return time spent on work order as formatted by DateUtils.formatElapsedTime,
     *         or "Unknown" if it has not been set
     */

    public String getTimeSpent(){
        if(this.hasTimeSpentOnWo()){
            // formatElapsedTime gives M:SS or H:MM:SS; for example 3725 seconds becomes "1:02:05".
            return DateUtils.formatElapsedTime(this.timeSpentOnWorkOrderSec);
        } else {
            return "Unknown";
        }
    }

    public void setTimeSpentOnWorkOrder(int timeSpentOnWorkOrderSec) {
        this.timeSpentOnWorkOrderSec = timeSpentOnWorkOrderSec;
    }

    public boolean isPutOnHold() {
        return putOnHoldDate != null;
    }

    public FsDate getSleepWakeUpDate() {
        return putOnHoldDate;
    }

    public double calculateActualDistance(Location dest) {
        if (dest != null) {
            // distanceTo returns metres; location must already be set or this throws
            // NullPointerException.
            this.distance = this.location.distanceTo(dest);

            this.distance = this.distance / 1000;
            // Worked example: 12345.6 m becomes 12.3456 km, times 100 rounds to 1235, divided by
            // 100 gives 12.35.
            this.distance = (double) Math.round(this.distance * 100) / 100;

            return this.distance;
        }

        // -1 signals no destination, and the distance field keeps its previous value.
        return -1;
    }

    public Boolean canStartTimer() {
        // A timer may start only when nobody is doing this work order (id 0), whoever the current
        // user is.
        if (this.actual_doing_link_person_wo_id == 0)
            return true;

        return false;
    }

    public Boolean isCurrentlyDoing() {
        return this.is_actual_doing;
    }


    /**
     * Each of these int flags counts as true only when it equals 1.
     */
    public boolean hasSignature(){ return this.hasSignature == 1; }

    public boolean imAssigned(){ return this.imAssigned == 1; }

    public boolean areAllTimersStopped(){ return this.areAllTimersStopped == 1; }

    public boolean isCommentRequiredToStopTimer(){ return this.isCommentRequiredToStopTimer; }

    public String getCurrentStatusAsString() {
        String status = "UNKNOWN";

        // Codes outside 1 to 7 fall through every case and keep "UNKNOWN".
        switch (this.actual_status) {
        case WorkOrder.WO_STATUS_LOCKED:
            status = "LOCKED";
            break;
        case WorkOrder.WO_STATUS_ISSUED:
            status = "ISSUED";
            break;
        case WorkOrder.WO_STATUS_CONFIRMED:
            status = "CONFIRMED";
            break;
        case WorkOrder.WO_STATUS_IN_PROGRESS:
            status = "IN PROGRESS";
            break;
        case WorkOrder.WO_STATUS_IN_PROGRESS_AND_HOLD:
            status = "IN PROGRESS & HOLD";
            break;
        case WorkOrder.WO_STATUS_COMPLETED:
            status = "COMPLETED";
            break;
        case WorkOrder.WO_STATUS_CANCELED:
            status = "CANCELED";
            break;
        }

        return status;
    }

    public int getPriorityColor() {
        // SCHEDULED, LOW, NORMAL, MODERATE and unknown codes match no case and fall through to
        // white.
        switch (this.priority) {
        case WorkOrder.PRIORITY_HIGH:
            return Color.YELLOW;

        case WorkOrder.PRIORITY_EMERGENCY:
            return Color.rgb(255, 128, 64);

        case WorkOrder.PRIORITY_CRITICAL:
            return Color.RED;
        }

        return Color.WHITE;
    }

    public int getECDColor() {
        // red, days left < 0
        // orange, days left <= 1
        // yellow, days left <= 2
        // white, otherwise
        if (this.days_to_ecd < 0)
            return Color.RED;
        else if (this.days_to_ecd <= 1)
            return Color.rgb(255, 128, 64);
        else if (this.days_to_ecd <= 2)
            return Color.YELLOW;

        // Bounds are inclusive: 2 gives yellow, 1 or 0 orange, -1 red, and 3 or more white.
        return Color.WHITE;
    }

    public int getEtaColor() {
        // red, hours left < 0
        // orange, hours left <= 24
        // yellow, hours left <= 48
        // white, all otherwise more than 48 hours
        if (this.estimated_time_arrival == null)
            return Color.WHITE;

        Date d = this.estimated_time_arrival.getDate();
        Date now = new Date();
        double diff = d.getTime() - now.getTime();
        // Milliseconds divided by 86,400,000 give fractional days; an arrival 36 hours ahead is
        // 1.5 days and shows yellow.
        double days = diff / (new Double(1000 * 60 * 60 * 24));

        if (days < 0)
            return Color.RED;
        else if (days <= 1)
            return Color.rgb(255, 128, 64);
        else if (days <= 2)
            return Color.YELLOW;

        return Color.WHITE;
    }

    public boolean hasWorkTimerStarted(){
        return this.hasWorkTimerStarted;
    }

    public void fillFromJson(JSONObject wo) {

        try {
            // Each key is optional; an absent key leaves the field's current value unchanged.
            if (wo.has("is_hard_schedule"))
                this.isHardSchedule = TextUtils.equals(wo.getString("is_hard_schedule"),
                        "1");

            if (wo.has("hard_scheduled_date"))
                this.hardScheduleTime = new FsDate(wo.getString("hard_scheduled_date"), true);

            if (wo.has("estimated_time_arrival"))
                this.estimated_time_arrival = new FsDate(wo.getString("estimated_time_arrival"),
                        true);

            if (wo.has("company_person_id"))
                this.company_person_id = wo.getInt("company_person_id");

        } catch (Exception e) {
            // Any exception, such as a bad date string or a non-numeric id, stops reading the
            // later keys, but fields set before it keep their new values.
            RB.handledException(e);
        }
    }
}
