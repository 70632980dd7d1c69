/*
 * Fuel receipt entry screen built on ReceiptEntryActivity. onCreate hides the quantity, code,
 * date, PO-validation, supplier and refund widgets, turns the description field into an odometer
 * reading and fixes the entry type to "Receipt". For CLM clients it also shows a vehicle picker:
 * onApiAvailable requests the vehicle list, onServerResponse fills the spinner on the UI thread,
 * isInvalidForm refuses the placeholder vehicle and onBuildBillDescription appends the chosen
 * vehicle's name. Saving goes through addReceipt as a misc expense receipt in the FUEL section.
 */
package com.quabelix.android.activities.receipts;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.quabelix.android.ClientUtils;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.VehicleDialogFactory;
import com.quabelix.android.data.LabeledID;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerTalk;
import com.quabelix.android.widgets.SpinnerEx;

public class FuelReceiptActivity extends ReceiptEntryActivity {

    /**
     * Filled from the server's vehicle list and read only for CLM clients.
     */
    private SpinnerEx vehicleSpinner;
    /**
     * Holds the last successful GET_VEHICLES reply. The UI-thread runnable reads this field when
     * it runs, not when it was posted.
     */
    private ServerTalk.VehiclesResponse vehiclesResponse;
    /**
     * Wraps the vehicle spinner. It is made visible only for CLM clients; otherwise its visibility
     * stays as the layout sets it.
     */
    private View vehicelSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup, including one from the base onCreate, is passed to RB.exc
        // instead of propagating, so the activity may be left partly set up.
        try {
            super.onCreate(savedInstanceState);

            vehicelSection = findViewById(R.id.rcpt_new_entry_vehicle_section);
            vehicleSpinner = (SpinnerEx) findViewById(R.id.rcpt_new_entry_vehicle);
            if (ClientUtils.isClmClient()) {
                vehicelSection.setVisibility(View.VISIBLE);
            }

            mQuantitySection.setVisibility(View.GONE);
            mCodeSection.setVisibility(View.GONE);
            mDateSection.setVisibility(View.GONE);
            mPoValidationSection.setVisibility(View.GONE);
            mSuppliersSpinner.setVisibility(View.GONE);
            mSuppliersSpinnerTitle.setVisibility(View.GONE);
            mRefund.setVisibility(View.GONE);

            mReceiptSection = Receipt.Section.FUEL;
            // The camera opens straight away only for a brand-new entry. It does not open when
            // editing (mEditedEntryId is set) or when the activity is restored from saved state,
            // so a rotation does not relaunch capture.
            if (null == savedInstanceState && null == mEditedEntryId){
                startImageCapture();
            }

            // Quantity is hidden but still fixed at 1, so any code reading the field sees one
            // unit.
            mQuantity.setText("1");

            mDescriptionTitle.setText(R.string.fuel_bill_odometer_title);
            mDescription.setHint(R.string.fuel_bill_odometer_hint);

            // The entry type is fixed here because showEntryTypeSelection is overridden to never
            // ask.
            mSelectedEntryType = "Receipt";
        } catch (Exception e) {
            RB.exc(e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        GuiUtils.dismissSafe(mProgressDialog);
    }

    @Override
    protected void showEntryTypeSelection(Receipt selectedReceipt, boolean restoreAfterImageCapture) {
        //override not to show dialog.
        mSelectedEntryType = "Receipt";
        return;
    }

    @Override
    protected boolean isInvalidForm() {
        // Checks run in order and stop at the first failure: odometer description, then signed
        // price, then (CLM only) the vehicle choice. A null vehicle selection passes; only the
        // UNSELECTED_VEHICLE_ID placeholder blocks saving. Each failure marks its field or shows a
        // toast and returns true, meaning the form is invalid.
        if (!checkDescription()) {
            setEditTextFieldError(R.string.fuel_bill_enter_odometer_description, mDescription);
            return true;
        } else if (!checkPriceSigned()) {
            setEditTextFieldError(R.string.enter_valid_price_error, mPrice);
            return true;
        } else if (ClientUtils.isClmClient() && (vehicleSpinner.getSelectedItem() != null) &&
                ((LabeledID) vehicleSpinner.getSelectedItem()).getID() == VehicleDialogFactory.UNSELECTED_VEHICLE_ID.intValue()) {
            GuiUtils.showCustomToast(this, getString(R.string.please_select_vehicle), Toast.LENGTH_LONG);
            return true;
        }

        return false;
    }

    @Override
    protected boolean isPurchaseOrderRequired() {
        return false;
    }

    @Override
    protected void onBuildBillDescription(StringBuilder billDescription) {
        super.onBuildBillDescription(billDescription);

        if (ClientUtils.isClmClient()) {
            LabeledID item = (LabeledID) vehicleSpinner.getSelectedItem();

            // For a selected vehicle named "Van 3" this appends " Vehicle: Van 3". Nothing is
            // appended when the spinner is empty or still on the placeholder.
            if (item != null && item.getID() != VehicleDialogFactory.UNSELECTED_VEHICLE_ID.intValue()) {
                billDescription.append(" Vehicle: ").append(item.getName());
            }
        }
    }

    @Override
    protected void addReceipt(String description) {
        // The description argument is not sent. The server receives an empty description, the
        // selected date, the supplier id and the FUEL section code.
        getApi().addMiscExpenseReceipt(this, mSelectedDate, "" /* no description */,
                getSelectedSupplierId(), Receipt.Section.FUEL.section);
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        // Vehicles are requested only for CLM clients, and the reply comes back through
        // onServerResponse.
        if (api != null && ClientUtils.isClmClient()) {
            api.requestVehicleList(this);
        }
    }

    @Override
    public void onServerResponse(ServerTalk.WebApiMethod method, boolean isSuccessful, ServerTalk.ResponseContent responseContent) {
        // Failures, other methods and non-CLM clients go to the base handler. Only a successful
        // GET_VEHICLES reply for a CLM client is handled here.
        if (!isSuccessful || method != ServerTalk.WebApiMethod.GET_VEHICLES || !ClientUtils.isClmClient()) {
            super.onServerResponse(method, isSuccessful, responseContent);
        } else {
            vehiclesResponse = (ServerTalk.VehiclesResponse) responseContent;

            // Spinner work is posted with runOnUiThread, which runs it at once when already on the
            // UI thread. It is skipped if the activity is finishing by the time it runs.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (!isFinishing()) {
                        VehicleDialogFactory.setUpVehicleSpinner(vehiclesResponse.getVehicles(),
                                    VehicleDialogFactory.getDefaultChosenVehicle(), vehicleSpinner);
                    }
                }
            });
        }
    }
}
