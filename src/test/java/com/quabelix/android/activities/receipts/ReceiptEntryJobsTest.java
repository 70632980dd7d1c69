/*
 * Drives the entry screens that add, append and edit bill entries and that record parking and fuel
 * receipts, against the test server fixture. Each test signs in and reaches its screen through a
 * work order's bills or the misc expenses list. It answers the entry-type, tax and camera steps
 * the screen asks for, fills the fields and saves, and save waits until the screen finishes. It
 * then reads what the fixture stored (bills as maps whose "entries" key holds entry maps) along
 * with the parameters of recorded calls and of the queued photo upload, and some tests pass the
 * result back to the caller to check the reloaded totals.
 */
package com.quabelix.android.activities.receipts;

import static com.quabelix.android.activities.receipts.BillJobsTest.list;
import static com.quabelix.android.activities.receipts.BillJobsTest.tapRow;
import static com.quabelix.android.activities.receipts.BillJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.activities.GridPhotosActivity;
import com.quabelix.android.activities.MiscExpensesListActivity;
import com.quabelix.android.AppTestSupport;
import com.quabelix.android.services.FileUploadRequest;
import com.quabelix.android.services.UploadQueue;
import com.quabelix.android.activities.WorkOrderActivity;
import com.quabelix.android.data.LabeledID;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The entry screens: add, append, edit, full receipt, parking, equipment, misc expense and fuel. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptEntryJobsTest extends AppTestSupport {

    @Before
    public void grantLocation() {
        // Only the permission is set here; each test signs in itself because the fuel test needs
        // the "CLM" variant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Add material: entry type, item found by code, quantity; bill add and add_entry; the bills reload with the new total. */
    @Test
    public void addMaterialFindsTheItemByCodeAndSavesItOnANewBill() throws Exception {
        signIn("tech1", "secret1", "FS");
        ReceiptsActivity bills = openBills(1003, 5003);
        bills.findViewById(R.id.rcpt_button_add_material).performClick();
        ReceiptEntryActivity entry = follow(bills, ReceiptEntryActivity.class);
        // The screen opens with an entry-type dialog, answered here with "Truck Stock".
        chooseEntryType("Truck Stock");

        AutoCompleteTextView code = entry.findViewById(R.id.rcpt_nentry_edittext_item_code);
        // Typing a code starts an item search, and pickFirstHit waits for its hits and picks the
        // first one.
        code.setText("BL");
        pickFirstHit(code);
        assertEquals("Ballast 32W", text(entry, R.id.rcpt_nentry_editbox_description));
        assertEquals("24.50", text(entry, R.id.rcpt_nentry_edittext_price));
        // Once an item is picked, the code field is locked.
        assertFalse(code.isEnabled());
        type(entry, R.id.rcpt_nentry_edittext_quantity, "3");
        save(entry);

        Map<String, Object> bill = lastBill();
        assertEquals("material", bill.get("description"));
        // 5003 is the lpwo id of the order the bills were opened from.
        assertEquals(5003, bill.get("link_person_wo_id"));
        Map<String, Object> saved = entries(bill).get(0);
        assertEquals(602, saved.get("item_id"));
        // The quantity is stored as a BigDecimal, while the price is stored as the string shown in
        // the field.
        assertEquals(new BigDecimal("3"), saved.get("qty"));
        assertEquals("24.50", saved.get("price"));
        assertEquals(2, saved.get("type_id"));
        // The item search was sent with the typed code as its number parameter.
        assertTrue(server.calls("bill").stream().anyMatch(c -> "search_items".equals(c.param("bill_action")) && "BL".equals(c.param("number"))));
        returnResult(bills, entry);
        // The bills reload with the new entry included: $49.00 + 3 × $24.50 = $122.50.
        waitFor(() -> text(bills, R.id.rcpt_textview_all_total).equals("$122.50"));
    }

    /** Receipt type: photo, tax/total/supplier, the tax line, then items until the total is reached; the photo is uploaded. */
    @Test
    public void fullReceiptTakesPhotoTaxAndTotalThenItemsUntilTheTotal() throws Exception {
        signIn("tech1", "secret1", "FS");
        // openFullReceipt has already answered tax 2.00 of total 12.00, which saves the tax line
        // as the bill's first entry.
        ReceiptEntryActivity entry = openFullReceipt();

        Map<String, Object> bill = lastBill();
        // 401 is the id of the supplier chosen in the tax dialog.
        assertEquals(401, bill.get("company_person_id"));
        Map<String, Object> tax = entries(bill).get(0);
        // The tax line's description holds both figures as key:value pairs, each ended by a
        // semicolon.
        assertEquals("Total:12.00;Sales_tax:2.00;", tax.get("description"));
        assertEquals("2.00", tax.get("price"));
        // The tax line counts as an added item, so $2.00 of the $12.00 is covered.
        assertEquals("Receipt total: $12.00, items added: $2.00", text(entry, R.id.rcp_total_current));

        type(entry, R.id.rcpt_nentry_edittext_quantity, "1");
        type(entry, R.id.rcpt_nentry_editbox_description, "Wire nuts");
        // A $10.00 item brings the items up to the receipt total exactly.
        type(entry, R.id.rcpt_nentry_edittext_price, "10.00");
        save(entry);

        assertEquals("Wire nuts", entries(bill).get(1).get("description"));
        // The photo from answerCamera is queued for upload against the new bill.
        assertEquals("[description=receipt, type=bill, id=" + bill.get("bill_id") + "]", queuedUpload());
    }

    /** In a full receipt an item larger than what is still missing is refused with the amount left. */
    @Test
    public void fullReceiptRefusesAnItemOverTheMissingTotal() throws Exception {
        signIn("tech1", "secret1", "FS");
        ReceiptEntryActivity entry = openFullReceipt();
        // Counts the add_entry calls so far, including the tax line, so the test can show
        // afterwards that no new one was sent.
        long sent = addEntryCalls();

        type(entry, R.id.rcpt_nentry_edittext_quantity, "1");
        type(entry, R.id.rcpt_nentry_editbox_description, "Cable");
        // $15.00 is more than the $10.00 still missing ($12.00 total minus the $2.00 tax line).
        type(entry, R.id.rcpt_nentry_edittext_price, "15.00");
        entry.findViewById(R.id.rcpt_nentry_button_save).performClick();

        // The refusal dialog appears only after work that follows the click, so the test polls for
        // it.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).contains("left"));
        assertEquals(app.getString(R.string.cannot_add_entry) + "$10.00" + app.getString(R.string.left),
                message(ShadowDialog.getLatestDialog()));
        // The refused item was never sent to the server.
        assertEquals(sent, addEntryCalls());
    }

    /** After a picked hit, a description search without hits clears the price and description again. */
    @Test
    public void descriptionSearchWithoutHitsClearsThePickedFields() throws Exception {
        signIn("tech1", "secret1", "FS");
        ReceiptsActivity bills = openBills(1003, 5003);
        bills.findViewById(R.id.rcpt_button_add_equipment).performClick();
        ReceiptEntryEquipmentActivity entry = follow(bills, ReceiptEntryEquipmentActivity.class);
        // Equipment entries also ask for an entry type, here "Office Stock".
        chooseEntryType("Office Stock");
        AutoCompleteTextView description = entry.findViewById(R.id.rcpt_nentry_editbox_description);
        description.setText("Ladder");
        // The picked service fills the price and the description, here 85.00.
        pickFirstHit(description);
        assertEquals("85.00", text(entry, R.id.rcpt_nentry_edittext_price));

        // A new description starts a search_services call, and when it has no hits both the price
        // and the description are cleared.
        description.setText("Gasket");
        waitFor(() -> text(entry, R.id.rcpt_nentry_edittext_price).isEmpty());
        assertTrue(server.calls("bill").stream().anyMatch(c -> "search_services".equals(c.param("bill_action")) && "Gasket".equals(c.param("description"))));
        assertEquals("", description.getText().toString());
    }

    /** Append to a bill: bill get by id and section, its supplier preselected, add_entry on that bill. */
    @Test
    public void appendEntryAddsToTheChosenBill() throws Exception {
        signIn("tech1", "secret1", "FS");
        // Order 1001, whose materials list shows bill 802.
        ReceiptsActivity bills = openBills(1001, 5001);
        tapRow(bills, R.id.rcpt_list_materials, 0);
        // Item 1 of the bill's choice dialog appends an entry to that bill.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ReceiptEntryActivity entry = follow(bills, ReceiptEntryActivity.class);
        chooseEntryType("Truck Stock");
        // The append screen fetches the chosen bill by id, with its section as the type parameter.
        assertEquals("802", server.lastCall("bill").param("bill_id"));
        assertEquals("material", server.lastCall("bill").param("type"));
        // The supplier spinner starts on the bill's own supplier.
        assertEquals("Grainger", ((LabeledID) ((Spinner) entry.findViewById(R.id.rcpt_new_entry_suppliers)).getSelectedItem()).getName());

        type(entry, R.id.rcpt_nentry_edittext_quantity, "2");
        type(entry, R.id.rcpt_nentry_editbox_description, "Door stop");
        type(entry, R.id.rcpt_nentry_edittext_price, "4.25");
        save(entry);

        // The new entry follows the bill's existing entry at index 0 and carries the bill's
        // supplier id, 402.
        List<Map<String, Object>> saved = entries(server.bill(802));
        assertEquals("Door stop", saved.get(1).get("description"));
        assertEquals("402", saved.get(1).get("supplier_person_id"));
        returnResult(bills, entry);
        // The reloaded all-costs total includes the new 2 × $4.25 = $8.50.
        waitFor(() -> text(bills, R.id.rcpt_textview_all_total).equals("$97.50"));
    }

    /** A bill that holds a Receipt-type entry takes no more entries. */
    @Test
    public void billWithAReceiptEntryTakesNoMoreEntries() throws Exception {
        signIn("tech1", "secret1", "FS");
        // Bill 801 on order 1003 holds a Receipt-type entry, as the entry list in BillJobsTest
        // shows.
        ReceiptsActivity bills = openBills(1003, 5003);
        tapRow(bills, R.id.rcpt_list_materials, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        follow(bills, ReceiptEntryActivity.class);

        // Instead of the entry form, a dialog with the cannot_add_more_entries message appears.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.cannot_add_more_entries)));
    }

    /** Edit from the bill's entries: edit_entry with the new quantity; the entries reload with the new total. */
    @Test
    public void editEntryChangesTheQuantity() throws Exception {
        signIn("tech1", "secret1", "FS");
        ReceiptsActivity bills = openBills(1003, 5003);
        tapRow(bills, R.id.rcpt_list_materials, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        EntryListActivity list = follow(bills, EntryListActivity.class);
        // Waits for more than one row so that the loaded entries are present before row 0 is
        // tapped.
        waitFor(() -> list.getListView().getAdapter().getCount() > 1);
        list.getListView().performItemClick(null, 0, 0);
        // Item 0 of the entry's dialog opens the entry for editing.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ReceiptEntryActivity entry = follow(list, ReceiptEntryActivity.class);
        // The edit form is ready once the suppliers have loaded and one of them is selected.
        waitFor(() -> ((Spinner) entry.findViewById(R.id.rcpt_new_entry_suppliers)).getSelectedItem() != null);
        assertEquals("Ballast 32W", text(entry, R.id.rcpt_nentry_editbox_description));
        assertEquals("BL-32", text(entry, R.id.rcpt_nentry_edittext_item_code));

        type(entry, R.id.rcpt_nentry_edittext_quantity, "3");
        save(entry);

        // Editing sends edit_entry for entry 8101 instead of adding a new entry.
        assertEquals("8101", server.lastCall("bill").param("bill_entry_id"));
        assertEquals(new BigDecimal("3"), entries(server.bill(801)).get(0).get("qty"));
        returnResult(list, entry);
        // The entry list reloads with 3 × $24.50 = $73.50.
        waitFor(() -> text(list, R.id.rcpt_entries_textview_total).equals("$73.50"));
    }

    /** The order's parking button: photo at once, city and amount; bill add type parking with the "!OTHER" supplier. */
    @Test
    public void parkingReceiptSavesTheCityAmountAndPhoto() throws Exception {
        signIn("tech1", "secret1", "FS");
        // openParking has already answered the camera step.
        ParkingReceiptEntryActivity parking = openParking();
        type(parking, R.id.rcpt_nentry_editbox_description, "Springfield");
        type(parking, R.id.rcpt_nentry_edittext_price, "12.50");
        save(parking);

        Map<String, Object> bill = lastBill();
        assertEquals("parking", bill.get("description"));
        // The parking bill is assigned supplier 499 without any supplier being picked in the test.
        assertEquals(499, bill.get("company_person_id"));
        assertEquals("Springfield", entries(bill).get(0).get("description"));
        // The city is saved as the entry's description and the amount as its price.
        assertEquals("12.50", entries(bill).get(0).get("price"));
        assertEquals("[description=receipt, type=bill, id=" + bill.get("bill_id") + "]", queuedUpload());
    }

    /** A parking amount over 100 is refused on the price field. */
    @Test
    public void parkingAmountOverOneHundredIsRefused() throws Exception {
        signIn("tech1", "secret1", "FS");
        ParkingReceiptEntryActivity parking = openParking();
        type(parking, R.id.rcpt_nentry_editbox_description, "Springfield");
        // 100.01 is one cent over the limit of 100.
        type(parking, R.id.rcpt_nentry_edittext_price, "100.01");
        parking.findViewById(R.id.rcpt_nentry_button_save).performClick();

        // String.valueOf turns a missing error into "null", so a missing error shows up as an
        // assertion mismatch.
        assertEquals(app.getString(R.string.parking_bill_price_to_big),
                String.valueOf(((EditText) parking.findViewById(R.id.rcpt_nentry_edittext_price)).getError()));
        // No bill add call was made, so the refusal happens before anything reaches the server.
        assertEquals(0, server.calls("bill").stream().filter(c -> "add".equals(c.param("bill_action"))).count());
    }

    /** Add equipment: service search for the order, then bill add equipment and add_entry with the service. */
    @Test
    public void equipmentEntryFindsTheServiceAndSavesIt() throws Exception {
        signIn("tech1", "secret1", "FS");
        ReceiptsActivity bills = openBills(1003, 5003);
        bills.findViewById(R.id.rcpt_button_add_equipment).performClick();
        ReceiptEntryEquipmentActivity entry = follow(bills, ReceiptEntryEquipmentActivity.class);
        chooseEntryType("Office Stock");

        AutoCompleteTextView description = entry.findViewById(R.id.rcpt_nentry_editbox_description);
        description.setText("Lift");
        pickFirstHit(description);
        // The service search is sent with type equipment and the order's lpwo id.
        assertEquals("equipment", server.lastCall("bill").param("type"));
        assertEquals("5003", server.lastCall("bill").param("lpwo_id"));
        assertEquals("150.00", text(entry, R.id.rcpt_nentry_edittext_price));
        type(entry, R.id.rcpt_nentry_edittext_quantity, "2");
        save(entry);

        Map<String, Object> bill = lastBill();
        assertEquals("equipment", bill.get("description"));
        // 701 is the id of the picked service.
        assertEquals(701, entries(bill).get(0).get("item_id"));
        assertEquals("150.00", entries(bill).get(0).get("price"));
        returnResult(bills, entry);
        // The bills reload, and the equipment tab now lists one row.
        waitFor(() -> list(bills, R.id.rcpt_list_equipment).getAdapter().getCount() == 1);
    }

    /** Misc expenses, "add new fuel" (CLM): photo, odometer, price and vehicle; a misc bill of type fuel. */
    @Test
    public void fuelReceiptSavesOdometerPriceAndVehicle() throws Exception {
        signIn("tech1", "secret1", "CLM");
        MiscExpensesListActivity misc = openMisc();
        // OPTION_MENU_ADD_FUEL is the menu item id clicked, under the "CLM" sign-in above.
        shadowOf(misc).clickMenuItem(MiscExpensesListActivity.OPTION_MENU_ADD_FUEL);
        FuelReceiptActivity fuel = follow(misc, FuelReceiptActivity.class);
        // The fuel screen asks for the photo first.
        answerCamera(fuel);
        Spinner vehicles = fuel.findViewById(R.id.rcpt_new_entry_vehicle);
        // More than two items is taken to mean the vehicle list has loaded.
        waitFor(() -> vehicles.getCount() > 2);
        select(vehicles, "Van 2");
        type(fuel, R.id.rcpt_nentry_editbox_description, "Odometer 48210");
        type(fuel, R.id.rcpt_nentry_edittext_price, "45.30");
        save(fuel);

        Map<String, Object> bill = lastBill();
        assertEquals("fuel", bill.get("description"));
        assertEquals(1, bill.get("misc"));
        // The saved description is the typed text, then " Vehicle: ", then the selected vehicle's
        // name.
        assertEquals("Odometer 48210 Vehicle: Van 2", entries(bill).get(0).get("description"));
        assertEquals("45.30", entries(bill).get(0).get("price"));
        assertEquals("[description=receipt, type=bill, id=" + bill.get("bill_id") + "]", queuedUpload());
        returnResult(misc, fuel);
        // Returning the fuel screen's result makes the misc expenses list finish as well.
        assertTrue(misc.isFinishing());
    }

    // ---- helpers ----

    private ReceiptsActivity openBills(int woId, int lpwoId) throws Exception {
        // openOrder returns only after the order has loaded.
        WorkOrderActivity wo = openOrder(woId, lpwoId);
        wo.findViewById(R.id.work_order_view_receipts).performClick();
        ReceiptsActivity bills = follow(wo, ReceiptsActivity.class);
        waitFor(() -> text(bills, R.id.rcpt_textview_all_total).length() > 0);
        return bills;
    }

    private WorkOrderActivity openOrder(int woId, int lpwoId) throws Exception {
        WorkOrderActivity wo = start(WorkOrderActivity.class, WorkOrderActivity.createIntent(app, woId, lpwoId));
        // The order number appears once the order has loaded.
        waitFor(() -> text(wo, R.id.work_order_view_work_order_number).length() > 0);
        return wo;
    }

    private ParkingReceiptEntryActivity openParking() throws Exception {
        WorkOrderActivity wo = openOrder(1003, 5003);
        wo.findViewById(R.id.work_order_view_add_parking_receipt).performClick();
        // The parking screen is started only after an asynchronous step, so the test waits for the
        // started intent.
        waitFor(() -> shadowOf(wo).peekNextStartedActivity() != null);
        ParkingReceiptEntryActivity parking = follow(wo, ParkingReceiptEntryActivity.class);
        answerCamera(parking);
        // Waits until the supplier spinner has rows, so the screen has loaded what it saves with.
        waitFor(() -> ((Spinner) parking.findViewById(R.id.rcpt_new_entry_suppliers)).getCount() > 0);
        return parking;
    }

    private MiscExpensesListActivity openMisc() throws Exception {
        MiscExpensesListActivity misc = start(MiscExpensesListActivity.class, new Intent(app, MiscExpensesListActivity.class));
        // The explicit type argument is needed because findViewById is generic and the lambda
        // supplies no target type.
        waitFor(() -> misc.<android.widget.ListView>findViewById(R.id.list).getAdapter() != null);
        return misc;
    }

    /** Add material, type Receipt: the photo is taken and the tax dialog answered (tax 2.00 of 12.00, Home Depot). */
    private ReceiptEntryActivity openFullReceipt() throws Exception {
        ReceiptsActivity bills = openBills(1003, 5003);
        bills.findViewById(R.id.rcpt_button_add_material).performClick();
        ReceiptEntryActivity entry = follow(bills, ReceiptEntryActivity.class);
        // The "Receipt" entry type makes the screen take a photo first and then ask for tax and
        // total.
        chooseEntryType("Receipt");
        answerCamera(entry);
        fillTaxAndTotal("2.00", "12.00", "Home Depot");
        // The totals line ends with "$2.00" once the tax line has been saved.
        waitFor(() -> text(entry, R.id.rcp_total_current).endsWith("$2.00"));
        return entry;
    }

    private void chooseEntryType(String name) throws Exception {
        // title returns "" when there is no dialog, so polling can start before the dialog exists.
        waitFor(() -> title(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.select_entry_type)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Every item is compared, so a name that is not listed clicks nothing, and the positive
        // button then confirms whatever is selected.
        for (int i = 0; i < items.getCount(); i++)
            if (name.equals(items.getItem(i))) shadowOf(dialog).clickOnItem(i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void fillTaxAndTotal(String tax, String total, String supplier) throws Exception {
        waitFor(() -> title(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.provide_sales_tax)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.receipt_tax)).setText(tax);
        ((EditText) dialog.findViewById(R.id.receipt_total)).setText(total);
        // The supplier spinner inside the dialog is set by matching LabeledID names.
        select(dialog.findViewById(R.id.receipt_new_entry_suppliers), supplier);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Answers the receipt camera (GridPhotosActivity) with one photo file, as that screen returns it. */
    private void answerCamera(Activity screen) throws Exception {
        // The screen started the photo screen for a result, and that intent is the key
        // receiveResult needs.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GridPhotosActivity.class.getName(), request.intent.getComponent().getClassName());
        // nanoTime keeps the file names distinct across calls within one run.
        File photo = new File(app.getCacheDir(), "receipt-" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 320×240 JPEG is written so that the screen has an image file to work with.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries a list of file URIs under the key the photo screen uses.
        Intent data = new Intent().putParcelableArrayListExtra(GridPhotosActivity.KEY_CAPTURED_URL,
                new ArrayList<>(List.of(Uri.fromFile(photo))));
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private void pickFirstHit(AutoCompleteTextView field) throws Exception {
        // Waits until the search has filled the suggestions adapter.
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        // Calls the item listener as a tap on the first suggestion would, passing null parent and
        // view with position 0.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private void save(Activity entry) throws Exception {
        entry.findViewById(R.id.rcpt_nentry_button_save).performClick();
        // Saving involves server calls, and the screen finishing marks that they are done.
        waitFor(entry::isFinishing);
    }

    private void returnResult(Activity caller, Activity called) {
        // Passes the called screen's result code and data to the caller, matched by the intent
        // that started it.
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static void select(Spinner spinner, String name) {
        // Matches by LabeledID name; if names repeat, the last match is the one selected, and a
        // name that is not present leaves the selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++)
            if (name.equals(((LabeledID) spinner.getItemAtPosition(i)).getName())) spinner.setSelection(i);
    }

    /** The parameters of the photo upload the screen queued (UploadQueue takes it from there). */
    private String queuedUpload() {
        // Each getNextStartedService call removes that intent from the recorded list, so services
        // started before the upload are consumed while the loop skips them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (UploadQueue.class.getName().equals(i.getComponent().getClassName()))
                return ((FileUploadRequest) i.getParcelableExtra(UploadQueue.KEY_UPLOAD_REQUEST)).getParams().stream()
                        .map(p -> p.getName() + "=" + p.getValue()).toList().toString();
        // Returns "none" when no UploadQueue start was recorded, so the equality assertions fail
        // with a readable value.
        return "none";
    }

    private long addEntryCalls() {
        // Counts only the add_entry actions among the recorded bill calls.
        return server.calls("bill").stream().filter(c -> "add_entry".equals(c.param("bill_action"))).count();
    }

    private Map<String, Object> lastBill() {
        // Locks on the fixture object while reading its bills list, so the read does not
        // interleave with other code that holds the same lock.
        synchronized (server) {
            return server.bills.get(server.bills.size() - 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> bill) {
        // The entry list is stored untyped in the bill map, so this cast is unchecked.
        return (List<Map<String, Object>>) bill.get("entries");
    }

    private static String title(Dialog d) {
        // Returns "" for a null dialog so that waitFor conditions can be evaluated before any
        // dialog exists.
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    private static String message(Dialog d) {
        // Only an AlertDialog gives a message here; any other dialog, or one with no message,
        // gives "".
        return d instanceof AlertDialog a && shadowOf(a).getMessage() != null ? shadowOf(a).getMessage().toString() : "";
    }
}
