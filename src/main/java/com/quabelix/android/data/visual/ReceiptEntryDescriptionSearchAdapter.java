/*
 * Narrows the receipt-entry search to descriptions. Only the request changes: it sends the typed
 * text and the id given at construction to searchForDescriptions.
 */
package com.quabelix.android.data.visual;

import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.services.ServerTalk;

public class ReceiptEntryDescriptionSearchAdapter extends ReceiptEntrySearchAdapter {


    public ReceiptEntryDescriptionSearchAdapter(ApiConnectedActivity context, int woId) {
        super(context, woId);
    }

    @Override
    protected void runSearch(ServerTalk.WebApi api, String constraint, int workIdOrLinkPersonId) {
        api.searchForDescriptions(this, constraint, workIdOrLinkPersonId);
    }
}
