package com.quabelix.android.data.quotes;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups the quote fields of one section and counts how many of them are checked.
 */
public class SectionData {

	ArrayList<QuoteField> data = new ArrayList<QuoteField>();
	HashMap<Integer, QuoteField> AllFieldsMap = new HashMap<Integer, QuoteField>();
	public com.quabelix.android.data.quotes.QuoteField.OnFieldCheckedChangedListener onFieldInSectionCheckedChanged = null;
	public com.quabelix.android.data.quotes.QuoteField.OnFieldCheckedChangedListener onSectionCheckedChanged = null;
	Context context;
	QuoteItemsContainer container;
	String name;
	int fieldsCount = 0;
	int checkedFieldsCount = 0;

	private String room;
	protected boolean isDone;

	QuoteField.OnFieldCheckedChangedListener onFieldCheckedChangedListener = new QuoteField.OnFieldCheckedChangedListener() {

		@Override
		public void onFieldCheckedChanged(boolean fieldChecked) {
			// Starts from the fields already checked when the section is built and moves by one
			// per toggle after construction.
			checkedFieldsCount += fieldChecked ? +1 : -1;
			// Must be assigned before any field toggles, since it is called with no null check.
			onFieldInSectionCheckedChanged.onFieldCheckedChanged(fieldChecked);
		}
	};

	public SectionData(Context context, QuoteItemsContainer container,
			String name, String room, int fieldsCount,
			ArrayList<QuoteField> data, boolean isDone) {
		this.isDone = isDone;
		this.context = context;
		this.container = container;
		this.room = room;
		this.name = name;
		this.fieldsCount = fieldsCount;
		// The first pass maps every field by id. The second pass attaches the counting listener,
		// recursing into complex fields so that inner toggles are counted too.
		for (QuoteField qf : data) {
			add(qf, true);
		}

		for (QuoteField qf : data) {
			setCheckedListener(qf);
		}
		checkedFieldsCount = countCheckedFields(this.data);
	}

	public boolean isDone() {
		return isDone;
	}

	public void setIsDone(boolean isDone){
		this.isDone = isDone;
		// Must be assigned before setIsDone is called; it receives the done flag, not a field
		// state.
		this.onSectionCheckedChanged.onFieldCheckedChanged(isDone);
	}
	
	public boolean IsSectionValid() {
		boolean output = true;
		for (QuoteField qf : data) {
			// the view must exist before the field can be validated
			qf.getView();
			// Once a field fails, && stops calling Validate on the later fields, so they set no
			// error marker.
			output = output && qf.Validate();
		}
		return output;
	}

	private void setCheckedListener(QuoteField qf) {
		qf.setOnFieldCheckedChangedListener(onFieldCheckedChangedListener);

		if (qf instanceof ComplexQuoteFiled) {
			ComplexQuoteFiled cqf = (ComplexQuoteFiled) qf;

			for (QuoteField innerQF : cqf.innerFields) {
				setCheckedListener(innerQF);
			}

		}

	}

	// only top-level fields go into data; inner fields are mapped by id as well
	private void add(QuoteField qf, boolean add) {
		if (add) {
			data.add(qf);
		}
		// A repeated id replaces the earlier map entry, while data keeps every top-level field.
		AllFieldsMap.put(qf.id, qf);
		if (qf instanceof ComplexQuoteFiled) {
			ComplexQuoteFiled cqf = (ComplexQuoteFiled) qf;
			for (QuoteField innerQF : cqf.innerFields) {
				add(innerQF, false);
			}
		}

	}

	public ArrayList<QuoteField> getFields() {
		return data;
	}

	/**
	 * This is the count passed to the constructor, not one derived from data.
	 */
	public int getFieldsCount() {
		return fieldsCount;
	}

	/**
	 * Inner fields count only under a checked complex field. For example, a checked complex field
	 * with 2 of 3 inner fields checked gives 3.
	 */
	protected int countCheckedFields(ArrayList<QuoteField> data2) {
		int result = 0;
		for (QuoteField qf : data2) {
			result += (qf.isChecked() ? 1 : 0);
			if (qf.isChecked() && qf instanceof ComplexQuoteFiled) {
				ComplexQuoteFiled cqf = (ComplexQuoteFiled) qf;
				result += countCheckedFields(cqf.innerFields);
			}
		}
		return result;
	}

	public int getCheckStateFieldsCount() {
		return checkedFieldsCount;
	}

}
