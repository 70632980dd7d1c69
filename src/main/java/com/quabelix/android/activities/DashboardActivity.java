/*
 * AppCompatActivity that only inflates the dashboard layout, with no service binding or menu of
 * its own.
 */
package com.quabelix.android.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quabelix.android.R;

public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }
}
