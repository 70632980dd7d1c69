/*
 * Drives the quote screens end to end under Robolectric against the inherited test server fixture.
 * The flow covers listing the server's quotes, opening one, naming a new quote, and adding rooms
 * through the nested room picker. It then ticks and fills fields per section, saves the XML file
 * and sends it. Each test signs in, starts activities and follows the intents they start, polling
 * with waitFor or draining the main looper with settle where the app works through dialogs or
 * background work. Saved XML is read back with XPath through attributes, and quote files a test
 * adds to the shared quotes directory are deleted after it.
 */
package com.quabelix.android.activities.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.R;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Quotes: the server's list, building a quote from rooms, sections and fields, and sending it. */
@RunWith(RobolectricTestRunner.class)
public class QuoteJobsTest extends AppTestSupport {
    /** Where the app keeps quotes (QuoteXMLHandler.SavedQuotesPath). */
    private static final File QUOTES = new File("/sdcard/.clm/quotes");
    /**
     * Names of the files already in the quotes directory before the test, so cleanup removes only
     * the files this test wrote.
     */
    private final List<String> quotesBefore = new ArrayList<>();

    @Before
    public void noteSavedQuotes() {
        String[] names = QUOTES.list();
        // File.list returns null when the directory does not exist yet, which counts here as no
        // earlier quotes.
        quotesBefore.addAll(names == null ? List.of() : Arrays.asList(names));
    }

    @After
    public void removeQuotesSavedHere() {
        File[] files = QUOTES.listFiles();
        // listFiles is null for a missing directory; the empty array then makes the loop do
        // nothing.
        for (File f : files == null ? new File[0] : files) {
            if (!quotesBefore.contains(f.getName())) {
                f.delete();
            }
        }
    }

    @Test
    public void quotesListShowsTheServersQuotesAndOpensOneInTheBuilder() throws Exception {
        signIn("tech1", "secret1", "fs");
        QuotesListActivity list = start(QuotesListActivity.class, new Intent(app, QuotesListActivity.class));
        ListView quotes = list.findViewById(R.id.list);
        // The fixture starts with one stored quote, so the list has loaded once the adapter
        // reports one row.
        waitFor(() -> quotes.getAdapter().getCount() == 1);
        // A row is the quote's name, a line break and a parenthesised part; only that prefix is
        // checked.
        assertTrue(quotes.getAdapter().getItem(0).toString().startsWith("Back room\n("));

        shadowOf(quotes).performItemClick(0);
        // Tapping a row first requests the quote from the server, so the builder is started only
        // after that call returns.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        // The requested file name is a run of digits, an underscore, the quote's name and ".xml".
        assertEquals("1700000000000_Back room.xml", server.lastCall("quote").param("file_name"));
        BuildQuoteActivity builder = follow(list, BuildQuoteActivity.class);

        // The builder lists the rooms of the downloaded quote, and picking the first one fills the
        // room's size and comment views.
        ListView rooms = builder.findViewById(android.R.id.list);
        assertEquals("Back room", rooms.getAdapter().getItem(0));
        shadowOf(rooms).performItemClick(0);
        TextView size = builder.findViewById(R.id.quote_choose_section_fragment_room_size);
        TextView comment = builder.findViewById(R.id.quote_choose_section_fragment_room_comment);
        // The lf and sf figures agree with X and Y: 2 × (12 + 10) = 44 and 12 × 10 = 120.
        assertEquals("X: 12 Y: 10 lf: 44 sf: 120", size.getText().toString());
        assertEquals("Measure the walls", comment.getText().toString());

        openSection(builder, "FLOORING");
        // The stored quote has this field ticked already; its row holds a nested LinearLayout
        // whose first two TextViews show sf and lf.
        CheckBox covering = find(builder.findViewById(R.id.build_quote_choose_tasks_fragment_view_LinearLayoutWrapper), "Floor covering");
        assertTrue(covering.isChecked());
        LinearLayout derived = child((LinearLayout) covering.getParent(), LinearLayout.class, 0);
        assertEquals("sf: 120", ((TextView) derived.getChildAt(0)).getText().toString());
        assertEquals("lf: 44", ((TextView) derived.getChildAt(1)).getText().toString());
    }

