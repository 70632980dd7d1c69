package com.quabelix.android.data.quotes;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabelix.android.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A spinner plus two whole-number dimensions, with area and perimeter derived from them.
 */
public class StringDropDown_2D_QuoteField extends QuoteField {
	private EditText etX, etY;
	private String ddValue = "";
	Context context;
	private Spinner sValues;
	String[] options;
	private int x, y;
	TextWatcher textChanged;
	TextView area, girth, xLabel;
	private String[] spinnerOptions;

	public StringDropDown_2D_QuoteField(Context context, int id, String name,
			String description, boolean optional, String[] options) {
		super(context, id, name, description, optional);
		this.context = context;
		this.options = options;
		this.spinnerOptions = options;
	}

	/**
	 * Requires getView to have run. Empty text fails only while the field is checked.
	 */
	boolean ValidateX() {
		boolean output = true;

		if (isChecked() && etX.getText().length() == 0) {
			output = false;
			etX.setError(ValidationErrorType.CannotBeEmpty.getSelected());
		}

		return output;
	}

	boolean ValidateY() {
		boolean output = true;

		if (isChecked() && etY.getText().length() == 0) {
			output = false;
			etY.setError(ValidationErrorType.CannotBeEmpty.getSelected());
		}

		return output;
	}

	@Override
	boolean Validate() {
		// If X fails, Y is not checked and shows no error.
		boolean output = ValidateX() && ValidateY();
		return output;
	}

	@Override
	public void onCheckedStateChanged(boolean checked) {
		super.onCheckedStateChanged(checked);
		if (checked) {
			sValues.performClick();
		}
	}

	@Override
	public Element toXmlNode(Document doc) {
		 Element node = super.toXmlNode(doc);
		 node.setAttribute("value_dropdown", "" + ddValue);
		 // 0 is written when a dimension is empty or unparsable.
		 node.setAttribute("value_x", "" + x);
		 node.setAttribute("value_y", "" + y);

		return node;
	}

	@Override
	public LinearLayout getView() {
		LinearLayout result = super.getView();
		if (!viewGenerated) {
			viewGenerated = true;

			sValues = new Spinner(context);

			// This one params object is shared by the spinner, etX and lll.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 20;
			sValues.setLayoutParams(lp);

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

			etX = new EditText(context);
			etX.setWidth(120);
			etX.setInputType(InputType.TYPE_CLASS_NUMBER);
			etX.setTextSize(15);
			// A stored 0 means unset, so the box opens blank instead of showing 0.
			if (x > 0)
				etX.setText("" + x);

			etX.setLayoutParams(lp);

			etY = new EditText(context);
			etY.setWidth(120);
			etY.setInputType(InputType.TYPE_CLASS_NUMBER);
			etY.setTextSize(15);
			etY.setImeOptions(EditorInfo.IME_ACTION_DONE);
			if (y > 0)
				etY.setText("" + y);

			xLabel = new TextView(context);
			xLabel.setText("X");
			xLabel.setTextSize(15);

			LinearLayout lll = new LinearLayout(context);
			lll.setLayoutParams(lp);
			lll.setOrientation(LinearLayout.VERTICAL);

			area = new TextView(context);
			girth = new TextView(context);

			lll.addView(area);
			lll.addView(girth);

			textChanged = new TextWatcher() {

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
					// Both boxes are reparsed on a change to either one. Empty, non-numeric or
					// out-of-int-range text becomes 0.
					try {
						x = Integer.parseInt(etX.getText().toString());
					} catch (Exception ex) {
						x = 0;
					}

					try {
						y = Integer.parseInt(etY.getText().toString());
					} catch (Exception ex) {
						y = 0;
					}

					if (x == 0 || y == 0) {
						area.setVisibility(View.GONE);
						girth.setVisibility(View.GONE);
					} else {
						area.setVisibility(View.VISIBLE);
						girth.setVisibility(View.VISIBLE);
					}

					// area in square feet and perimeter in linear feet
					int t1 = x * y;
					// For example, x=10 and y=12 give sf 120 and lf 44. The product is int, so
					// very large inputs wrap.
					int t2 = (x == 0 || y == 0) ? 0 : 2 * x + 2 * y;

					area.setText(String.format("sf: %d", t1));
					girth.setText(String.format("lf: %d", t2));
				}
			};

			etX.addTextChangedListener(textChanged);

			etY.addTextChangedListener(textChanged);
			if (x > 0 && y > 0)
				textChanged.afterTextChanged(etY.getText());

			etX.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Runs on both gaining and losing focus.
					ValidateX();
				}
			});

			etY.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					ValidateY();
				}
			});

			etX.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_NEXT
							|| actionId == EditorInfo.IME_ACTION_DONE) {

						// Next or Done on X moves to Y and keeps the keyboard open; returning true
						// marks the action handled.
						etY.requestFocus();
						((InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE))
								.showSoftInput(etY, 0);
						return true;
					}
					return false;

				}
			});

			etY.setOnEditorActionListener(closeKeyboardAfterEnterListener);

			result.addView(sValues);
			result.addView(etX);
			result.addView(xLabel);
			result.addView(etY);
			result.addView(lll);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					R.layout.my_simple_spinner_item, R.id.textview,
					this.spinnerOptions);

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
		// value_dropdown is required. value_x and value_y are optional, and a missing or bad value
		// keeps the previous number.
		ddValue = ddValueNode.getNodeValue();

		try {
			Node n1 = map.getNamedItem("value_x");
			x = Integer.parseInt(n1.getNodeValue());
		} catch (Exception ex) {
		}
		try {
			Node n2 = map.getNamedItem("value_y");
			y = Integer.parseInt(n2.getNodeValue());
		} catch (Exception ex) {
		}
	}

}
