/*
 * Reads a receipt whose photos arrive under bill_file as a JSON object keyed by name. It builds
 * one MiscExPhotoRecord per member and marks each one as a receipt photo.
 */
package com.quabelix.android.data;

import com.quabelix.android.services.PhotoType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiscExReceipt extends Receipt
{
    public MiscExReceipt(JSONObject receiptProperty) throws JSONException {

        super(receiptProperty);
    }
    
    @Override
    protected void parsePhotos(JSONObject recordProperty) throws JSONException {

        // When bill_file is absent or JSON null, mPhotos is not assigned here; when it holds
        // something other than an object, mPhotos becomes an empty array.
        if (!recordProperty.isNull("bill_file")) {
            
            JSONObject photosArray = recordProperty.optJSONObject("bill_file");
            if (photosArray != null) {
                
                JSONArray keys = photosArray.names();
                // names() gives null for an empty object, and this yields a zero-length array
                // instead.
                if (keys == null) {
                    keys = new JSONArray();
                }
                mPhotos = new PhotoRecord[keys.length()];
                for (int i = 0; i < keys.length(); i++) {
                
                    // Each member must itself be a JSON object, and photos keep the order that
                    // names() returns.
                    PhotoRecord photo = new MiscExPhotoRecord(photosArray.getJSONObject(keys.getString(i)));
                    photo.setType(PhotoType.RECEIPT);
                    mPhotos[i] = photo;
                }
            } else {
                
                mPhotos = new PhotoRecord[0];
            }
        }
    }
    
}
