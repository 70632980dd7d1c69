package com.quabelix.android.activities.receipts;

import android.view.LayoutInflater;

import com.quabelix.android.R;

/**
 * Entry row renderer that differs from its base only in using the list_item_receipt_entries_short
 * layout.
 */
public class ReceiptEntryRendererShort extends ReceiptEntryRenderer {

    public ReceiptEntryRendererShort(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.list_item_receipt_entries_short;
    }
}
