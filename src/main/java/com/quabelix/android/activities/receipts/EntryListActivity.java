/*
 * Shows the entries of one receipt, whose id comes from the launching intent, together with its
 * total, a photo-required marker and a footer image of its photo. Once the API is available, the
 * receipt is requested by id. The response sets mReceipt and mEntryTypes and hands the "entries"
 * array to the base list handling. The activity then creates the image loader and asks for the
 * receipt's photo records. Each photo record is shown from its local file if that file is larger
 * than a thumbnail; otherwise the full photo is downloaded into that file first. Editing and
 * adding entries open editor activities, which are blocked by an info dialog while the receipt is
 * final; a successful editor result reloads the list and reports RESULT_OK to the caller.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.GridPhotosActivity;
import com.quabelix.android.activities.PreviewImageActivity;
import com.quabelix.android.activities.ResponseListActivity;
import com.quabelix.android.data.DataController;
import com.quabelix.android.data.PhotoRecord;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.ReceiptEntry;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.data.visual.lazyload.IContentRenderer;
import com.quabelix.android.data.visual.lazyload.ImageContentLoader;
import com.quabelix.android.services.PhotoType;
import com.quabelix.android.services.ServerTalk;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EntryListActivity extends ResponseListActivity<ReceiptEntry> implements IContentRenderer<Bitmap, PhotoRecord> {

    /**
     * Prefixing the package name keeps this extra key from colliding with keys used by other apps'
     * intents.
     */
    private static final String KEY_INT_BILL_ID = MyApplication.APP_PACKAGE + ".bill_id";
    /**
     * The two request codes differ, so onActivityResult can tell an edit apart from an append,
     * although both end in the same reload.
     */
    private static final int EDIT_ENTRY = 0xed01;
    private static final int APPEND_ENTRY = 0xed02;

    private static final int OPTION_MENU_ADD_NEW_ENTRY = 1;

    private int mReceiptId;
    private Receipt mReceipt;
    private ServerEnumSet mEntryTypes;
    private TextView mTotal;
    private ImageView mPhotoRequired;
    
    // Photo
    private ImageView mExpenseImage;
    private ImageContentLoader mLoader;
    private ProgressDialog mProgressDialog;

    /**
     * The bill id is the only input; a missing extra is read back as -1 in onCreate.
     */
    public static Intent createIntent(Context context, int billId) {
        Intent intent = new Intent(context, EntryListActivity.class);
        intent.putExtra(KEY_INT_BILL_ID, billId);
        return intent;
    }

    /**
     * Event routine to be called on the Activity opening.
     *
     * @param icicle Saved instance bundle.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Only the progress indicator starts here. The request itself is sent from onApiAvailable,
        // once the API exists.
        super.onCreate(icicle);
        mReceiptId = getIntent().getIntExtra(KEY_INT_BILL_ID, -1);

        //load up the data from api
        showProgress(true);
    }

    /**
     * The photo-required icon doubles as a button that opens photo capture for this receipt.
     */
    public void onButtonClick(View sender) {
        int id = sender.getId();
        if (id == R.id.rcpt_entries_imageview) {
            Intent intent = GridPhotosActivity.capturePhotoForReceipt(this, mReceiptId);
            startActivity(intent);
        }
    }

    /**
     * Event routine to be called to allow the activity to add additional options
     * into the main activity option menu.
     *
     * @param menu The activity option menu.
     */
    @Override
    public void onCreateOptionsMenu(SubMenu menu) {
        final String text = getResources().getString(R.string.add_entry);
        MenuItem mi = menu.add(Menu.NONE, OPTION_MENU_ADD_NEW_ENTRY, Menu.NONE, text);
        mi.setIcon(android.R.drawable.ic_menu_add);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * mReceipt is null until the first receipts response arrives, so until then every item goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mReceipt == null) {
            return super.onOptionsItemSelected(item);
        }
        // While the receipt is final, every menu item, not only "add entry", is consumed and
        // answered with the info dialog.
        if (mReceipt.isFinal()) {
            showReceiptFinalDialog();
        } else {
            switch (item.getItemId()) {
                case OPTION_MENU_ADD_NEW_ENTRY:
                    if (!mReceipt.isFinal()) {
                        Intent intent = buildReceiptAppendIntent();
                        startActivityForResult(intent, APPEND_ENTRY);
                    } else {
                        showReceiptFinalDialog();
                    }
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * The footer holds mExpenseImage, which loadPhotoFile and the download listener fill in later.
     */
    @Override
    public void onSetContentView() {
        setContentView(R.layout.activity_receipt_entries);
        mTotal = (TextView) findViewById(R.id.rcpt_entries_textview_total);
        mPhotoRequired = (ImageView) findViewById(R.id.rcpt_entries_imageview);
        View footerView =  getLayoutInflater().inflate(R.layout.list_image_footer,null);
        this.getListView().addFooterView(footerView);
        mExpenseImage=(ImageView)footerView.findViewById(R.id.image);
    }

    @Override
    protected String getEmptyListDialogMessage() {
        return getResources().getString(R.string.no_available_entries);
    }

    @Override
    protected String getEmptyListDialogTitle() {
        return getResources().getString(R.string.no_entries);
    }

    @Override
    protected String getProgressDialogMessage() {
        return getResources().getString(R.string.retrieving_receipt_entries);
    }

    /**
     * Filters the receipts list by this receipt's id. The zeros and null are passed through
     * unchanged.
     */
    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        api.requestReceiptsList(this, 0, 0, mReceiptId, null);
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        // The footer image occupies a list position past the adapter's items, so clicks on it stop
        // here instead of reaching getItemForPos.
        if (getObjectAdapter().getCount() <= position) {
            return;
        }

        final ReceiptEntry entry = getItemForPos(position);
        // A final receipt opens the editor directly, with the "is_final" flag set, instead of
        // offering the edit/add choice.
        if (mReceipt.isFinal()) {
            Intent intent = buildReceiptEditIntent(entry);
            intent.putExtra("is_final", mReceipt.isFinal());
            startActivityForResult(intent, EDIT_ENTRY);
        } else {
            // The values of which are the indices of the items array below: 0 is edit and 1 is
            // add. Cancel has no listener and only closes the dialog.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: //edit entry
                            if (!mReceipt.isFinal()) {
                                Intent intent = buildReceiptEditIntent(entry);
                                startActivityForResult(intent, EDIT_ENTRY);
                            } else {
                                showReceiptFinalDialog();
                            }
                            break;
                        case 1: //add new entry
                            if (!mReceipt.isFinal()) {
                                Intent intent = buildReceiptAppendIntent();
                                startActivityForResult(intent, APPEND_ENTRY);
                            } else {
                                showReceiptFinalDialog();
                            }
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.select_action));
            String[] items = {
                getResources().getString(R.string.edit_entry),
                getResources().getString(R.string.add_new_entry)
            };
            builder.setItems(items, clickListener);
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            AlertDialog alert = builder.create();
            alert.setOwnerActivity(this);
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed editor results leave the list as it is.
        if (RESULT_OK != resultCode) {
            return;
        }

        // An append needs the same reload as an edit, so APPEND_ENTRY falls through into
        // EDIT_ENTRY.
        switch(requestCode) {
            case APPEND_ENTRY:
                //no break, just reload and forward result
            case EDIT_ENTRY:
                if (isApiAvailable()) {
                    showProgress(true);
                    getApi().requestReceiptsList(this, 0, 0, mReceiptId, null);
                    // Tells whoever launched this screen that entries changed; this happens only
                    // when the reload could be sent.
                    setResult(RESULT_OK);
                }
        }
    }
    
    @Override
    public void onServerResponse(final ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent response) {
        switch (method) {
            case RECORD_PHOTOS:

                // This response is requested only after mLoader was created in the RECEIPTS_LIST
                // branch, which loadPhotoFile depends on.
                final DataController.TypedListResult<PhotoRecord> result = DataController.responseToTypedList(response, PhotoRecord.class);
                if (result.result) {
                    if (!result.list.isEmpty()) {
                        for (PhotoRecord record: result.list) {
                            loadPhotoFile(record);
                        }
                    } else {
                        Log.e("CRM","Misc expenses Photo record empty ");
                    }
                } else {
                    Log.e("CRM","Misc expenses Photo record result empty "+response.getMessage());
                }
                break;
            case RECEIPTS_LIST:
                // The response must hold a "bills" array whose first object is this receipt and
                // whose "entries" array becomes the list. A parse failure of any kind leaves bills
                // null for handleStandardListResponse.
                JSONArray bills = null;
                try {
                    ServerTalk.ReceiptsResponse result1 = (ServerTalk.ReceiptsResponse) response;
                    // mEntryTypes is set before the list is handed over, so renderView can look up
                    // type names when rows are drawn.
                    mEntryTypes = new ServerEnumSet(result1, "entry_type");
                    JSONObject jr = result1.getSpecificResponse();
                    bills = jr.getJSONArray("bills");
                    mReceipt = new Receipt(bills.getJSONObject(0));
                    bills = bills.getJSONObject(0).getJSONArray("entries");

                } catch (Exception e) {
                    RB.exc(e, response != null ? response.getRawResponse() : "");
                    bills = null;
                }
                // The header widgets are updated only when the base handler returns a non-null
                // result, and through runOnUiThread, so they change on the UI thread whichever
                // thread delivers the response.
                if (handleStandardListResponse(
                        success, 
                        response, 
                        bills, 
                        ReceiptEntry.class) != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTotal.setText(mReceipt.getAmount().getAmountHumanizedString());
                            mPhotoRequired.setVisibility(mReceipt.isPhotoCaptureRequired() ? View.VISIBLE : View.GONE);
                        }
                    });
                }

                // The photo request is chained after each receipts response, including reloads
                // after edits, so a new loader is built each time.
                if (isApiAvailable()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mLoader = new ImageContentLoader(EntryListActivity.this, getApi(), EntryListActivity.this);
                            } catch (IOException e) {
                                RB.handledException(e);
                            }
                            getApi().requestRecordPhotos(EntryListActivity.this, mReceiptId, PhotoType.RECEIPT, null);
                        }
                    });
                }
                break;

        }
    }

    /**
     * A recycled contentView is reused as is, and only the five text fields are rewritten for the
     * new entry.
     */
    @Override
    protected View renderView(ReceiptEntry itemObject, int position, boolean selected, View contentView, ViewGroup parent, LayoutInflater inflater) {
        View v = contentView;
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_receipt_entries, parent, false);
        }
        TextView description = (TextView) findViewById(v, R.id.li_rcpt_entry_textview_description);
        TextView qty = (TextView) findViewById(v, R.id.li_rcpt_entry_textview_qty);
        TextView price = (TextView) findViewById(v, R.id.li_rcpt_entry_textview_price);
        TextView total = (TextView) findViewById(v, R.id.li_rcpt_entry_textview_total);
        TextView type = (TextView) findViewById(v, R.id.li_rcpt_entry_textview_type);

        // Descriptions arrive XML-escaped, so "&amp;" is shown as "&".
        description.setText(StringEscapeUtils.unescapeXml(itemObject.getDescription()));
        qty.setText(String.valueOf(itemObject.getQuantity()));
        price.setText(itemObject.getPrice().getAmountHumanizedString());
        total.setText(itemObject.getTotal().getAmountHumanizedString());
        // The type id is shown as its server-provided name from mEntryTypes, which is set by the
        // receipts response.
        type.setText(mEntryTypes.getNameForValue(itemObject.getTypeId()));
        return v;
    }

    private void showReceiptFinalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.editing_disabled));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(getResources().getString(R.string.receipt_marked_as_final));
        builder.setPositiveButton(getResources().getString(R.string.ok), null);
        AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

    /**
     * Receipts in the EQUPIMENT section use the equipment editor. All others use the general
     * editor, which also receives the purchase order. In both cases the section is passed as its
     * ordinal.
     */
    private Intent buildReceiptEditIntent(ReceiptEntry entry) {
        return Receipt.Section.EQUPIMENT == mReceipt.getSection() ?
                ReceiptEntryEquipmentActivity.createEditIntent(this, entry, mReceipt.getSection().ordinal()) :
                ReceiptEntryActivity.createEditIntent(this, entry, mReceipt.getSection().ordinal(), mReceipt.getPurchaseOrder());
    }

    /**
     * Chooses the editor by section in the same way as buildReceiptEditIntent, and passes the
     * entry types so the editor can offer them.
     */
    private Intent buildReceiptAppendIntent() {
        return Receipt.Section.EQUPIMENT == mReceipt.getSection() ?
                ReceiptEntryEquipmentActivity.createAppendIntent(this, mReceiptId, mReceipt.getSection().ordinal(), mEntryTypes) :
                ReceiptEntryActivity.createAppendIntent(this, mReceiptId, mReceipt.getSection().ordinal(), mEntryTypes);
    }

    /**
     * Callback from the image loader. A null bitmap leaves the view unchanged, and invalidate
     * makes the new bitmap draw.
     */
    @Override
    public void onRenderContent(View v, PhotoRecord record, Bitmap b) {
        if (null != b) {
            ((ImageView) v).setImageBitmap(b);
            v.invalidate();
        }
    }
    
    /**
     * The record is tagged with this receipt's id and the RECEIPT type before the loader maps it
     * to a local file, and the download request later reads both values back.
     */
    private void loadPhotoFile(final PhotoRecord photoRecord){
        photoRecord.setParentRecordID(mReceiptId);
        photoRecord.setType(PhotoType.RECEIPT);
        try{
            final File expenseFile = mLoader.getFileForDescriptor(photoRecord);


            // inJustDecodeBounds reads only the image size, so no pixels are allocated just to
            // choose a branch.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(expenseFile.getAbsolutePath(), options);
            // A file over 128 pixels on either side counts as the full photo. A smaller file, or
            // one that cannot be decoded, goes to the download branch. With several records, the
            // footer shows whichever bitmap is set last.
            if (options.outHeight > 128 || options.outWidth > 128) {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                final BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
                                // A sample size of 4 divides each side by four; for example,
                                // 1920x1080 is decoded as 480x270, which is one sixteenth of the
                                // pixels.
                                tmpOptions.inSampleSize = 4;
                                final Bitmap rootBmp = BitmapFactory.decodeFile(expenseFile.getAbsolutePath(), tmpOptions);

                                mExpenseImage.setImageBitmap(rootBmp);
                                mExpenseImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openImage(EntryListActivity.this, photoRecord, expenseFile);
                                    }
                                });
                            }
                        });
            } else {
                // the local file is only a thumbnail, request the full photo
                runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            // No dialog or request is made for an activity that is closing, or
                            // before the API exists.
                            if (isApiAvailable() && !isFinishing()) {
                                // The dialog cannot be cancelled. It is handed to the download
                                // listener, which is responsible for closing it.
                                mProgressDialog = new ProgressDialog(EntryListActivity.this);
                                mProgressDialog.setTitle(getResources().getString(R.string.requesting_photo));
                                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                mProgressDialog.setIndeterminate(true);
                                mProgressDialog.setOwnerActivity(EntryListActivity.this);
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.show();

                                final ServerTalk.PhotoSize size = new ServerTalk.PhotoSize(1920, 1920);

                                // The download writes into expenseFile, the same file the loader
                                // mapped for this record, so a later load can find the full photo
                                // locally.
                                getApi().requestPhoto(
                                    new EntryListImageDownloadListener(
                                        expenseFile,
                                        photoRecord,
                                        EntryListActivity.this,
                                        mProgressDialog
                                    ),
                                    photoRecord.getType(),
                                    photoRecord.getParentRecordID(),
                                    photoRecord.getID(),
                                    null
                                );
                            }
                        }
                    });
            }
        } catch(Exception e){
            RB.handledException(e);
        }
    }

    /**
     * Wraps the file in a content Uri through FileProvider. The authority string must match a
     * provider declared in the app manifest.
     */
    @Deprecated
    public static void openImage(Context ctx, PhotoRecord record, File dstFile) {
        Uri contentUri = FileProvider.getUriForFile(ctx, "com.quabelix.android.provider", dstFile);
        openImage(ctx, record, contentUri);
    }

    /**
     * The record is added as the "description" extra only when present. The image itself always
     * travels as the intent's data Uri.
     */
    public static void openImage(Context ctx, PhotoRecord record, Uri contentUri) {
        Intent dataIntent = new Intent(ctx, PreviewImageActivity.class);
        if (null != record) {
            dataIntent.putExtra("description", record);
        }
        dataIntent.setData(contentUri);
        ctx.startActivity(dataIntent);
    }

    /**
     * Inner class, so it can reach mExpenseImage and set it once the base listener reports a
     * finished download.
     */
    private class EntryListImageDownloadListener extends GridPhotosActivity.ImageDownloadListener {
        protected EntryListImageDownloadListener(File target, PhotoRecord photoRecord, Activity activity, ProgressDialog progressDialog) {
            super(target, photoRecord, activity, progressDialog);
        }

        /**
         * Decodes and wires the footer image exactly as the local-file branch of loadPhotoFile
         * does, so both paths give the same footer behaviour.
         */
        @Override
        protected void handleSuccess(final Activity activity, final PhotoRecord photoRecord, final File outFile) {
            final BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
            tmpOptions.inSampleSize = 4;
            final Bitmap rootBmp = BitmapFactory.decodeFile(outFile.getAbsolutePath(), tmpOptions);

            mExpenseImage.setImageBitmap(rootBmp);
            mExpenseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImage(EntryListActivity.this, photoRecord, outFile);
                }
            });
        }
    }
}
