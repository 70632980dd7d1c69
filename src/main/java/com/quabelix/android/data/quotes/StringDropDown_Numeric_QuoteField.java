package com.quabelix.android.data.quotes;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.quabelix.android.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A spinner plus one whole-number amount, laid out in one row.
 */
public class StringDropDown_Numeric_QuoteField extends QuoteField {
	private EditText etValue;
	String ddValue;
	int value;
	Context context;
	private Spinner sValues;
	String[] options;
	private String[] spinnerOptions;

	public StringDropDown_Numeric_QuoteField(Context context, int id, String name,
			String description, boolean optional, String[] options) {
		super(context, id, name, description, optional);
		this.context = context;
		this.spinnerOptions = options;
		this.options = options;
	}

	@Override
	boolean Validate() {
		boolean output = true;

		if (isChecked()) {
			// Only empty text fails, and only while the field is checked. Requires getView to have
			// run.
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
			// sValues exists only after getView.
			sValues.performClick();
		}
	}

	@Override
	public Element toXmlNode(Document doc) {
		 Element node = super.toXmlNode(doc);
		 node.setAttribute("value_dropdown", "" + ddValue);
		 node.setAttribute("value", "" + value);

		return node;
	}

	@Override
	public LinearLayout getView() {
		LinearLayout result = super.getView();
		if (!viewGenerated) {
			viewGenerated = true;

			sValues = new Spinner(context);

			sValues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					ddValue = parent.getItemAtPosition(position) + "";
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 20;
			// Spare width is split 10:4 between the spinner and the number box.
			lp.weight = 10;
			sValues.setLayoutParams(lp);

			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.weight = 4;
			lp2.leftMargin = 20;
			etValue = new EditText(context);
			etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
			etValue.setLayoutParams(lp2);
			etValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
			etValue.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						// Text that does not parse, including an empty box, leaves value
						// unchanged, so clearing the box keeps and saves the last number.
						value = Integer.parseInt(s + "");
					} catch (Exception e) {
					}

				}
			});

			// A value of 0 means unset, so the box opens blank.
			if (value > 0)
				etValue.setText(value + "");
			result.addView(sValues);
			result.addView(etValue);

			setView(result);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.my_simple_spinner_item, R.id.textview, this.spinnerOptions);
			adapter.setDropDownViewResource(R.layout.my_simple_spinner_item_big);

			sValues.setAdapter(adapter);

			for (int i = 0; i < options.length; i++) {
				if (options[i].equals(ddValue)) {
					sValues.setSelection(i);
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void init(Node node) {
		super.init(node);
		NamedNodeMap map = node.getAttributes();
		Node ddValueNode = map.getNamedItem("value_dropdown");
		ddValue = ddValueNode.getNodeValue();

		try {
			Node n1 = map.getNamedItem("value");
			// The value attribute is optional; if it is missing or bad, the previous value is
			// kept.
			value = Integer.parseInt(n1.getNodeValue());
		} catch (Exception ex) {
		}
	}
}
