/*
 * Immutable value object for one line of a purchase order, built directly or from JSON by
 * fromJsonObject. Every field except the ID must be non-null, which lets equals and hashCode skip
 * null checks for those fields.
 */
package com.quabelix.android.data;

import org.apache.commons.lang3.Validate;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseOrderEntry {
    private final String mId;
    private final String mTotal;
    private final Boolean mIsLinked;
    private final String mDescription;
    private final String mQuantity;


    public PurchaseOrderEntry(final String id, final String total, final String description, final String quantity, final Boolean isLinked) {
        mId = id;
        mTotal = Validate.notNull(total);
        mDescription = Validate.notNull(description);
        mQuantity = Validate.notNull(quantity);
        // Validate.notNull returns its argument or throws NullPointerException, so each of these
        // lines both checks and stores.
        mIsLinked = Validate.notNull(isLinked);
    }

    public static PurchaseOrderEntry fromJsonObject(final JSONObject value) throws JSONException {
        Validate.notNull(value);
        // A missing is_linked counts as unlinked and any positive number as linked: 1 gives true,
        // while 0 or -1 give false. A value that is present but not numeric makes getInt throw
        // JSONException.
        boolean isLinked = value.has("is_linked") && value.getInt("is_linked") > 0;
        // The ID, total, description and quantity keys are all required, and totals and quantities
        // are kept as strings rather than numbers.
        return new PurchaseOrderEntry(value.getString("purchase_order_entry_id"), value.getString("total"), value.getString("description"), value.getString("quantity"), isLinked);
    }

    public String getId() {
        return mId;
    }


    public String getTotal() {
        return mTotal;
    }


    public String getDescription() {
        return mDescription;
    }

    public String getQuantity() {
        return mQuantity;
    }

    public Boolean getIsLinked() {
        return mIsLinked;
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PurchaseOrderEntry that = (PurchaseOrderEntry) o;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (!mTotal.equals(that.mTotal)) return false;
        if (!mDescription.equals(that.mDescription)) return false;
        if (!mQuantity.equals(that.mQuantity)) return false;
        return mIsLinked.equals(that.mIsLinked);
    }

    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + mTotal.hashCode();
        result = 31 * result + mDescription.hashCode();
        result = 31 * result + mQuantity.hashCode();
        result = 31 * result + mIsLinked.hashCode();
        return result;
    }
}
