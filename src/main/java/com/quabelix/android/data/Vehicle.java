/*
 * Holds a parcelable vehicle with an integer id and a name. It is built from JSON
 * (external_vehicle_id and name, both required), from explicit values, or from a Parcel.
 */
package com.quabelix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle implements Parcelable {

    private final int mID;
    private final String mName;

    public Vehicle(JSONObject vehicle) throws JSONException {
        mID = vehicle.getInt("external_vehicle_id");
        mName = vehicle.getString("name");
    }

    public Vehicle(int id, String name) {
        mID = id;
        mName = name;
    }

    protected Vehicle(Parcel parcelIn) {
        mID = parcelIn.readInt();
        mName = parcelIn.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written before the name, matching the read order in the Parcel constructor, so
        // the two must change together.
        dest.writeInt(mID);
        dest.writeString(mName);
    }

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }
}
