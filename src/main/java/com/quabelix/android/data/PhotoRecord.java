/*
 * Holds one photo's metadata and moves it between three forms: a JSON object through parsePhoto, a
 * binary stream through the DataInput constructor and saveToStream, and an Android Parcel through
 * CREATOR and writeToParcel. The stream and parcel forms carry the same six fields in the same
 * order, and each reader must keep the order of its writer. The two URLs come only from JSON and
 * are not part of either binary form. The type is never read from JSON, so callers set it with
 * setType before saving or asking for the container name.
 */
package com.quabelix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quabelix.android.data.visual.lazyload.IFileable;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.helpers.JSONObjectExtKt;
import com.quabelix.android.services.PhotoType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRecord implements IFileable, Parcelable {
    protected int mID;
    protected int mParentRecordID;
    protected String mAuthor;
    protected String mDescription;
    protected String mDate;
    private PhotoType mType;
    private String thumbnailUrl;
    private String fileUrl;

    public PhotoRecord(JSONObject value) throws JSONException {
        parsePhoto(value);
    }

    /**
     * Requires photo_id, author, description and date, and throws JSONException if any is missing.
     * The date passes through FsDate and is stored as its string form, both URLs stay null when
     * absent, and mParentRecordID stays 0.
     */
    protected void parsePhoto(JSONObject value) throws JSONException {
        mID = value.getInt("photo_id");
        mAuthor = value.getString("author");
        mDescription = value.getString("description");
        mDate = new FsDate(value.getString("date")).toString();
        thumbnailUrl = JSONObjectExtKt.optStringOrNull(value, "thumbnail_url");
        fileUrl = JSONObjectExtKt.optStringOrNull(value, "file_url");
    }

    @SuppressWarnings("WeakerAccess")
    public PhotoRecord(DataInput input) throws IOException {
        mID = input.readInt();
        mParentRecordID = input.readInt();
        mAuthor = input.readUTF();
        mDescription = input.readUTF();
        mDate = input.readUTF();
        // The type is stored as its enum ordinal; if no constant has the ordinal read, the loop
        // matches nothing and mType stays null.
        int iType = input.readInt();
        for (PhotoType type : PhotoType.values()) {
            if (type.ordinal() == iType) {
                mType = type;
                break;
            }
        }
    }

    public void saveToStream(DataOutput output) throws IOException {
        output.writeInt(mID);
        output.writeInt(mParentRecordID);
        output.writeUTF(mAuthor);
        output.writeUTF(mDescription);
        output.writeUTF(mDate);
        // Throws NullPointerException while mType is null, as it is after JSON parsing until
        // setType is called.
        output.writeInt(mType.ordinal());
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them, with PhotoType read back as a
     * Parcelable.
     */
    private PhotoRecord(Parcel in) {
        mID = in.readInt();
        mParentRecordID = in.readInt();
        mAuthor = in.readString();
        mDescription = in.readString();
        mDate = in.readString();
        mType = in.readParcelable(PhotoType.class.getClassLoader());
    }


    public static final Parcelable.Creator<PhotoRecord> CREATOR = new Parcelable.Creator<PhotoRecord>() {
        public PhotoRecord createFromParcel(Parcel in) {
            return new PhotoRecord(in);
        }

        public PhotoRecord[] newArray(int size) {
            return new PhotoRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mID);
        parcel.writeInt(mParentRecordID);
        parcel.writeString(mAuthor);
        parcel.writeString(mDescription);
        parcel.writeString(mDate);
        parcel.writeParcelable(mType, 0);
    }


    public PhotoType getType() {
        return mType;
    }

    public void setType(PhotoType type) {
        mType = type;
    }

    public int getParentRecordID() {
        return mParentRecordID;
    }

    public void setParentRecordID(int parentID) {
        mParentRecordID = parentID;
    }

    public int getID() {
        return mID;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDate() {
        return mDate;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }


    @Override
    public int hashCode() {
        // Needs a non-null date and wraps on int overflow; for example, ID 5 hashes to 5 plus the
        // date string's hash.
        return mID + mDate.hashCode();
    }

    @Override
    public String toString() {
        return ("PhotoRecord [mID=" + mID + ", mParentRecordID=" + mParentRecordID + ", mAuthor=" + mAuthor + ", mDescription=" + mDescription + ", " +
                "mDate=" + mDate + ", mType=" + mType + "]");
    }

    @Override
    public String getFilename() {
        // Names the image by parent and own ID; for example, parent 12 and ID 34 give "12-34.img".
        return String.format("%d-%d.img", mParentRecordID, mID);
    }

    @Override
    public String getContainerName() {
        // Needs mType set; the container is the type's typeUpload value.
        return mType.typeUpload;
    }

}
