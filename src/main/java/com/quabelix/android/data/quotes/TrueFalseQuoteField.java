package com.quabelix.android.data.quotes;

import android.content.Context;

/**
 * A check-only field with nothing to enter, so it always validates.
 */
public class TrueFalseQuoteField extends QuoteField {
	public TrueFalseQuoteField(Context context, int id, String name,
			String description, boolean optional) {
		super(context, id, name, description, optional);
	}

	@Override
	public void onCheckedStateChanged(boolean checked) {
		super.onCheckedStateChanged(checked);
	}

	@Override
	boolean Validate() {
		return true;
	}
}
