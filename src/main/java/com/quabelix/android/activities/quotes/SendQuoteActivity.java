/*
 * Sends one saved quote to the server and reports the outcome. The file name arrives in the
 * launching intent. Once the API is available, the file's XML and its creation time are sent, and
 * the reply's message is shown in a dialog whose OK button closes the screen. The result code is
 * RESULT_OK only for a non-zero status, which is what makes BuildQuoteActivity close after a send.
 */
package com.quabelix.android.activities.quotes;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.data.quotes.QuotesHelper;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerTalk;

import org.json.JSONObject;

public class SendQuoteActivity extends ApiConnectedActivity {

    public static final String KEY_FILE_NAME = null;
    String fileName;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipCustomTitle = true;
        setContentView(R.layout.quote_send_quote_activity);
        try{
            // Any failure reading the extra ends the activity before the progress dialog is shown.
            fileName = getIntent().getExtras().getString(KEY_FILE_NAME);
        }catch (Exception e){
            RB.handledException(e);
            finish();
            return;
        }
        // Stays up until the server replies.
        progress = ProgressDialog.show(
                this,
                getResources().getString(R.string.please_wait2),
                getResources().getString(R.string.sending_quote)
        );
    }

    @Override
    public void onServerResponse(
            ServerTalk.WebApiMethod method,
            boolean isFromCache,
            ServerTalk.ResponseContent content
    ) {
        GuiUtils.dismissSafe(progress);
        JSONObject data = content.getJSON();
        // Defaults kept when the reply lacks a "message" or a "status": the connection error text
        // and status 0.
        String message = getResources().getString(R.string.connection_error);
        int status = 0;
        try{
            message = data.getString("message");
            status = data.getInt("status");
        }catch (Exception e){

        }
        // Status 0, including a missing status, counts as failure; any other value counts as
        // success.
        if (status == 0) {
            setResult(RESULT_CANCELED);
        }
        else {
            setResult(RESULT_OK);
        }
        // Replies arrive on ServerTalk's worker thread; the dialog must be built on the UI thread.
        final String text = message;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CommonDialogs.CommonDialogsFactory.displayInformationDialog(
                        SendQuoteActivity.this,
                        text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                // The activity closes only after the user acknowledges the
                                // message, with the result already set.
                                finish();
                            }
                        }
                );
            }

        });
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        // Reads the quote file from the directory QuotesListActivity checks names against; the
        // creation time is derived from the file name.
        String xml = QuotesHelper.getXml(this, "/sdcard//.clm/quotes/" + fileName);
        long creationDateMs = QuotesHelper.getCreationDateMsFrom(fileName);
        api.sendQuote(
                this,
                xml,
                fileName,
                creationDateMs
        );
    }

}
