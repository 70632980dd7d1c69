/*
 * Lists the photo categories, each with a name for the multi-file lookup and a name for upload;
 * the two names match for every constant except ROUTE. Instances are parcelled as their ordinal.
 */
package com.quabelix.android.services;

import android.os.Parcel;
import android.os.Parcelable;

public enum PhotoType implements Parcelable {
    COMPUTERS("computers", "computers"),
    NETWORK_DEVICES("networkdevices", "networkdevices"),
    ADDRESS("address", "address"),
    WORK_ORDERS("link_person_wo", "link_person_wo"),
    ROUTE("routes", "route"),
    RECEIPT("bill", "bill"),
    WAREHOUSE("warehouse_action", "warehouse_action");

    /**
     * createFromParcel indexes values() by the written ordinal, so reordering or inserting
     * constants changes what an already-written parcel decodes to.
     */
    public static final Parcelable.Creator<PhotoType> CREATOR = new Parcelable.Creator<PhotoType>() {
        public PhotoType[] newArray(int size) {
            return new PhotoType[size];
        }

        public PhotoType createFromParcel(Parcel in) {
            return PhotoType.values()[in.readInt()];
        }

    };

    public final String typeMultiName;
    public final String typeUpload;
    PhotoType(String typeMultiName, String typeUpload) {
        this.typeMultiName = typeMultiName;
        this.typeUpload = typeUpload;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public int describeContents() {
        return 0;
    }
}