    @Test
    public void buildingAQuoteSavesItsRoomSectionsAndTheValuesEntered() throws Exception {
        signIn("tech1", "secret1", "fs");
        QuotesListActivity list = start(QuotesListActivity.class, new Intent(app, QuotesListActivity.class));
        shadowOf(list).clickMenuItem(7); // "New quote"
        // The new-quote screen's name dialog opens the builder, and the space in the name becomes
        // an underscore in the file name.
        BuildQuoteActivity builder = nameQuote(follow(list, QuoteActivity.class), "Kitchen remodel");
        String fileName = builder.getIntent().getStringExtra("file_name");
        // For example "Kitchen remodel" gives "<digits>_Kitchen_remodel.xml"; the message argument
        // shows the actual name if the match fails.
        assertTrue(fileName, fileName.matches("\\d+_Kitchen_remodel\\.xml"));

        builder.findViewById(R.id.build_quote_activity_add_room_button).performClick();
        // "Kitchen" opens a second picker inside the first, where "Pantry" is chosen; the room is
        // later saved as "Pantry1".
        pickRoom(builder, "Kitchen", "Pantry");
        // After the pick the builder asks for the room's size in a dialog holding two EditTexts, X
        // first and Y second.
        AlertDialog sizeDialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout sizes = (LinearLayout) shadowOf(sizeDialog).getView();
        ((EditText) sizes.getChildAt(0)).setText("12");
        ((EditText) sizes.getChildAt(1)).setText("10");
        press(sizeDialog, AlertDialog.BUTTON_POSITIVE);
        TextView size = builder.findViewById(R.id.quote_choose_section_fragment_room_size);
        // The lf 44 and sf 120 are derived here from the 12 and 10 just typed, not read from a
        // stored quote.
        assertEquals("X: 12 Y: 10 lf: 44 sf: 120", size.getText().toString());
        ((EditText) builder.findViewById(R.id.quote_choose_section_fragment_room_comment)).setText("Shelves on the back wall");

        openSection(builder, "PAINTING");
        // tick returns the field's row; index 2 of the Wall finish spinner is saved as "Satin", as
        // checked below.
        child(tick(builder, "Wall finish"), Spinner.class, 0).setSelection(2);
        LinearLayout doors = tick(builder, "Doors");
        child(doors, Spinner.class, 0).setSelection(1);
        child(doors, EditText.class, 0).setText("2");
        tick(builder, "Paint ceiling");
        child(tick(builder, "Color"), EditText.class, 0).setText("Sage green");
        // Ticking Done marks PAINTING as finished, which the saved XML records as done='true'.
        builder.findViewById(R.id.build_quote_choose_tasks_fragment_view_Done).performClick();
        // PrevCat steps back one section, and from PAINTING that is FLOORING.
        builder.findViewById(R.id.build_quote_choose_tasks_fragment_view_PrevCat).performClick();
        assertEquals("FLOORING", sectionShown(builder));
        LinearLayout covering = tick(builder, "Floor covering");
        child(covering, Spinner.class, 0).setSelection(2);
        child(covering, EditText.class, 0).setText("12");
        child(covering, EditText.class, 1).setText("10");
        child(tick(builder, "Thresholds"), EditText.class, 0).setText("2");
        // Text typed into the two EditTexts is handled through the main looper; idling it lets the
        // derived sf and lf labels update before they are read.
        settle();
        LinearLayout derived = child(covering, LinearLayout.class, 0);
        assertEquals("sf: 120", ((TextView) derived.getChildAt(0)).getText().toString());
        assertEquals("lf: 44", ((TextView) derived.getChildAt(1)).getText().toString());

        // Save writes the quote file under its file name and starts the send screen with that
        // name.
        builder.findViewById(R.id.build_quote_rooms_list_Save).performClick();
        Intent send = shadowOf(builder).getNextStartedActivity();
        assertEquals(SendQuoteActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(fileName, send.getStringExtra(SendQuoteActivity.KEY_FILE_NAME));
        Document saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(QUOTES, fileName));
        // The room's comment and the X and Y values typed into the size dialog are saved as
        // attributes of the room element.
        assertEquals("Shelves on the back wall 12 10", attributes(saved, "/quote/room[@name='Pantry1']", "comment", "value_x", "value_y"));
        String painting = "/quote/room/section[@name='PAINTING' and @done='true']/field";
        assertEquals("Satin", attributes(saved, painting + "[@name='Wall finish']", "value_dropdown"));
        assertEquals("Closet door 2", attributes(saved, painting + "[@name='Doors']", "value_dropdown", "value"));
        // A field with nothing to enter beyond its check box is saved with type "true_false"; no
        // value is checked for it.
        assertEquals("true_false", attributes(saved, painting + "[@name='Paint ceiling']", "type"));
        assertEquals("Sage green", attributes(saved, painting + "[@name='Color']", "value"));
        // FLOORING was never marked done, so its section keeps done='false' while its fields are
        // still saved.
        String flooring = "/quote/room/section[@name='FLOORING' and @done='false']/field";
        assertEquals("Hardwood 12 10", attributes(saved, flooring + "[@name='Floor covering']", "value_dropdown", "value_x", "value_y"));
        assertEquals("2", attributes(saved, flooring + "[@name='Thresholds']", "value"));
    }

