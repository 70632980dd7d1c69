/*
 * Holds a route record parsed from a JSON object and exposes its fields through getters. Eleven
 * fields are required and read with getString, so a missing key aborts construction with
 * JSONException. Object type, name and warehouse action id are read through optStringOrNull.
 * Equality and hashing use the same eleven required fields and ignore the three optional ones. So
 * two routes that differ only in name, object type or warehouse action id compare equal and share
 * a hash code.
 */
package com.quabelix.android.data;

import com.quabelix.android.helpers.JSONObjectExtKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class Route {

    /**
     * Values are kept exactly as the JSON strings, including ids such as the route and status type
     * ids.
     */
    private final String mRouteId;
    private final String mStatusTypeId;
    private final String mStatusTypeName;
    private final String mTypeName;
    private final String mStartAddressCity;
    private final String mStartAddressState;
    private final String mSecondaryStartAddressCity;
    private final String mSecondaryStartAddressState;
    private final String mEndAddressCity;
    private final String mEndAddressState;
    private final String mReferenceNumber;
    private final String mObjectType;
    private final String mName;
    private final String mWarehouseActionId;

    /**
     * Keys map to fields one for one. The secondary start address comes from the
     * start_address_2_city and start_address_2_state keys.
     */
    public Route(JSONObject rawRoute) throws JSONException {
        mRouteId = rawRoute.getString("route_id");
        mStatusTypeId = rawRoute.getString("status_type_id");
        mStatusTypeName = rawRoute.getString("status_type_name");
        mTypeName = rawRoute.getString("type_name");
        mStartAddressCity = rawRoute.getString("start_address_city");
        mStartAddressState = rawRoute.getString("start_address_state");
        mSecondaryStartAddressCity = rawRoute.getString("start_address_2_city");
        mSecondaryStartAddressState = rawRoute.getString("start_address_2_state");
        mEndAddressCity = rawRoute.getString("end_address_city");
        mEndAddressState = rawRoute.getString("end_address_state");
        mReferenceNumber = rawRoute.getString("reference_number");
        mObjectType = JSONObjectExtKt.optStringOrNull(rawRoute, "object_type");
        mName = JSONObjectExtKt.optStringOrNull(rawRoute, "name");
        mWarehouseActionId = JSONObjectExtKt.optStringOrNull(rawRoute, "warehouse_action_id");
    }

    public String getWarehouseActionId() {
        return mWarehouseActionId;
    }

    public String getReferenceNumber() {
        return mReferenceNumber;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public String getStatusTypeId() {
        return mStatusTypeId;
    }

    public String getStatusTypeName() {
        return mStatusTypeName;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public String getName() {
        return mName;
    }

    public String getStartAddressCity() {
        return mStartAddressCity;
    }

    public String getStartAddressState() {
        return mStartAddressState;
    }

    public String getSecondaryStartAddressCity() {
        return mSecondaryStartAddressCity;
    }

    public String getSecondaryStartAddressState() {
        return mSecondaryStartAddressState;
    }

    public String getEndAddressCity() {
        return mEndAddressCity;
    }

    public String getEndAddressState() {
        return mEndAddressState;
    }

    public String getObjectType() {
        return mObjectType;
    }

    /**
     * Each field is compared null-safely: two nulls match, and a null against a non-null does not.
     * Otherwise String.equals decides. The instanceof test also returns false for null, so
     * equals(null) is false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Route))
            return false;
        Route r = (Route) o;
        if (mRouteId != null ? !mRouteId.equals(r.mRouteId) : r.mRouteId != null)
            return false;
        if (mStatusTypeId != null ? !mStatusTypeId.equals(r.mStatusTypeId) : r.mStatusTypeId != null)
            return false;
        if (mStatusTypeName != null ? !mStatusTypeName.equals(r.mStatusTypeName) : r.mStatusTypeName != null)
            return false;
        if (mTypeName != null ? !mTypeName.equals(r.mTypeName) : r.mTypeName != null)
            return false;
        if (mStartAddressCity != null ? !mStartAddressCity.equals(r.mStartAddressCity) : r.mStartAddressCity != null)
            return false;
        if (mStartAddressState != null ? !mStartAddressState.equals(r.mStartAddressState) : r.mStartAddressState != null)
            return false;
        if (mSecondaryStartAddressCity != null ? !mSecondaryStartAddressCity.equals(r.mSecondaryStartAddressCity) : r.mSecondaryStartAddressCity != null)
            return false;
        if (mSecondaryStartAddressState != null ? !mSecondaryStartAddressState.equals(r.mSecondaryStartAddressState) : r.mSecondaryStartAddressState != null)
            return false;
        if (mEndAddressCity != null ? !mEndAddressCity.equals(r.mEndAddressCity) : r.mEndAddressCity != null)
            return false;
        if (mEndAddressState != null ? !mEndAddressState.equals(r.mEndAddressState) : r.mEndAddressState != null)
            return false;
        // The last required field returns its comparison directly. Adding a field to equality
        // means inserting another test above this line and a matching line in hashCode, in the
        // same order.
        return mReferenceNumber != null ? mReferenceNumber.equals(r.mReferenceNumber) : r.mReferenceNumber == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over the same fields, in the same order as equals, where a
        // null field contributes 0. A route with all fields null hashes to 0. One with only the
        // route id set hashes to routeId.hashCode() times 31 to the tenth power, wrapped in int
        // arithmetic.
        int result = mRouteId != null ? mRouteId.hashCode() : 0;
        result = 31 * result + (mStatusTypeId != null ? mStatusTypeId.hashCode() : 0);
        result = 31 * result + (mStatusTypeName != null ? mStatusTypeName.hashCode() : 0);
        result = 31 * result + (mTypeName != null ? mTypeName.hashCode() : 0);
        result = 31 * result + (mStartAddressCity != null ? mStartAddressCity.hashCode() : 0);
        result = 31 * result + (mStartAddressState != null ? mStartAddressState.hashCode() : 0);
        result = 31 * result + (mSecondaryStartAddressCity != null ? mSecondaryStartAddressCity.hashCode() : 0);
        result = 31 * result + (mSecondaryStartAddressState != null ? mSecondaryStartAddressState.hashCode() : 0);
        result = 31 * result + (mEndAddressCity != null ? mEndAddressCity.hashCode() : 0);
        result = 31 * result + (mEndAddressState != null ? mEndAddressState.hashCode() : 0);
        result = 31 * result + (mReferenceNumber != null ? mReferenceNumber.hashCode() : 0);
        return result;
    }
}
