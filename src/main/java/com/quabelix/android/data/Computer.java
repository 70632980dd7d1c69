/*
 * Holds one computer record parsed from a JSON object with capitalized keys. All keys are
 * required, so any missing key or wrong type throws JSONException. The PCDate value is kept as an
 * FsDate object, and the time zone as the raw integer the server sends.
 */
package com.quabelix.android.data;

import com.quabelix.android.helpers.FsDate;

import org.json.JSONException;
import org.json.JSONObject;

public class Computer
{
    private final int mID;
    private final int mClientID;
    private final String mLocationID;
    private final String mName;
    private final String mDomain;
    private final String mLoggedUser;
    private final FsDate mDateTime;
    private final int mTimeZone;
    private final String mOperatingSystem;
    private final String mOSVersion;
    
    public Computer(JSONObject computerProperty) throws JSONException {
        
        mID = computerProperty.getInt("ComputerID");
        mClientID = computerProperty.getInt("ClientID");
        mLocationID = computerProperty.getString("LocationID");
        mName = computerProperty.getString("Name");
        mDomain = computerProperty.getString("Domain");
        mLoggedUser = computerProperty.getString("Username");
        // PCDate must be in a form FsDate accepts; it is parsed once here, and getDateTime returns
        // this same object.
        mDateTime = new FsDate(computerProperty.getString("PCDate"));
        mTimeZone = computerProperty.getInt("TimeZone");
        mOperatingSystem = computerProperty.getString("OS");
        mOSVersion = computerProperty.getString("Version");
    }
    
    public int getID() {
        
        return mID;
    }
    
    public String getName() {
        
        return mName;
    }
    
    public String getDomain() {
        
        return mDomain;
    }
    
    public String getLoggedUser() {
        
        return mLoggedUser;
    }
    
    public FsDate getDateTime() {
        
        return mDateTime;
    }
    
    /**
     * Returns the server value unchanged; no unit conversion is applied here.
     */
    public int getTimeZone() {
        
        return mTimeZone;
    }
    
    public String getOperatingSystem() {
        
        return mOperatingSystem;
    }
    
    public String getOSVersion() {
        
        return mOSVersion;
    }
    
}
