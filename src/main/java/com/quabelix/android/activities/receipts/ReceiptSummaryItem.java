/*
 * Row model for a receipt summary list. Each constructor sets one of a receipt, a receipt entry, a
 * category name or a total, and getType maps the item to one of four view-type constants.
 */
package com.quabelix.android.activities.receipts;

import com.quabelix.android.data.Money;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.ReceiptEntry;

public class ReceiptSummaryItem {

    /**
     * View-type ids 0 to 3, returned by getType.
     */
    public static final int RECEIPT = 0;
    public static final int CATEGORY = 1;
    public static final int TOTAL = 2;
    public static final int RECEIPT_ENTRY = 3;

    public final String categoryName;
    public final Money totalAmount;
    public final Receipt receipt;
    public final ReceiptEntry receiptEntry;

    public ReceiptSummaryItem(ReceiptEntry receiptEntry) {
        super();

        this.receiptEntry = receiptEntry;
        this.receipt = null;
        this.categoryName = null;
        this.totalAmount = null;
    }

    public ReceiptSummaryItem(Receipt receipt) {
        super();

        this.receiptEntry = null;
        this.receipt = receipt;
        this.categoryName = null;
        this.totalAmount = null;
    }

    public ReceiptSummaryItem(String categoryName) {
        super();

        this.receiptEntry = null;
        this.categoryName = categoryName;
        this.receipt = null;
        this.totalAmount = null;
    }

    public ReceiptSummaryItem(Money totalAmount) {
        super();

        this.receiptEntry = null;
        this.totalAmount = totalAmount;
        this.receipt = null;
        this.categoryName = null;
    }

    public int getType() {
        // Checks go in order: receipt, then entry, then category; anything else is TOTAL. So an
        // item built with a null receipt, entry or name also reports TOTAL.
        if (receipt != null) {
            return RECEIPT;
        } else if (receiptEntry != null) {
            return RECEIPT_ENTRY;
        } else if (categoryName != null) {
            return CATEGORY;
        } else {
            return TOTAL;
        }
    }

}
