/*
 * Receipt entry row renderer that uses the list_item_receipt_entries_all layout and passes the
 * total string through Money.addZerosIfMissing. Description, quantity, price and type are still
 * rendered by ReceiptEntryRenderer.
 */
package com.quabelix.android.activities.receipts;

import android.view.LayoutInflater;

import com.quabelix.android.R;
import com.quabelix.android.data.Money;
import com.quabelix.android.data.ReceiptEntry;

public class ReceiptEntryAllRenderer extends ReceiptEntryRenderer {

    public ReceiptEntryAllRenderer(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    protected String getTotalString(ReceiptEntry receiptEntry) {
        return Money.addZerosIfMissing(super.getTotalString(receiptEntry));
    }

    @Override
    protected int getRowLayout() {
        return R.layout.list_item_receipt_entries_all;
    }
}
