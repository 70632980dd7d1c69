/*
 * Lists quotes fetched from the server and opens one for editing. Once the API is ready it asks
 * for the quote list. The reply's file names are turned into display names and kept in two
 * parallel lists: quotesFileNames for requests and quotesNames for the adapter, so a list position
 * means the same quote in both. Tapping an entry requests that quote; the reply's XML is saved
 * locally under its file name and BuildQuoteActivity is opened in load mode. Server errors show a
 * try-again-later dialog, and the progress dialog is dismissed on every reply.
 */
package com.quabelix.android.activities.quotes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.data.quotes.QuoteXMLHandler;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerTalk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotesListActivity extends ApiConnectedActivity {

    /**
     * Parallel to quotesNames: entries are added in pairs so the indexes stay aligned.
     */
    ArrayList<String> quotesFileNames = new ArrayList<>();
    ArrayList<String> quotesNames = new ArrayList<>();
    private static final int OPTION_MENU_NEW_QUOTE = 7;
    private boolean mAuthenticated;
    ArrayAdapter<String> adapter;
    ListView quotesList;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipCustomTitle = true;
        setContentView(R.layout.quote_quotes_list_activity);
        // Shown until the first server reply, and the user cannot cancel it.
        progress = ProgressDialog.show(
                this,
                "",
                getResources().getString(R.string.requesting_quotes_list),
                true,
                false
        );
        quotesList = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                quotesNames
        );
        quotesList.setAdapter(adapter);
        quotesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                // Reuses the same progress dialog while that quote is fetched; the position
                // indexes quotesFileNames because the adapter shows quotesNames.
                progress.show();
                getApi().getQuote(QuotesListActivity.this, quotesFileNames.get(position));
            }
        });
    }

    /**
     * Turns a file name of the form "<ms>_<name>.xml" into "<name>\n(<date>)". For
     * "1000_Kitchen_job.xml" the first underscore is at index 4, "1000" parses as the creation
     * time, and the name is "Kitchen_job", since later underscores stay part of the name. It
     * throws when the name doesn't end in ".xml", has no underscore after index 0 and before the
     * suffix, or has a prefix that isn't a whole number.
     */
    private String getQuoteNameFrom(String filename) throws Exception {
        Date creationDate = null;
        boolean weHaveCreationDate = false;
        int firstUnderscorePosition = 0;
        if (filename.endsWith(".xml")) {
            firstUnderscorePosition = filename.indexOf('_');
            if (firstUnderscorePosition > 0 &&
                    firstUnderscorePosition < filename.length() - 4) {//.xml
                try {
                    long dateInMs = Long.parseLong(filename.substring(0, firstUnderscorePosition));
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(dateInMs);
                    creationDate = c.getTime();
                    weHaveCreationDate = true;
                } catch (Exception e) {
                    RB.handledException(e);
                    logger.LogHandledException(e);
                }
            }
        }
        if (!weHaveCreationDate) {
            throw new Exception("Invalid Quote file name: " + filename);
        }
        return String.format(
                "%s\n(%s)",
                filename.substring(firstUnderscorePosition + 1, filename.length() - 4),
                "" + new FsDate(creationDate).toFileNameString()
        );
    }

    /**
     * Resolves the name against the quotes directory with both paths made canonical, so ".."
     * segments and links are resolved first. It is true only for a path strictly below that
     * directory: "a.xml" passes, while "../a.xml" or an empty name does not.
     */
    private static boolean isInsideQuotesDir(String fileName) throws IOException {
        File base = new File("/sdcard//.clm/quotes/").getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    private void loadFilesFromSdCard() {
        File dir = new File("/sdcard//.clm/quotes/");
        if (!dir.exists()) {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.no_saved_quotes),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
        File[] fileList = dir.listFiles();
        for (File aFileList : fileList) {
            String fileName = aFileList.getName();
            String quoteName;
            try {
                quoteName = getQuoteNameFrom(fileName);
                quotesFileNames.add(fileName);
                quotesNames.add(quoteName);
            } catch (Exception e) {
                RB.handledException(e);
            }
        }

    }

    @Override
    public void onServerResponse(
            ServerTalk.WebApiMethod method,
            boolean fromCache,
            ServerTalk.ResponseContent content
    ) {
        // Dismissed before checking which call replied, so any reply ends the wait.
        GuiUtils.dismissSafe(progress);
        if (method == ServerTalk.WebApiMethod.GET_QUOTES_LIST) {
            try {
                // Expects {"response": {"quote_files": [...]}}; a missing key or wrong type falls
                // to the outer catch and the error dialog.
                JSONArray fileNames = content.getJSON().getJSONObject("response")
                        .getJSONArray("quote_files");
                final ArrayList<String> fileNamesRead = new ArrayList<>();
                final ArrayList<String> namesRead = new ArrayList<>();
                for (int i = 0; i < fileNames.length(); i++) {
                    try {
                        String filename = fileNames.getString(i);
                        // A name that doesn't parse is logged and left out without failing the
                        // rest of the list.
                        String quoteName = getQuoteNameFrom(filename);
                        fileNamesRead.add(filename);
                        namesRead.add(quoteName);
                    } catch (Exception e) {
                        logger.LogHandledException(e);
                    }
                }
                // runOnUiThread makes the adapter's lists grow and the update run on the UI
                // thread even if this response arrives on another thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        quotesFileNames.addAll(fileNamesRead);
                        quotesNames.addAll(namesRead);
                        adapter.notifyDataSetChanged();
                    }

                });
            } catch (Exception e) {
                RB.handledException(e);
                handleError();
            }
        } else if (method == ServerTalk.WebApiMethod.GET_QUOTE) {
            try {
                // Expects a response object holding "file_name" and "xml".
                JSONObject data = content.getJSON().getJSONObject("response");
                String fileName = data.getString("file_name");
                // Html.fromHtml decodes the HTML-escaped text back to plain text before it is
                // saved as XML.
                String xml = Html.fromHtml(data.getString("xml")).toString();
                try {
                    // The server-given name must resolve inside the quotes directory before
                    // anything is written.
                    if (!isInsideQuotesDir(fileName)) {
                        throw new Exception("Invalid Quote file name: " + fileName);
                    }
                    QuoteXMLHandler xmlHandler = new QuoteXMLHandler(this, "");
                    xmlHandler.saveQuote(fileName, xml);
                    Intent intent = new Intent(this, BuildQuoteActivity.class);
                    intent.putExtra(BuildQuoteActivity.KEY_FILENAME, fileName);
                    // KEY_LOAD makes the builder read the just-saved file instead of starting
                    // empty.
                    intent.putExtra(BuildQuoteActivity.KEY_LOAD, true);
                    startActivity(intent);
                } catch (Exception e) {
                    logger.LogHandledException(e);
                    handleError();
                }
            } catch (Exception e) {
                RB.handledException(e);
                handleError();
            }
        }
    }

    /**
     * Shows a plain error dialog asking the user to try again later; its OK button only closes it.
     */
    private void handleError() {
        // Called from onServerResponse on ServerTalk's worker thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(QuotesListActivity.this);
                builder.setTitle(getResources().getString(R.string.error));
                builder.setMessage(getResources().getString(R.string.try_again_later));
                builder.setPositiveButton(getResources().getString(R.string.ok), null);
                AlertDialog dlg = builder.create();
                dlg.setOwnerActivity(QuotesListActivity.this);
                dlg.show();
            }

        });
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        // The list arrives later through onServerResponse as GET_QUOTES_LIST.
        api.quotesList(this);
    }

    @Override
    public void onCreateOptionsMenu(SubMenu optionsMenu) {
        MenuItem item = optionsMenu.add(
                0,
                OPTION_MENU_NEW_QUOTE,
                0,
                getResources().getString(R.string.new_quote)
        );
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        // Other item ids are reported as not handled by returning false.
        boolean retval = true;
        switch (aMenuItem.getItemId()) {
            case OPTION_MENU_NEW_QUOTE:
                Intent intent = new Intent(this, QuoteActivity.class);
                startActivity(intent);
                break;
            default:
                retval = false;
                break;
        }
        return retval;
    }
}
