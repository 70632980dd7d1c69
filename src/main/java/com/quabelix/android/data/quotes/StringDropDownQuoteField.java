package com.quabelix.android.data.quotes;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.quabelix.android.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A field with one spinner; the chosen option text is saved as value_dropdown.
 */
public class StringDropDownQuoteField extends QuoteField {
	Context context;
	private Spinner sValues;
	String[] options;
	private String[] spinnerOptions;
	String ddValue;

	public StringDropDownQuoteField(Context context, int id, String name, String description,
			boolean optional, String[] options) {
		super(context, id, name, description, optional);
		this.context = context;
		this.spinnerOptions = options;
		this.options = options;
	}

	@Override
	boolean Validate() {
		
		// There is nothing typed to check, so the field is always valid.
		return true;
	}

	@Override
	public void onCheckedStateChanged(boolean checked) {
		super.onCheckedStateChanged(checked);
		if (checked) {
			// sValues exists only after getView, so checking the field before its view is built
			// throws.
			sValues.performClick();
		}
	}

	@Override
	public Element toXmlNode(Document doc) {
		Element node = super.toXmlNode(doc);
		// If nothing was ever selected or loaded, concatenation writes the text "null".
		node.setAttribute("value_dropdown", "" + ddValue);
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
			sValues.setLayoutParams(lp);
			result.addView(sValues);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.my_simple_spinner_item, R.id.textview, this.spinnerOptions);
			adapter.setDropDownViewResource(R.layout.my_simple_spinner_item_big);

			sValues.setAdapter(adapter);

			// Selects the loaded value by exact match; with no match the spinner keeps its default
			// item.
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
		// value_dropdown must be present; a missing attribute makes ddValue's source null.
		ddValue = ddValueNode.getNodeValue();
	}
}
