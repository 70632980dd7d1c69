/*
 * Receipt row renderer that uses the list_item_receipts_all layout. It keeps the base rendering
 * and only passes the humanized amount through Money.addZerosIfMissing before display.
 */
package com.quabelix.android.activities.receipts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabelix.android.R;
import com.quabelix.android.data.Money;
import com.quabelix.android.data.Receipt;

public class ReceiptAllRenderer extends ReceiptRenderer {

    public ReceiptAllRenderer(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    public View renderView(Receipt receipt, int position, View convertView, ViewGroup parent) {
        View rv = super.renderView(receipt, position, convertView, parent);

        return rv;
    }

    @Override
    protected String getAmountString(Receipt receipt) {
        return Money.addZerosIfMissing(super.getAmountString(receipt));
    }

    @Override
    protected int getLayout() {
        return R.layout.list_item_receipts_all;
    }
}
