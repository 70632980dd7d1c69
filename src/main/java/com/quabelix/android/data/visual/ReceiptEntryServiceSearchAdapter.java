/*
 * Searches equipment services through the inherited adapter flow. The superclass gets 0 as its id,
 * and runSearch ignores the id argument, sending the typed text with the link-person work-order id
 * kept here.
 */
package com.quabelix.android.data.visual;

import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.services.ServerTalk;

public class ReceiptEntryServiceSearchAdapter extends ReceiptEntrySearchAdapter {

    private final int linkPersonWorkOrderId;

    public ReceiptEntryServiceSearchAdapter(ApiConnectedActivity context, int linkPersonWorkOrderId) {
        super(context, 0);

        this.linkPersonWorkOrderId = linkPersonWorkOrderId;
    }

    @Override
    protected void runSearch(ServerTalk.WebApi api, String constraint, int workIdOrLinkPersonId) {
        api.searchForEquipmentServices(this, constraint, linkPersonWorkOrderId);
    }
}
