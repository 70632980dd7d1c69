/*
 * Holds one receipt with its amount, flags, line entries, attached photos and purchase order
 * number, built from a JSON object or rebuilt from a Parcel. The JSON constructor fills both
 * arrays, using empty ones when the data has none, so the photo and entry checks can read lengths
 * and loop without null checks. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them. getSection maps the description text to a fixed category.
 */
package com.quabelix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Receipt implements Parcelable {
    private final int mId;
    private final int mLinkPersonWorkOrderId;
    private final String mNumber;
    private final Money mAmount;
    private final int mWorkOrderId;
    private final String mDate;
    private final String mDescription;
    protected PhotoRecord[] mPhotos;
    private final String mPurchaseOrder;
    private final boolean mFinal;
    private final boolean mPhotoRequired;
    private final ReceiptEntry[] mEntries;


    /**
     * Reads in the order writeToParcel writes: three ints, the amount, three strings, the flag
     * byte, the entries, the photos, then the purchase order.
     */
    private Receipt(Parcel in) {
        mId = in.readInt();
        mWorkOrderId = in.readInt();
        mLinkPersonWorkOrderId = in.readInt();
        mAmount = new Money(in.readString());
        mNumber = in.readString();
        mDescription = in.readString();
        mDate = in.readString();
        byte tmpMRequired = in.readByte();
        // Both booleans share one byte: bit 0x01 is photo required and bit 0x02 is final, so a
        // byte of 0x03 sets both.
        mPhotoRequired = (tmpMRequired & 0x01) > 0;
        mFinal = (tmpMRequired & 0x02) > 0;
        //TODO: get rid of the casty
        final Parcelable[] entriesTmp = in.createTypedArray(ReceiptEntry.CREATOR);
        mEntries = (ReceiptEntry[]) entriesTmp;
        final Parcelable[] photosTmp = in.createTypedArray(PhotoRecord.CREATOR);
        mPhotos= (PhotoRecord[]) photosTmp;
        mPurchaseOrder = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mWorkOrderId);
        dest.writeInt(mLinkPersonWorkOrderId);
        // The amount travels as its plain string and is rebuilt by the Money(String) constructor
        // on reading.
        dest.writeString(mAmount.toPlainString());
        dest.writeString(mNumber);
        dest.writeString(mDescription);
        dest.writeString(mDate);
        // Packs the two flags into one byte; for example, photo required but not final writes
        // 0x01.
        dest.writeByte((byte) ((mPhotoRequired ? 0x01 : 0) | (mFinal ? 0x02 : 0)));
        dest.writeTypedArray(mEntries, 0);
        dest.writeTypedArray(mPhotos, 0);
        dest.writeString(mPurchaseOrder);
    }


    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }

        @Override
        public Receipt createFromParcel(Parcel in) {
            return new Receipt(in);
        }
    };

    public Receipt(JSONObject value) throws JSONException {
        mId = value.getInt("bill_id");
        mWorkOrderId = -1;
        mLinkPersonWorkOrderId = value.getInt("link_person_wo_id");
        mNumber = value.getString("number");
        mFinal = value.getInt("final") > 0;
        mAmount = new Money(value.getString("amount"));
        mDescription = value.getString("description");
        mPhotoRequired = value.getInt("photo_required") > 0;
        mDate = value.getString("bill_date");

        // isNull is true both for an absent key and for JSON null, so either case gives an empty
        // entries array rather than null.
        if(value.isNull("entries")) {
            mEntries = new ReceiptEntry[0];
        }else {
            JSONArray entries = value.getJSONArray("entries");
            int len = entries.length();
            mEntries = new ReceiptEntry[len];
            for (int ii = 0; ii < len; ii++) {
                mEntries[ii] = new ReceiptEntry(entries.getJSONObject(ii));
            }
        }

        // A missing purchase order number becomes the empty string, so JSON-built receipts never
        // return null from getPurchaseOrder.
        if (value.has("purchase_order_number")) {
            mPurchaseOrder = value.getString("purchase_order_number");
        } else {
            mPurchaseOrder = "";
        }

        parsePhotos(value);
    }

    /**
     * After this runs, mPhotos is never null. A null or absent bill_file, or one that is not an
     * array, gives an empty array. Otherwise each element goes to PhotoRecord's JSON constructor,
     * which throws JSONException on a missing required key.
     */
    protected void parsePhotos(JSONObject value) throws JSONException {
        JSONArray photos;
        if(value.isNull("bill_file")){
            mPhotos = new PhotoRecord[0];
        }else {
            photos = value.optJSONArray("bill_file");
            if (photos != null) {
                int len = photos.length();
                mPhotos = new PhotoRecord[len];
                for (int ii = 0; ii < len; ii++) {
                    PhotoRecord phrec = new PhotoRecord(photos.getJSONObject(ii));
                    mPhotos[ii] = phrec;
                }
            } else
                mPhotos = new PhotoRecord[0];
        }
    }

    /**
     * Gets the ID of this receipt.
     *
     * @return Unique ID.
     */
    public int getId() {
        return mId;
    }

    /**
     * Used to affiliate the Person to Work Order.
     *
     * @return Unique Link Person To Work Order ID.
     */
    public int getLinkPersonWorkOrderId() {
        return mLinkPersonWorkOrderId;
    }

    /**
     * @return Work Order ID. This is -1 for receipts parsed from JSON.
     */
    public int getWorkOrderId() {
        return mWorkOrderId;
    }

    public String getPurchaseOrder() {
        return mPurchaseOrder;
    }


    public String getNumber() {
        return mNumber;
    }

    /**
     * @return True if this receipt is marked as final.
     */
    public boolean isFinal() {
        return mFinal;
    }

    /**
     * The money amount of this receipt.
     *
     * @return Money amount.
     */
    public Money getAmount() {
        return mAmount;
    }

    public String getDescription() {
        return mDescription;
    }


    public String getDate() {
        return mDate;
    }

    public boolean isPhotoRequiredForReceipt() {
        return this.mPhotoRequired;
    }


    public boolean isPhotoCaptureRequired() {
        // True only when a photo is required and none is attached; for example, required with zero
        // photos gives true, and with one photo gives false.
        return this.mPhotoRequired && !isPhotoCaptured();
    }


    public boolean isPhotoCaptured() {
        return mPhotos.length > 0;
    }

    /**
     * Converts the description of Receipt into a Section.
     *
     * @return Section for this receipt, or OTHER if none matches.
     */
    public Section getSection() {
        // Compares the description with each constant's text. An empty description matches OTHER
        // itself, and any unmatched text also falls back to OTHER.
        final Section[] sections = Section.values();
        for (int ii = 0, len = sections.length - 1; ii <= len; ii++) {
            if (sections[ii].section.equals(mDescription)) {
                return sections[ii];
            }
        }
        return Section.OTHER;
    }


    public ReceiptEntry[] getEntries() {
        return mEntries;
    }

    public PhotoRecord[] getPhotos(){
        return mPhotos;
    }


    public boolean hasEntryOfType(int typeId) {
        // Linear scan that returns false for an empty entries array.
        for (ReceiptEntry entry : mEntries) {
            if (entry.getTypeId() == typeId)
                return true;
        }
        return false;
    }


    public enum Section {
        PO("po"), MATERIAL("material"), EQUPIMENT("equipment"), TOOL("tool"), OTHER(""), PARKING("parking"), FUEL("fuel");


        Section(final String section) {
            this.section = section;
        }

        /**
         * Unlike getSection, returns null rather than OTHER when no constant's text matches.
         */
        static public Section sectionForValue(final String section) {
            for (Section _section : values()) {
                if (_section.section.equals(section))
                    return _section;
            }
            return null;
        }

        public final String section;
    }
}
