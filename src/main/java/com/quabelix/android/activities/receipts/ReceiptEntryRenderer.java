/*
 * Turns a ReceiptEntry into a list row for ObjectAdapter, reusing convertView when given and
 * inflating getRowLayout() otherwise. Subclasses change the layout or the total text by overriding
 * getRowLayout and getTotalString. setEntryTypes supplies the enum set used to name each entry's
 * type.
 */
package com.quabelix.android.activities.receipts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.data.ReceiptEntry;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.data.visual.ObjectAdapter;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReceiptEntryRenderer implements ObjectAdapter.ViewRenderer<ReceiptEntry> {

    /**
     * Null until setEntryTypes is called; while it is null, the type column is cleared.
     */
    private ServerEnumSet entryTypes;
    private final LayoutInflater inflater;

    public ReceiptEntryRenderer(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setEntryTypes(ServerEnumSet entryTypes) {
        this.entryTypes = entryTypes;
    }

    /**
     * Returns null instead of throwing if the lookup fails. Because K is erased, the cast checks
     * nothing here; a view of the wrong type fails at the caller's assignment.
     */
    public static <K extends View> K findViewById(View convertView, int id) {
        K rv;


        try {
            rv = (K) convertView.findViewById(id);
        } catch (Exception e) {
            rv = null;
        }

        return rv;
    }


    @Override
    public View renderView(ReceiptEntry receiptEntry, int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(getRowLayout(), parent, false);
        }

        TextView tvDescription = findViewById(convertView, R.id.li_rcpt_entry_textview_description);
        TextView tvQty = findViewById(convertView, R.id.li_rcpt_entry_textview_qty);
        TextView tvPrice = findViewById(convertView, R.id.li_rcpt_entry_textview_price);
        TextView tvTotal = findViewById(convertView, R.id.li_rcpt_entry_textview_total);
        TextView tvEntryType = findViewById(convertView, R.id.li_rcpt_entry_textview_type);

        // The description, quantity, price and type views are optional, so shorter layouts may
        // leave them out. The total view is not checked for null and must exist in every row
        // layout.
        if (tvDescription != null) {
            // The description arrives XML-escaped and is unescaped for display, e.g. "&amp;" shows
            // as "&".
            tvDescription.setText(StringEscapeUtils.unescapeXml(receiptEntry.getDescription()));
        }

        if (tvQty != null) {
            tvQty.setText(String.valueOf(receiptEntry.getQuantity()));
        }

        if (tvPrice != null) {
            tvPrice.setText(receiptEntry.getPrice().getAmountHumanizedString());
        }

        tvTotal.setText(getTotalString(receiptEntry));

        if (tvEntryType != null) {
            tvEntryType.setText(null != entryTypes ? entryTypes.getNameForValue(receiptEntry.getTypeId()) : null);
        }

        return convertView;
    }

    protected String getTotalString(ReceiptEntry receiptEntry) {
        return receiptEntry.getTotal().getAmountHumanizedString();
    }

    protected int getRowLayout() {
        return R.layout.list_item_receipt_entries;
    }
}
