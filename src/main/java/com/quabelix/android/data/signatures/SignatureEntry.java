/*
 * Holds one signature row in final fields. It can be built three ways: from caller values, with id
 * -1 and the current time; from a query cursor, by column position; or from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order. equals and hashCode use
 * every field, comparing the byte array by content. The array itself is stored and returned as
 * given, not copied.
 */
package com.quabelix.android.data.signatures;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Signature entry represents a signature row in database.
 * Instance of SignatureEntry is immutable.
 *
 */
public final class SignatureEntry implements Parcelable {
    private final long mId;
    private final long mCreatedAt;
    private final int mLinkPersonWoId;
    private final int mTimeSheetId;
    private final String mSignedName;
    private final byte[] mSignatureData;

    public SignatureEntry(int linkPersonWoId, int timeSheetId, String signedName, byte[] signatureData) {
        mId = -1; // entry not written to the database, yet
        // The creation time is set here and stored by writeSignature, so the 12-hour purge counts
        // from the moment the object is built.
        mCreatedAt = System.currentTimeMillis();
        mLinkPersonWoId = linkPersonWoId;
        mTimeSheetId = timeSheetId;
        mSignedName = signedName;
        mSignatureData = signatureData;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change must be made on both
     * sides.
     */
    SignatureEntry(Parcel src) {
        mId = src.readLong();
        mCreatedAt = src.readLong();
        mLinkPersonWoId = src.readInt();
        mTimeSheetId = src.readInt();
        mSignedName = src.readString();
        mSignatureData = src.createByteArray();
    }

    /**
     * Columns are read by position, which depends on getColumns in SignatureDatabase listing them
     * in this order.
     */
    SignatureEntry(Cursor cursor) throws Exception {
        mId = cursor.getLong(0);
        mCreatedAt = cursor.getLong(1);
        mLinkPersonWoId = cursor.getInt(2);
        mTimeSheetId = cursor.getInt(3);
        mSignedName = cursor.getString(4);
        mSignatureData = cursor.getBlob(5);
    }

    /**
     * Signature entry id
     * @return database id of the entry. -1 if not written to data source
     */
    public long getId() {
        return mId;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public int getLinkPersonWoId() {
        return mLinkPersonWoId;
    }

    public int getTimeSheetId() {
        return mTimeSheetId;
    }

    public String getSignedName() {
        return mSignedName;
    }

    public byte[] getSignatureData() {
        return mSignatureData;
    }

    public Bitmap getSignatureBitmap() {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(mSignatureData, 0, mSignatureData.length);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("SignatureEntry{");
        sb.append("mId=").append(mId);
        sb.append(", mCreatedAt=").append(mCreatedAt);
        sb.append(", mLinkPersonWoId=").append(mLinkPersonWoId);
        sb.append(", mTimeSheetId=").append(mTimeSheetId);
        sb.append(", mSignedName='").append(mSignedName).append('\'');
        // Only the array length is printed, which keeps log lines short.
        sb.append(", mSignatureData.length=").append(mSignatureData.length);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SignatureEntry)) return false;
        SignatureEntry that = (SignatureEntry) o;
        if (mId != that.mId) return false;
        if (mCreatedAt != that.mCreatedAt) return false;
        if (mLinkPersonWoId != that.mLinkPersonWoId) return false;
        if (mTimeSheetId != that.mTimeSheetId) return false;
        // Two null names count as equal, and a null name never equals a non-null one.
        if (mSignedName != null ? !mSignedName.equals(that.mSignedName) : that.mSignedName != null) return false;
        return Arrays.equals(mSignatureData, that.mSignatureData);

    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low 32-bit halves, then combines
        // fields with the usual multiplier of 31.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (int) (mCreatedAt ^ (mCreatedAt >>> 32));
        result = 31 * result + mLinkPersonWoId;
        result = 31 * result + mTimeSheetId;
        result = 31 * result + (mSignedName != null ? mSignedName.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(mSignatureData);
        return result;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mCreatedAt);
        dest.writeInt(mLinkPersonWoId);
        dest.writeInt(mTimeSheetId);
        dest.writeString(mSignedName);
        dest.writeByteArray(mSignatureData);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild entries and arrays when unparceling.
     */
    public static final Creator<SignatureEntry> CREATOR = new Creator<SignatureEntry>() {
        @Override
        public SignatureEntry createFromParcel(Parcel source) {
            return new SignatureEntry(source);
        }

        @Override
        public SignatureEntry[] newArray(int size) {
            return new SignatureEntry[size];
        }
    };


}