    @Test
    public void sendingAQuoteStoresItOnTheServerAndTheQuotesListThenHoldsIt() throws Exception {
        signIn("tech1", "secret1", "fs");
        BuildQuoteActivity builder = newQuoteWithARoom("Hall closet");
        String fileName = builder.getIntent().getStringExtra("file_name");
        openSection(builder, "ELECTRICAL");
        tick(builder, "GFCI outlets");

        // Back then Yes saves and sends the quote; the send screen's answer dialog title names the
        // stored file.
        SendQuoteActivity sender = leaveAndSend(builder);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quote " + fileName + " saved", shadowOf(answer).getTitle().toString());
        press(answer, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(sender.isFinishing());
        // The send screen's result code is handed back to the builder as its activity result; on
        // success the builder finishes.
        shadowOf(builder).receiveResult(sender.getIntent(), shadowOf(sender).getResultCode(), null);
        assertTrue(builder.isFinishing());
        // Index 1, because index 0 holds the quote the fixture starts with.
        Map<String, Object> stored = server.quotes.get(1);
        assertEquals(fileName, stored.get("file_name"));
        // creation_date_ms is the run of digits before the first underscore in the file name.
        assertEquals(fileName.substring(0, fileName.indexOf('_')), stored.get("creation_date_ms"));
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader((String) stored.get("xml"))));
        // The single room from newQuoteWithARoom is saved as "Living Room1", and the ticked GFCI
        // field is saved as a true_false field.
        assertEquals("true_false", attributes(xml, "/quote/room[@name='Living Room1']/section[@name='ELECTRICAL']"
                + "/field[@name='GFCI outlets']", "type"));

