/*
 * Shows a letter-selection layout and, when one of its buttons is clicked, opens the client list
 * filtered by that button's text.
 */
package com.quabelix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quabelix.android.R;

public class LetterFilter extends ConfigActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter_selection);
	}

	public void onButtonClick(View v) {
		// The clicked view is cast to Button, so this handler only works for Button views; its
		// label becomes the filter.
		Button button = (Button) v;

		Intent intent = new Intent(this, ListClientsActivity.class);
		String letter = button.getText().toString();
		// The label matching the "all" string is replaced by an empty string, so the client list
		// receives no letter as its filter.
		if (letter.equals(getResources().getString(R.string.all)))
			letter = "";
		intent.putExtra(ListClientsActivity.KEY_STRING_FILTER, letter);
		startActivity(intent);
	}
}
