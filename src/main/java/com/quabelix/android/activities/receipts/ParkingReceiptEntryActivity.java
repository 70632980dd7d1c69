/*
 * Parking receipt entry screen on ReceiptEntryActivity. It reuses the description field for the
 * city, hides the quantity, code, refund and supplier widgets, and books every receipt to the
 * supplier item named "!OTHER". Validation adds a price cap that is checked after the base checks
 * pass.
 */
package com.quabelix.android.activities.receipts;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.quabelix.android.R;
import com.quabelix.android.data.LabeledID;
import com.quabelix.android.data.Money;

import java.math.BigDecimal;
import java.util.List;

public class ParkingReceiptEntryActivity extends ReceiptEntryActivity {

    /**
     * Upper price limit for one parking bill, compared in isInvalidForm.
     */
    private static Money MAX_BILL_AMOUNT = new Money(BigDecimal.valueOf(100.0));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuantitySection.setVisibility(View.GONE);
        // Quantity is hidden but fixed at 1.
        mQuantity.setText("1");

        // Turns off mAllowEmptyDescription for the city field.
        mAllowEmptyDescription = false;

        mCodeSection.setVisibility(View.GONE);
        mRefund.setVisibility(View.GONE);
        mDescription.setHint(R.string.parking_bill_city);
        mDescriptionTitle.setText(R.string.parking_bill_city);
        mDescriptionSection.setVisibility(View.VISIBLE);

        mSuppliersSpinner.setVisibility(View.GONE);
        mSuppliersSpinnerTitle.setVisibility(View.GONE);
        mSuppliersSpinnerTitle.setText(R.string.parking_vendor);
        mSuppliersSpinner.setPopupTitle(R.string.please_select_parking_vendor);
        mSuppliersSpinner.setPopupHint(R.string.filter_parking_vendors_hint);


        // Image capture starts for every new entry, but not when editing or restoring saved state.
        if (null == mEditedEntryId && null == savedInstanceState){
            startImageCapture();
        }
    }

    @Override
    protected boolean isPurchaseOrderRequired() {
        return false;
    }

    @Override
    protected int getSelectedSupplierId(Spinner suppliersSpinner) {
        // Ignores the spinner argument and scans every adapter item, keeping the ID of the last
        // one named "!OTHER". Returns -1 when no such item exists.
        int supplierId = -1;

        List<LabeledID> supplierList = suppliersAdapter.getItems();
        for (int i = 0; i < supplierList.size(); i++) {
            LabeledID item = supplierList.get(i);

            if (item.getName().equals("!OTHER")) {
                supplierId = item.getID();
            }
        }

        return supplierId;
    }

    @Override
    protected String getSelectedSupplierName(Spinner suppliersSpinner) {
        return "OTHER";
    }

    @Override
    protected boolean isInvalidForm(){
        // The price cap is checked only after the base validation finds nothing wrong. The price
        // text is then parsed into Money; if gt against MAX_BILL_AMOUNT is true, the price field
        // is flagged and true (invalid) is returned.
        boolean basicFormResult = super.isInvalidForm();

        if (!basicFormResult){
            Money amountToCheck = new Money(mPrice.getText().toString());
            if (amountToCheck.gt(MAX_BILL_AMOUNT)){
                setEditTextFieldError(R.string.parking_bill_price_to_big, mPrice);
                return true;
            }
            return false;
        }

        return basicFormResult;
    }
}
