/*
 * Immutable value object for a purchase order, built directly or from a JSON object by
 * fromJsonObject. Equality and hashing cover all four fields and treat a null ID or supplier field
 * as a value of its own.
 */
package com.quabelix.android.data;

import org.apache.commons.lang3.Validate;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseOrder {
    private final String mId;
    private final Integer mSupplierId;
    private final String mSupplierOtherName;
    private final String mDescription;


    public PurchaseOrder(final String id, final String description, final Integer supplierId, final String supplierOtherName) {
        mId = id;
        // Only the description is required: a null one makes Validate.notNull throw
        // NullPointerException, while the other three fields may be null.
        mDescription = Validate.notNull(description);
        mSupplierId = supplierId;
        mSupplierOtherName = supplierOtherName;
    }

    public static PurchaseOrder fromJsonObject(final JSONObject value) throws JSONException {
        Validate.notNull(value);
        // The ID and description keys are required and throw JSONException when absent. A missing
        // supplier_id becomes -1 and a missing supplier_other_name becomes the empty string, so
        // orders built from JSON never hold null supplier fields.
        return new PurchaseOrder(value.getString("purchase_order_id"), value.getString("description"), value.optInt("supplier_id", -1), value.optString("supplier_other_name"));
    }

    public String getId() {
        return mId;
    }

    public Integer getSupplierId() {
        return mSupplierId;
    }


    public String getOtherSupplierName() {
        return mSupplierOtherName;
    }


    public String getDescription() {
        return mDescription;
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PurchaseOrder that = (PurchaseOrder) o;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mSupplierId != null ? !mSupplierId.equals(that.mSupplierId) : that.mSupplierId != null) return false;
        if (mSupplierOtherName != null ? !mSupplierOtherName.equals(that.mSupplierOtherName) : that.mSupplierOtherName != null) return false;
        // The description is compared last and without a null check because the constructor
        // forbids a null one.
        return mDescription.equals(that.mDescription);
    }

    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + mDescription.hashCode();
        result = 31 * result + (mSupplierId != null ? mSupplierId.hashCode() : 0);
        result = 31 * result + (mSupplierOtherName != null ? mSupplierOtherName.hashCode() : 0);
        return result;
    }
}
