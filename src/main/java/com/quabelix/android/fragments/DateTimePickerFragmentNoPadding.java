/*
 * Same picker, with the no-padding layout supplied through getFragmentLayout.
 */
package com.quabelix.android.fragments;

import com.quabelix.android.R;

public class DateTimePickerFragmentNoPadding extends DateTimePickerFragment {
	@Override
	protected int getFragmentLayout() {
		return R.layout.frg_datetime_picker_no_padding;
	}
}
