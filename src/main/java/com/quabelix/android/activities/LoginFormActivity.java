package com.quabelix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quabelix.android.R;

/**
 * Hosts LoginFormFragment, which stores the entered credentials and finishes this activity. The
 * callers restart themselves on return, whatever the result code.
 */
public class LoginFormActivity extends AppCompatActivity {
    public static Intent createIntent(Context source) {
        return new Intent(source, LoginFormActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.login_form_title);

        // After recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, LoginFormFragment.Companion.newInstance(getIntent())).commit();
        }
    }
}
