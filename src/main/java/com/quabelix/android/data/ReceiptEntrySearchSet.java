package com.quabelix.android.data;

import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles receipt SEARCH reply responses. Contains an array of hints for calling
 * AutoCompleteTextView's setAdapter(). Has a method to retrieve a specific hint by the position
 * (as in hint-list order), giving both the string for the EditText and the hint id.
 */
public class ReceiptEntrySearchSet {

    /**
     * One hint row, built either from a product record or from a service record.
     */
    public static class SearchHit {
        /**
         * Item id, or service id for services.
         */
        public final int itemCodeId;
        /**
         * This one is user-input part.
         */
        public final String itemCode;
        public final String description;
        public final String msrp;

        /**
         * Just filling the fields from JSON record PRODUCT
         *
         * @param jo JSONObject to fill from. Must be valid by format definition!
         */
        private SearchHit(JSONObject jo) throws JSONException {
            this.itemCodeId = jo.getInt("item_id");
            this.itemCode = jo.getString("number");
            this.description = jo.getString("description");
            this.msrp = jo.getString("msrp");
        }

        /**
         * Just filling the fields from JSON record SERVICE
         *
         * @param jo JSONObject to fill from. Must be valid by format definition!
         */
        private SearchHit(JSONObject jo, boolean isService) throws JSONException {
            // service_id serves as both the item code and the item code id.
            this.itemCode = jo.getString("service_id");
            // A service_id that is not numeric throws JSONException here, even though it was
            // already read as a string.
            this.itemCodeId = jo.getInt("service_id");
            this.description = jo.getString("description");
            this.msrp = jo.getString("msrp");
        }
    }

    /**
     * The ctor. Must contain a final list of hits for stable sort by position.
     *
     * @param receiptResponse the server response holding either an "items" array or a "services" object.
     * @throws JSONException
     */
    public ReceiptEntrySearchSet(ServerTalk.ReceiptsResponse receiptResponse) throws JSONException {
        mHits = new ArrayList<>();

        JSONObject searchResponse = receiptResponse.getSpecificResponse();
        // "items" wins when both keys are present, and "services" is then ignored. When neither is
        // present the set is empty and size() is 0.
        if (searchResponse.has("items")) {
            // results are items
            JSONArray items = searchResponse.getJSONArray("items");
            for (int i = 0, iEnd = items.length(); i < iEnd; ++i) {
                mHits.add(new SearchHit(items.getJSONObject(i)));
            }
        } else if (searchResponse.has("services")) {
            // results are services
            JSONObject services = searchResponse.getJSONObject("services");
            // Values under "services" that are not objects are skipped silently, so the hit count
            // can be lower than the number of keys.
            for (Iterator<String> keys = services.keys(); keys.hasNext(); ) {
                Object o = services.get(keys.next());
                if (o instanceof JSONObject) {
                    mHits.add(new SearchHit((JSONObject) o, true));
                }
            }
        }
    }

    /**
     * Size getter.
     *
     * @return Number of hits in response.
     */
    public int size() {
        return mHits.size();
    }

    /**
     * Transfer all the itemCode strings to a final array to populate the list.
     *
     * @return The item codes in hit order.
     */
    public String[] getHintNames() {
        // Index i of the returned array is the same position getHitForPos expects, because both
        // read mHits in the same order. An adapter position therefore maps straight back to its
        // hit.
        int size = mHits.size();
        String[] hintNames = new String[size];

        for (int i = 0; i < size; ++i) {
            hintNames[i] = mHits.get(i).itemCode;
        }

        return hintNames;
    }

    /**
     * Returns the pos-th hit. No range check.
     *
     * @param pos List position in hint list.
     * @return An object with all the fields for the user event handler to process.
     */
    public SearchHit getHitForPos(int pos) {
        // A position outside 0..size()-1 throws IndexOutOfBoundsException.
        return mHits.get(pos);
    }

    // Linear list, the key is just an array index
    private final ArrayList<SearchHit> mHits;
}
