/*
 * Pairs a picture tag id with its display name and makes the pair Parcelable, writing and reading
 * the tag first and then the name.
 */
package com.quabelix.android.activities

import android.os.Parcel
import android.os.Parcelable

data class PictureTag(val tag: String, val name: String): Parcelable {
    /**
     * Reads in the order writeToParcel writes, and a null string fails here.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tag)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PictureTag> {
        override fun createFromParcel(parcel: Parcel): PictureTag = PictureTag(parcel)

        override fun newArray(size: Int): Array<PictureTag?> = arrayOfNulls(size)
    }
}
