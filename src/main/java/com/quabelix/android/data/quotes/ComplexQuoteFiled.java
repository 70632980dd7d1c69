/*
 * Checkbox quote field that owns a list of nested fields, shown indented below it and hidden while
 * it is unchecked. Checking or unchecking it drives the nested fields' checked and enabled state.
 * Validation reaches the nested fields only while this field is checked, and the XML output
 * includes the nested fields that are themselves checked.
 */
package com.quabelix.android.data.quotes;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComplexQuoteFiled extends TrueFalseQuoteField {
	LinearLayout innerLl;
	ArrayList<QuoteField> innerFields = new ArrayList<QuoteField>();

	public ComplexQuoteFiled(Context context, int id, String name, String type, boolean isRequired) {
		super(context, id, name, type, isRequired);
	}

	/**
	 * Fields must be added before the first getView call, because the nested views are built once
	 * from this list.
	 */
	public void addField(QuoteField f) {
		innerFields.add(f);
	}

	/**
	 * Unchecking clears every non-required nested field, while required ones stay checked. Each
	 * nested field then sets its own enabled state from its checkbox.
	 */
	@Override
	public void onCheckedStateChanged(boolean isChecked) {
		super.setChecked(isChecked);

		innerLl.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		if (isChecked == false)
			for (QuoteField v : innerFields)
				if (!v.isRequired())
					v.setChecked(false);

		for (QuoteField v : innerFields)
			v.enableAllDependingOnIsChecked();

	}

	@Override
	public void enableAllDependingOnIsChecked() {
		checked.setEnabled(true);
		if (checked.isChecked())
			for (QuoteField v : innerFields)
				v.enableAllDependingOnIsChecked();
	}

	/**
	 * An unchecked complex field is always valid. Once a nested field fails, ret is false and the
	 * short-circuit skips Validate on the remaining fields.
	 */
	@Override
	boolean Validate() {
		boolean ret = true;
		if (isChecked()) {
			for (QuoteField f : innerFields)
				if (ret == false || !f.Validate())
					ret = false;
		}

		return ret;
	}

	@Override
	public Element toXmlNode(Document doc) {
		Element e = super.toXmlNode(doc);
		for (QuoteField v : innerFields)
			if (v.isChecked())
				e.appendChild(v.toXmlNode(doc));

		return e;
	}

	@Override
	public LinearLayout getView() {
		LinearLayout ret = super.getView();

		// The flag is set before building because setView calls getView again, and without it this
		// block would run a second time.
		if (!viewGenerated) {
			viewGenerated = true;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			LinearLayout wholeLL = new LinearLayout(context);
			wholeLL.setOrientation(LinearLayout.VERTICAL);

			innerLl = new LinearLayout(context);
			innerLl.setLayoutParams(lp);
			innerLl.setOrientation(LinearLayout.VERTICAL);
			// Indents the nested fields by 50 pixels.
			innerLl.setPadding(50, 0, 0, 0);

			if (isFieldChecked == false)
				innerLl.setVisibility(View.GONE);

			for (QuoteField f : innerFields)
				innerLl.addView(f.getView());

			wholeLL.addView(ret);
			wholeLL.addView(innerLl);

			setView(wholeLL);
		}

		return ret;
	}

}
