/*
 * Shows the fields of the current section of the current room and steps between sections. It
 * refuses to leave a section, or mark it done, when the section fails IsSectionValid. The
 * QuoteItemsContainer is shared with the host BuildQuoteActivity and read in onActivityCreated.
 * Every navigation or done change rebuilds the field list through refreshView.
 */
package com.quabelix.android.fragments.quotes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quabelix.android.R;
import com.quabelix.android.activities.quotes.BuildQuoteActivity;
import com.quabelix.android.data.quotes.QuoteField;
import com.quabelix.android.data.quotes.QuoteItemsContainer;
import com.quabelix.android.data.quotes.SectionData;

public class BuildQuoteChooseTaskFragment extends Fragment {
	final static String SectionErrorMessage = "Please correct all the errors above.";
	LinearLayout wrapper;
	TextView roomName, roomSize, sectionName;
	Button nSection, pSection, calc;
	CheckBox done;
	public QuoteItemsContainer DataContainer;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		wrapper = (LinearLayout) getView().findViewById(R.id.build_quote_choose_tasks_fragment_view_LinearLayoutWrapper);
		roomName = (TextView) getView().findViewById(R.id.build_quote_choose_tasks_fragment_view_Room);
		roomSize = (TextView) getView().findViewById(R.id.build_quote_choose_tasks_fragment_view_roomSize);
		sectionName = (TextView) getView().findViewById(R.id.build_quote_choose_tasks_fragment_view_Section);
		nSection = (Button) getView().findViewById(R.id.build_quote_choose_tasks_fragment_view_NextCat);
		pSection = (Button) getView().findViewById(R.id.build_quote_choose_tasks_fragment_view_PrevCat);
		done = (CheckBox) getView().findViewById(R.id.build_quote_choose_tasks_fragment_view_Done);
		calc = (Button) getView().findViewById(R.id.build_quote_choose_tasks_fragment_view_Calc);
		nSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validation checks the section being left; the section being moved to is not
				// checked.
				if (DataContainer.getCurrentSectionData().IsSectionValid()) {
					nextSection();
				} else {
					Toast.makeText(getActivity(), SectionErrorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});

		pSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (DataContainer.getCurrentSectionData().IsSectionValid()) {
					prevSection();
				} else {
					Toast.makeText(getActivity(), SectionErrorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Checking done on an invalid section unticks the box at once. That setChecked(false)
		// fires this listener again with false, which clears the flag and refreshes; the outer
		// call then shows the toast and refreshes again. Unchecking always clears the flag.
		done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
				SectionData sectionData = DataContainer.getCurrentSectionData();
				if (status) {
					if (DataContainer.getCurrentSectionData().IsSectionValid()) {
						sectionData.setIsDone(status);
					}
					else{
						done.setChecked(false);
						sectionData.setIsDone(false);
						Toast.makeText(getActivity() , SectionErrorMessage,Toast.LENGTH_SHORT).show();
					}

				} else {
					sectionData.setIsDone(false);
				}
				refreshView();
			}
		});

		calc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ec = new Intent();
				// Targets the calculator by explicit class name; where that activity does not
				// exist, startActivity throws ActivityNotFoundException and a toast is shown
				// instead.
				ec.setClassName("com.android.calculator2", "com.android.calculator2.Calculator");
				try {
					startActivity(ec);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "Calculator is not available.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Assigned after the listeners are attached; they read it only when clicked, so this order
		// works.
		DataContainer = getTypedActivity().DataContainter;
	}

	public BuildQuoteActivity getTypedActivity() {
		return (BuildQuoteActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.build_quote_choose_tasks_fragment, container, false);
	}

	public void refreshView() {
		SectionData sd = DataContainer.getCurrentSectionData();
		// setChecked fires the done listener whenever the new state differs from the box, so
		// moving to a section with another done state runs that listener and refreshView once
		// more.
		done.setChecked(sd.isDone());
		String r = DataContainer.getSelectedRoom();
		String s = DataContainer.getSelectedSection();
		roomName.setText(r);
		sectionName.setText(s);
		roomSize.setText("(" + DataContainer.getCurrentRoomData().getRoomSizeString(false) + ")");

		// Field views belong to the data objects and are reattached on each refresh. Clearing
		// first detaches those added last time, since Android rejects a child that already has a
		// parent.
		wrapper.removeAllViews();
		for (QuoteField f : DataContainer.getCurrentSectionData().getFields()) {
			wrapper.addView(f.getView());
			// Every field of a done section is disabled; otherwise each field enables its parts
			// according to its own checked state.
			if (sd.isDone()) {
				f.disableAll(false);
			} else {
				f.enableAllDependingOnIsChecked();
			}
		}

		// Focus goes to the first field, so the current section must hold at least one field.
		DataContainer.getCurrentSectionData().getFields().get(0).requestFocus();
	}

	protected void nextSection() {
		DataContainer.increaseSelectedSection();
		refreshView();
	}

	protected void prevSection() {
		DataContainer.decreaseSelectedSection();
		refreshView();
	}
}
