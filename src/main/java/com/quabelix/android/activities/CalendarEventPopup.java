/*
 * Shows a popup whose description comes from an intent extra written by addDescription, alongside
 * a reply field, a reply button and an exit button. onCreate inflates the layout, looks up the
 * views, attaches listeners and only then applies the extra, so the views exist before text is
 * set. The ServerTalk binding comes from the parent class.
 */
package com.quabelix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

public class CalendarEventPopup extends ApiConnectedActivity implements ServerResponseHandler, View.OnClickListener {

    TextView mDescription;
    EditText mReplyText;
    Button mReplyBtn;
    ImageButton mExit;
    private static final String POPUP_DESCRIPTION = "popup_desc";

    /**
     * Puts description on the caller's intent under a private key and returns that same intent, so
     * the call can be chained while building the launch intent.
     */
    public static Intent addDescription(Intent startIntent, String description) {
        return startIntent.putExtra(POPUP_DESCRIPTION, description);
    }


    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
    }

    @Override
    public void onServerResponse(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent content) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_event_popup);
        setupUI();
        setupListeners();
        setupExtras();
    }

    private void setupExtras() {
        Intent in = getIntent();
        if (in != null) {
            String description = in.getStringExtra(POPUP_DESCRIPTION);
            // Without the extra the description keeps whatever text the layout defines.
            if (description != null) mDescription.setText(description);
        }
    }

    private void setupUI() {
        mDescription = (TextView) findViewById(R.id.popup_description);
        mReplyText = (EditText) findViewById(R.id.popup_response);
        mReplyBtn = (Button) findViewById(R.id.popup_reply_btn);
        mExit = (ImageButton) findViewById(R.id.popup_exit);
    }

    private void setupListeners() {
        mExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id; any id other than popup_exit is ignored.
        switch (v.getId()) {
            case R.id.popup_exit:
                finish();
                break;
        }
    }
}
