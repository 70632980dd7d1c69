/*
 * Numeric variant of the string quote field. Each getView call sets its text box to a number
 * keyboard, a 120-pixel width and a Done action key.
 */
package com.quabelix.android.data.quotes;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

public class NumberQuoteField extends StringQuoteField {
	public NumberQuoteField(Context context, int id, String name, String type, boolean isRequired) {
		super(context, id, name, type, isRequired);
	}

	@Override
	public LinearLayout getView() {
		LinearLayout ret = super.getView();
		etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
		etValue.setWidth(120);
		etValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
		return ret;
	}
}
