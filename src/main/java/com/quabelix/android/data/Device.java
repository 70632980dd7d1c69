/*
 * Holds one network device parsed from a JSON object; every key is required, so a missing one or a
 * wrong type throws JSONException.
 */
package com.quabelix.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Device
{
    private final int mID;
    private final String mName;
    private final String mIPAddress;
    private final String mLastContact;
    private final int mUpTimeMin;
    private final String mMac;
    private final boolean mStatus;
    
    public Device(JSONObject deviceProperty) throws JSONException {
        
        mID = deviceProperty.getInt("DeviceID");
        mName = deviceProperty.getString("Name");
        mIPAddress = deviceProperty.getString("IPAddress");
        mLastContact = deviceProperty.getString("LastContact");
        // uptime is stored as the server sends it, with no conversion.
        mUpTimeMin = deviceProperty.getInt("uptime");
        mMac = deviceProperty.getString("MAC");
        // Any positive Status counts as OK, so 1 gives true and 0 gives false; isStatusOK returns
        // this flag.
        mStatus = deviceProperty.getInt("Status") > 0;
    }
    
    public int getID() {
        
        return mID;
    }
    
    public String getName() {
        
        return mName;
    }
    
    public String getIPAddress() {
        
        return mIPAddress;
    }
    
    public String getLastContact() {
        
        return mLastContact;
    }
    
    public int getUpTimeMin() {
        
        return mUpTimeMin;
    }
    
    public boolean isStatusOK() {
        
        return mStatus;
    }
    
    public String getMAC() {
        
        return mMac;
    }
}
