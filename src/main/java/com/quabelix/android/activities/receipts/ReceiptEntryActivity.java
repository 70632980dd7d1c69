/*
 * Collects one bill entry (price, quantity, description, item code, supplier and an optional
 * purchase-order entry) and sends it to the server through the API. onCreate picks one of three
 * modes from the launching intent: editing a passed entry, appending to a receipt given by id, or
 * creating a new receipt before its first entry. Server calls return asynchronously to
 * onServerResponse, which dispatches on the API method; an add-receipt reply stores the new bill
 * id and either re-enters saveEntry or, in full receipt mode, uploads the photos and posts a tax
 * line. Full receipt mode starts with a photo capture and then a tax/total dialog, and it keeps
 * adding entries until their running sum equals the typed total. Chained dialogs choose the entry
 * type and the target receipt, and fields such as mSelectedEntryType, mSelectedReceiptId and the
 * Money totals carry state between the dialogs and the responses.
 */
package com.quabelix.android.activities.receipts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quabelix.android.ClientUtils;
import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.activities.GridImageAdapter;
import com.quabelix.android.activities.GridPhotosActivity;
import com.quabelix.android.activities.SimpleLabelIdRenderer;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.data.LabeledID;
import com.quabelix.android.data.Money;
import com.quabelix.android.data.PurchaseOrder;
import com.quabelix.android.data.PurchaseOrderEntry;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.ReceiptEntry;
import com.quabelix.android.data.ReceiptEntrySearchSet;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.data.visual.ReceiptEntryDescriptionSearchAdapter;
import com.quabelix.android.data.visual.ReceiptEntrySearchAdapter;
import com.quabelix.android.data.visual.VisualDate;
import com.quabelix.android.fragments.DateTimePickerFragment;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.helpers.ViewHelper;
import com.quabelix.android.services.FileUploadRequest;
import com.quabelix.android.services.PhotoType;
import com.quabelix.android.services.ServerTalk;
import com.quabelix.android.widgets.AspectRatioImageView;
import com.quabelix.android.widgets.EmptyAutocomplete;
import com.quabelix.android.widgets.FileAccessUtils;
import com.quabelix.android.widgets.SpinnerEx;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptEntryActivity extends ApiConnectedActivity implements
        DateTimePickerFragment.OnDateTimeChangeListener {
    /**
     * Request code for the photo capture started by startImageCapture; onActivityResult only acts
     * on results that carry this code.
     */
    public static final int CAPTURE_RECEIPT_PHOTO = 1;
    private static final String TAG = "ReceiptEntryActivity";
    /**
     * Intent extra keys written by the static factory methods and read back in onCreate; each is
     * prefixed with the application package.
     */
    protected static final String KEY_INT_SECTION = MyApplication.APP_PACKAGE + ".section";
    protected static final String KEY_INT_LP_WO_ID = MyApplication.APP_PACKAGE + ".lp_wo_id";
    protected static final String KEY_INT_WORK_ORDER_ID = MyApplication.APP_PACKAGE + ".wo_id";
    protected static final String KEY_INT_RECEIPT_ID = MyApplication.APP_PACKAGE + ".receipt_id";
    protected static final String KEY_RECEIPT_LIST = MyApplication.APP_PACKAGE + ".receipt_list";
    protected static final String KEY_SERVER_ENUM_SET = MyApplication.APP_PACKAGE + ".server_enum_set";
    protected static final String KEY_RECEIPT_ENTRY = MyApplication.APP_PACKAGE + ".receipt_entry";
    public static final String KEY_SUPPLIER_ID = MyApplication.APP_PACKAGE + ".supplier_id";
    public static final String KEY_MISC_EXPENSE = MyApplication.APP_PACKAGE + ".misc_expense";
    private static final String PO_ENTRY_TYPE = "P.O.";
    /**
     * Unsigned amount: optional digits, then either a dot with one or two decimals or at least one
     * more digit. "12", "12.5", ".5" and "12.34" match, while "", "12.", "12.345" and "-3" do not.
     */
    private static final Pattern mPricePattern = Pattern.compile("^[0-9]*((\\.[0-9]{1,2})|([0-9]+))$");
    /**
     * Same shape with an optional leading minus, so "-12.50" matches; used for the entry price,
     * which may be negative.
     */
    private static final Pattern mSignedPricePattern = Pattern.compile("^-?[0-9]*((\\.[0-9]{1,2})|([0-9]+))$");
    private static final String RECEIPT_ENTRY_SET = "Receipt";
    /**
     * Entry type names compared with mSelectedEntryType; truck stock and office stock entries need
     * neither a supplier (checkSuppliers) nor a purchase order (isPurchaseOrderRequired).
     */
    private static final String TRUCK_STOCK_ENTRY_SET = "Truck Stock";
    private static final String OFFICE_STOCK_ENTRY_TYPE = "Office Stock";
    private static final String PO_ENTRY_SET = "P.O.";
    /**
     * Bundle keys for state that onSaveInstanceState writes and onCreate reads back after a
     * recreation.
     */
    private static final String STATE_PRIME_CAPTURE_DONE = "state.prime_capture_done";
    private static final String STATE_FULL_RECEIPT_MODE = "state.full_receipt_mode";
    private static final String KEY_STRING_SELECTED_ENTRY_TYPE = "key.string.selected_entry_type";
    private static final String STATE_ACTIVITY_ID = "state.activity_id";
    private static final String STATE_DATE = "state.activity_date";
    private static final String KEY_PURCHASE_ORDER = "KEY_PURCHASE_ORDER";
    /**
     * Entry type name that triggers full receipt mode. It is forced for PO and parking sections
     * with no receipt yet, and for misc and fuel launches.
     */
    protected static final String RECEIPT_ENTRY_TYPE = "Receipt";
    private AspectRatioImageView mReceiptImage;
    /**
     * Client-wide switch, read once in onCreate; isPurchaseOrderRequired combines it with a
     * per-bill rule.
     */
    private boolean isPurchaseOrderRequiredForClient;
    /**
     * Set once a search hit fills the fields. It lets isInvalidForm accept an empty description,
     * and it tells the search callback to clear the filled fields when a later search finds
     * nothing.
     */
    protected boolean mAllowEmptyDescription = false;
    protected View mCodeSection;
    protected View mDateSection;
    protected View mDescriptionSection;
    protected View mQuantitySection;
    protected View mPoValidationSection;
    protected EditText mQuantity;
    protected EditText mPrice;
    protected AutoCompleteTextView mDescription;
    protected TextView mDescriptionTitle;
    protected EditText mPoValidationReason;
    protected SpinnerEx mSuppliersSpinner;
    private Spinner mPurchaseOrderEntrySpinner;
    private TextView mPurchaseOrdersSpinnerTitle;
    protected TextView mSuppliersSpinnerTitle;
    /**
     * Non-null only in edit mode, where it is set from the passed entry; saveEntry, onApiAvailable
     * and isPurchaseOrderRequired branch on it.
     */
    protected Integer mEditedEntryId;
    /**
     * Item id of the edited entry; obtainItemId sends it back when the item code text was typed
     * rather than picked.
     */
    private Integer mEditedItemId;
    /**
     * Target bill id. It stays null until append mode, a receipt choice or the add-receipt
     * response sets it, and saveEntry creates a receipt first while it is null.
     */
    protected Integer mSelectedReceiptId;
    /**
     * Item id and code of the last picked search hit; they are preferred over the typed code
     * unless the text was changed afterwards.
     */
    private Integer mSelectedItemCodeId;
    private String mSelectedItemCodeValue;
    /**
     * Read from the "is_final" extra; in edit mode a final entry gets its whole entry form
     * disabled.
     */
    private boolean mIsFinal = false;
    /**
     * Sent when a receipt is created; -1 when the intent lacks the extra, as in the misc and fuel
     * launches.
     */
    protected int mLinkPersonWorkOrderId;
    private AutoCompleteTextView mItemCode;
    private Button mClearCode;
    private Button mClearDescription;
    private ReceiptEntrySearchAdapter mSearchAdapter;
    private ReceiptEntrySearchAdapter mSearchDescriptionAdapter;
    protected Receipt.Section mReceiptSection;
    protected String mSelectedEntryType;
    /**
     * Last hit applied to the fields; userFilledItemCode compares the current item code text with
     * its code.
     */
    private ReceiptEntrySearchSet.SearchHit mLastPickedHit;
    protected ObjectAdapter<LabeledID> suppliersAdapter;
    protected ObjectAdapter<PurchaseOrder> purchaseOrdersAdapter;
    protected ObjectAdapter<PurchaseOrderEntry> purchaseOrderEntriesAdapter;
    /**
     * Set when the purchase orders response holds no orders, checked before the placeholder row is
     * inserted; with a required PO it leads to a dialog that finishes the activity.
     */
    private boolean noPurchaseOrders = false;
    /**
     * Existing receipts of the section, offered by the New/Existing dialog; when the list is null
     * or empty, mNoReceiptsForSection skips that dialog.
     */
    private ArrayList<Receipt> mReceiptsForSection;
    private boolean mNoReceiptsForSection;
    protected ProgressDialog mProgressDialog;
    /**
     * Entry type names and their numeric values, filtered to the current section; in append mode
     * it is replaced by the set that comes with the receipts list response.
     */
    private ServerEnumSet mEntryTypesSet;
    /**
     * Random UUID that is saved and restored with the instance state, so it stays the same across
     * recreations of the activity.
     */
    private String mActivityId;
    /**
     * Purchase-order entry id of the edited entry. It selects the matching spinner row when the
     * entries arrive, and a non-empty value makes a PO required in edit mode.
     */
    private String mSavedPurchaseOrderId;
    /**
     * Bill date sent when a receipt is created; the date picker callback replaces it, and it is
     * saved as a millisecond value.
     */
    protected VisualDate mSelectedDate = new VisualDate();
    private int mWorkOrderId;
    private String mSuplierPersonalId;
    /**
     * True for the misc expense and fuel launches; it forces the Receipt entry type and creates
     * the receipt through addMiscExpenseReceipt.
     */
    private boolean mMiscExpenseMode = false;
    /**
     * Full receipt mode amounts: the tax and total typed in the dialog, and the running sum of
     * entry totals reported by the server; the receipt is complete when the running sum equals the
     * total.
     */
    protected Money mReceiptTaxF = new Money("0.00");
    protected Money mReceiptTotalF = new Money("0.00");
    protected Money mCurrentTotalF = new Money("0.00");
    /**
     * Progress toast currently shown; it is dismissed before a new one is shown, so only one stays
     * on screen.
     */
    protected SuperActivityToast mSuperTost;
    /**
     * Purchase order chosen or typed in the tax dialog, or passed in for editing; null when none
     * was given.
     */
    protected String mPurchaseOrderNumber;
    /**
     * Photos returned by the capture activity; they are uploaded once the receipt exists and
     * deleted from the device when the activity finishes.
     */
    protected ArrayList<Uri> mImageUris = null;
    /**
     * True when the activity was launched with a receipt id; the receipts list is then requested
     * to learn the section and entry types.
     */
    private boolean mAppendMode;
    /**
     * Set by onFullReceiptMode and kept across recreation; entries then accumulate toward
     * mReceiptTotalF, and obtainItemId always uses the picked hit's id.
     */
    protected boolean mFullReceiptMode = false;
    /**
     * Guards the first photo capture; because the flag is restored after recreation, a recreated
     * activity does not start the camera again.
     */
    private boolean mIsPrimeCaptureDone;
    private TextView mTotalCurrent;
    private TextView mSupplierCurrent;

    private ScrollView mScrollView;
    protected GridView mGridView;

    private ImageView mPlus;
    private ImageView mMinus;

    protected CheckBox mRefund;
    private View mEntryWrapper;

    /**
     * Set when the photo returns before the suppliers list has arrived; the suppliers response
     * then opens the tax/total dialog, since that dialog needs the suppliers adapter.
     */
    private boolean mPendingShowTaxTotalDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; a change to the preference while this screen is open is not seen.
        isPurchaseOrderRequiredForClient = MyApplication.appPreferences.isPurchaseOrderRequiredOnBills();
        try {
            // Re-attaches any toast that onSaveInstanceState stored before a recreation.
            SuperActivityToast.onRestoreState(this, savedInstanceState);
        } catch (Exception ex) {
            // Ignore - nothing to do if the toast could not be restored.
        }

        setContentView(R.layout.activity_new_entry);

        mScrollView = (ScrollView) this.findViewById(R.id.rcp_scroll);
        mQuantitySection = findViewById(R.id.rcpt_entry_quantity_section);
        mCodeSection = findViewById(R.id.rcpt_entry_item_code_section);
        mDateSection = findViewById(R.id.rcpt_section_date);
        mDescriptionSection = findViewById(R.id.rcpt_entry_description_section);
        mPoValidationSection = findViewById(R.id.rcpt_entry_po_validation_section);
        mGridView = (GridView) findViewById(R.id.rcpt_image_gallery);

        mPoValidationReason = (EditText) findViewById(R.id.rcpt_entry_po_validation_edit);
        mQuantity = (EditText) findViewById(R.id.rcpt_nentry_edittext_quantity);
        mPrice = (EditText) findViewById(R.id.rcpt_nentry_edittext_price);
        mDescriptionTitle = (TextView) findViewById(R.id.rcpt_nentry_editbox_description_title);
        mDescription = (EmptyAutocomplete) findViewById(R.id.rcpt_nentry_editbox_description);
        // Description suggestions start after two typed characters.
        mDescription.setThreshold(2);
        mItemCode = (AutoCompleteTextView) findViewById(R.id.rcpt_nentry_edittext_item_code);
        mSuppliersSpinner = (SpinnerEx) findViewById(R.id.rcpt_new_entry_suppliers);
        mSuppliersSpinnerTitle = (TextView) findViewById(R.id.rcpt_new_entry_suppliers_title);
        mSupplierCurrent = (TextView) findViewById(R.id.rcp_picked_supplier_current);
        mPurchaseOrderEntrySpinner = (Spinner) findViewById(R.id.rcpt_new_entry_purchase_orders);
        mPurchaseOrdersSpinnerTitle = (TextView) findViewById(R.id.rcpt_new_entry_purchase_orders_title);
        mTotalCurrent = (TextView) findViewById(R.id.rcp_total_current);
        mReceiptImage = (AspectRatioImageView) findViewById(R.id.rcpt_image);
        mPlus = (ImageView) findViewById(R.id.rcpt_quantity_plus);
        mMinus = (ImageView) findViewById(R.id.rcpt_quantity_minus);
        mClearCode = (Button) findViewById(R.id.rcpt_clear_code);
        mClearDescription = (Button) findViewById(R.id.rcpt_clear_description);
        mRefund = (CheckBox) findViewById(R.id.rcpt_return);
        mEntryWrapper = findViewById(R.id.EntryWrapper);

        // Both icons share one listener type, which tells them apart by view id.
        mPlus.setOnClickListener(getPlusMinusOnCLickListener());
        mMinus.setOnClickListener(getPlusMinusOnCLickListener());
        mItemCode.setOnItemClickListener(getOnCodeItemClickListener());
        mDescription.setOnItemClickListener(getOnDescriptionItemClickListener());
        mClearCode.setOnClickListener(getSearchRelatedFieldsClearListener());
        mClearDescription.setOnClickListener(getSearchRelatedFieldsClearListener());

        // Quantity gets the initial focus so that typing starts there; the other inputs give
        // theirs up.
        mQuantity.requestFocus();
        mPrice.clearFocus();
        mDescription.clearFocus();
        mItemCode.clearFocus();

        Intent cameFrom = getIntent();
        Bundle viewState = savedInstanceState;
        ReceiptEntry entry = cameFrom.getParcelableExtra(KEY_RECEIPT_ENTRY);
        mIsFinal = cameFrom.getBooleanExtra("is_final", false);
        // On a first start there is no saved state, so the entry type is unset, both mode flags
        // are false and the date is now; after a recreation all of these come from
        // onSaveInstanceState.
        mSelectedEntryType = viewState != null ? viewState.getString(KEY_STRING_SELECTED_ENTRY_TYPE) : null;
        mIsPrimeCaptureDone = viewState != null && viewState.getBoolean(STATE_PRIME_CAPTURE_DONE);
        mFullReceiptMode = viewState != null && viewState.getBoolean(STATE_FULL_RECEIPT_MODE);
        mSelectedDate = viewState != null ? new VisualDate(viewState.getLong(STATE_DATE)) : new VisualDate();
        mActivityId = viewState != null ? viewState.getString(STATE_ACTIVITY_ID) : null;
        // A new UUID is made only when none was restored, so the id survives recreation.
        if (mActivityId == null) {
            mActivityId = UUID.randomUUID().toString();
        }
        mPurchaseOrderNumber = cameFrom.getStringExtra(KEY_PURCHASE_ORDER);

        // The mode comes from the extras: no entry with a receipt id means append, no entry and no
        // id means a new receipt, and a passed entry means edit.
        if (null == entry) {
            int receiptId = cameFrom.getIntExtra(KEY_INT_RECEIPT_ID, -1);
            if (receiptId != -1) {
                // Append mode: entries are added to the given receipt.
                mAppendMode = true;
                mSelectedReceiptId = receiptId;
                // The section travels as an enum ordinal and defaults to OTHER when absent, as in
                // the misc expense intent, which sets no section.
                mReceiptSection = Receipt.Section.values()[cameFrom.getIntExtra(KEY_INT_SECTION,
                        Receipt.Section.OTHER.ordinal())];
                mEntryTypesSet = cameFrom.getParcelableExtra(KEY_SERVER_ENUM_SET);
                // Narrows the entry types to those valid for this section, so later type dialogs
                // only list these.
                mEntryTypesSet.filterBySection(mReceiptSection);
            } else {
                mReceiptSection = Receipt.Section.values()[cameFrom.getIntExtra(KEY_INT_SECTION,
                        Receipt.Section.OTHER.ordinal())];
                // New receipt mode.
                mReceiptsForSection = cameFrom.getParcelableArrayListExtra(KEY_RECEIPT_LIST);
                mEntryTypesSet = cameFrom.getParcelableExtra(KEY_SERVER_ENUM_SET);
                // True both for a missing list and an empty one; showNewOrExistingChooseDialog
                // then skips straight to a new receipt.
                mNoReceiptsForSection = mReceiptsForSection == null || mReceiptsForSection.isEmpty();
                mLinkPersonWorkOrderId = cameFrom.getIntExtra(KEY_INT_LP_WO_ID, -1);
                mWorkOrderId = cameFrom.getIntExtra(KEY_INT_WORK_ORDER_ID, -1);
                mEntryTypesSet.filterBySection(mReceiptSection);
                // Supplier to preselect once the suppliers list arrives; null when the caller gave
                // none.
                mSuplierPersonalId = cameFrom.getStringExtra(KEY_SUPPLIER_ID);
                mMiscExpenseMode = cameFrom.getBooleanExtra(KEY_MISC_EXPENSE, false);
            }
        } else {
            // A final entry is view-only: the wrapper is disabled and focus and the keyboard are
            // taken away.
            if (mIsFinal) {
                ViewHelper.disableView(mEntryWrapper);

                mQuantity.clearFocus();
                mItemCode.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromInputMethod(mItemCode.getWindowToken(), 0);
            }
            // Edit mode fills the fields and also reads the section, supplier and PO entry id from
            // the entry and intent.
            setFieldsFromEntry(cameFrom, entry);
        }

        // Runs before the entry type is known; for a new entry a null type counts as needing a PO
        // when the client requires one, and onEntryTypeSelected runs this again.
        invalidatePurchaseOrderVisibility();
        // Stays up until the first server response, since onServerResponse dismisses
        // mProgressDialog before anything else.
        showProgress();
        mDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Opens the suggestion list as soon as the field gains focus, without waiting
                    // for typing.
                    mDescription.showDropDown();
                }
            }
        });

        // The wrapper's background turns grey while the refund box is checked.
        mRefund.setOnCheckedChangeListener(getOnRefundCheckListener(mEntryWrapper));
    }

    /**
     * Shows or hides the PO entry spinner and its title; it is called again after the entry type
     * changes, because the requirement depends on the type.
     */
    private void invalidatePurchaseOrderVisibility() {
        if (isPurchaseOrderRequired()) {
            mPurchaseOrderEntrySpinner.setVisibility(View.VISIBLE);
            mPurchaseOrdersSpinnerTitle.setVisibility(View.VISIBLE);
        } else {
            mPurchaseOrderEntrySpinner.setVisibility(View.GONE);
            mPurchaseOrdersSpinnerTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate; the date is stored as its millisecond
        // value.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_STRING_SELECTED_ENTRY_TYPE, mSelectedEntryType);
        outState.putBoolean(STATE_PRIME_CAPTURE_DONE, mIsPrimeCaptureDone);
        outState.putBoolean(STATE_FULL_RECEIPT_MODE, mFullReceiptMode);
        outState.putString(STATE_ACTIVITY_ID, mActivityId);
        outState.putLong(STATE_DATE, mSelectedDate.getTime());
        try {
            SuperActivityToast.onSaveState(outState);
        } catch (Exception ex) {
            // Ignore - nothing to do if the toast could not be saved.
        }
    }

    /**
     * Builds a listener that greys the given view while checked and clears the background
     * otherwise; it serves both the main entry wrapper and the tax dialog's view.
     */
    private CompoundButton.OnCheckedChangeListener getOnRefundCheckListener(final View wrapper) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final int background = isChecked ? getResources().getColor(R.color.ui_gray_list_bg) : Color.TRANSPARENT;
                wrapper.setBackgroundColor(background);
            }
        };
    }

    /**
     * Copies the edited entry into the form. The section is read here because edit mode skips the
     * other onCreate branches, and the supplier and PO entry ids are kept until their lists
     * arrive.
     */
    private void setFieldsFromEntry(Intent data, ReceiptEntry entry) {
        mEditedEntryId = entry.getEntryId();
        mPrice.setText(entry.getPrice().toPlainString());
        mQuantity.setText(String.valueOf(entry.getQuantity()));
        // The text is unescaped for display, so "&amp;" shows as "&".
        mDescription.setText(StringEscapeUtils.unescapeXml(entry.getDescription()));
        mReceiptSection = Receipt.Section.values()[data.getIntExtra(KEY_INT_SECTION,
                Receipt.Section.OTHER.ordinal())];
        mSuplierPersonalId = entry.getSupplierPersonId();
        mSavedPurchaseOrderId = entry.getPurchaseOrderEntryId();
        setItemCode(entry);
    }

    /**
     * Shows the stored code unless it is empty or "0"; then a positive item id is shown instead.
     * For example, code "0" with id 57 shows "57", and code "0" with id 0 leaves the field empty;
     * the id is always kept.
     */
    private void setItemCode(ReceiptEntry entry) {

        int itemId = entry.getItemId();
        String itemCode = entry.getItemCode();

        if (itemCode.length() > 0 && !"0".equals(itemCode)) {
            mItemCode.setText(itemCode);
        } else {
            if (itemId > 0) {
                itemCode = String.valueOf(itemId);
                mItemCode.setText(itemCode);
            }
        }

        mEditedItemId = itemId;
    }

    /**
     * Routes the layout's cancel and save buttons; cancel asks before leaving.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.rcpt_nentry_button_cancel:
                showExitDialog();
                break;

            case R.id.rcpt_nentry_button_save:
                onSaveButtonClick();
                break;
        }
    }

    /**
     * Validation runs first, and the saving progress dialog appears only when the form is valid.
     */
    private void onSaveButtonClick() {
        if (isInvalidForm()) {
            return;
        }

        mProgressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.saving_new_entry), true, false);
        saveEntry();
    }

    /**
     * Returns true when the form must not be sent. Checks run in the order supplier, quantity,
     * description, price and purchase order, and the first failure marks its field or shows a
     * toast.
     */
    protected boolean isInvalidForm() {

        if (!checkSuppliers()) {
            showNewToastInsensitive(getResources().getString(
                    R.string.please_select_supplier));
            return true;
        } else if (!checkQuantity()) {
            setEditTextFieldError(R.string.enter_valid_amount,
                    mQuantity);
            return true;
        } else if (!checkDescription() && !mAllowEmptyDescription) {
            setEditTextFieldError(R.string.enter_description,
                    mDescription);
            return true;
        } else if (!checkPriceSigned()) {
            setEditTextFieldError(R.string.enter_valid_price_error,
                    mPrice);
            return true;
        } else if (isPurchaseOrderRequired()) {
            StringBuilder messageBuilder = new StringBuilder();
            boolean error = false;
            String message;
            if (!checkPurchaseOrderEntry()) {
                showNewToastInsensitive(getResources().getString(
                        R.string.please_select_purchase_order));
                return true;
            } else {
                PurchaseOrderEntry poEntry = getPurchaseOrderEntry();
                // Both mismatch messages are collected into one error text, e.g. "Expected
                // quantity: 5 vs 7" and the price message on the next line.
                message = validateQuantity(poEntry);
                if (!TextUtils.isEmpty(message)) {
                    messageBuilder.append(message);
                    error = true;
                }
                message = validatePrice(poEntry);
                if (!TextUtils.isEmpty(message)) {
                    if (error) {
                        messageBuilder.append("\n");
                    }
                    messageBuilder.append(message);
                    error = true;
                }
                // Any mismatch opens the reason section, and the error is attached to the reason
                // field only while that field is empty.
                if (error) {
                    mPoValidationSection.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(mPoValidationReason.getText())) {
                        setEditTextFieldError(messageBuilder.toString(), mPoValidationReason);
                    }
                } else {
                    mPoValidationSection.setVisibility(View.GONE);
                }
                // A written reason overrides the mismatch, so the form passes and
                // onBuildBillDescription appends the reason to the description.
                if (error && !TextUtils.isEmpty(mPoValidationReason.getText())) {
                    error = false;
                }
                return error;
            }
        } else {
            return false;
        }
    }

    /**
     * Shows the message on the field, hides the keyboard and focuses the field so the error popup
     * is visible.
     */
    protected void setEditTextFieldError(int stringRes, EditText field) {
        setEditTextFieldError(getString(stringRes), field);
    }

    private void setEditTextFieldError(String message, EditText field) {
        field.setError(message);
        hideKeyboard(field);
        field.requestFocus();
    }

    /**
     * Applies the picked item code suggestion; a null hit at that position is ignored.
     */
    private AdapterView.OnItemClickListener getOnCodeItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                ReceiptEntrySearchSet.SearchHit hit = mSearchAdapter.getItemAt(position);
                if (null != hit) {
                    setupHitData(hit);
                }
            }
        };
    }

    /**
     * Same as the item code listener but reads the description adapter; protected so that
     * subclasses can supply their own.
     */
    protected AdapterView.OnItemClickListener getOnDescriptionItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                ReceiptEntrySearchSet.SearchHit hit = mSearchDescriptionAdapter.getItemAt(position);
                if (null != hit) {
                    setupHitData(hit);
                }
            }
        };
    }

    /**
     * Fills the fields from the hit and records its code and id for obtainItemCode and
     * obtainItemId, then locks the search fields when lockFialedsAfterSet allows it.
     */
    private void setupHitData(ReceiptEntrySearchSet.SearchHit hit) {

        setAutocompletes(hit);

        mSelectedItemCodeId = hit.itemCodeId;
        mSelectedItemCodeValue = hit.itemCode;

        // Receipt-type entries keep the typed price; other types take the price from the hit.
        if (!isReceiptType()) {
            setupPriceFromHit(hit);
        }

        if (lockFialedsAfterSet()) {
            setSearchRelatedFieldsEnabled(false);
        }
        mLastPickedHit = hit;
        mAllowEmptyDescription = true;
    }

    /**
     * The hit's msrp string is put into the price field as it is; subclasses may override this.
     */
    protected void setupPriceFromHit(ReceiptEntrySearchSet.SearchHit hit) {
        String price = hit.msrp;
        mPrice.setText(price);
    }

    /**
     * For Receipt-type entries the price is left alone, so it stays editable while the item fields
     * are locked.
     */
    protected void setSearchRelatedFieldsEnabled(boolean isEnabled) {
        mItemCode.setEnabled(isEnabled);
        if (!isReceiptType()) {
            mPrice.setEnabled(isEnabled);
        }
        mDescription.setEnabled(isEnabled);
    }

    protected void setAutocompletes(ReceiptEntrySearchSet.SearchHit hit) {
        // Adapters are detached so that setting the text does not trigger a new search.
        mDescription.setAdapter(null);
        mItemCode.setAdapter(null);
        // Hit texts are unescaped for display in the same way as an edited entry's description.
        String descr = StringEscapeUtils.unescapeXml(hit.description);
        String itemCode = StringEscapeUtils.unescapeXml(hit.itemCode);
        mDescription.setText(descr);
        mItemCode.setText(itemCode);
        mDescription.setAdapter(mSearchDescriptionAdapter);
        mItemCode.setAdapter(mSearchAdapter);
        // Clears any "enter description" error left from an earlier failed save.
        mDescription.setError(null);
    }

    /**
     * The dialog reference replaces mProgressDialog, so the next dismiss affects only this one.
     */
    private void showProgress() {
        mProgressDialog = ProgressDialog.show(
                this, "", getResources().getString(
                        R.string.retrieving_new_form),
                true, false);
    }

    private boolean checkSuppliers() {
        return checkSuppliers(mSuppliersSpinner);
    }

    private boolean checkSuppliers(Spinner view) {
        // A null selection maps to NOT_SELECTED's name, so both an empty spinner and the
        // placeholder row fail unless the type needs no supplier.
        boolean noneSelectedRawData = LabeledID.NOT_SELECTED.getName().equals(getSelectedSupplierName(view));
        // Truck stock and office stock entries do not need a supplier.
        return (TRUCK_STOCK_ENTRY_SET.equals(mSelectedEntryType) ||
                OFFICE_STOCK_ENTRY_TYPE.equals(mSelectedEntryType))
                || !noneSelectedRawData;
    }

    /**
     * The placeholder row has an empty id, so leaving it selected fails.
     */
    private boolean checkPurchaseOrderEntry() {
        return !TextUtils.isEmpty(getPurchaseOrderEntryId());
    }

    /**
     * Returns null for no selection or for the placeholder row, so callers get only real PO
     * entries.
     */
    private PurchaseOrderEntry getPurchaseOrderEntry() {
        if (mPurchaseOrderEntrySpinner != null) {
            PurchaseOrderEntry result = (PurchaseOrderEntry) mPurchaseOrderEntrySpinner.getSelectedItem();
            if (result != null) {
                if (!TextUtils.isEmpty(result.getId())) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns a message only when more was entered than the PO entry allows; equal or fewer
     * passes. For example, expected "5" and entered "7" gives "Expected quantity: 5 vs 7"; the int
     * casts cut decimals, so 5.9 shows as 5. Unparseable input gives null.
     */
    private String validateQuantity(PurchaseOrderEntry poEntry) {
        String quantity = mQuantity.getText().toString();
        try {
            float expected = Float.parseFloat(poEntry.getQuantity());
            float entered = Float.parseFloat(quantity);
            if (Float.compare(expected, entered) < 0) {
                return String.format("Expected quantity: %s vs %s", (int)expected, (int)entered);
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Allows up to 10% over the PO entry total: a total of 100.00 accepts 110.00, but 110.01
     * returns the message. Text that Money cannot parse gives null.
     */
    private String validatePrice(PurchaseOrderEntry poEntry) {
        String priceText = mPrice.getText().toString();
        try {
            Money entered = new Money(priceText);
            Money expected = new Money(poEntry.getTotal());
            if (entered.gt(expected.times(1.1))) {
                return String.format("Expected Price: %s vs %s", expected.getAmountHumanizedString(), entered.getAmountHumanizedString());
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Needs a number above zero: "0", "-1", "" and "abc" fail, while Float.parseFloat also accepts
     * forms such as "1e2".
     */
    private boolean checkQuantity() {
        String enteredQty = mQuantity.getText().toString();

        try {
            float qty = Float.parseFloat(enteredQty);
            return qty > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean checkPrice() {
        String price = mPrice.getText().toString();
        return checkPrice(price);
    }

    /**
     * Public unsigned check; the tax dialog uses it for the tax and total texts.
     */
    public boolean checkPrice(String price) {
        return mPricePattern.matcher(price).matches();
    }

    protected boolean checkPriceSigned() {
        String price = mPrice.getText().toString();
        return checkPriceSigned(price);
    }

    /**
     * Static so it can be used without an activity instance.
     */
    public static boolean checkPriceSigned(String price) {
        return mSignedPricePattern.matcher(price).matches();
    }

    /**
     * Any non-empty text passes, whitespace included.
     */
    protected boolean checkDescription() {
        String descriptionText = mDescription.getText().toString();
        return (descriptionText.length() > 0);
    }

    private void hideKeyboard(EditText field) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * Adds or subtracts one from the quantity according to the clicked view id.
     */
    private View.OnClickListener getPlusMinusOnCLickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double newValue = new Double(0);
                Double savedValue = 0d;
                String s = mQuantity.getText().toString();
                // Empty or unparseable text counts as 0, so plus gives 1 and minus is ignored; a
                // parse failure is reported through RB.exc.
                if (s.length() > 0) {
                    try {
                        savedValue = Double.parseDouble(s);
                        newValue = savedValue;
                    } catch (Exception ex) {
                        RB.exc(ex, TAG + ".plusMinus");
                    }
                }

                switch (v.getId()) {
                    case R.id.rcpt_quantity_minus:
                        newValue--;
                        break;
                    case R.id.rcpt_quantity_plus:
                        newValue++;
                        break;
                }
                // Results below 1 are not written, so minus on 1 leaves 1. Formatting uses
                // "###.##" with a US locale, so 2.5 plus one shows "3.5" and 4.0 shows "4", always
                // with a dot.
                if (newValue >= 1) {
                    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    String pattern = "###.##";
                    df.applyPattern(pattern);
                    String dValAsStr = df.format(newValue);
                    mQuantity.setText(dValAsStr);
                    mQuantity.setError(null);
                }
            }
        };
    }

    /**
     * Clears only the two texts; the picked hit, its ids and the locked state remain.
     */
    private View.OnClickListener getSearchRelatedFieldsClearListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemCode.setText("");
                mDescription.setText("");
            }
        };
    }


    /**
     * Builds the request values from the form and chooses edit, add entry or create receipt. Any
     * exception here is reported and shown as an internal error toast.
     */
    private void saveEntry() {

        if (!isApiAvailable()) {
            GuiUtils.showToast(R.string.server_conn_not_avail);
            return;
        }

        try {
            String price = null;
            String description = null;
            String purchaseOrderNumber = "";
            price = mPrice.getText().toString();
            // A leading dot gets a zero, so ".5" becomes "0.5".
            if (price.charAt(0) == '.') {
                price = "0" + price;
            }
            // A refund flips the sign: "12.50" is sent as "-12.50", and "-12.50" as "12.50".
            if (isRefund()) {
                if (!price.startsWith("-")) {
                    price = "-" + price;
                } else {
                    price = price.substring(1);
                }
            }
            String quantity = mQuantity.getText().toString();
            // The item code and id come from the picked hit unless the user changed the code text.
            String itemCode = obtainItemCode();
            Integer itemId = obtainItemId();

            StringBuilder descriptionBuilder = new StringBuilder();
            onBuildBillDescription(descriptionBuilder);
            description = descriptionBuilder.toString();
            String sectionValue = mReceiptSection.section;
            purchaseOrderNumber = getPurchaseOrderEntryId();
            // An entry id means edit; otherwise a known receipt id means add an entry, and with no
            // receipt the receipt is created first and its response calls saveEntry again.
            if (mEditedEntryId != null) {
                editReceiptEntry(price, quantity, itemCode, itemId, description, sectionValue, purchaseOrderNumber);
            } else {
                if (mSelectedReceiptId != null) {
                    // price × quantity, e.g. "20.00" and "3" give 60.00. With total 50.00 and 5.00
                    // already added, 45.00 remain, so this entry is refused and the dialog shows
                    // 45.00 left.
                    Money amount = calcNewAmount(price, quantity);
                    if (mFullReceiptMode && willOvershootTotal(amount)) {
                        Money missing = getMissingTotal();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.cannot_add_entry)
                                + missing.getAmountHumanizedString() + getResources().getString(R.string.left));
                        builder.setPositiveButton(getResources().getString(R.string.ok), null);
                        builder.create().show();
                        // No server call follows, so the saving dialog is closed here.
                        GuiUtils.dismissSafe(mProgressDialog);
                        return;
                    } else {
                        // The chosen type name is sent as its numeric value from the filtered enum
                        // set.
                        Integer entryType = mEntryTypesSet.getValueForName(mSelectedEntryType);
                        addReceiptEntry(price, quantity, itemCode, itemId, description, sectionValue, entryType, purchaseOrderNumber);
                    }
                } else {
                    addReceipt(sectionValue);
                }
            }
        } catch (Exception ex) {
            RB.exc(ex, TAG + ".saveEntry");
            GuiUtils.showToast(this.getResources().getString(R.string.internal_error_occured));
        }
    }

    /**
     * The description text, plus " Reason: <text>" when a PO is required and a reason was written,
     * e.g. "Pipe Reason: price rose". Subclasses may override this.
     */
    protected void onBuildBillDescription(StringBuilder descriptionBuilder) {
        descriptionBuilder.append(mDescription.getText().toString());
        if (isPurchaseOrderRequired()) {
            String poValidationReason = mPoValidationReason.getText().toString();
            if (!TextUtils.isEmpty(poValidationReason)) {
                descriptionBuilder.append(" Reason: ").append(poValidationReason);
            }
        }
    }

    /**
     * Sends the edit for mEditedEntryId; the reply arrives in onServerResponse as
     * EDIT_RECEIPT_ENTRY.
     */
    protected void editReceiptEntry(String price, String quantity, String itemCode, Integer itemId, String description, String sectionValue, String purchaseOrderNumber) {
        getApi().editReceiptEntry(this, mEditedEntryId, itemId, itemCode,
                getSelectedSupplierId(), quantity, price, description, sectionValue, purchaseOrderNumber);
    }

    /**
     * Creates a receipt for the link person work order with the chosen date and supplier; the
     * reply goes to onAddReceiptResponse.
     */
    protected void addReceipt(String sectionValue) {
        getApi().addReceipt(this, mLinkPersonWorkOrderId, "", mSelectedDate, sectionValue, getSelectedSupplierId());
    }

    /**
     * Misc expense variant used when mMiscExpenseMode is set; its reply is handled like
     * ADD_RECEIPT.
     */
    protected void addMiscExpenseReceipt() {
        getApi().addMiscExpenseReceipt(this, mSelectedDate, "", getSelectedSupplierId());
    }

    /**
     * Adds an entry to mSelectedReceiptId, passing the selected PO entry id as well; the reply
     * goes to onAddReceiptEntryResponse.
     */
    protected void addReceiptEntry(String price, String quantity, String itemCode, Integer itemId,
                                   String description, String sectionValue, Integer entryType, String purchaseOrderNumber) {
        getApi().addReceiptEntry(this, mSelectedReceiptId, itemId, itemCode,
                getSelectedSupplierId(), entryType, quantity, price, description, sectionValue, purchaseOrderNumber, getPurchaseOrderEntryId());
    }

    /**
     * Uses the picked code unless none was picked or the text differs from the hit. For example,
     * hit code "A1" edited to "A2" sends "A2".
     */
    private String obtainItemCode() {
        String itemCodeValue = mSelectedItemCodeValue;
        if (null == itemCodeValue
                || userFilledItemCode()) {
            try {
                itemCodeValue = mItemCode.getText().toString();
            } catch (Exception ex) {
                // If no code - it is ok.
            }
        }

        return itemCodeValue;
    }

    /**
     * A typed code outside full receipt mode sends the edited item's id, which is null for new
     * entries; otherwise the picked hit's id is sent.
     */
    private Integer obtainItemId() {
        if (userFilledItemCode() && !mFullReceiptMode) {
            return mEditedItemId;
        } else {
            // May be null.
            return mSelectedItemCodeId;
        }
    }

    /**
     * True when no hit was picked or when the item code text no longer equals the picked hit's
     * code.
     */
    private boolean userFilledItemCode() {
        if (mLastPickedHit == null) {
            return true;
        }

        return !mItemCode.getText().toString().equals(mLastPickedHit.itemCode);
    }

    protected int getSelectedSupplierId() {
        return getSelectedSupplierId(mSuppliersSpinner);
    }

    /**
     * Falls back to NOT_SELECTED's id when nothing is selected.
     */
    protected int getSelectedSupplierId(Spinner view) {
        LabeledID supplier = (LabeledID) view.getSelectedItem();
        return supplier != null ? supplier.getID() : LabeledID.NOT_SELECTED.getID();
    }

    /**
     * Same lookup as getPurchaseOrderEntry but returns the id; the placeholder's empty id gives
     * null.
     */
    private String getPurchaseOrderEntryId() {
        if (mPurchaseOrderEntrySpinner != null) {
            PurchaseOrderEntry result = (PurchaseOrderEntry) mPurchaseOrderEntrySpinner.getSelectedItem();
            if (result != null) {
                if (!TextUtils.isEmpty(result.getId())) {
                    return result.getId();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the purchase order from the intent or the tax dialog, not the spinner's entry.
     */
    protected String getSelectedPurchaseOrderId() {
        return mPurchaseOrderNumber;
    }

    /**
     * Falls back to NOT_SELECTED's name, which checkSuppliers compares against.
     */
    protected String getSelectedSupplierName(Spinner view) {
        LabeledID supplier = (LabeledID) view.getSelectedItem();
        return supplier != null ? supplier.getName() : LabeledID.NOT_SELECTED.getName();
    }

    /**
     * Also clears the reference, unlike the plain dismiss in onServerResponse.
     */
    private void hideProgress() {
        GuiUtils.dismissSafe(mProgressDialog);
        mProgressDialog = null;
    }

    /**
     * Single entry point for every API reply; it closes the progress dialog, stops on failure and
     * then dispatches on the method.
     */
    @Override
    public void onServerResponse(ServerTalk.WebApiMethod method, boolean isSuccessful,
                                 ServerTalk.ResponseContent content) {

        GuiUtils.dismissSafe(mProgressDialog);

        if (!isSuccessful) {
            CommonDialogs.showConnectivityProblem(this,
                    false);
            return;
        }

        // The three list replies are handled before the cast below, so only receipt replies are
        // cast to ReceiptsResponse.
        if (ServerTalk.WebApiMethod.GET_SUPPLIERS == method) {
            onSuppliersListResponse(content);
            return;
        }

        if (ServerTalk.WebApiMethod.GET_PURCHASE_ORDERS == method) {
            onPurchaseOrdersListResponse(content);
            return;
        }

        if (ServerTalk.WebApiMethod.GET_PURCHASE_ORDER_ENTRIES == method) {
            onPurchaseOrderEntriesListResponse(content);
            return;
        }
        final ServerTalk.ReceiptsResponse response = (ServerTalk.ReceiptsResponse) content;

        // A reply whose result flag is false shows the unexpected response dialog and changes
        // nothing.
        if (!response.getResult()) {
            CommonDialogs.showUnexpectedServerResponse(this, getApi(), content,
                    false);
            return;
        }

        switch (method) {
            case RECEIPTS_LIST:
                onReceiptListResponse(content, response);
                break;

            case ADD_RECEIPT:
            case ADD_MISC_EXPENSE_RECEIPT:
                onAddReceiptResponse(content, response);
                break;

            case ADD_RECEIPT_ENTRY:
                onAddReceiptEntryResponse(content, response);
                break;

            case EDIT_RECEIPT_ENTRY:
                onEditReceiptEntryResponse();
                break;
        }
    }

    /**
     * Stores the new bill id. Outside full receipt mode saveEntry runs again and, with the id now
     * set, adds the pending entry; any error closes the progress dialog and shows the reply.
     */
    protected void onAddReceiptResponse(ServerTalk.ResponseContent content,
                                        final ServerTalk.ReceiptsResponse response) {
        try {
            if (mPoValidationSection != null) {
                mPoValidationSection.setVisibility(View.GONE);
            }
            mSelectedReceiptId = response.getSpecificResponse().getInt("bill_id");
            // The full receipt branch uploads each photo for the bill and posts the tax line as
            // the first entry.
            if (!mFullReceiptMode) {
                saveEntry();
            } else {
                // Full receipt mode, after add - add images and then send total/tax.
                sendAllImages(mImageUris, "receipt", mSelectedReceiptId);
                sendTaxAndTotal();
                showNewToast(getResources().getString(R.string.adding_receipt_entries));
            }
        } catch (Exception ex) {
            RB.handledException(ex);
            hideProgress();
            CommonDialogs.showUnexpectedServerResponse(this, getApi(),
                    content, false);
        }
    }

    private void onAddReceiptEntryResponse(final ServerTalk.ResponseContent responseContent,
                                           final ServerTalk.ReceiptsResponse response) {
        // Reloads the entries for mPurchaseOrderNumber after each added entry.
        if (isPurchaseOrderRequired()) {
            refreshPurchaseOrderEntries(getApi());
        }
        // Parking and fuel receipts upload the photos after each added entry.
        if ((mReceiptSection == Receipt.Section.PARKING) || (mReceiptSection == Receipt.Section.FUEL)) {
            sendAllImages(mImageUris, "receipt", mSelectedReceiptId);
        }
        // Result and view updates run on the UI thread because this reply may arrive on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent();
                addSupplierId(result);
                // The caller receives the chosen supplier id as a string under KEY_SUPPLIER_ID.
                setResult(Activity.RESULT_OK, result);
                if (mFullReceiptMode) {
                    try {
                        // Adds the server's total for this entry to the running sum; if that field
                        // cannot be read, the raw reply is reported and the sum stays as it was.
                        String totalEntry = response.getSpecificResponse().getString("bill_entry_total");
                        Money billTotal = new Money(totalEntry);
                        mCurrentTotalF = mCurrentTotalF.plus(billTotal);
                    } catch (Exception ex) {
                        if (responseContent != null) {
                            RB.exc(ex, responseContent.getRawResponse());
                        }
                    }
                    // The activity finishes once the running sum equals the receipt total;
                    // otherwise a toast confirms the entry unless it was the tax line.
                    if (areAllReceiptEntriesAdded()) {
                        finish(); // We're done here.
                    } else if (!isTotalTaxBillEntry()) {
                        showNewToast(getResources().getString(R.string.new_entry_added));
                        mScrollView.fullScroll(View.FOCUS_UP);
                    }
                    // Fields are cleared for the next entry, and the line showing the total and
                    // the added sum is refreshed.
                    mQuantity.getText().clear();
                    mPrice.getText().clear();
                    mDescription.getText().clear();
                    mItemCode.getText().clear();
                    mQuantity.requestFocus();
                    updateTotalCurrentText();
                    showTotalCurrentText();
                } else {
                    showNewToastInsensitive(getResources().getString(
                            R.string.new_entry_created));
                    finish();
                }
            }

            // Stores the selected supplier id as a string.
            private void addSupplierId(Intent result) {
                String suplierId = String.valueOf(getSelectedSupplierId());
                result.putExtra(KEY_SUPPLIER_ID, suplierId);
            }
        });
    }

    /**
     * Confirms the edit, returns RESULT_OK and closes.
     */
    private void onEditReceiptEntryResponse() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNewToastInsensitive(getResources().getString(
                        R.string.edited_entry_saved));
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

    }

    /**
     * Reads the first bill of the reply. In append mode it rebuilds the entry types and section
     * from that reply, then on the UI thread it preselects the supplier and decides which entry
     * type or receipt dialog to show.
     */
    private void onReceiptListResponse(final ServerTalk.ResponseContent content,
                                       final ServerTalk.ReceiptsResponse response) {
        try {
            JSONArray bills = response.getSpecificResponse().getJSONArray("bills");
            final Receipt rcpt = new Receipt(bills.getJSONObject(0));
            if (mAppendMode) {
                mEntryTypesSet = new ServerEnumSet(response, "entry_type");
                // The bill's description holds the section value; an empty one means OTHER.
                String sectioString = rcpt.getDescription();
                if ("".equals(sectioString)) {
                    mReceiptSection = Receipt.Section.OTHER;
                } else {
                    mReceiptSection = Receipt.Section.sectionForValue(sectioString);
                }
                mEntryTypesSet.filterBySection(mReceiptSection);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ReceiptEntry[] entries = rcpt.getEntries();
                    int count = rcpt.getEntries().length;
                    // A receipt with entries preselects the supplier of its first entry.
                    if (count > 0) {
                        String suplierId = entries[0].getSupplierPersonId();
                        setupSupplier(suplierId);
                    }

                    // foundValid is true when at least one type name passes isEntryTypeAllowed for
                    // this receipt.
                    String[] strEntryTypes = mEntryTypesSet.getNames();
                    boolean foundValid = false;
                    for (String nam : strEntryTypes) {
                        foundValid = isEntryTypeAllowed(nam, rcpt);
                        if (foundValid) {
                            break;
                        }
                    }

                    // A type chosen before this reply is checked against the receipt; otherwise
                    // the type dialog opens, or the "cannot add more" dialog when no type is
                    // allowed.
                    if (mSelectedEntryType != null) {
                        // Entry type was selected before.
                        if (rcpt.getSection() == Receipt.Section.PO) {
                            boolean isReceiptAllowed = isEntryTypeAllowed(RECEIPT_ENTRY_TYPE, rcpt);
                            if (!isReceiptAllowed) {
                                showCanNotAddMoreEntries(RECEIPT_ENTRY_TYPE);
                            } else {
                                validateEntryTypeForReceipt(RECEIPT_ENTRY_TYPE, rcpt);
                            }
                        } else {
                            if (foundValid) {
                                validateEntryTypeForReceipt(mSelectedEntryType, rcpt);
                            } else {
                                showCanNotAddMoreEntries(null);
                            }
                        }
                    } else if (foundValid) {
                        showEntryTypeSelection(rcpt, true);
                    } else {
                        showCanNotAddMoreEntries(null);
                    }
                }
            });
        } catch (Exception ex) {
            RB.handledException(ex);
            CommonDialogs.showUnexpectedServerResponse(this, getApi(),
                    content, false);
        }
    }

    private void setupSupplier(String suplierId) {
        setupSupplier(suplierId, mSuppliersSpinner);
    }

    /**
     * A null id leaves the selection unchanged; otherwise the id is parsed with Integer.valueOf,
     * so it must be numeric.
     */
    private void setupSupplier(String suplierId, Spinner spinner) {
        if (suplierId != null) {
            int suplierIndex = getPositionForSuplierId(spinner, Integer.valueOf(suplierId));
            mSuppliersSpinner.setSelection(suplierIndex);
        }
    }

    /**
     * Returns the first row with that id, or 0 when none matches, which is the NOT_SELECTED row
     * once the suppliers list is set.
     */
    private int getPositionForSuplierId(Spinner spinner, int suplierId) {
        int result = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            LabeledID supplier = (LabeledID) spinner.getItemAtPosition(i);
            if (supplier.getID() == suplierId) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Parses the orders, records whether there were none and puts a "not selected" row with an
     * empty id at position 0; the adapter is bound only when the tax dialog opens.
     */
    private void onPurchaseOrdersListResponse(final ServerTalk.ResponseContent content) {
        try {
            final List<PurchaseOrder> purchaseOrders = parsePurchaseOrdersResponse(content);
            if (purchaseOrders.size() == 0) {
                noPurchaseOrders = true;
            }
            purchaseOrders.add(0, new PurchaseOrder("", getString(R.string.not_selected), 0, ""));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    purchaseOrdersAdapter = new ObjectAdapter<PurchaseOrder>(new PurchaseOrdersRenderer());
                    purchaseOrdersAdapter.setRange(purchaseOrders);
                }
            });
        } catch (Exception ex) {
            RB.handledException(ex);
            CommonDialogs.showUnexpectedServerResponse(this, getApi(),
                    content, true);
        }
    }

    /**
     * Parses the PO entries, adds a "not selected" row at position 0 and shows them in the main PO
     * spinner.
     */
    private void onPurchaseOrderEntriesListResponse(final ServerTalk.ResponseContent content) {
        try {
            final List<PurchaseOrderEntry> purchaseOrderEntries = parsePurchaseOrderEntriesResponse(content);
            purchaseOrderEntries.add(0, new PurchaseOrderEntry(
                    "",
                    "",
                    getString(R.string.not_selected),
                    "",
                    false));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is created and attached only once; later replies only replace
                    // its rows.
                    if (purchaseOrderEntriesAdapter == null) {
                        purchaseOrderEntriesAdapter = new ObjectAdapter<PurchaseOrderEntry>(new PurchaseOrderEntriesRenderer(), false);
                        mPurchaseOrderEntrySpinner.setAdapter(purchaseOrderEntriesAdapter);
                    }
                    purchaseOrderEntriesAdapter.setRange(purchaseOrderEntries);
                    // The saved id selects its row, the last match winning; with no match or no
                    // saved id the placeholder at 0 stays selected.
                    if (!TextUtils.isEmpty(mSavedPurchaseOrderId)) {
                        int positionToSelect = 0;
                        for (int i = 0; i < purchaseOrderEntries.size(); i++) {
                            if (TextUtils.equals(purchaseOrderEntries.get(i).getId(), mSavedPurchaseOrderId)) {
                                positionToSelect = i;
                            }
                        }
                        mPurchaseOrderEntrySpinner.setSelection(positionToSelect);
                    } else {
                        mPurchaseOrderEntrySpinner.setSelection(0);
                    }

                    // The spinner is shown whenever entries arrive, even if
                    // invalidatePurchaseOrderVisibility hid it earlier.
                    mPurchaseOrderEntrySpinner.setVisibility(View.VISIBLE);
                    mPurchaseOrdersSpinnerTitle.setVisibility(View.VISIBLE);

                }
            });
        } catch (Exception ex) {
            RB.handledException(ex);
            CommonDialogs.showUnexpectedServerResponse(this, getApi(),
                    content, true);
        }
    }

    /**
     * Fills the supplier spinner with NOT_SELECTED at position 0. For a new receipt it then starts
     * the entry type flow, preselects the supplier and opens a pending tax dialog.
     */
    private void onSuppliersListResponse(final ServerTalk.ResponseContent content) {
        try {
            final List<LabeledID> suppliers = parseSupplierResponse(content);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    suppliers.add(0, LabeledID.NOT_SELECTED);
                    suppliersAdapter = new ObjectAdapter<LabeledID>(new SimpleLabelIdRenderer());
                    suppliersAdapter.setRange(suppliers);
                    mSuppliersSpinner.setAdapter(suppliersAdapter);
                    // Edit and append modes skip this; misc and fuel launches force the Receipt
                    // type and go to full receipt mode or the no-PO dialog.
                    if (mEditedEntryId == null && !mAppendMode) {
                        if (!mMiscExpenseMode) {
                            showEntryTypeSelection(null, true);
                        } else {
                            mSelectedEntryType = RECEIPT_ENTRY_TYPE; // Forced for Fuel/Misc
                            if (isPurchaseOrderRequired() && noPurchaseOrders) {
                                showNoPurchaseOrdersDialog();
                            } else {
                                onFullReceiptMode(true);
                            }
                        }
                    }
                    if (!mAppendMode) {
                        // Add mode - setup supplier.
                        setupSupplier(mSuplierPersonalId);
                    }
                    // The photo came back before this list, so the tax dialog deferred by
                    // onActivityResult opens now.
                    if (mPendingShowTaxTotalDialog) {
                        mPendingShowTaxTotalDialog = false;
                        tryToShowTaxTotalDialog();
                    }
                }
            });
        } catch (Exception ex) {
            RB.handledException(ex);
            CommonDialogs.showUnexpectedServerResponse(this, getApi(),
                    content, true);
        }
    }

    /**
     * Reads response.suppliers; a missing key throws JSONException, which the caller turns into
     * the unexpected response dialog.
     */
    private static List<LabeledID> parseSupplierResponse(ServerTalk.ResponseContent response) throws JSONException {
        JSONObject json = response.getJSON();
        JSONObject mainResponse = json.getJSONObject("response");
        JSONArray suppliers = mainResponse.getJSONArray("suppliers");
        return LabeledID.getJsonArray(suppliers);
    }

    /**
     * Reads response.purchase_orders into a new list that the caller may extend with the
     * placeholder row.
     */
    private static List<PurchaseOrder> parsePurchaseOrdersResponse(ServerTalk.ResponseContent response) throws JSONException {
        JSONObject json = response.getJSON();
        JSONObject mainResponse = json.getJSONObject("response");
        JSONArray suppliers = mainResponse.getJSONArray("purchase_orders");

        ArrayList<PurchaseOrder> result = new ArrayList<PurchaseOrder>();
        int len = suppliers.length();
        for (int i = 0; i < len; i++) {
            result.add(PurchaseOrder.fromJsonObject(suppliers.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Reads response.purchase_order_entries in the same way.
     */
    private static List<PurchaseOrderEntry> parsePurchaseOrderEntriesResponse(ServerTalk.ResponseContent response) throws JSONException {
        JSONObject json = response.getJSON();
        JSONObject mainResponse = json.getJSONObject("response");
        JSONArray suppliers = mainResponse.getJSONArray("purchase_order_entries");

        ArrayList<PurchaseOrderEntry> result = new ArrayList<PurchaseOrderEntry>();
        int len = suppliers.length();
        for (int i = 0; i < len; i++) {
            result.add(PurchaseOrderEntry.fromJsonObject(suppliers.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Called when the API can be used: binds both search adapters, requests PO data when required,
     * always requests the suppliers list and, in append mode, the receipt.
     */
    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        mSearchAdapter = new ReceiptEntrySearchAdapter(this, mWorkOrderId);
        setupSearchAdapterResultCallback();

        mSearchDescriptionAdapter = getDescriptionSearchAdapter();
        setupSearchDescriptionAdapterResultCallback();
        mItemCode.setAdapter(mSearchAdapter);
        mDescription.setAdapter(mSearchDescriptionAdapter);

        // Edit mode loads the entries tied to the bill entry; a new entry loads the work order's
        // purchase orders.
        if (isPurchaseOrderRequired()) {
            if (mEditedEntryId != null) {
                refreshEditPurchaseOrderEntries(api);
            } else {
                refreshPurchaseOrders(api);
            }
        }
        api.requestSuppliersList(this);

        if (mAppendMode) {
            api.requestReceiptsList(this, mWorkOrderId,
                    mLinkPersonWorkOrderId, mSelectedReceiptId, mReceiptSection.section);
        }
    }

    private void refreshPurchaseOrders(ServerTalk.WebApi api) {
        api.getPurchaseOrdersForWorkOrder(this, mWorkOrderId);
    }

    private void refreshPurchaseOrderEntries(ServerTalk.WebApi api) {
        api.getPurchaseOrderEntriesForWorkOrder(this, mPurchaseOrderNumber);
    }

    private void refreshEditPurchaseOrderEntries(ServerTalk.WebApi api) {
        api.getPurchaseOrderEntriesForBill(this, mPurchaseOrderNumber, mEditedEntryId);
    }

    /**
     * Requires the client switch and a per-bill rule. When editing, a saved PO entry id must
     * exist; otherwise the entry type must not be truck or office stock. A null type therefore
     * counts as required.
     */
    protected boolean isPurchaseOrderRequired() {
        boolean isRequiredForBill = mEditedEntryId != null ? !TextUtils.isEmpty(mSavedPurchaseOrderId)
                : !(TRUCK_STOCK_ENTRY_SET.equals(mSelectedEntryType) ||
                        OFFICE_STOCK_ENTRY_TYPE.equals(mSelectedEntryType));

        return isPurchaseOrderRequiredForClient && isRequiredForBill;
    }

    /**
     * Protected so that subclasses can supply another description search.
     */
    protected ReceiptEntrySearchAdapter getDescriptionSearchAdapter() {
        return new ReceiptEntryDescriptionSearchAdapter(this, mWorkOrderId);
    }

    private void setupSearchAdapterResultCallback() {
        mSearchAdapter.addResultsCallback(getOnSearchResultCallback());
    }

    private void setupSearchDescriptionAdapterResultCallback() {
        mSearchDescriptionAdapter.addResultsCallback(getOnSearchResultCallback());
    }

    /**
     * When a search finds nothing after a hit had filled the fields, this clears price and
     * description, unlocks the search fields and drops the empty-description allowance; the item
     * code text is kept.
     */
    private ReceiptEntrySearchAdapter.IOnResult getOnSearchResultCallback() {
        return new ReceiptEntrySearchAdapter.IOnResult() {
            @Override
            public void onResultHasData(final boolean hasData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasData && mAllowEmptyDescription) {
                            mPrice.setText("");
                            mDescription.setText("");
                            setSearchRelatedFieldsEnabled(true);
                            mAllowEmptyDescription = false;
                        }
                    }
                });
            }
        };
    }

    /**
     * Lists the section's receipts by id with the first one preselected. Select stores the entry
     * type and requests that receipt, which continues in onReceiptListResponse, and Cancel closes
     * the activity.
     */
    protected void showReceiptSelectionDialog(final String entryType) {
        int count = mReceiptsForSection.size();
        final String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = String.valueOf(mReceiptsForSection.get(i).getId());
        }
        DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {
            // Starts at 0 to match the preselected row; row taps update it.
            private int mSelection = 0;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mSelectedEntryType = entryType;
                        showProgress();
                        getApi().requestReceiptsList(ReceiptEntryActivity.this,
                                mWorkOrderId, mLinkPersonWorkOrderId, mReceiptsForSection.get(mSelection).getId(), mReceiptSection.section);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                    default:
                        mSelection = which;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_receipt_number));
        builder.setSingleChoiceItems(items, 0, clickListner);
        builder.setPositiveButton(getResources().getString(R.string.select),
                clickListner);
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                clickListner);
        builder.setCancelable(false);

        AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(this);
        dlg.show();
    }

    /**
     * True only when the named type's value differs from the Receipt type's value and the receipt
     * holds no entry of the Receipt type.
     */
    private boolean isEntryTypeAllowed(String entryTypeName, Receipt rcpt) {
        int currentEntryType = mEntryTypesSet.getValueForName(entryTypeName);
        int disabledEntryType = mEntryTypesSet.getValueForName(RECEIPT_ENTRY_TYPE);
        final boolean entryAllowed = !(rcpt.hasEntryOfType(disabledEntryType)
                && currentEntryType != disabledEntryType)
                && currentEntryType != disabledEntryType;
        return entryAllowed;
    }

    /**
     * Offers a new receipt or cancel. Choosing new keeps the given type name, and a null name
     * reopens the type selection.
     */
    private void showCanNotAddMoreEntries(final String entryTypeName) {
        DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mSelectedEntryType = entryTypeName;
                        if (entryTypeName == null) {
                            showEntryTypeSelection(null, true);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.information));
        builder.setMessage(getResources().getString(
                R.string.cannot_add_more_entries));
        builder.setPositiveButton(
                getResources().getString(R.string.create_new_receipt),
                clickListner);
        builder.setNegativeButton(android.R.string.cancel, clickListner);
        AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(this);
        dlg.show();
    }

    /**
     * An allowed type targets this receipt; otherwise a dialog offers a new receipt, another type
     * or cancel.
     */
    private void validateEntryTypeForReceipt(String entryTypeName, Receipt rcpt) {
        if (isEntryTypeAllowed(entryTypeName, rcpt)) {
            mSelectedReceiptId = rcpt.getId();
            mSelectedEntryType = entryTypeName;
        } else {
            showInvalidEntryTypeDialog(entryTypeName, rcpt);
        }
    }

    private void showNewOrExistingChooseDialog(final String entryTypeName) {
        // With no existing receipts a new receipt is implied, so the type is taken without asking.
        if (mNoReceiptsForSection) {
            mSelectedEntryType = entryTypeName;
        } else {
            DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mSelectedEntryType = entryTypeName;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            showReceiptSelectionDialog(entryTypeName);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.question));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(
                    getResources().getString(R.string.what_type_of_receipt));
            builder.setPositiveButton(
                    getResources().getString(R.string.new_title), clickListner);
            builder.setNeutralButton(getResources().getString(R.string.existing),
                    clickListner);
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    clickListner);
            builder.setCancelable(false);
            AlertDialog dlg = builder.create();
            dlg.setOwnerActivity(this);
            dlg.show();
        }
    }

    @SuppressWarnings("unused")
    private void showInvalidReceiptSelectionDialog(final String entryTypeName) {
        DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mSelectedEntryType = entryTypeName;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.illegal_choice));
        builder.setMessage(getResources().getString(
                R.string.receipt_cannot_be_selected));
        builder.setPositiveButton(
                getResources().getString(R.string.create_new_receipt),
                clickListner);
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                clickListner);
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(this);
        dlg.show();
    }

    /**
     * Explains that the type cannot be used on this receipt; New keeps the type for a new receipt,
     * Change reopens the type list for the same receipt, and Cancel closes.
     */
    private void showInvalidEntryTypeDialog(final String entryTypeName,
                                            final Receipt rcpt) {
        DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mSelectedEntryType = entryTypeName;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        showEntryTypeSelection(rcpt);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.illegal_choice));
        // The message begins with the type name followed by the explanation string.
        builder.setMessage(String.format("%s"
                + getString(R.string.cannot_set_entry_type), entryTypeName));
        builder.setPositiveButton(
                getResources().getString(R.string.create_new_receipt),
                clickListner);
        builder.setNeutralButton(
                getResources().getString(R.string.change_entry_type),
                clickListner);
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                clickListner);
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(this);
        dlg.show();
    }

    /**
     * Passes false, so with no receipt the New/Existing choice is offered after a type is picked.
     */
    private void showEntryTypeSelection(Receipt rcpt) {
        showEntryTypeSelection(rcpt, false);
    }

    /**
     * PO and parking sections use only the Receipt type, checked against rcpt when one is given;
     * other sections show a single-choice list of entry types.
     */
    protected void showEntryTypeSelection(final Receipt rcpt, final boolean omitReceiptSelection) {
        if (rcpt == null && (mReceiptSection == Receipt.Section.PO || mReceiptSection == Receipt.Section.PARKING)) {
            mSelectedEntryType = RECEIPT_ENTRY_TYPE;
        } else if (rcpt != null && (mReceiptSection == Receipt.Section.PO || mReceiptSection == Receipt.Section.PARKING)) {
            boolean isReceiptAllowed = isEntryTypeAllowed(RECEIPT_ENTRY_TYPE, rcpt);
            if (!isReceiptAllowed) {
                showCanNotAddMoreEntries(RECEIPT_ENTRY_TYPE);
            } else {
                validateEntryTypeForReceipt(RECEIPT_ENTRY_TYPE, rcpt);
            }
        } else {
            final String[] items = mEntryTypesSet.getNames();
            if (items == null || items.length < 1) {
                showNewToastInsensitive(getResources().getString(R.string.no_entry_types));
                finish();
            }

            // Only records the tapped row; the button handlers set below do the work.
            final AlertListener listener = new AlertListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSelection = which;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.select_entry_type));
            // No row is preselected, so Select does nothing until a row is tapped.
            builder.setSingleChoiceItems(items, -1, listener);
            builder.setPositiveButton(getResources().getString(R.string.select), null);
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.setCancelable(false);

            final AlertDialog dlg = builder.create();
            // Skips showing the dialog while the activity is finishing.
            if (isFinishing()) {
                return;
            }
            dlg.setOwnerActivity(this);
            dlg.show();

            // The button listeners are replaced after show, which keeps the dialog open when
            // Select is pressed without a choice.
            Button yesButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            Button noButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Two things possible: select type that leads to already
                    // chosen receipt (appending entries to it), or select type
                    // that will lead to choosing existing receipt or create new
                    // one.
                    int position = listener.getSelection();
                    if (position >= 0) {
                        String selectedEntryName = items[position];
                        if (rcpt == null) {
                            if (!omitReceiptSelection) {
                                showNewOrExistingChooseDialog(selectedEntryName);
                            } else {
                                mSelectedEntryType = selectedEntryName;
                            }
                        } else {
                            validateEntryTypeForReceipt(selectedEntryName, rcpt);
                        }

                        dlg.dismiss();

                        // Runs after the chosen type is applied and the dialog is dismissed.
                        onEntryTypeSelected();
                    }
                }
            }
            );

            noButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            dlg.dismiss();
                            finish();
                        }
                    }
            );
        }
    }

    /**
     * With no purchase orders where one is required, the user is told and the activity ends; a
     * Receipt type without a target receipt starts full receipt mode.
     */
    protected void onEntryTypeSelected() {
        if (noPurchaseOrders && isPurchaseOrderRequired()) {
            showNoPurchaseOrdersDialog();
        } else {
            if (isReceiptType()) {
                if (mSelectedReceiptId == null) {
                    onFullReceiptMode(false);
                }
            }
        }
        invalidatePurchaseOrderVisibility();
    }

    /**
     * The only action closes the activity.
     */
    protected void showNoPurchaseOrdersDialog() {
        new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setMessage(R.string.no_purchase_orders_available).show();
    }

    private boolean isReceiptType() {
        return (mSelectedEntryType != null && mSelectedEntryType.equals(RECEIPT_ENTRY_TYPE));
    }

    private boolean isRefund() {
        return mRefund.isChecked();
    }

    /**
     * Sets full mode. With isFirstMode true the camera starts only once per activity, guarded by
     * mIsPrimeCaptureDone; with false it always starts.
     */
    private void onFullReceiptMode(boolean isFirstMode) {
        mFullReceiptMode = true;
        if (!mIsPrimeCaptureDone || !isFirstMode) { // Either next receipt, or first receipt not switched to camera yet.
            if (isFirstMode) {
                mIsPrimeCaptureDone = true;
            }
            startImageCapture();
        }
    }

    /**
     * Opens the photo capture for its result and prompts the user to photograph the receipt.
     */
    protected void startImageCapture() {
        Intent intent = GridPhotosActivity.capturePhotoNotUpload(this, 0, ClientUtils.isClmClient());
        startActivityForResult(intent, CAPTURE_RECEIPT_PHOTO);
        showNewToastInsensitive(getResources().getString(R.string.take_photo_of_receipt));
    }

    /**
     * Schedules one receipt-photo upload per URI, all for the same bill id.
     */
    private void sendAllImages(List<Uri> array, String type, int id) {
        for (int i = 0; i < array.size(); i++) {
            sendImage(array.get(i), type, id);
        }
    }

    private void sendImage(Uri uri, String type, int id) {
        FileUploadRequest.createPhotoCopyUpload(uri, type, PhotoType.RECEIPT.typeUpload, id).scheduleUpload();
    }

    /**
     * Stores the picked date for the receipt that is created later.
     */
    @Override public void onDateTimeChanged(DateTimePickerFragment dlg,
                                            long newValue) {
        mSelectedDate = new VisualDate(newValue);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAPTURE_RECEIPT_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra becomes an empty list.
                mImageUris = data.<Uri>getParcelableArrayListExtra("capture_img_url");
                if (mImageUris == null) {
                    mImageUris = new ArrayList<>();
                }
                setupImages(mImageUris);
                // Parking receipts skip the tax and total dialog.
                if (mReceiptSection == Receipt.Section.PARKING) {
                    return;
                }

                if (suppliersAdapter != null) {
                    tryToShowTaxTotalDialog();
                } else {
                    // Shown once the suppliers list has arrived.
                    mPendingShowTaxTotalDialog = true;
                }
            } else {
                // A cancelled capture ends the whole add flow.
                this.finish(); // Cancelled full add mode
            }
        }
    }

    /**
     * More than one photo goes into the grid; otherwise one image is shown from the first URI and
     * opens full size on click. inSampleSize 4 decodes it at a quarter of its width and height.
     */
    public void setupImages(ArrayList<Uri> array) {
        if (array.size() > 1) {
            mReceiptImage.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            GridImageAdapter imageAdapter = new GridImageAdapter(this, array);
            mGridView.setAdapter(imageAdapter);
        } else {
            mReceiptImage.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 4;
            Bitmap imageBitmap = FileAccessUtils.getBitmapFromUri(mImageUris.get(0), opt);
            mReceiptImage.setImageBitmap(imageBitmap);
            mReceiptImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EntryListActivity.openImage(ReceiptEntryActivity.this, null, mImageUris.get(0));
                }
            });
        }
    }

    /**
     * Photos are deleted only when the activity is really finishing, not on recreation, so they
     * survive a rotation. A failing URI is reported and the loop goes on.
     */
    @Override protected void onDestroy() {
        if (isFinishing() && mImageUris != null) { // It the activity is being finished
            for (int i = 0; i < mImageUris.size(); i++) {
                try {
                    FileAccessUtils.deleteUri(mImageUris.get(i));
                } catch (Exception e) {
                    RB.handledException(e);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * The no-PO check comes before the dialog, as in onEntryTypeSelected.
     */
    private void tryToShowTaxTotalDialog() {
        if (noPurchaseOrders && isPurchaseOrderRequired()) {
            showNoPurchaseOrdersDialog();
        } else {
            showTaxTotalDialog();
        }
    }

    /**
     * Asks for tax, total, supplier, refund and PO, then creates the receipt. Its own button
     * handlers keep it open until every check passes.
     */
    private void showTaxTotalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.provide_sales_tax));

        LayoutInflater factory = getLayoutInflater();
        View view = factory.inflate(R.layout.dialog_receipt_tax_total, null);
        final EditText taxF = (EditText) view.findViewById(R.id.receipt_tax);
        final EditText totalF = (EditText) view.findViewById(R.id.receipt_total);
        final EditText purchaseOrder = (EditText) view.findViewById(R.id.receipt_purchase_order);
        final SpinnerEx purchaseOrderEntriesSpinner = (SpinnerEx) view.findViewById(R.id.receipt_purchase_order_dropdown);

        // Without a required PO the user may type a number; with one, a spinner of the work
        // order's purchase orders is shown instead.
        purchaseOrder.setVisibility(isPurchaseOrderRequired() ? View.GONE : View.VISIBLE);
        purchaseOrderEntriesSpinner.setVisibility(isPurchaseOrderRequired() ? View.VISIBLE : View.GONE);
        final SpinnerEx suppliersSpinner = (SpinnerEx) view.findViewById(R.id.receipt_new_entry_suppliers);
        final CheckBox refund = (CheckBox) view.findViewById(R.id.receipt_return);

        // Picking a real purchase order selects its supplier in the dialog, the last matching row
        // winning; the placeholder row is ignored.
        purchaseOrderEntriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PurchaseOrder result = (PurchaseOrder) purchaseOrdersAdapter.getItem(position);
                if (TextUtils.isEmpty(result.getId())) {
                    return;
                }
                if (suppliersAdapter != null) {
                    Integer supplierId = result.getSupplierId();
                    for (int i = 0; i < suppliersAdapter.getCount(); i++) {
                        if (((LabeledID) suppliersAdapter.getItem(i)).getID() == supplierId) {
                            suppliersSpinner.setSelection(i);
                        }
                    }
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        refund.setOnCheckedChangeListener(getOnRefundCheckListener(view));

        // The adapters built from the server lists are shared with this dialog's spinners.
        if (suppliersAdapter != null) {
            suppliersSpinner.setAdapter(suppliersAdapter);
        }
        if (purchaseOrdersAdapter != null) {
            purchaseOrderEntriesSpinner.setAdapter(purchaseOrdersAdapter);
        }
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.save), null);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setCancelable(false);

        final AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(this);

        dlg.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();

        Button noButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancel asks whether to leave and keeps this dialog open.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        Button yesButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String taxString = taxF.getText().toString();
                String totalString = totalF.getText().toString();

                // The dialog's refund state is copied first because isRefund, used by
                // checkTotalOverTax, reads the main checkbox.
                setupCheckboxFromFullReceiptModeDialog(refund);

                // Both amounts must be unsigned; the minus for refunds is added only after the
                // check.
                if (!checkPrice(taxString)) {
                    showNewToastInsensitive(getResources().getString(R.string.enter_valid_salestax_amount));
                    taxF.requestFocus();
                    return;
                }

                if (!checkPrice(totalString)) {
                    showNewToastInsensitive(getResources().getString(R.string.enter_valid_total_amount));
                    totalF.requestFocus();
                    return;
                }
                if (mRefund.isChecked()) {
                    taxString = "-" + taxString;
                    totalString = "-" + totalString;
                }

                // The typed number is replaced by the selected order's id when a PO is required;
                // the placeholder's empty id then fails the next check.
                String poNumber = purchaseOrder.getText().toString();
                if (isPurchaseOrderRequired()) {
                    PurchaseOrder spinnerValue = (PurchaseOrder) purchaseOrderEntriesSpinner.getSelectedItem();
                    if (spinnerValue != null) {
                        poNumber = spinnerValue.getId();
                    }
                }

                if (isPurchaseOrderRequired() && TextUtils.isEmpty(poNumber)) {
                    showNewToastInsensitive(getResources().getString(R.string.please_select_purchase_order));
                    return;
                }

                // An empty number becomes null, so sendTaxAndTotal leaves out the "PO#:" part.
                mPurchaseOrderNumber = TextUtils.isEmpty(poNumber) ? null : poNumber;
                if (isPurchaseOrderRequired()) {
                    // Loads the entries of the chosen order into the main PO spinner.
                    requestPurchaseOrderEntries(poNumber);
                }

                try {
                    mReceiptTaxF = new Money(taxString);
                    mReceiptTotalF = new Money(totalString);
                } catch (Exception ex) {

                }
                // Tax must be below total: tax 5.00 with total 50.00 passes; for a refund -5.00
                // against -50.00 passes because the comparison flips.
                if (!checkTotalOverTax(mReceiptTaxF, mReceiptTotalF)) {
                    showNewToastInsensitive(getResources().getString(R.string.tax_amount_exceeding));
                    taxF.requestFocus();
                    return;
                }

                if (!checkSuppliers(suppliersSpinner)) {
                    showNewToastInsensitive(getResources().getString(
                            R.string.please_select_supplier));
                    return;
                }

                // Copies the chosen supplier to the main spinner and hides the main supplier
                // controls.
                setupSupplierFromFullReceiptModeDialog(suppliersSpinner);
                // The reply goes to onAddReceiptResponse, which sends the photos and the tax line.
                if (!mMiscExpenseMode) {
                    addReceipt(mReceiptSection.section);
                } else {
                    addMiscExpenseReceipt();
                }
                dlg.dismiss();
            }
        });

        taxF.requestFocus();
    }

    /**
     * Leaving needs confirmation; No keeps the activity open.
     */
    public void showExitDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.new_entry_exit_question))
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), null).create().show();
    }

    /**
     * Back goes through the same confirmation.
     */
    @Override public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Loads the entries of the given purchase order; the reply fills the main PO spinner.
     */
    private void requestPurchaseOrderEntries(String poNumber) {
        getApi().getPurchaseOrderEntriesForWorkOrder(this, poNumber);
    }

    /**
     * Equal tax and total fail in both directions.
     */
    private boolean checkTotalOverTax(Money taxF2, Money totalF2) {
        boolean result;
        if (!isRefund()) {
            result = taxF2.lt(totalF2);
        } else {
            result = taxF2.gt(totalF2);
        }
        return result;
    }


    private void setupSupplierFromFullReceiptModeDialog(SpinnerEx suppliersSpinner2) {
        int selectedId = getSelectedSupplierId(suppliersSpinner2);
        String name = getSelectedSupplierName(suppliersSpinner2);
        setupSupplier(String.valueOf(selectedId), mSuppliersSpinner);
        setSupplierFullModeLine(name);
    }

    /**
     * The supplier line gets its text, but it is hidden together with the spinner and title.
     */
    private void setSupplierFullModeLine(String name) {
        mSupplierCurrent.setText(getResources().getString(R.string.receipt_supplier) + name);
        mSupplierCurrent.setVisibility(View.GONE);
        mSuppliersSpinner.setVisibility(View.GONE);
        mSuppliersSpinnerTitle.setVisibility(View.GONE);
    }


    /**
     * Hidden because the refund state is now fixed by the dialog for every entry of this receipt.
     */
    private void setupCheckboxFromFullReceiptModeDialog(CheckBox fullReceiptRefund) {
        mRefund.setChecked(fullReceiptRefund.isChecked());
        mRefund.setVisibility(View.GONE);
    }

    private void showTotalCurrentText() {
        mTotalCurrent.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the total from the dialog followed by the sum added so far, e.g. 50.00 and 17.50.
     */
    private void updateTotalCurrentText() {
        String newText = getResources().getString(R.string.total_receipt) + mReceiptTotalF.getAmountHumanizedString() +
                getResources().getString(R.string.items_added) + mCurrentTotalF.getAmountHumanizedString();
        mTotalCurrent.setText(newText);
    }

    /**
     * Exact Money equality; the toast appears only when the sum matches.
     */
    private boolean areAllReceiptEntriesAdded() {
        boolean result = mReceiptTotalF.eq(mCurrentTotalF);
        if (result) {
            showNewToastInsensitive(getResources().getString(R.string.all_receipt_entries_added));
        }
        return result;
    }

    /**
     * True right after the tax line, while the running sum is still at or below the tax, or at or
     * above it for refunds.
     */
    private boolean isTotalTaxBillEntry() {
        if (!isRefund()) {
            return mCurrentTotalF.lteq(mReceiptTaxF);
        } else {
            return mCurrentTotalF.gteq(mReceiptTaxF);
        }
    }

    /**
     * Posts the first entry of a full receipt: the tax as price with quantity "1" and no item
     * code. The description reads e.g. "Total:50.00;Sales_tax:5.00;PO#:PO_7;", with any ';' in the
     * PO number turned into '_' so the fields stay separable.
     */
    private void sendTaxAndTotal() {
        StringBuilder builder = new StringBuilder();
        builder.append("Total:").append(mReceiptTotalF.toPlainString()).append(";");
        builder.append("Sales_tax:").append(mReceiptTaxF.toPlainString()).append(";");
        if (mPurchaseOrderNumber != null) {
            builder.append("PO#:")
                    .append(mPurchaseOrderNumber.replace(';', '_'))
                    .append(';');
        }
        String description = builder.toString();
        String sectionValue = mReceiptSection.section;
        Integer entryType = mEntryTypesSet.getValueForName(mSelectedEntryType);
        addReceiptEntry(mReceiptTaxF.toPlainString(), "1", "", mSelectedReceiptId, description, sectionValue, entryType, mPurchaseOrderNumber);
    }

    /**
     * With total 50.00 and 5.00 added, 45.00 remain, and an amount of 60.00 overshoots. Refund
     * amounts are negative, so the comparison flips.
     */
    private boolean willOvershootTotal(Money amount) {
        Money missing = getMissingTotal();
        boolean result;
        if (!isRefund()) {
            result = missing.lt(amount);
        } else {
            result = missing.gt(amount);
        }
        return result;
    }

    /**
     * What remains to reach the total, e.g. 50.00 minus 17.50 gives 32.50.
     */
    private Money getMissingTotal() {
        return mReceiptTotalF.minus(mCurrentTotalF);
    }

    /**
     * An unparseable quantity throws here and is caught in saveEntry.
     */
    private Money calcNewAmount(String price, String quant) {
        Money priceMoney = new Money(price);
        double quantValue = Double.parseDouble(quant);
        return priceMoney.times(quantValue);
    }

    /**
     * Runs on the UI thread; the previous progress toast is dismissed, and the new one is attached
     * to the first child of the content view for 4.5 seconds.
     */
    private void showNewToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mSuperTost != null) {
                    mSuperTost.dismiss();
                }

                final SuperActivityToast toast = new SuperActivityToast(ReceiptEntryActivity.this,
                        Style.darkBlue());
                toast.setText(message);
                toast.setIndeterminate(true);
                toast.setDuration(4500);
                toast.setTextColor(0xFFFFFFFF);
                toast.setTextSize(20);
                toast.setViewGroup((ViewGroup) ((ViewGroup) ReceiptEntryActivity.this
                        .findViewById(android.R.id.content)).getChildAt(0));
                toast.show();

                mSuperTost = toast;
            }
        });
    }

    /**
     * A long plain toast, posted to the UI thread so server callbacks can call it.
     */
    private void showNewToastInsensitive(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuiUtils.showCustomToast(ReceiptEntryActivity.this,
                        string, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Same as the full factory, with no supplier to preselect.
     */
    public static Intent createIntent(
            Activity createFrom,
            int workOrderId,
            int linkPersonWorkOrderId,
            ArrayList<Receipt> rcpts,
            Receipt.Section section,
            ServerEnumSet enumSet) {
        return createIntent(createFrom, workOrderId, linkPersonWorkOrderId, rcpts, section, enumSet, null);
    }

    public static Intent createIntent(
            Activity createFrom,
            int workOrderId,
            int linkPersonWorkOrderId,
            ArrayList<Receipt> rcpts,
            Receipt.Section section,
            ServerEnumSet enumSet,
            String supplierId) {
        // The activity class depends on the section, and the extras then describe a new receipt
        // for the work order.
        Intent result = resolveActivityClass(createFrom, section.ordinal());
        result.putExtra(KEY_INT_SECTION, section.ordinal());
        result.putParcelableArrayListExtra(KEY_RECEIPT_LIST, rcpts);
        result.putExtra(KEY_SERVER_ENUM_SET, enumSet);
        result.putExtra(KEY_INT_LP_WO_ID, linkPersonWorkOrderId);
        result.putExtra(KEY_INT_WORK_ORDER_ID, workOrderId);
        result.putExtra(KEY_SUPPLIER_ID, supplierId);
        return result;
    }

    /**
     * Passes -1 as the section, which resolves to this class; with no section extra onCreate falls
     * back to OTHER.
     */
    public static Intent createAddMiscIntent(
            Activity createFrom,
            ServerEnumSet enumSet) {
        Intent result = resolveActivityClass(createFrom, -1);
        result.putExtra(KEY_SERVER_ENUM_SET, enumSet);
        result.putExtra(KEY_MISC_EXPENSE, true);
        return result;
    }

    /**
     * Same extras as the misc intent but resolves the fuel activity, and with no section extra
     * onCreate still falls back to OTHER.
     */
    public static Intent createAddFuelIntent(
            Activity createFrom,
            ServerEnumSet enumSet) {
        Intent result = resolveActivityClass(createFrom, Receipt.Section.FUEL.ordinal());
        result.putExtra(KEY_SERVER_ENUM_SET, enumSet);
        result.putExtra(KEY_MISC_EXPENSE, true);
        return result;
    }

    /**
     * Carries the entry to edit, its section ordinal and its purchase order number.
     */
    public static Intent createEditIntent(
            Activity createFrom,
            ReceiptEntry rcptEntry,
            int section, String purchaseOrderNumber) {
        Intent result = resolveActivityClass(createFrom, section);
        result.putExtra(KEY_RECEIPT_ENTRY, rcptEntry);
        result.putExtra(KEY_INT_SECTION, section);
        result.putExtra(KEY_PURCHASE_ORDER, purchaseOrderNumber);
        return result;
    }

    /**
     * The receipt id puts onCreate into append mode.
     */
    public static Intent createAppendIntent(Activity createFrom, int rcptId, int section, ServerEnumSet enumSet) {
        Intent result = resolveActivityClass(createFrom, section);
        result.putExtra(KEY_INT_RECEIPT_ID, rcptId);
        result.putExtra(KEY_INT_SECTION, section);
        result.putExtra(KEY_SERVER_ENUM_SET, enumSet);
        return result;
    }

    /**
     * Maps a section ordinal to ParkingReceiptEntryActivity, FuelReceiptActivity or this class;
     * any other value, including -1, gives this class.
     */
    private static Intent resolveActivityClass(Activity createFrom, int section) {
        if (section == Receipt.Section.PARKING.ordinal()) {
            return new Intent(createFrom, ParkingReceiptEntryActivity.class);
        } else if (section == Receipt.Section.FUEL.ordinal()) {
            return new Intent(createFrom, FuelReceiptActivity.class);
        } else {
            return new Intent(createFrom, ReceiptEntryActivity.class);
        }
    }

    /**
     * Subclasses may return false to keep the search fields editable after a hit is picked.
     */
    protected boolean lockFialedsAfterSet() {
        return true;
    }

    /**
     * -1 means no row has been tapped; showEntryTypeSelection reads the selection when Select is
     * pressed.
     */
    private abstract class AlertListener implements DialogInterface.OnClickListener{
        protected int mSelection = -1;
        public int getSelection() {
            return mSelection;
        }
    }

    /**
     * Renders PO entries by description and greys linked ones, which are reported as not
     * clickable; filtering matches descriptions without regard to case.
     */
    public static final class PurchaseOrderEntriesRenderer implements ObjectAdapter.ViewCompleteRenderer<PurchaseOrderEntry>, ObjectAdapter.AdapterFilter<PurchaseOrderEntry> {

        /**
         * Loaded from the resources on first render; -1 marks it as not yet loaded.
         */
        private int disabledColor = -1;
        /**
         * Never reassigned, so unlinked rows use -1, which as an ARGB color is opaque white.
         */
        private int activeColor = -1;

        @Override
        public View renderView(PurchaseOrderEntry object, int position,
                               View convertView, ViewGroup parent) {
            return renderItem(object, convertView, parent, android.R.layout.simple_spinner_item);
        }

        @Override public boolean isRenderedViewClickable(PurchaseOrderEntry object, int position) {
            return !object.getIsLinked();
        }

        @Override public View renderDropDownView(PurchaseOrderEntry object, int position,
                                                 View convertView, ViewGroup parent) {
            return renderItem(object, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * An empty query returns the same list; otherwise the trimmed, lower-cased text is
         * searched in each description without regard to case.
         */
        @Override
        public List<PurchaseOrderEntry> doFiltering(CharSequence typedCharacters, List<PurchaseOrderEntry> dataset) {
            final List<PurchaseOrderEntry> result;
            if (typedCharacters.length() > 0) {
                String searchString = typedCharacters.toString().trim().toLowerCase();
                result = new ArrayList<PurchaseOrderEntry>(dataset.size());
                for (PurchaseOrderEntry entry : dataset) {
                    if (StringUtils.containsIgnoreCase(entry.getDescription(), searchString)) {
                        result.add(entry);
                    }
                }
            } else {
                result = dataset;
            }
            return result;
        }

        /**
         * Reuses convertView when given and otherwise inflates the requested platform layout,
         * whose text1 view shows the description.
         */
        private View renderItem(PurchaseOrderEntry po, View convertView,
                                ViewGroup parent, int resourceToTry) {
            if (disabledColor == -1) {
                disabledColor = parent.getContext().getResources().getColor(R.color.ltgrayt);
            }
            if (null == convertView) {
                LayoutInflater inflater
                        = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resourceToTry, parent, false);
            }
            TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));
            textView.setText(po.getDescription());
            if (po.getIsLinked()) {
                textView.setTextColor(disabledColor);
            } else {
                textView.setTextColor(activeColor);
            }

            return convertView;
        }

        /**
         * False tells the adapter that some rows may be disabled, namely the linked entries.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getRenderedViewType(PurchaseOrderEntry object, int position) {
            return 0;
        }

        @Override
        public int getRenderedViewsTypeCount() {
            return 1;
        }
    }
    /**
     * Same rendering and filtering as the entries renderer, but every purchase order row is
     * enabled and clickable.
     */
    public static final class PurchaseOrdersRenderer implements ObjectAdapter.ViewCompleteRenderer<PurchaseOrder>, ObjectAdapter.AdapterFilter<PurchaseOrder> {

        @Override
        public View renderView(PurchaseOrder object, int position,
                               View convertView, ViewGroup parent) {
            return renderItem(object, convertView, parent, android.R.layout.simple_spinner_item);
        }

        @Override
        public View renderDropDownView(PurchaseOrder object, int position,
                                       View convertView, ViewGroup parent) {
            return renderItem(object, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public List<PurchaseOrder> doFiltering(CharSequence typedCharacters, List<PurchaseOrder> dataset) {
            final List<PurchaseOrder> result;
            if (typedCharacters.length() > 0) {
                String searchString = typedCharacters.toString().trim().toLowerCase();
                result = new ArrayList<PurchaseOrder>(dataset.size());
                for (PurchaseOrder entry : dataset) {
                    if (StringUtils.containsIgnoreCase(entry.getDescription(), searchString)) {
                        result.add(entry);
                    }
                }
            } else {
                result = dataset;
            }
            return result;
        }

        /**
         * Reuses or inflates the row layout and shows the order's description in text1.
         */
        private View renderItem(PurchaseOrder po, View convertView,
                                ViewGroup parent, int resourceToTry) {
            if (null == convertView) {
                LayoutInflater inflater
                        = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resourceToTry, parent, false);
            }
            TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));
            textView.setText(po.getDescription());
            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getRenderedViewType(PurchaseOrder object, int position) {
            return 0;
        }

        @Override
        public int getRenderedViewsTypeCount() {
            return 1;
        }

        @Override
        public boolean isRenderedViewClickable(PurchaseOrder object, int position) {
            return true;
        }
    }
}
