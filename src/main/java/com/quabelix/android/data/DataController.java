/*
 * Turns server responses into model objects and holds the app's shared work order list and pending
 * activities. There is a single process-wide instance, created once with initialize and read with
 * getInstance, and the instance methods and several static parsers are synchronized. The
 * list-building responseTo* methods check the response status, read its "response" array and build
 * one model per element, returning true only when the whole array parsed; some clear the target
 * list first and others append. responseToTypedList does the same for any class with a public
 * JSONObject constructor, found by reflection, and filterHtml decodes a fixed set of HTML
 * entities.
 */
package com.quabelix.android.data;

import android.content.Context;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.services.ServerTalk;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataController
{
    @SuppressWarnings("unused")
    private static final String TAG = "DataController";
    private static DataController sInstance = null;
    
    /**
     * sPat and sMap hold the same five tokens; each match of sPat is looked up in sMap for its
     * replacement, so a token added to one must also be added to the other.
     */
    private static final Pattern sPat = Pattern.compile("(&amp;|&quot;|<br/>|&lt;|&gt;)");
    private static final HashMap<String, String> sMap = new HashMap<String, String>();
    private static final int NTF_WORKORDERS = R.id.li_imageview_status_icon;
    @SuppressWarnings("unused")
    private static final int NTF_ACTIVITIES = R.id.li_imageview_icon;
    
    static {
        sMap.put("&amp;", "&");
        sMap.put("&quot;", "\"");
        sMap.put("<br/>", "\n");
        sMap.put("&lt;", "<");
        sMap.put("&gt;", ">");
    }
    
    // Members
    // -------------------------------------------------------------------------
    private final Context mContext;
    /**
     * The two lists are shared state, and their getters return the lists themselves, not copies.
     */
    private final ArrayList<WorkOrderActivity> mPendingActivities = new ArrayList<WorkOrderActivity>();
    private final ArrayList<WorkOrder> mWorkOrdersList = new ArrayList<WorkOrder>();
    
    private DataController(Context context) {
        
        mContext = context;
    }
    
    /**
     * Must be called exactly once before getInstance is used; a second call throws
     * IllegalStateException, and getInstance returns null until the first call.
     */
    public static synchronized void initialize(Context context) {
        
        if (sInstance != null) {
            throw new IllegalStateException();
        }
        sInstance = new DataController(context);
    }
    
    public static synchronized DataController getInstance() {
        
        return sInstance;
    }
    
    public synchronized List<WorkOrderActivity> getPendingActivities() {
        
        return mPendingActivities;
    }
    
    public synchronized List<WorkOrder> getWorkOrdersList() {
        
        return mWorkOrdersList;
    }
    
    public synchronized void updateWorkOrderList(JSONObject jsonObject) {
        
        try {
            // The list is cleared before parsing, so a failed or partial parse leaves it empty or
            // holding only the work orders parsed before the error.
            mWorkOrdersList.clear();
            
            JSONArray jsonArray = jsonObject.getJSONArray("response");
            
            final JSONObject extra = jsonObject.getJSONObject("extra_data");
            
            // extra_data and not_completed_lpwo_id are required; a missing one throws and aborts
            // the update with the list already empty.
            final String notCompletedStrId = extra.get("not_completed_lpwo_id").toString();
            
            // The string NULL skips the numeric check below.
            if (!notCompletedStrId.equals("NULL")) {
                // The value is only validated; a non-numeric id aborts the update
                Integer.parseInt(notCompletedStrId);
            }
            
            int numberOfWorkOrders = jsonArray.length();
            
            if (numberOfWorkOrders > 0) {
                for (int i = 0; i < numberOfWorkOrders; i++) {
                    mWorkOrdersList.add(new WorkOrder(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            
            // Every failure is caught and passed to RB.handledException, and the void return gives
            // the caller no signal.
            RB.handledException(e);
        }
    }
    
    /**
     * Static synchronized methods lock on the DataController class, not on the instance that
     * guards the shared lists.
     */
    public synchronized static boolean responseToCalendarEventList(ServerTalk.ResponseContent rc,
        List<CalendarEvent> eventsList) {
        
        boolean result = false;
        
        if (rc.isStatusOK()) {
            try {
                JSONObject jsonObject = rc.getJSON();
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                
                int numberOfEvents = jsonArray.length();
                
                // The target list is cleared only after the response array is found, so a response
                // without it leaves the list untouched; an error mid-loop leaves the list partly
                // filled and returns false.
                eventsList.clear();
                
                if (numberOfEvents > 0) {
                    for (int i = 0; i < numberOfEvents; i++) {
                        eventsList.add(new CalendarEvent(jsonArray.getJSONObject(i)));
                    }
                }
                
                result = true;
            } catch (Exception e) {
                RB.handledException(e);
            }
        }
        return result;
    }
    
    /**
     * Returns true when status is 1 and false for 0 or any other value, so status 2 gives false.
     * When the response is not OK or the JSON cannot be read, it returns eventStatus, the caller's
     * current state, unchanged.
     */
    public synchronized static boolean responseToCalendarEventCompletedStatusChanged(
        ServerTalk.ResponseContent rc, boolean eventStatus) {
        
        boolean result = false;
        
        if (rc.isStatusOK()) {
            try {
                JSONObject jsonObject = rc.getJSON();
                
                int status = jsonObject.getInt("status");
                
                if (status == 1) {
                    result = true;
                } else if (status == 0) {
                    result = false;
                }
                
            } catch (Exception e) {
                return eventStatus;
            }
        } else {
            return eventStatus;
        }
        return result;
    }
    
    public synchronized static boolean responseToClientList(ServerTalk.ResponseContent rc, List<Client> clientList) {
        
        boolean result = false;
        
        if (rc.isStatusOK()) {
            try {
                JSONObject jsonObject = rc.getJSON();
                
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                
                int numberOfClients = jsonArray.length();
                
                // Uses the same clearing rule as the calendar list: the list is cleared after the
                // array is found and is left partly filled on a mid-loop error.
                clientList.clear();
                
                if (numberOfClients > 0) {
                    
                    for (int i = 0; i < numberOfClients; i++) {
                        clientList.add(new Client(jsonArray.getJSONObject(i)));
                    }
                }
                
                result = true;
            } catch (Exception e) {
                
                RB.handledException(e);
            }
        }
        return result;
    }
    
    /**
     * Unlike the calendar and client parsers, this appends without clearing. It starts from true
     * and sets false on a bad status or any parse error, which may leave some computers already
     * added.
     */
    public static boolean responseToComputersList(ServerTalk.ResponseContent rc, List<Computer> computersList) {
        
        boolean result = true;
        
        if (rc.isStatusOK()) {
            try {
                JSONObject jsonObject = rc.getJSON();
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                
                int number = jsonArray.length();
                
                if (number > 0) {
                    for (int i = 0; i < number; i++) {
                        computersList.add(new Computer(jsonArray.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                
                result = false;
                RB.handledException(e);
            }
        } else {
            
            result = false;
        }
        
        return result;
    }
    
    /**
     * Follows the same append-only pattern as responseToComputersList.
     */
    public static boolean responseToDevicesList(ServerTalk.ResponseContent rc, List<Device> devicesList) {
        
        boolean result = true;
        
        if (rc.isStatusOK()) {
            try {
                JSONObject jsonObject = rc.getJSON();
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                
                int number = jsonArray.length();
                
                if (number > 0) {
                    
                    for (int i = 0; i < number; i++) {
                        devicesList.add(new Device(jsonArray.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                
                result = false;
                RB.handledException(e);
            }
        } else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Appends to techList without clearing it, so repeated calls add duplicates unless the caller
     * clears the list first.
     */
    public static boolean responseToTechniciansList(ServerTalk.ResponseContent rc, List<LabeledID> techList) {
        
        boolean result = false;
        
        if (rc.isStatusOK()) {
            try {
                JSONObject jsonObject = rc.getJSON();
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                
                int numberOfEvents = jsonArray.length();
                
                if (numberOfEvents > 0) {
                    for (int i = 0; i < numberOfEvents; i++) {
                        techList.add(new LabeledID(jsonArray.getJSONObject(i)));
                    }
                }
                
                result = true;
            } catch (Exception e) {
                RB.handledException(e);
            }
        }
        return result;
    }
    
    /**
     * quoteStatusTypeId is an out-parameter, so the array needs at least one element: element 0
     * receives extra_data.quote_status_type_id, or 0 when that key is absent. extra_data itself is
     * required, and activities are appended without clearing.
     */
    public static boolean responseToWorkOrderActivitiesList(ServerTalk.ResponseContent rc,
        List<WorkOrderActivity> activitiesList, int[] quoteStatusTypeId) {
        
        boolean result = false;
        
        if (rc.isStatusOK()) {
            try {
                JSONObject jsonObject = rc.getJSON();
                jsonObject.getJSONObject("extra_data");
                
                quoteStatusTypeId[0] = jsonObject.getJSONObject("extra_data").optInt("quote_status_type_id", 0);
                
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                
                int numberOfActivities = jsonArray.length();
                
                if (numberOfActivities > 0) {
                    for (int i = 0; i < numberOfActivities; i++) {
                        activitiesList.add(new WorkOrderActivity(jsonArray.getJSONObject(i)));
                    }
                    
                }
                
                result = true;
            } catch (Exception e) {
                RB.handledException(e);
            }
        }
        return result;
    }
    
    /**
     * Requires a public constructor taking a JSONObject, found by getConstructor. Any failure,
     * including one thrown inside that constructor, returns a null list with false, so no partial
     * list escapes.
     */
    public static <K> TypedListResult<K> responseToTypedList(JSONArray jsonArray, Class<K> classObject) {
        
        ArrayList<K> resultList = new ArrayList<K>();
        
        try {
            Constructor<K> constructor = classObject.getConstructor(JSONObject.class);
            int count = jsonArray.length();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    K object = constructor.newInstance(jsonArray.getJSONObject(i));
                    resultList.add(object);
                }
            }
        } catch (Exception e) {
            return new TypedListResult<K>(null, false);
        }
        return new TypedListResult<K>(resultList, true);
    }
    
    public static <K> TypedListResult<K> responseToTypedList(ServerTalk.ResponseContent rc, Class<K> classObject) {
        
        // A null package name means the response value is itself the array.
        return responseToTypedList(rc, null, classObject);
    }
    
    /**
     * With packageName set, response must be an object whose member of that name is the array. A
     * null or absent response gives an empty list with true. A bad status gives a null list with
     * false, and so does a parse error.
     */
    public static <K> TypedListResult<K> responseToTypedList(ServerTalk.ResponseContent rc, String packageName,
        Class<K> classObject) {
        
        ArrayList<K> resultList = null;
        boolean result = false;
        if (rc.isStatusOK()) {
            try {
                Constructor<K> constructor = classObject.getConstructor(JSONObject.class);
                JSONObject jsonObject = rc.getJSON();
                resultList = new ArrayList<K>();
                if (!jsonObject.isNull("response")) {
                    JSONArray jsonArray;
                    if (packageName != null) {
                        jsonArray = jsonObject.getJSONObject("response").getJSONArray(packageName);
                    } else {
                        jsonArray = jsonObject.getJSONArray("response");
                    }
                    int numberOfRecords = jsonArray.length();
                    if (numberOfRecords > 0) {
                        for (int i = 0; i < numberOfRecords; i++) {
                            K object = constructor.newInstance(jsonArray.getJSONObject(i));
                            resultList.add(object);
                        }
                    }
                }
                result = true;
            } catch (Exception e) {
                RB.handledException(e);
                resultList = null;
            }
        }
        return new TypedListResult<K>(resultList, result);
    }
    
    /**
     * Pairs the parsed list with a success flag; list is null whenever result is false.
     */
    public static class TypedListResult<T>
    {
        public final ArrayList<T> list;
        public final boolean result;
        
        public TypedListResult(ArrayList<T> list, boolean result) {
            this.list = list;
            this.result = result;
        }
    }
    
    // Other
    // -------------------------------------------------------------------------
    public static String filterHtml(String s) {
        
        // Matcher.appendReplacement takes a StringBuffer, not a StringBuilder. Example: "a &amp; b
        // &lt;c&gt;" becomes "a & b <c>".
        StringBuffer sb = new StringBuffer();
        // appendReplacement treats $ and backslash in the replacement specially, and none of the
        // five mapped values contains either.
        Matcher m = sPat.matcher(s);
        while (m.find()) {
            m.appendReplacement(sb, sMap.get(m.group(1)));
        }
        m.appendTail(sb);
        
        return sb.toString();
    }
    
}