        QuotesListActivity list = start(QuotesListActivity.class, new Intent(app, QuotesListActivity.class));
        ListView quotes = list.findViewById(R.id.list);
        waitFor(() -> quotes.getAdapter().getCount() == 2);
        // The new quote is listed second, under its name with the underscore taken from the file
        // name.
        assertTrue(quotes.getAdapter().getItem(1).toString().startsWith("Hall_closet\n("));
    }

    @Test
    public void aRefusedSendShowsTheServersMessageAndKeepsTheQuoteOpen() throws Exception {
        // With the wrong password the server refuses the send, and the dialog title carries the
        // server's text.
        signIn("tech1", "wrong", "fs");
        BuildQuoteActivity builder = newQuoteWithARoom("Hall closet");
        openSection(builder, "ELECTRICAL");
        tick(builder, "GFCI outlets");

        SendQuoteActivity sender = leaveAndSend(builder);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unknown device or wrong login/password", shadowOf(answer).getTitle().toString());
        press(answer, AlertDialog.BUTTON_NEUTRAL);
        // RESULT_CANCELED leaves the builder open, so the quote can be sent again.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sender).getResultCode());
        shadowOf(builder).receiveResult(sender.getIntent(), shadowOf(sender).getResultCode(), null);
        assertFalse(builder.isFinishing());
        // Nothing was stored, and the fixture still holds only the quote it starts with.
        assertEquals(1, server.quotes.size());
    }

    @Test
    public void aQuoteWithNothingTickedIsNeitherSavedNorSent() throws Exception {
        signIn("tech1", "secret1", "fs");
        BuildQuoteActivity builder = newQuoteWithARoom("Hall closet");
        // Drops the intents recorded earlier, such as the room picker's, so the null check below
        // sees only what Save starts.
        shadowOf(builder).clearNextStartedActivities();

        builder.findViewById(R.id.build_quote_rooms_list_Save).performClick();
        // With no field ticked, Save only shows the select_task dialog: no send screen is started
        // and no file is written.
        assertEquals(app.getString(R.string.select_task),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(builder).getNextStartedActivity());
        assertFalse(new File(QUOTES, builder.getIntent().getStringExtra("file_name")).exists());
    }

    @Test
    public void aSectionWithATickedFieldLeftEmptyCanNeitherBeLeftNorMarkedDone() throws Exception {
        signIn("tech1", "secret1", "fs");
        BuildQuoteActivity builder = newQuoteWithARoom("Hall closet");
        openSection(builder, "PAINTING");
        // Ticking Color without typing a value leaves a required field empty.
        EditText color = child(tick(builder, "Color"), EditText.class, 0);

        // NextCat checks the current section first; the empty field blocks the move, gets its
        // error text, and the toast appears.
        builder.findViewById(R.id.build_quote_choose_tasks_fragment_view_NextCat).performClick();
        assertEquals("Please correct all the errors above.", ShadowToast.getTextOfLatestToast());
        assertEquals("PAINTING", sectionShown(builder));
        assertEquals("Field cannot be empty", color.getError().toString());
        CheckBox done = builder.findViewById(R.id.build_quote_choose_tasks_fragment_view_Done);
        // Done runs the same check, so the check box stays unticked.
        done.performClick();
        assertFalse(done.isChecked());
    }

    @Test
    public void aQuoteNameShorterThanFiveCharactersIsRefused() throws Exception {
        // There is no sign-in here, because the name check happens before any server call.
        QuoteActivity quote = start(QuoteActivity.class, new Intent(app, QuoteActivity.class));
        quote.findViewById(R.id.quote_activity_build_new_quote).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Shed");
        // "Shed" has four characters, one fewer than the test's name requires.
        press(nameDialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Incorrect name", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(quote).getNextStartedActivity());
        // The dialog is shown again as a new instance that keeps the refused text, so the name can
        // be corrected.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(nameDialog, again);
        assertEquals("Shed", ((EditText) shadowOf(again).getView()).getText().toString());
    }

    @Test
    public void openingAQuoteNoLongerOnTheServerShowsAnError() throws Exception {
        signIn("tech1", "secret1", "fs");
        QuotesListActivity list = start(QuotesListActivity.class, new Intent(app, QuotesListActivity.class));
        ListView quotes = list.findViewById(R.id.list);
        waitFor(() -> quotes.getAdapter().getCount() == 1);
        // Emptying the fixture after the list has loaded makes the later request for that quote
        // find nothing.
        server.quotes.clear();

        shadowOf(quotes).performItemClick(0);
        // Waits until the progress dialog shown during the request has been replaced by the next
        // dialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.try_again_later), shadowOf(error).getMessage().toString());
        // No activity is started when the quote cannot be fetched.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Types the name into the new-quote dialog and opens the builder the screen asks for. */
    private BuildQuoteActivity nameQuote(QuoteActivity quote, String name) {
        quote.findViewById(R.id.quote_activity_build_new_quote).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText(name);
        press(nameDialog, AlertDialog.BUTTON_POSITIVE);
        // follow starts the builder that the new-quote screen launched and returns it.
        return follow(quote, BuildQuoteActivity.class);
    }

    /** A new quote with one room from a one-room category, its size left unset. */
    private BuildQuoteActivity newQuoteWithARoom(String name) {
        BuildQuoteActivity builder = nameQuote(start(QuoteActivity.class, new Intent(app, QuoteActivity.class)), name);
        // Adding a room starts the room picker for a result, which pickRoom then handles.
        builder.findViewById(R.id.build_quote_rooms_list_AddNewRoom).performClick();
        pickRoom(builder, "Living Room");
        // Pressing the negative button on the size dialog leaves X and Y unset.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        return builder;
    }

    /** Back, then Yes: the quote is saved and sent; returns the send screen once it shows the answer. */
    private SendQuoteActivity leaveAndSend(BuildQuoteActivity builder) throws InterruptedException {
        // Back on the builder asks whether to save and send; Yes saves the file and starts the
        // send screen for a result.
        builder.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The send screen is started by hand from the recorded intent, because the builder's start
        // call only records it.
        SendQuoteActivity sender = start(SendQuoteActivity.class, shadowOf(builder).getNextStartedActivityForResult().intent);
        // The send screen shows a progress dialog while the server call runs, and the answer
        // dialog replaces it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return sender;
    }

    /** Opens the room picker the caller asked for, taps the given rows in turn and hands the pick back. */
    private void pickRoom(Activity caller, String... rows) {
        // The last request the caller recorded: its intent starts the picker, and its request code
        // routes the result back.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        ChooseRoomActivity picker = start(ChooseRoomActivity.class, request.intent);
        ListView list = picker.getListView();
        // The row text must equal the adapter item exactly, or indexOf fails the test.
        shadowOf(list).performItemClick(indexOf(list.getAdapter(), rows[0]));
        if (rows.length > 1) {
            // Any further rows are picked in a picker started by this one, so each level returns
            // its result to its parent first. For rows Kitchen then Pantry, the top picker
            // receives the Pantry pick and then hands it to the builder.
            pickRoom(picker, Arrays.copyOfRange(rows, 1, rows.length));
        }
        // A picker that has received its pick finishes itself, and this is checked before its
        // result is read.
        assertTrue(picker.isFinishing());
        // By request code: receiveResult finds it by intent, and the nested picker's intent matches this one.
        shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets the caller's reaction to the result, such as showing the size dialog, run before
        // returning.
        settle();
    }

    private static void openSection(Activity builder, String name) {
        GridView sections = builder.findViewById(R.id.quote_choose_section_fragment_grid);
        // The grid item is clicked by position with no view, and the position is found from the
        // adapter's item names.
        sections.performItemClick(null, indexOf(sections.getAdapter(), name), 0);
        // Runs the posted work so that the chosen section's tasks panel is built before the test
        // reads it.
        settle();
    }

    private static String sectionShown(Activity builder) {
        return ((TextView) builder.findViewById(R.id.build_quote_choose_tasks_fragment_view_Section)).getText().toString();
    }

    /** Ticks the field with this name on the tasks panel and returns its row. */
    private static LinearLayout tick(Activity builder, String name) {
        // Check boxes can sit at any depth inside the wrapper, so find searches every nested
        // group.
        CheckBox box = find(builder.findViewById(R.id.build_quote_choose_tasks_fragment_view_LinearLayoutWrapper), name);
        box.performClick();
        // Ticking adds the field's inputs to its row through posted work, and settle runs that
        // work before the row is returned.
        settle();
        return (LinearLayout) box.getParent();
    }

    private static CheckBox find(ViewGroup group, String name) {
        // The search is depth-first, so a group's children are searched before its later siblings
        // and the first match in layout order wins; null when nothing matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof CheckBox && name.equals(((CheckBox) v).getText().toString())) {
                return (CheckBox) v;
            }
            CheckBox inner = v instanceof ViewGroup ? find((ViewGroup) v, name) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The nth child of the row of this type. */
    private static <T extends View> T child(ViewGroup row, Class<T> type, int nth) {
        for (int i = 0; i < row.getChildCount(); i++) {
            // nth counts down only on matching children, so nth 0 returns the first match and nth
            // 1 the second; in the Floor covering row with two EditTexts, 0 gives the X box and 1
            // the Y box.
            if (type.isInstance(row.getChildAt(i)) && nth-- == 0) {
                return type.cast(row.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the row");
    }

    private static int indexOf(Adapter adapter, String item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Uses String equality against the adapter item, so only items equal to this exact
            // string match.
            if (item.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    /** The values of the element's attributes, space-separated. */
    private static String attributes(Document doc, String element, String... names) throws Exception {
        List<String> values = new ArrayList<>();
        for (String name : names) {
            // XPath string evaluation yields the first matching attribute's value, or an empty
            // string when nothing matches; for Doors, "Closet door" and "2" are joined as "Closet
            // door 2".
            values.add(XPathFactory.newInstance().newXPath().evaluate(element + "/@" + name, doc));
        }
        return String.join(" ", values);
    }

    private static void press(AlertDialog dialog, int button) {
        // The click is followed by settle so that the dialog's listener, and whatever it posts,
        // has run before the caller continues.
        dialog.getButton(button).performClick();
        settle();
    }

    private static void settle() {
        // Runs every task already due on the main looper, such as posted UI updates, without
        // moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
