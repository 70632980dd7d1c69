/*
 * Parses one receipt entry from a JSON object into immutable fields that callers read through
 * getters, and lets the entry cross activity and service boundaries as a Parcelable. The JSON
 * constructor fixes the price at two decimals, while the total is kept as received. The Parcel
 * constructor restores the fields that writeToParcel wrote.
 */
package com.quabelix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.Validate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single entry in a receipt, built from its JSON representation.
 */
public class ReceiptEntry implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields are written in a fixed order, and the private Parcel constructor reads them back
        // in that same order. Adding, removing or reordering a write here must be mirrored there,
        // or every later field is read from the wrong slot.
        parcel.writeInt(mEntryId);
        parcel.writeInt(mItemId);
        parcel.writeString(mDescription);
        parcel.writeDouble(mQuantity);
        // Price and total travel as strings rather than doubles, and the Parcel constructor
        // rebuilds each one through the Money string constructor.
        parcel.writeString(mPrice.toPlainString());
        parcel.writeString(mTotal.toPlainString());
        parcel.writeInt(mTypeId);
        parcel.writeString(mItemCode);
        parcel.writeString(mSupplierPersonId);
        parcel.writeString(mPurchaseOrderEntryId);
    }

    public static final Parcelable.Creator<ReceiptEntry> CREATOR = new Parcelable.Creator<ReceiptEntry>() {

        @Override
        public ReceiptEntry[] newArray(int size) {
            return new ReceiptEntry[size];
        }

        @Override
        public ReceiptEntry createFromParcel(Parcel in) {
            return new ReceiptEntry(in);
        }

    };

    private ReceiptEntry(Parcel parcelIn) {
        mEntryId = parcelIn.readInt();
        mItemId = parcelIn.readInt();
        mDescription = parcelIn.readString();
        mQuantity = parcelIn.readDouble();
        mPrice = new Money(parcelIn.readString());
        mTotal = new Money(parcelIn.readString());
        mTypeId = parcelIn.readInt();
        mItemCode = parcelIn.readString();
        mSupplierPersonId = parcelIn.readString();
        mPurchaseOrderEntryId = parcelIn.readString();
    }

    /**
     * Constructor. Assumes the object is valid.
     *
     * @param jo JSONObject representation
     * @throws JSONException
     */
    public ReceiptEntry(JSONObject jo) throws JSONException {
        // Each getInt, getString and getDouble call throws JSONException when its key is missing.
        // So bill_entry_id, item_id, description, qty, price, total, type_id and item_code are all
        // required.
        mEntryId = jo.getInt("bill_entry_id");
        mItemId = jo.getInt("item_id");
        mDescription = jo.getString("description");
        mQuantity = jo.getDouble("qty");
        // The price is forced to a scale of 2.
        mPrice = new Money(
                new BigDecimal(Validate.notEmpty(jo.getString("price")))
                        .setScale(2, RoundingMode.HALF_EVEN)
        );
        // Unlike the price above, the total goes to Money as received, with no rescaling. The
        // price passes through BigDecimal at scale 2 with HALF_EVEN, so "12.345" becomes 12.34 and
        // "12.355" becomes 12.36. An empty price string makes Validate.notEmpty throw before any
        // parsing.
        mTotal = new Money(jo.getString("total"));
        mTypeId = jo.getInt("type_id");
        mItemCode = jo.getString("item_code");
        // The supplier person id and purchase order entry id are optional, and an absent key
        // leaves the field null. That null survives the Parcel round trip through writeString and
        // readString.
        mSupplierPersonId = jo.has("supplier_person_id") ? jo.getString("supplier_person_id") : null;
        mPurchaseOrderEntryId = jo.has("purchase_order_entry_id") ?
                jo.getString("purchase_order_entry_id") : null;
    }

    public int getEntryId() {
        return mEntryId;
    }

    public int getItemId() {
        return mItemId;
    }

    public String getDescription() {
        return mDescription;
    }

    public double getQuantity() {
        return mQuantity;
    }

    public Money getPrice() {
        return mPrice;
    }

    public Money getTotal() {
        return mTotal;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public String getItemCode() {
        return mItemCode;
    }

    public String getSupplierPersonId() {
        return mSupplierPersonId;
    }

    public String getPurchaseOrderEntryId() {
        return mPurchaseOrderEntryId;
    }

    /**
     * All fields are final and set once by one of the two constructors; nothing changes them
     * afterwards.
     */
    private final int mEntryId;
    private final int mItemId;
    private final String mDescription;
    private final double mQuantity;
    private final Money mPrice;
    private final Money mTotal;
    private final int mTypeId;
    private final String mItemCode;
    private final String mSupplierPersonId;
    private final String mPurchaseOrderEntryId;
}
