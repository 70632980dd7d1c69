/*
 * Shows the current room's sections as a grid and lets the user edit the room's floor space and
 * comment. Each cell shows the section's checked-field count, a progress icon and a done icon. The
 * host activity must be a BuildQuoteActivity, because the shared QuoteItemsContainer is taken from
 * it on attach, and it must implement OnSectionSelectedListener, which receives the tapped
 * section. Views are bound in onViewCreated and the grid adapter is built in onActivityCreated, so
 * refreshView works only after both have run. Floor-space input goes through a two-field dialog
 * whose callback writes X and Y to the current room and updates the size label.
 */
package com.quabelix.android.fragments.quotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.quotes.BuildQuoteActivity;
import com.quabelix.android.data.quotes.QuoteItemsContainer;
import com.quabelix.android.data.quotes.RoomData;
import com.quabelix.android.data.quotes.SectionData;

public class BuildQuoteChooseSectionFragment extends Fragment {
	/**
	 * Implemented by the host activity; receives the value getSectionAt returns for the tapped
	 * grid position.
	 */
	public interface OnSectionSelectedListener {
		public void onSectionSelected(String pos);
	}

	OnSectionSelectedListener mListener;
	GridView gv;
	QuoteItemsContainer DataContainer;
	Button selectRoomSize;
	TextView roomSize;
	SectionsAdapter adapter;
	EditText comment;

	@Override
	public void onAttach(Activity activity) {
		// The container is read from the host before the listener cast below, so the host must
		// already be a BuildQuoteActivity for this line to succeed.
		DataContainer = getTypedActivity().DataContainter;
		super.onAttach(activity);
		try {
			mListener = (OnSectionSelectedListener) activity;
		} catch (ClassCastException e) {
			RB.handledException(e);
			throw new ClassCastException(activity.toString() + " must implement OnRoomSelectedListener");
		}
	}

