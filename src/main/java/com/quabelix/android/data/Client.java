/*
 * Holds a client and one of its locations as returned by the server, including phone, ids and an
 * Address. It is built from a JSON object or rebuilt from a parcel, and writeToParcel and the
 * parcel constructor must keep the same field order. getDisplayedName combines the client name
 * with the first and last names for display.
 */
package com.quabelix.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Client implements Parcelable
{
    public static final Creator<Client> CREATOR = new Creator<Client>() {
        
        @Override
        public Client[] newArray(int size) {
            
            return new Client[size];
        }
        
        @Override
        public Client createFromParcel(Parcel source) {
            
            return new Client(source);
        }
    };
    private final String mClientFirstName;
    private final String mClientLastName;
    private final String mClientName;
    private final String mLocation;
    private final String mPhoneNumber;
    private final String mLocationID;
    private final Address mAddress;
    private final int mClientID;
    private final int mClientExternalID;
    private final int mLocationExternalID;
    
    /**
     * Reads fields in exactly the order writeToParcel writes them: three names, location, phone,
     * location id, address, then the three ints. Reordering either side corrupts every later
     * field.
     */
    private Client(Parcel source) {
        
        mClientFirstName = source.readString();
        mClientLastName = source.readString();
        
        mClientName = source.readString();
        mLocation = source.readString();
        mPhoneNumber = source.readString();
        mLocationID = source.readString();
        // The Address class loader lets the parcel find Address.CREATOR.
        mAddress = source.readParcelable(Address.class.getClassLoader());
        mClientID = source.readInt();
        mClientExternalID = source.readInt();
        mLocationExternalID = source.readInt();
    }
    
    public Client(JSONObject responseProperty) throws JSONException {
        
        mClientFirstName = responseProperty.getString("clientFirstName");
        mClientLastName = responseProperty.getString("clientLastName");
        
        // Only the client name goes through Html.fromHtml, so entities in it are decoded here; the
        // first and last names keep theirs.
        mClientName = Html.fromHtml(responseProperty.getString("clientName")).toString();
        mLocationID = responseProperty.getString("locationID");
        mClientID = responseProperty.getInt("clientID");
        mLocation = responseProperty.getString("locationName");
        mClientExternalID = responseProperty.getInt("clientExternalID");
        mPhoneNumber = responseProperty.getString("locationPhone");
        // Defaults to -1 when locationExternalID is absent; every other key is required.
        mLocationExternalID = responseProperty.optInt("locationExternalID", -1);
        
        // The nested locationAddress object must hold address1, address2, city, state and zip, or
        // Address throws JSONException.
        mAddress = new Address(responseProperty.getJSONObject("locationAddress"));
    }
    
    @Override
    public int describeContents() {
        
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeString(mClientFirstName);
        dest.writeString(mClientLastName);
        
        dest.writeString(mClientName);
        dest.writeString(mLocation);
        dest.writeString(mPhoneNumber);
        dest.writeString(mLocationID);
        // Address uses the inherited platform parcel writer, and flags pass through unchanged.
        dest.writeParcelable(mAddress, flags);
        dest.writeInt(mClientID);
        dest.writeInt(mClientExternalID);
        dest.writeInt(mLocationExternalID);
    }
    
    public int getId() {
        
        return mClientID;
    }
    
    public int getExternalId() {
        
        return mClientExternalID;
    }
    
    public int getLocationExternalId() {
        
        return mLocationExternalID;
    }
    
    public String getLocationID() {
        
        return mLocationID;
    }
    
    public Address getAddress() {
        
        return mAddress;
    }
    
    public String getDisplayedName() {
        
        StringBuilder sb = new StringBuilder();
        // Stays true until the first name is added, then decides whether the last name follows it
        // after a space or starts its own line.
        boolean isLFNotAdded = true;
        
        // Example: name N, first name F and last name L give "N\nF L"; with no first name the
        // result is "N\nL".
        if (mClientName != null && mClientName.length() > 0) {
            sb.append(mClientName);
        }
        if (mClientFirstName != null && mClientFirstName.length() > 0) {
            sb.append('\n');
            sb.append(mClientFirstName);
            isLFNotAdded = false;
        }
        if (mClientLastName != null && mClientLastName.length() > 0) {
            if (!isLFNotAdded) {
                sb.append(' ');
            } else {
                sb.append('\n');
            }
            sb.append(mClientLastName);
        }
        
        // Decodes "&amp;" left in first and last names, which skip Html.fromHtml.
        return sb.toString().replace("&amp;", "&");
    }
    
    public String getLocation() {
        
        return mLocation;
    }
    
    public String getPhoneNumber() {
        
        return mPhoneNumber;
    }
    
}
