/*
 * Quote start screen: one button asks for a name and opens BuildQuoteActivity for a new quote
 * file, and another opens QuotesListActivity. The summary button is disabled and gets no listener
 * here.
 */
package com.quabelix.android.activities.quotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quabelix.android.R;
import com.quabelix.android.activities.ConfigActivity;

public class QuoteActivity
        extends ConfigActivity {

    Button buildNewQuote;
    Button showSavedQuotes;
    Button summary;
    /**
     * Last text typed in the name dialog; it pre-fills the dialog when it reopens after a rejected
     * name.
     */
    String newQuoteName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quote_activity);
        buildNewQuote = (Button) findViewById(R.id.quote_activity_build_new_quote);
        showSavedQuotes = (Button) findViewById(R.id.quote_activity_saved_quotes);
        summary = (Button) findViewById(R.id.quote_activity_summary);
        summary.setEnabled(false);
        buildNewQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGetNewQuoteNameDialog();
            }
        });
        showSavedQuotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent(QuoteActivity.this, QuotesListActivity.class);
                    startActivity(intent);
            }
        });
    }

    /**
     * Builds and shows the name dialog; OK either starts the builder or reopens this same dialog,
     * and Cancel just closes it.
     */
    public void showGetNewQuoteNameDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.new_quote));
        alert.setMessage(getResources().getString(R.string.type_new_quote_name));
        final EditText input = new EditText(this);
        input.setText(newQuoteName);
        alert.setView(input);
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,
                    int whichButton
            ) {
                    // Concatenating with "" turns the Editable into a String.
                    newQuoteName = input.getText() + "";
                    // Accepts 5 to 30 characters inclusive, counted before spaces and newlines are
                    // replaced.
                    if (newQuoteName.length() >= 5 &&
                            newQuoteName.length() <= 30){
                        Intent intent = new Intent(QuoteActivity.this, BuildQuoteActivity.class);
                        // The file name is the current time in milliseconds, an underscore, the
                        // name with spaces and newlines turned into underscores, then ".xml":
                        // "Kitchen job" at 1000 ms gives "1000_Kitchen_job.xml", the form
                        // QuotesListActivity parses back. KEY_LOAD is not set, so the builder
                        // treats it as a new quote.
                        intent.putExtra(BuildQuoteActivity.KEY_FILENAME,
                                System.currentTimeMillis() + "_" + newQuoteName.replace(' ', '_').replace('\n', '_') + ".xml");
                        startActivity(intent);
                    }else{
                        Toast.makeText(QuoteActivity.this, "Incorrect name", Toast.LENGTH_SHORT).show();
                        // Reopens the dialog with the rejected name filled in so the user can
                        // correct it.
                        showGetNewQuoteNameDialog();
                    }
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,
                    int whichButton
            ) {
            }
        });
        alert.show();
    }

}
