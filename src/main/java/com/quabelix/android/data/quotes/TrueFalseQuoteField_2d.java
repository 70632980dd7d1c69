/*
 * Adds two whole-number boxes, X and Y, to a checkable quote field and keeps their values in the x
 * and y fields. getView builds the boxes once and fills them from x and y when those are positive.
 * One shared text watcher re-reads both boxes on every edit and shows an sf line (x*y) and an lf
 * line (2x+2y) only when both values are nonzero. init reads value_x and value_y from an XML node
 * and toXmlNode writes them back, so init must run before getView for stored values to appear.
 * Validate and onCheckedStateChanged use the boxes, so getView must have run first.
 */
package com.quabelix.android.data.quotes;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TrueFalseQuoteField_2d extends TrueFalseQuoteField {

	/**
	 * These stay null until the first getView call creates them.
	 */
	EditText etX, etY;
    TextView xLabel, area, girth;
    /**
     * Holds the last parsed box values; after any edit, an empty or unparsable box leaves 0 here.
     */
    private int x, y;

    TextWatcher textChanged;

    public int getX() {
		return x;
	}

	/**
	 * Changes only the field; the box text is untouched, and the next edit in either box
	 * overwrites x from the box.
	 */
	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
	
	public TrueFalseQuoteField_2d(Context context, int order, String title,
			String additionalInfo, boolean dependetion) {
		super(context, order, title, additionalInfo, dependetion);
	}
	
	/**
	 * Validates size_x value
	 */
    boolean ValidateX() {
        boolean result = true;

        // Only a checked field needs a value, so an unchecked field always passes, and the check
        // looks only at whether the box is empty.
        if ( isChecked() && etX.getText().length() == 0) {
        	etX.setError(ValidationErrorType.CannotBeEmpty.getSelected());
            result = false;
        }

        return result;
    }

    /**
     * Validates size_y value
     */
    boolean ValidateY() {
        boolean result = true;

        if ( isChecked() && etY.getText().length() == 0) {
        	etY.setError(ValidationErrorType.CannotBeEmpty.getSelected());
            result = false;
        }

        return result;
    }
    
	@Override
	boolean Validate() {
		// The && stops at the first failure, so if X is empty, ValidateY does not run and Y shows
		// no error until its own focus check.
		return ValidateX() && ValidateY();
	}
	
	/**
	 * Focuses the X field and shows the keyboard when checked, clears errors when unchecked
	 */
    @Override
    public void onCheckedStateChanged(boolean newState) {
        super.onCheckedStateChanged(newState);

        if ( newState ){
        	etX.requestFocus();
        	// Opens the soft keyboard on X so the user can type right after checking the field.
        	InputMethodManager img = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        	img.showSoftInput(etX, 0);
        }else{
        	// An unchecked field is no longer checked for values, so errors left over from earlier
        	// checks are cleared.
        	etX.setError(null);
            etY.setError(null);
        }
    }


    /**
     * Returns the XmlNode
     */
	@Override
	public Element toXmlNode(Document doc) {
		Element node = super.toXmlNode(doc);
        // Values are written as decimal text, and an empty or unparsable box gives "0".
        node.setAttribute("value_x", x + "");
        node.setAttribute("value_y", y + "");
        
		return node;
	}
	
	/**
	 * Returns the view with Edittext for the size
	 * 
	 * @return a view for the quote field
	 */
	@Override
	public LinearLayout getView() {
		LinearLayout view = super.getView();
		
		// The flag makes later calls return the same layout without adding the boxes a second
		// time.
		if ( viewGenerated == false ) {
			viewGenerated = true;

            etX = new EditText(context);
            etX.setWidth(120);
            etX.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            etX.setTextSize(15);
            // Only positive values are written into the box, so 0 leaves it empty.
            if( x > 0 )
                etX.setText("" + x);
            // The same LayoutParams object is given to etX and to the totals column l, so both get
            // the 20 left margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 20;
            etX.setLayoutParams(lp);

            etY = new EditText(context);
			etY.setWidth(120);
			etY.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			etY.setTextSize(15);
            // Only Y gets the Done action; the listener on X reacts to either Next or Done.
            etY.setImeOptions(EditorInfo.IME_ACTION_DONE);
            if( y > 0 )
                etY.setText("" + y);

            xLabel = new TextView(context);
            xLabel.setText("X");
            xLabel.setTextSize(15);

            // A vertical column that stacks the sf line above the lf line.
            LinearLayout l = new LinearLayout(context);
            l.setLayoutParams(lp);
            l.setOrientation(LinearLayout.VERTICAL);

            area = new TextView(context);
            girth = new TextView(context);

            l.addView(area);
            l.addView(girth);

            textChanged = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any parse failure gives 0, for example an empty box (parseInt("") throws) or
                    // a number too large for an int.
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
                    // Both total lines are hidden while either side is 0, so a half-filled size
                    // shows nothing.
                    if ( x == 0 || y == 0 ) {
                        area.setVisibility(View.GONE);
                        girth.setVisibility(View.GONE);
                    } else {
                        area.setVisibility(View.VISIBLE);
                        girth.setVisibility(View.VISIBLE);

                    }
                    // For example, x=10 and y=12 give sf 120 and lf 2*10+2*12=44; lf is forced to
                    // 0 when either side is 0.
                    int sqft = x * y;
                    int lf = (x == 0 || y== 0) ? 0 : (2*x)+(2*y);
                    area.setText(String.format("sf: %d", sqft));
                    girth.setText(String.format("lf: %d", lf));

                }
            };

            etX.addTextChangedListener(textChanged);
            etY.addTextChangedListener(textChanged);
            // setText ran before the listener was added, so nothing fired; calling the watcher
            // here shows the totals for restored values. Its argument is ignored because it reads
            // both boxes.
            if (x > 0 && y > 0)
                textChanged.afterTextChanged(etY.getText());

			// hasFocus is ignored, so X is checked both when it gains focus and when it loses it.
			etX.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					ValidateX();
				}
			});
			
			 etY.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                @Override
	                public void onFocusChange(View view, boolean hasFocus) {
	                	ValidateY();
	                }
	            });

			// The order of adding sets the order inside the base layout: X box, "X" label, Y box,
			// then the totals column.
			LinearLayout fle = (LinearLayout) view;
			fle.addView(etX);
            fle.addView(xLabel);
			fle.addView(etY);
            fle.addView(l);


            etX.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Next or Done moves focus to Y and consumes the action; any other action
                    // returns false and is left to the system.
                    if ( actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ){
                        etY.requestFocus();
                        InputMethodManager img = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        img.showSoftInput(etY, 0);
                        return true;
                    }
                    return false;
                }
            });
            etY.setOnEditorActionListener(closeKeyboardAfterEnterListener);
		}		
		
		return view;
	}
	
	/**
	 * Reads values defined for this quote
	 *
	 * @param node XmlNode which contains the data
	 */
	@Override
	public void init(Node node) {
		super.init(node);

        // A missing attribute makes getNamedItem return null, and the NullPointerException is
        // caught, as is a parse failure. In either case x keeps its current value.
        try {
            x = Integer.parseInt(node.getAttributes().getNamedItem("value_x").getNodeValue());
        } catch( Exception ex ) {}

        try {
            y = Integer.parseInt(node.getAttributes().getNamedItem("value_y").getNodeValue());
        } catch( Exception ex ) {}

	}

}
