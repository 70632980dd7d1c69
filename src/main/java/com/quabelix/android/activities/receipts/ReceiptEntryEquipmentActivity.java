/*
 * Equipment variant of the receipt entry screen. Static factories build the Intent for three ways
 * of opening it: a new entry with the open receipts, section, enum set and work-order ids; editing
 * an existing entry; or appending to a receipt by id. Once running, it hides the item-code section
 * and takes description suggestions from ReceiptEntryServiceSearchAdapter for the linked work
 * order. It also fills the price from a search hit's MSRP and saves through the equipment-specific
 * add and edit API calls.
 */
package com.quabelix.android.activities.receipts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.ReceiptEntry;
import com.quabelix.android.data.ReceiptEntrySearchSet;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.data.visual.ReceiptEntrySearchAdapter;
import com.quabelix.android.data.visual.ReceiptEntryServiceSearchAdapter;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

public class ReceiptEntryEquipmentActivity extends ReceiptEntryActivity {

    public static Intent createIntent(Activity parent, int linkPersonWorkOrderId, int linkPersonLpWorkOrderId,
                                      ArrayList<Receipt> allOpenReceipts, Receipt.Section initialSection, ServerEnumSet serverEnumSet) {
        // Same as the full overload, with no previous supplier name.
        return createIntent(parent, linkPersonWorkOrderId, linkPersonLpWorkOrderId, allOpenReceipts, initialSection, serverEnumSet, null);
    }

    public static Intent createIntent(Activity parent, int linkPersonWorkOrderId, int linkPersonLpWorkOrderId,
                                      ArrayList<Receipt> allOpenReceipts, Receipt.Section initialSection,
                                      ServerEnumSet serverEnumSet, String previousSupplierName) {
        Intent intent = new Intent(parent, ReceiptEntryEquipmentActivity.class);
        // The section travels as its enum ordinal.
        intent.putExtra(KEY_INT_SECTION, initialSection.ordinal());
        intent.putParcelableArrayListExtra(KEY_RECEIPT_LIST, allOpenReceipts);
        intent.putExtra(KEY_SERVER_ENUM_SET, serverEnumSet);
        intent.putExtra(KEY_INT_LP_WO_ID, linkPersonLpWorkOrderId);
        intent.putExtra(KEY_INT_WORK_ORDER_ID, linkPersonWorkOrderId);
        // The previous supplier name is stored under the KEY_SUPPLIER_ID extra and may be null.
        intent.putExtra(KEY_SUPPLIER_ID, previousSupplierName);
        return intent;
    }

    public static Intent createEditIntent(Activity parent, ReceiptEntry entry, int section) {
        // Only the entry and its section are passed; no receipt list, enum set or work-order ids
        // are included.
        Intent intent = new Intent(parent, ReceiptEntryEquipmentActivity.class);
        intent.putExtra(KEY_RECEIPT_ENTRY, entry);
        intent.putExtra(KEY_INT_SECTION, section);
        return intent;
    }

    public static Intent createAppendIntent(Activity parent, int receiptId, int section, ServerEnumSet serverEnumSet) {
        Intent intent = new Intent(parent, ReceiptEntryEquipmentActivity.class);
        intent.putExtra(KEY_INT_RECEIPT_ID, receiptId);
        intent.putExtra(KEY_INT_SECTION, section);
        intent.putExtra(KEY_SERVER_ENUM_SET, serverEnumSet);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDescription.setThreshold(0);
        hideCodeSection();
    }

    /**
     * Looks up the item-code section by its id and hides it. onCreate calls this after the base
     * onCreate has built the layout.
     */
    private void hideCodeSection() {
        ((LinearLayout) findViewById(R.id.rcpt_entry_item_code_section)).setVisibility(View.GONE);
    }

    @Override
    protected ReceiptEntrySearchAdapter getDescriptionSearchAdapter() {
        // Suggestions are scoped by mLinkPersonWorkOrderId.
        return new ReceiptEntryServiceSearchAdapter(this, mLinkPersonWorkOrderId);
    }

    @Override
    protected void addReceiptEntry(String description, String code, String price, Integer quantity,
                                   String weOwn, String notes, Integer typeId, String imageId) {
        // The price and imageId arguments are not sent. The call carries the receipt id, quantity,
        // supplier id, type id, code, description, weOwn and notes.
        getApi().addReceiptEquipmentEntry(this, mSelectedReceiptId, quantity, getSelectedSupplierId(),
                typeId, code, description, weOwn, notes);
    }

    @Override
    protected void editReceiptEntry(String description, String code, String price, Integer quantity,
                                    String weOwn, String notes, String imageId) {
        // Edits address the entry by mEditedEntryId; price, imageId and the type are not sent.
        getApi().editReceiptEquipmentEntry(this, mEditedEntryId, quantity, getSelectedSupplierId(), code,
                description, weOwn, notes);
    }

    @Override
    protected AdapterView.OnItemClickListener getOnDescriptionItemClickListener() {
        return super.getOnDescriptionItemClickListener();
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        super.onApiAvailable(api);
        handleDescriptionListAutopopup();
    }

    private void handleDescriptionListAutopopup() {
        // Only an empty description is reset: writing "" back runs the field's text-change
        // listeners again, while text the user typed is left alone. This runs after the base
        // onApiAvailable.
        if (mDescription.getText().toString().length() == 0) {
            mDescription.setText("");
        }
    }

    @Override
    protected void onEntryTypeSelected() {
        super.onEntryTypeSelected();

        mDescription.requestFocus();
    }

    @Override
    protected void setupPriceFromHit(ReceiptEntrySearchSet.SearchHit hit) {
        String msrp = hit.msrp;
        // Only a positive number is copied, verbatim, so "12.50" stays "12.50". An MSRP of "0", a
        // negative value, or an unparsable or null string leaves the price field unchanged. Parse
        // failures go to RB.exc with a tag naming this check.
        try {
            double parsed = Double.parseDouble(msrp);
            if (parsed > 0) {
                mPrice.setText(msrp);
            }
        } catch (Exception e) {
            RB.exc(e, "ReceiptEntryEquipmentActivity.msrp check");
        }
    }

    @Override
    protected boolean lockFialedsAfterSet() {
        return false;
    }
}
