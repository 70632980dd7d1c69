/*
 * Lets the user pick a room name from the catalogue that QuotesHelper reads from assets, a map
 * from category to the rooms in it, and returns the choice as the "selected_room" extra. It runs
 * in one of two modes: category mode lists the categories, and room mode, which this activity
 * starts on itself with STARTED_FOR_CATEGORIES false, lists the rooms of one category. A category
 * holding a single room returns that room at once. Otherwise the nested room-mode instance returns
 * its pick, which this one passes back to its own caller.
 */
package com.quabelix.android.activities.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quabelix.android.R;
import com.quabelix.android.activities.ConfigListActivity;
import com.quabelix.android.data.quotes.QuotesHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ChooseRoomActivity extends ConfigListActivity {

    public static final String CETEGORY = "category";
    public static final String STARTED_FOR_CATEGORIES = "statred_for_rooms";
    private static final int REQUEST_CODE_REQUEST_ROOM_FOR_CATEGORY = 0;
    String selectedCategory;
    ArrayList<String> roomNames = null;
    boolean startedForCategories = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        skipCustomTitle = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quote_choose_room_activity);
        // Defaults to category mode when the extra is absent.
        startedForCategories = getIntent().getBooleanExtra(STARTED_FOR_CATEGORIES, true);
        selectedCategory = getIntent().getStringExtra(CETEGORY);
        roomNames = new ArrayList<String>();
        if (startedForCategories) {
            for (String categoryName : QuotesHelper.getRoomNamesFromAssets(this).keySet()) {
                roomNames.add(categoryName);
            }
        }
        else {
            // In room mode the category named by the CETEGORY extra must exist in the catalogue.
            for (String roomName : QuotesHelper.getRoomNamesFromAssets(this).get(selectedCategory)) {
                roomNames.add(roomName);
            }
        }
        // Sorted so the list reads alphabetically; click positions index into this sorted list.
        Collections.sort(roomNames);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, roomNames));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (startedForCategories) {
            // Looks up the clicked category's rooms again by name, since roomNames holds only the
            // category names.
            ArrayList<String> roomsNamesInCategory = QuotesHelper.getRoomNamesFromAssets(
                    this).get(roomNames.get(position));
            if (roomsNamesInCategory != null && roomsNamesInCategory.size() != 0) {
                // A one-room category skips the second screen: a category holding only "Garage"
                // returns "Garage" directly.
                if (roomsNamesInCategory.size() == 1) {
                    Intent intent = getIntent();
                    intent.putExtra("selected_room", roomsNamesInCategory.get(0));
                    this.setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    // With several rooms, opens a room-mode instance of this activity for that
                    // category and waits for its pick.
                    Intent intent = new Intent(this, ChooseRoomActivity.class);
                    intent.putExtra(STARTED_FOR_CATEGORIES, false);
                    intent.putExtra(CETEGORY, roomNames.get(position));
                    startActivityForResult(intent, REQUEST_CODE_REQUEST_ROOM_FOR_CATEGORY);
                }
            }
            else {
                // An empty or unknown category is logged and the screen stays open.
                logger.LogHandledException(new Exception("Empty room category in rooms"));
            }
        }
        else {
            // Returns the pick on the launching intent itself, so its other extras go back too.
            Intent intent = getIntent();
            intent.putExtra("selected_room", roomNames.get(position));
            this.setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relays the nested instance's pick to this instance's caller and closes, so both screens
        // leave together; a cancelled nested pick leaves this one open.
        if (requestCode == REQUEST_CODE_REQUEST_ROOM_FOR_CATEGORY && resultCode == RESULT_OK) {
            String selectedRoom = data.getStringExtra("selected_room");
            Intent intent = new Intent();
            intent.putExtra("selected_room", selectedRoom);
            this.setResult(RESULT_OK, intent);
            finish();
        }
    }
}
