package com.quabelix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quabelix.android.fragments.EmailFragment;

/**
 * Hosts EmailFragment, which reads the customer id from this activity's intent.
 */
public class EmailActivity extends AppCompatActivity
{
    /**
     * A null id is left out of the intent, so the fragment reads the default 0.
     */
    public static Intent createIntent(Context source, Integer companyPersonId)
    {
        Intent intent = new Intent(source, EmailActivity.class);

        if (companyPersonId != null)
        {
            intent.putExtra(EmailFragment.CUSTOMER_ID, companyPersonId.intValue());
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EmailFragment()).commit();
        }
    }
}
