package com.quabelix.android.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Address extends android.location.Address implements Parcelable
{
    /**
     * Reads a platform Address with the platform CREATOR and then wraps it, so the parcel layout
     * is the one the inherited writeToParcel produced.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        
        @Override
        public Address[] newArray(int size) {
            
            return new Address[size];
        }
        
        @Override
        public Address createFromParcel(Parcel source) {
            
            return new Address(android.location.Address.CREATOR.createFromParcel(source));
        }
    };
    
    /**
     * Copies only the five fields this class reads and takes the locale from the source; any other
     * fields of the source, such as coordinates, are dropped.
     */
    private Address(android.location.Address address) {
        
        super(address.getLocale());
        
        super.setAddressLine(0, address.getAddressLine(0));
        super.setAddressLine(1, address.getAddressLine(1));
        super.setAdminArea(address.getAdminArea());
        super.setSubAdminArea(address.getSubAdminArea());
        super.setPostalCode(address.getPostalCode());
    }
    
    public Address(String streetAddress, String city, String state, String zip) {
        
        super(Locale.US);
        
        super.setAddressLine(0, streetAddress);
        super.setAddressLine(1, "");
        super.setAdminArea(state);
        super.setSubAdminArea(city);
        super.setPostalCode(zip);
    }
    
    public Address(JSONObject address) throws JSONException {
        
        super(Locale.US);
        
        super.setAddressLine(0, address.getString("address1"));
        super.setAddressLine(1, address.getString("address2"));
        super.setAdminArea(address.getString("state"));
        super.setSubAdminArea(address.getString("city"));
        super.setPostalCode(address.getString("zip"));
    }
    
    @Override
    public String toString() {
        
        String address1 = getAddressLine(0);
        String address2 = getAddressLine(1);
        
        StringBuilder result = new StringBuilder();
        
        // Example: lines "12 Main St" and "", city "Springfield", state "IL" and zip "62701" give
        // "12 Main St\nSpringfield, IL 62701"; the empty second line is skipped.
        if ((address1 != null) && (!address1.equalsIgnoreCase(""))) {
            result.append(address1).append('\n');
        }
        if ((address2 != null) && (!address2.equalsIgnoreCase(""))) {
            result.append(address2).append('\n');
        }
        result.append(getSubAdminArea()).append(", ").append(getAdminArea()).append(' ').append(getPostalCode());
        
        return result.toString();
    }
    
    @SuppressWarnings("deprecation")
    public String getQueryAddress() {
        
        String addressLine1 = getAddressLine(0);
        String addressLine2 = getAddressLine(1);
        
        if (addressLine1.length() > 0 || (addressLine2.length() > 0 &&
            getAdminArea().length() > 0 && getSubAdminArea().length() > 0 && getPostalCode().length() > 0)) {
            
            StringBuilder sb = new StringBuilder();
            if (addressLine1.length() > 0) {
                sb.append(addressLine1).append(' ');
            }
            if (addressLine2.length() > 0) {
                sb.append(addressLine2).append(' ');
            }
            sb.append(getSubAdminArea()).append(", ").append(getAdminArea()).append(' ').append(getPostalCode());
            
            // Uri.encode percent-encodes spaces and commas, so "12 Main St Springfield, IL 62701"
            // becomes "12%20Main%20St%20Springfield%2C%20IL%2062701".
            return Uri.encode(sb.toString());
        } else {
            return null;
        }
    }
}