	/**
	 * Redraws the grid, comment and size label for the current room. When the room's floor space
	 * has never been set, the size dialog is opened first, so moving to a fresh room prompts for
	 * it. Setting the comment text also fires the comment watcher, which writes the same text back
	 * to the room.
	 */
	public void refreshView() {
		if(DataContainer.getCurrentRoomData().isFloorSpaceSet()!=true){
			showGetRoomSizeDialog();
		}
		adapter.notifyDataSetChanged();
		RoomData r = DataContainer.getCurrentRoomData();
		comment.setText(r.getComment());
		roomSize.setText(r.getRoomSizeString(true));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gv = (GridView) getView().findViewById(R.id.quote_choose_section_fragment_grid);
		adapter = new SectionsAdapter(getActivity(), R.layout.build_quote_choose_section_fragment_list_item,
				R.id.build_quote_choose_section_fragment_list_item_section_name, DataContainer.getSections());
		gv.setAdapter(adapter);
		// A tap only forwards the section to the host; this fragment changes no selection state
		// itself.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mListener.onSectionSelected(DataContainer.getSectionAt(position));
			}
		});
	}

	protected BuildQuoteActivity getTypedActivity() {
		return (BuildQuoteActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.build_quote_choose_section_fragment, container, false);
	}

	private void showGetRoomSizeDialog() {
		showInputDialog(getResources().getString(R.string.room_size2), getResources().getString(R.string.floor_space),
				new InputDialogCallback() {
					@Override
					void callback(String resultString1, String resultString2) {
						// Blank or non-numeric input leaves that side at 0: entering "12" and ""
						// stores setFloorSpace(12, 0). Both values are stored even when one of
						// them fails to parse.
						int x = 0;
						int y = 0;
						try {
							x = Integer.parseInt(resultString1);
						} catch (Exception e) {
						}
						try {
							y = Integer.parseInt(resultString2);
						} catch (Exception e) {
						}
						DataContainer.getCurrentRoomData().setFloorSpace(x, y);
						roomSize.setText(DataContainer.getCurrentRoomData().getRoomSizeString(true));
					}
				});
	}

	/**
	 * Builds an AlertDialog with two numeric fields side by side, each with weight 1 so they split
	 * the row evenly. Only OK hands their raw text to the callback; Cancel closes the dialog
	 * without touching the room.
	 */
	private void showInputDialog(String title, String message, final InputDialogCallback callback) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(title);
		alert.setMessage(message);

		LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayoutParams.setMargins(0, 30, 0, 30);
		LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		viewLayoutParams.setMargins(10, 10, 10, 10);
		viewLayoutParams.weight = 1;

		final EditText input1 = new EditText(getActivity());
		input1.setLayoutParams(viewLayoutParams);
		input1.setInputType(InputType.TYPE_CLASS_NUMBER);
		input1.setTextSize(30);
		input1.setHint("X");
		// Only positive stored values prefill the field; 0 leaves it empty so the hint shows.
		int x = DataContainer.getCurrentRoomData().getFloorSpaceX();
		if (x > 0) {
			input1.setText(x + "");
		}

		final EditText input2 = new EditText(getActivity());
		input2.setLayoutParams(viewLayoutParams);
		input2.setInputType(InputType.TYPE_CLASS_NUMBER);
		input2.setTextSize(30);
		input2.setHint("Y");
		int y = DataContainer.getCurrentRoomData().getFloorSpaceY();
		if (y > 0) {
			input2.setText(y + "");
		}
		LinearLayout l = new LinearLayout(getActivity());
		l.setLayoutParams(mainLayoutParams);
		l.addView(input1);
		l.addView(input2);

		alert.setView(l);
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String value1 = input1.getText().toString();
				String value2 = input2.getText().toString();
				callback.callback(value1, value2);
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		roomSize = (TextView) getView().findViewById(R.id.quote_choose_section_fragment_room_size);
		selectRoomSize = (Button) getView().findViewById(R.id.quote_choose_section_fragment_select_room_size);
		// Each tap reopens the dialog prefilled with the room's current values.
		selectRoomSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showGetRoomSizeDialog();
			}
		});

		comment = (EditText) getView().findViewById(R.id.quote_choose_section_fragment_room_comment);
		// Only afterTextChanged acts, saving the full text to whichever room is current at that
		// moment, so every keystroke updates that room's comment.
		comment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				DataContainer.getCurrentRoomData().setComment(editable.toString());
			}
		});
	}

	/**
	 * Labels come from the sections array passed in, while counts and icons come from the current
	 * room's SectionData at the same position, so both must list sections in the same order.
	 */
	public class SectionsAdapter extends ArrayAdapter<String> {
		public SectionsAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row when one is given; otherwise inflates the item layout.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.build_quote_choose_section_fragment_list_item, parent, false);
			}

			SectionData sd = DataContainer.getCurrentRoomSectionData(position);
			TextView aNameView = (TextView) v
					.findViewById(R.id.build_quote_choose_section_fragment_list_item_section_name);
			TextView aTextView = (TextView) v
					.findViewById(R.id.build_quote_choose_section_fragment_list_item_how_many_checked);
			ImageView aProgressView = (ImageView) v
					.findViewById(R.id.build_quote_choose_section_fragment_list_item_is_in_progress_icon);
			ImageView aDoneView = (ImageView) v
					.findViewById(R.id.build_quote_choose_section_fragment_list_item_done_icon);

			int totalFields = sd.getFieldsCount();
			int checkedFields = sd.getCheckStateFieldsCount();
			String aFullName = getItem(position).toString();
			aNameView.setText(aFullName);
			// Shows checked over total fields: 2 of 5 checked gives "( 2 / 5 )". The progress icon
			// appears once any field is checked, and the done icon follows the section's done flag
			// independently of the counts.
			aTextView.setText(String.format("( %d / %d )", checkedFields, totalFields));
			aProgressView.setVisibility(checkedFields == 0 ? View.GONE : View.VISIBLE);
			aDoneView.setVisibility(sd.isDone() ? View.VISIBLE : View.GONE);
			return v;
		}
	}

	/**
	 * Receives the two dialog strings unparsed; parsing is left to the implementer.
	 */
	public abstract class InputDialogCallback {
		abstract void callback(String resultString1, String resultString2);
	}
}
