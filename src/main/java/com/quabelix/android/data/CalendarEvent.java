/*
 * Holds one calendar event parsed from a JSON object, kept immutable and Serializable so it can be
 * passed whole. Each event points at a record in another table through a table name and a record
 * id. isForWorkOrder and isForBill check these to decide what the event links to.
 */
package com.quabelix.android.data;

import com.quabelix.android.helpers.FsDate;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent implements Serializable
{
    private final int mID;
    private final String mTableName;
    private final String mRecordID;
    private final int mLinkPersonWoId;
    private final String mTimeCreated;
    private final String mTimeStarted;
    private final String mDescription;
    private final String mRelatedName;
    private final boolean mCompleted;
    private final String mType;
    private final String mPersonName;
    private final int mPersonId;
    private final String mHotType;
    
    public CalendarEvent(JSONObject eventProperty) throws JSONException {
        
        // Every get* key is required and throws JSONException when missing; only lpwo_id and
        // related_name are optional.
        mID = eventProperty.getInt("calendar_event_id");
        mTableName = eventProperty.getString("tablename");
        mRecordID = eventProperty.getString("record_id");
        // Defaults to -1 when lpwo_id is absent.
        mLinkPersonWoId = eventProperty.optInt("lpwo_id", -1);
        // Both times are stored as the string form of FsDate rather than the raw server text.
        mTimeCreated = new FsDate(eventProperty.getString("created_date")).toString();
        mTimeStarted = new FsDate(eventProperty.getString("time_start")).toString();
        mDescription = eventProperty.getString("description");
        // optString gives an empty string, not null, when the key is absent, so isForWorkOrder can
        // call length() on it.
        mRelatedName = eventProperty.optString("related_name");
        // Any positive value counts as completed, so 1 or 2 give true and 0 or a negative value
        // gives false.
        mCompleted = eventProperty.getInt("is_completed") > 0;
        mType = eventProperty.getString("type");
        mPersonName = eventProperty.getString("creator_person_name");
        mPersonId = eventProperty.getInt("creator_person_id");
        mHotType = eventProperty.getString("hot_type_value");
    }
    
    public boolean isForWorkOrder() {
        
        // The table name match ignores case, and a work-order event also needs a non-empty related
        // name, which a bill event does not.
        return mTableName.equalsIgnoreCase("work_order") && mRecordID.length() > 0 && mRelatedName.length() > 0;
    }
    
    public boolean isForBill() {
        
        return mTableName.equalsIgnoreCase("bill") && mRecordID.length() > 0;
    }
    
    public int getmID() {
        
        return mID;
    }
    
    public String getRelatedName() {
        
        return mRelatedName;
    }
    
    public int getLinkPersonWoId() {
        
        return mLinkPersonWoId;
    }
    
    public String getTimeCreated() {
        
        return mTimeCreated;
    }
    
    public String getTimeStarted() {
        
        return mTimeStarted;
    }
    
    public String getDescription() {
        
        return mDescription;
    }
    
    public boolean isCompleted() {
        
        return mCompleted;
    }
    
    public String getType() {
        
        return mType;
    }
    
    public String getHotType() {
        
        return mHotType;
    }
    
    public String getPersonName() {
        
        return mPersonName;
    }
    
    public int getPersonId() {
        
        return mPersonId;
    }
    
    /**
     * Returns the "record_id" field of the calendar event.
     */
    public String getmRecordID() {
        
        return mRecordID;
    }
    
}
