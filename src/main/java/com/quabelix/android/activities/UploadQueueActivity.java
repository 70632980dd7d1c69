package com.quabelix.android.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quabelix.android.fragments.UploadListFragment;

/**
 * Shows the upload queue through UploadListFragment.
 */
public class UploadQueueActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UploadListFragment()).commit();
        }
    }
}
