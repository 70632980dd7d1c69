/*
 * Summary screen showing the app version, the device IMEI, and the timers and notes strings passed
 * in the intent, with buttons to continue to the main menu or open the privacy policy URL.
 */
package com.quabelix.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.services.DeviceIdService;

public class SummaryActivity extends ConfigActivity {
    /**
     * Intent extra keys read in onCreate; a missing extra leaves its field empty.
     */
    public static final String KEY_STRING_TIMERS = "timers";
    public static final String KEY_STRING_NOTES = "notes";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start);

        ((TextView) findViewById(R.id.start_textview_app_ver)).setText(String.valueOf(MyApplication.APP_VERSION));

        String[] credentials = DeviceIdService.getInstance().getPlainCredentials();

        // Any failure reading the first credential, such as a null or empty credentials array,
        // shows an empty IMEI.
        try {
            ((TextView) findViewById(R.id.start_textview_imei)).setText(credentials[0]);
        } catch (Exception e) {
            ((TextView) findViewById(R.id.start_textview_imei)).setText("");
        }

        ((TextView) findViewById(R.id.start_textview_timers)).setText(getIntent().getStringExtra(KEY_STRING_TIMERS));
        ((TextView) findViewById(R.id.start_textview_notes)).setText(getIntent().getStringExtra(KEY_STRING_NOTES));
    }

    public void onClick(View v) {
        if(v.getId() == R.id.start_button_ok){
            // This screen is not finished, so Back returns here.
            Intent intent = new Intent(this, MainMenuActivity.class);
            startActivity(intent);
        }
        if (v.getId() == R.id.start_button_privacy_policy) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.privacy_policy_url)));
            startActivity(intent);
        }
    }
}
