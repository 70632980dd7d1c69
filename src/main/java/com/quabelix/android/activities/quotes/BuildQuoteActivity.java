/*
 * Runs the quote builder: a rooms list fragment, a section chooser and a task chooser, all working
 * on one shared QuoteItemsContainer held in DataContainter. Picking a room selects it in the
 * container and reveals the section panel. Picking a section selects it and reveals the task
 * panel, and each fragment is refreshed after the selection so it reads the new state. When
 * launched with KEY_LOAD set, the rooms of the saved file named by KEY_FILENAME are loaded into
 * the container at start-up. Pressing back asks whether to save; saving writes the container as
 * XML and hands the file to SendQuoteActivity, and a successful send closes this screen too.
 */
package com.quabelix.android.activities.quotes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.data.quotes.QuoteItemsContainer;
import com.quabelix.android.data.quotes.QuoteXMLHandler;
import com.quabelix.android.fragments.quotes.BuildQuoteChooseSectionFragment;
import com.quabelix.android.fragments.quotes.BuildQuoteChooseTaskFragment;
import com.quabelix.android.fragments.quotes.BuildQuoteRoomsListFragment;
import com.quabelix.android.helpers.FsLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BuildQuoteActivity extends AppCompatActivity implements
        BuildQuoteRoomsListFragment.OnRoomSelectedListener,
        BuildQuoteChooseSectionFragment.OnSectionSelectedListener {

    public static final int CHOOSE_A_ROOM = 1;
    protected static final int REQUEST_CODE_SEND_QUTE = 0;
    protected static final String KEY_LOAD = "load";
    protected static final String KEY_FILENAME = "file_name";
    protected FsLogger logger = FsLogger.getInstance();
    /**
     * Shared quote state that room and section selection, loading and saving all go through.
     */
    public QuoteItemsContainer DataContainter;
    /**
     * True unless the launching intent sets KEY_LOAD, so a missing extra means a new quote.
     */
    boolean isNew = true;
    String fileName = null;
    protected FrameLayout chooseTaskWrapper;
    protected FrameLayout chooseSectionWrapper;
    protected RelativeLayout addRoomButtonWrapper;

    public BuildQuoteChooseSectionFragment chooseSection;
    public BuildQuoteChooseTaskFragment chooseTask;
    public BuildQuoteRoomsListFragment chooseRoom;
    protected Button addRoom;

    /**
     * Names of rooms read from a loaded quote; it stays empty for a new quote or when loading
     * fails.
     */
    public ArrayList<String> rooms = new ArrayList();

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNew = !getIntent().getBooleanExtra(KEY_LOAD, false);
        fileName = getIntent().getStringExtra(KEY_FILENAME);
        // The container is built before super.onCreate and setContentView, so it already exists
        // when the layout inflates and attaches the fragments.
        DataContainter = new QuoteItemsContainer(
                this,
                fileName,
                isNew,
                null
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.build_quote_activity);
        // The three fragments come from the layout itself, so they are looked up by id rather than
        // added in code.
        chooseSection = (BuildQuoteChooseSectionFragment) getSupportFragmentManager().findFragmentById(R.id.build_quote_activity_choose_section);
        chooseTask = (BuildQuoteChooseTaskFragment) getSupportFragmentManager().findFragmentById(R.id.build_quote_activity_choose_tasks);
        chooseRoom = (BuildQuoteRoomsListFragment) getSupportFragmentManager().findFragmentById(R.id.build_quote_activity_list_of_rooms);
        chooseTaskWrapper = (FrameLayout) findViewById(R.id.build_quote_activity_choose_task_wrapper);
        chooseSectionWrapper = (FrameLayout) findViewById(R.id.build_quote_activity_choose_section_wrapper);
        addRoomButtonWrapper = (RelativeLayout) findViewById(R.id.build_quote_activity_add_room_button_wrapper);
        addRoom = (Button) findViewById(R.id.build_quote_activity_add_room_button);
        addRoom.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                chooseRoom.addRoom();
            }
        });
        // Both chooser panels start hidden, so only the rooms list and the add-room button show
        // until a room is picked.
        chooseTaskWrapper.setVisibility(View.GONE);
        chooseSectionWrapper.setVisibility(View.GONE);
        if (!isNew) {
            try {
                InputStream fieldsStream = getAssets().open("quotes_fields.xml");
                QuoteXMLHandler quoteXMLHandler = new QuoteXMLHandler(
                        this,
                        fieldsStream
                );
                // The fields stream is closed as soon as the handler is built and is not read
                // again in this method.
                fieldsStream.close();
                quoteXMLHandler.loadQuoteRooms(
                        fileName,
                        DataContainter
                );
                // Copies the container's room names into this activity's own list.
                for(String room : DataContainter.getRoomsNames()) {
                    rooms.add(room);
                }
            } catch (IOException e) {
                // On a read failure the error is reported and the builder still opens, with
                // whatever the container holds and an empty rooms list.
                RB.handledException(e);
            }
        }
    }

    /**
     * Shows only the task panel and hides the add-room button; showSections does the same for the
     * section panel.
     */
    public void showTasks(){
        addRoomButtonWrapper.setVisibility(View.GONE);
        chooseTaskWrapper.setVisibility(View.VISIBLE);
        chooseSectionWrapper.setVisibility(View.GONE);
    }

    public void showSections(){
        addRoomButtonWrapper.setVisibility(View.GONE);
        chooseTaskWrapper.setVisibility(View.GONE);
        chooseSectionWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Shows an indeterminate progress dialog and keeps it in pd.
     */
    public void showProgressDialog() {
        pd = ProgressDialog.show(
                this,
                getResources().getString(R.string.loading),
                getResources().getString(R.string.please_wait2),
                true
        );
    }

    @Override
    public void onRoomSelected(String roomName) {
        // The room is selected in the container before the section fragment refreshes, so the
        // refresh shows that room's sections.
        DataContainter.selectRoom(roomName);
        chooseSection.refreshView();
        showSections();
    }

    @Override
    public void onSectionSelected(String sectionName) {
        // Same order as onRoomSelected: select first, then refresh the task fragment, then reveal
        // it.
        DataContainter.selectSection(sectionName);
        chooseTask.refreshView();
        showTasks();
    }

    /**
     * Back never leaves directly: super.onBackPressed runs only from the No button, and the dialog
     * cannot be cancelled, so one of its three buttons must be pressed.
     */
    public void onBackPressed(){
        AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setTitle(getResources().getString(R.string.leaving_building_quote));
        mAlertDialog.setMessage(getResources().getString(R.string.want_to_save_work));
        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    ){
                        // Saving needs at least one checked field; with none, the user is told to
                        // select a task and stays on this screen.
                        if (DataContainter.getCheckedStateFieldsCount(true) > 0) {
                            try {
                                // Writes the container as XML under its own quoteFileName, then
                                // starts SendQuoteActivity for that file and waits for its result
                                // in onActivityResult.
                                QuoteXMLHandler xmlHandler = new QuoteXMLHandler(BuildQuoteActivity.this, "");
                                String xmlFileContent = xmlHandler.getXml(DataContainter);
                                xmlHandler.saveQuote(DataContainter.quoteFileName, xmlFileContent);
                                Intent intent;
                                intent = new Intent(BuildQuoteActivity.this, SendQuoteActivity.class);
                                intent.putExtra(SendQuoteActivity.KEY_FILE_NAME, DataContainter.quoteFileName);
                                startActivityForResult(intent, REQUEST_CODE_SEND_QUTE);
                            } catch (Exception e) {
                                // Any failure in building, saving or starting the send screen is
                                // reported, logged and shown as an error dialog, and the builder
                                // stays open with its data intact.
                                RB.handledException(e);
                                logger.LogHandledException(e);
                                CommonDialogs.CommonDialogsFactory.displayInformationDialog(BuildQuoteActivity.this,
                                        getResources().getString(R.string.error_in_saving_quote));
                            }
                        }else{
                            CommonDialogs.CommonDialogsFactory.displayInformationDialog(BuildQuoteActivity.this, getResources().getString(R.string.select_one_task));
                        }
                    }
                });
        // Cancel only closes the dialog and leaves the builder as it was.
        mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    ){
                    }
                });
        mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    ){
                        // No leaves without saving by running the superclass's normal back
                        // handling.
                        BuildQuoteActivity.super.onBackPressed();
                    }
                });
        mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        mAlertDialog.show();
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        // Only a successful send closes the builder; a cancelled or failed send returns the user
        // here to edit or retry.
        if (requestCode == REQUEST_CODE_SEND_QUTE && resultCode == RESULT_OK) {
            this.finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
