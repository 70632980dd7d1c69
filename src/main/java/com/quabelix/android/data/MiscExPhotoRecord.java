/*
 * Reads a photo record from the JSON layout used for bill files, filling the fields inherited from
 * PhotoRecord: file id, author, description, date and parent table id.
 */
package com.quabelix.android.data;

import com.quabelix.android.helpers.FsDate;

import org.json.JSONException;
import org.json.JSONObject;

public class MiscExPhotoRecord extends PhotoRecord
{   
    public MiscExPhotoRecord(JSONObject photoRecord) throws JSONException {

        super(photoRecord);
    }
    
    @Override
    protected void parsePhoto(JSONObject photoRecord) throws JSONException  {

        mID = photoRecord.getInt("file_id");
        mAuthor = photoRecord.getString("author_name");
        mDescription = photoRecord.getString("desc");
        // The date is kept as FsDate's string form, not as the raw server text.
        FsDate date = new FsDate(photoRecord.getString("file_date"));
        mDate = date.toString();
        mParentRecordID = photoRecord.getInt("table_id");
    }
    
}
