/*
 * Lets the user type a suggestion and a contact email, prefilled with the name of the first Google
 * account on the device, and sends both through the API behind a blocking progress dialog. The
 * reply closes the screen with a toast on success, or shows a server or connectivity error dialog.
 */
package com.quabelix.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quabelix.android.R;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerTalk;

public class Suggestion extends ApiConnectedActivity
{
	private EditText mSuggestion;
	private EditText mEmail;
	private ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		
		mSuggestion = (EditText) findViewById(R.id.suggestion_edittext_suggestion);
		mEmail = (EditText) findViewById(R.id.suggestion_edittext_email);
		
		AccountManager mgr = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);
		Account[] accs = mgr.getAccountsByType("com.google");
		
		// With no Google account on the device, the email field stays empty.
		if (accs.length>0)
		{
			Account acc = accs[0];
			mEmail.setText(acc.name);
		}
	}
	
	public void onButtonClick(View v)
	{
		switch (v.getId())
		{
			case R.id.suggestion_button_cancel:
				finish();
				break;
			case R.id.suggestion_button_ok:
				// An empty suggestion stops here with an error on the field, and nothing is sent.
				if (!validateForm())
					break;
		      	// Not cancelable by the user; onServerResponse dismisses it when the reply
		      	// arrives.
		      	mDialog = ProgressDialog.show(Suggestion.this, "",
		      			getResources().getString(R.string.sending_suggestion), true, false);
		      	getApi().sendUserSuggestion(this, mSuggestion.getText().toString(), mEmail.getText().toString());
				break;
		}
	}

	private boolean validateForm()
	{
		String suggestion = mSuggestion.getText().toString();
		// Only an empty suggestion is rejected; the email field is not checked at all.
		if (suggestion.length()<=0)
		{
			mSuggestion.setError(getResources().getString(R.string.suggestion_cannot_be_empty));
			return false;
		}
		return true;
	}
	
	@Override
	public void onServerResponse(ServerTalk.WebApiMethod webApiMethod, boolean connSuccess, ServerTalk.ResponseContent content)
	{
		// clear progress dialog
		GuiUtils.dismissSafe(mDialog);
		
		if (connSuccess)
		{
			// Success shows a toast and finishes on the UI thread, while a non-OK status keeps the
			// screen open with an error dialog.
			if (content.isStatusOK()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.suggestion_sent_successfully), Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
			else CommonDialogs.showUnexpectedServerResponse(this, getApi(), content, false);
		}
		else CommonDialogs.showConnectivityProblem(this, false);
	}

    /**
     * Nothing to prepare, since the API is only used when the user presses OK.
     */
    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        // do nothing
    }
}
