/*
 * Base class for one quote form field, built lazily by getView as a checkbox row to which
 * subclasses add input widgets through setView. The checkbox state drives the rest: checking
 * enables the whole view, and unchecking disables everything except the checkbox. Required fields
 * start checked and cannot be clicked. Checked changes go to an optional listener and to the
 * overridable onCheckedStateChanged, and toXmlNode writes the field's metadata as a field element.
 */
package com.quabelix.android.data.quotes;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabelix.android.helpers.ViewHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class QuoteField {

	public interface OnFieldCheckedChangedListener {
		public void onFieldCheckedChanged(boolean isChecked);
	}

	/**
	 * Enum constants are shared single instances, so setSelected changes the text for every user
	 * of that constant.
	 */
	public enum ValidationErrorType {
		CannotBeEmpty("Field cannot be empty");

		private String selected;

		private ValidationErrorType(String v) {
			selected = v;
		}

		public String getSelected() {
			return selected;
		}

		public void setSelected(String selected) {
			this.selected = selected;
		}
	}

	/**
	 * Maps each field type to its string code; OTHER has a null code.
	 */
	public enum FieldType {
		OTHER(null), TRUE_FALSE("true_false"), TRUE_FALSE_2D("true_false_2d"), NUMBER("number"), NUMERIC_DROPDOWN(
				"numeric_dropdown"), STRING_DROPDOWN("string_dropdown"), STRING_DROPDOWN_NUMERIC(
				"string_dropdown_numeric"), STRING_DROPDOWN_2D("string_dropdown_2d"), STRING("string"), COMPLEX(
				"complex");

		private String selected;

		private FieldType(String v) {
			selected = v;
		}

		public String getSelected() {
			return selected;
		}

		public void setSelected(String selected) {
			this.selected = selected;
		}
	}

	public final int STANDARD_ITEM_WIDTH = 120;
	public final int STANDERD_ITEM_HEIGHT = 20;
	public final int STANDARD_TEXT_SIZE = 15;

	protected int id;
	protected String name;
	protected String type;
	protected Context context;
	protected CheckBox checked;
	protected TextView focusGrabber;
	protected boolean viewGenerated;

	protected boolean isFieldChecked;
	protected boolean isRequired;

	/**
	 * init sets this false so the next checkbox change skips onCheckedStateChanged once; the
	 * listener then resets it to true.
	 */
	protected boolean shouldFireOnChekcedNextTime = true;
	protected OnFieldCheckedChangedListener onFieldCheckedChangedListener = null;

	public QuoteField(Context context, int id, String name, String type, boolean isRequired) {
		super();

		this.context = context;
		this.id = id;
		this.name = name;
		this.type = type;
		this.isRequired = isRequired;
	}

	public void setOnFieldCheckedChangedListener(OnFieldCheckedChangedListener onFieldCheckedChangedListener) {
		this.onFieldCheckedChangedListener = onFieldCheckedChangedListener;
	}

	private LinearLayout view;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	abstract boolean Validate();

	/**
	 * The checkbox state is set before its listener is attached, so the initial state does not
	 * trigger the listener.
	 */
	public LinearLayout getView() {
		if (view == null) {

			checked = new CheckBox(context);
			checked.setText(name);
			checked.setTextSize(STANDARD_TEXT_SIZE);
			// Caps the checkbox width at 540 pixels.
			checked.setMaxWidth(180 * 3);

			if (isRequired) {
				setChecked(true);
				checked.setClickable(false);
			} else
				setChecked(isFieldChecked);

			checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Moves focus onto the empty focusable TextView, pulling it away from any text
					// input in the field.
					focusGrabber.requestFocus();

					// isFieldChecked is updated before the listener and the hook run, so both see
					// the new state through isChecked.
					isFieldChecked = isChecked;

					if (onFieldCheckedChangedListener != null)
						onFieldCheckedChangedListener.onFieldCheckedChanged(isChecked);

					// Complex fields always get the hook because their override shows or hides and
					// resets the nested fields. Other fields skip the hook for one change after
					// init and only have their view enabled or disabled.
					if (shouldFireOnChekcedNextTime || QuoteField.this instanceof ComplexQuoteFiled) {
						shouldFireOnChekcedNextTime = true;
						onCheckedStateChanged(isChecked);
						return;
					}
					shouldFireOnChekcedNextTime = true;
					enableDisableFiled(isChecked);
				}

			});

			// An empty focusable TextView placed before the checkbox; requestFocus and the
			// checkbox listener use it to hold focus.
			focusGrabber = new TextView(context);
			focusGrabber.setFocusable(true);
			focusGrabber.setFocusableInTouchMode(true);

			LinearLayout ll = new LinearLayout(context);
			ll.addView(focusGrabber);
			ll.addView(checked);

			setView(ll);
		}
		// Re-enabled on every call, since setView leaves a new view disabled except for the
		// checkbox.
		if (isRequired)
			ViewHelper.enableView(view);
		return view;
	}

	public void disableAll(boolean keepCheckBoxEnabled) {
		ViewHelper.disableView(getView(), keepCheckBoxEnabled ? checked : null);
	}

	/**
	 * An unchecked field only gets its checkbox enabled, leaving the rest as it was; a checked
	 * field gets its whole view enabled.
	 */
	public void enableAllDependingOnIsChecked() {
		if (!checked.isChecked())
			checked.setEnabled(true);
		else
			ViewHelper.enableView(getView());
	}

	/**
	 * Stores the layout and at once disables it, passing the checkbox as the view to keep enabled,
	 * so each new view starts inactive until checked.
	 */
	protected void setView(LinearLayout L) {
		view = L;
		ViewHelper.disableView(getView(), checked);
	}

	/**
	 * Works before getView: the state is kept in isFieldChecked and applied when getView builds
	 * the checkbox. Once the checkbox exists, a changed state fires its listener.
	 */
	public void setChecked(boolean state) {
		isFieldChecked = state;
		if (checked != null)
			checked.setChecked(state);
	}

	/**
	 * Hides the soft keyboard on Done or Next and returns true, which also stops the default Next
	 * move of focus. Other actions return false and get normal handling.
	 */
	protected TextView.OnEditorActionListener closeKeyboardAfterEnterListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				return true;
			}
			return false;
		}
	};

	private void enableDisableFiled(boolean state) {
		if (state)
			ViewHelper.enableView(getView());
		else
			ViewHelper.disableView(getView(), checked);

	}

	public void onCheckedStateChanged(boolean isChecked) {
		enableDisableFiled(isChecked);
	}

	public boolean isChecked() {
		return isFieldChecked;
	}

	public void requestFocus() {
		focusGrabber.requestFocus();
	}

	public boolean isRequired() {
		return isRequired;
	}

	/**
	 * Writes id, name, type and required ("true" or "false") as attributes; ComplexQuoteFiled
	 * appends its checked nested fields to this element.
	 */
	public Element toXmlNode(Document doc) {
		Element e = doc.createElement("field");
		e.setAttribute("id", "" + id);
		e.setAttribute("name", name);
		e.setAttribute("type", type);
		e.setAttribute("required", isRequired + "");

		return e;
	}

	/**
	 * Marks the field as checked while skipping the onCheckedStateChanged hook for one change. If
	 * the view already exists and was unchecked, setChecked fires the listener, which only enables
	 * the view. Otherwise the flag stays false until the next checkbox change.
	 */
	public void init(Node node) {
		shouldFireOnChekcedNextTime = false;
		setChecked(true);
	}
}
