/*
 * Keeps a two-way mapping between enum names and integer ids. It is filled from the enums block of
 * a server response, restored from a Parcel, or left empty. The two HashMaps are kept in step,
 * since every insert and delete touches both. filterBySection prunes names by receipt section. The
 * Parcel methods save the name-to-value map and rebuild both maps on read.
 */
package com.quabelix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quabelix.android.services.ServerTalk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of enum values of particular kind.
 */
public class ServerEnumSet implements Parcelable {
    private static final String RECEIPT = "Receipt";
    private static final String TRUCK_STOCK = "Truck Stock";

    public static final String ENTRY_TYPE = "entry_type";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The count goes first so the Parcel constructor knows how many name and value pairs to
        // read. The pairs follow in HashMap iteration order.
        parcel.writeInt(mNameToValue.size());
        for (Map.Entry<String, Integer> nameValue : mNameToValue.entrySet()) {
            parcel.writeString(nameValue.getKey());
            parcel.writeInt(nameValue.getValue());
        }
    }

    public void filterBySection(Receipt.Section section) {
        // Keep only the names allowed in the given receipt section
        String[] names = getNames();
        // Loops over a copied array of names, so deleting from the maps inside the loop cannot
        // disturb the iteration. PO keeps only "Receipt", MATERIAL keeps "Receipt" and "Truck
        // Stock", and any other section leaves the set unchanged. For example, {Receipt, Truck
        // Stock, Other} filtered by PO leaves just Receipt.
        for (String name : names) {
            switch (section) {
                case PO:
                    if (!name.equals(RECEIPT))
                        deleteName(name);
                    break;
                case MATERIAL:
                    if (!name.equals(TRUCK_STOCK) && !name.equals(RECEIPT))
                        deleteName(name);
                    break;
            }
        }
    }

    public static final Parcelable.Creator<ServerEnumSet> CREATOR = new Parcelable.Creator<ServerEnumSet>() {

        @Override
        public ServerEnumSet[] newArray(int size) {
            return new ServerEnumSet[size];
        }

        @Override
        public ServerEnumSet createFromParcel(Parcel in) {
            return new ServerEnumSet(in);
        }

    };

    private ServerEnumSet(Parcel parcelIn) {
        int nEntries = parcelIn.readInt();
        mNameToValue = new HashMap<>();
        mValueToName = new HashMap<>();
        for (int i = 0; i < nEntries; ++i) {
            String name = parcelIn.readString();
            int value = parcelIn.readInt();
            mNameToValue.put(name, value);
            mValueToName.put(value, name);
        }
    }

    public ServerEnumSet() {
        mNameToValue = new HashMap<>();
        mValueToName = new HashMap<>();
    }

    public ServerEnumSet(ServerTalk.ResponseContent rc, String setName)
            throws JSONException {
        // Reads response.enums.<setName> as an array of objects, each giving type_value as the
        // name and type_id as the value. Any missing level or key throws JSONException. If two
        // entries share a name or an id, the later one overwrites the earlier mapping in that
        // direction.
        JSONObject response = rc.getJSON().getJSONObject("response");
        JSONObject enums = response.getJSONObject("enums");
        JSONArray setArray = enums.getJSONArray(setName);
        int nEnums = setArray.length();

        mNameToValue = new HashMap<>();
        mValueToName = new HashMap<>();

        for (int iEnum = 0; iEnum < nEnums; ++iEnum) {

            JSONObject setEntry = setArray.getJSONObject(iEnum);
            String name = setEntry.getString("type_value");
            int value = setEntry.getInt("type_id");
            mNameToValue.put(name, value);
            mValueToName.put(value, name);
        }
    }

    /**
     * Unknown names are ignored. The value is looked up first so its reverse entry can be removed
     * as well.
     */
    private void deleteName(String name) {
        Integer value = mNameToValue.get(name);
        if (value != null) {
            mValueToName.remove(value);
            mNameToValue.remove(name);
        }
    }

    /**
     * Order follows the HashMap, not the order of the server's array.
     */
    public String[] getNames() {
        return mNameToValue.keySet().toArray(new String[mNameToValue.size()]);
    }

    /**
     * Returns null when the name is not in the set, hence the boxed Integer.
     */
    public Integer getValueForName(String name) {
        return mNameToValue.get(name);
    }

    /**
     * Returns null when no name maps to this value.
     */
    public String getNameForValue(int value) {
        return mValueToName.get(value);
    }

    private final HashMap<String, Integer> mNameToValue;
    private final HashMap<Integer, String> mValueToName;
}
