package com.quabelix.android.data.quotes;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A free-text field whose text is saved as the value attribute.
 */
public class StringQuoteField extends QuoteField {
	protected EditText etValue;
	String value;

	public StringQuoteField(Context context, int id, String name,
			String description, boolean optional) {
		super(context, id, name, description, optional);
	}

	@Override
	boolean Validate() {
		boolean output = true;

		if (isChecked()) {
			if (etValue.getText().length() == 0) {
				output = false;
				etValue.setError(ValidationErrorType.CannotBeEmpty
						.getSelected());
			}
		}

		return output;
	}

	@Override
	public void onCheckedStateChanged(boolean checked) {
		super.onCheckedStateChanged(checked);
		if (checked) {
			// Requires getView. Checking the field focuses the box and opens the keyboard;
			// unchecking it clears any shown error so a stale error does not remain.
			etValue.requestFocus();
			((InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(etValue, 0);
		} else {
			etValue.setError(null);
		}
	}

	@Override
	public Element toXmlNode(Document doc) {
		Element node = super.toXmlNode(doc);
		// A value that was never loaded or typed is written as an empty string.
		node.setAttribute("value", value == null ? "" : value);
		return node;
	}

	@Override
	public LinearLayout getView() {
		LinearLayout result = super.getView();
		if (!viewGenerated) {
			viewGenerated = true;
			etValue = new EditText(context);
			// The box fills the row width.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			etValue.setLayoutParams(lp);
			etValue.setTextSize(15);
			
			etValue.setImeOptions(EditorInfo.IME_ACTION_DONE);

			etValue.setText(value);

			result.addView(etValue);
			etValue.setOnEditorActionListener(closeKeyboardAfterEnterListener);
			etValue.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Mirrors the text after every edit, so toXmlNode sees the current input.
					value = s + "";
					
				}
			});
			
			etValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Runs on any focus change; Validate flags an empty box only while the field
					// is checked.
					Validate();
				}
			});
			
		}
		return result;
	}

	@Override
	public void init(Node node) {
		super.init(node);
		NamedNodeMap map = node.getAttributes();
		Node n1 = map.getNamedItem("value");
		// The value attribute must be present.
		value = n1.getNodeValue();
	}
}
