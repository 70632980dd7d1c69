package com.quabelix.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An id with a display name, e.g. a supplier, person, priority or vehicle in a list.
 */
public class LabeledID {
    /**
     * The "nothing chosen" entry put first in spinners. Its id is 0, the value compared with
     * VehicleDialogFactory.UNSELECTED_VEHICLE_ID, and it is recognised by its name.
     */
    public static final LabeledID NOT_SELECTED = new LabeledID(0, "Not selected");

    private final int mID;
    private final String mName;

    public LabeledID(int id, String name) {
        mID = id;
        mName = name;
    }

    /**
     * Reads "id" and "label", the keys of the sibling id/label lists (getemployees, getusers).
     * Both are required; an id sent as numeric text such as "12" is accepted.
     */
    public LabeledID(JSONObject jo) throws JSONException {
        mID = jo.getInt("id");
        mName = jo.getString("label");
    }

    /**
     * Returns a new ArrayList in array order, so callers may insert into it. The first malformed
     * entry aborts the whole list.
     */
    public static List<LabeledID> getJsonArray(JSONArray array) throws JSONException {
        final int length = array.length();
        List<LabeledID> list = new ArrayList<LabeledID>(length);
        for (int i = 0; i < length; i++) {
            list.add(new LabeledID(array.getJSONObject(i)));
        }
        return list;
    }

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }
}
