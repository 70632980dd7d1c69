/*
 * Lists the rooms of the quote being built with status icons, adds rooms picked in
 * ChooseRoomActivity, and saves the quote as XML before opening SendQuoteActivity. It shares the
 * host BuildQuoteActivity's container and rooms list. It registers its two listeners on the
 * container so that field or section check changes redraw the list. A tapped or newly added room
 * is reported by name to the host, which must implement OnRoomSelectedListener, and RoomAdapter
 * keeps the selected index so it can highlight that row when drawn.
 */
package com.quabelix.android.fragments.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.activities.quotes.BuildQuoteActivity;
import com.quabelix.android.activities.quotes.ChooseRoomActivity;
import com.quabelix.android.activities.quotes.SendQuoteActivity;
import com.quabelix.android.data.quotes.QuoteField;
import com.quabelix.android.data.quotes.QuoteItemsContainer;
import com.quabelix.android.data.quotes.QuoteXMLHandler;
import com.quabelix.android.helpers.FsLogger;

import java.util.ArrayList;

public class BuildQuoteRoomsListFragment extends ListFragment {
	public QuoteItemsContainer DataContainter;
	RoomAdapter adapter;
	OnRoomSelectedListener mListener;
	Button addNewRoom;
	Button saveQuote;

	/**
	 * Both listeners only redraw the list, so any check change in the container refreshes the
	 * status icons.
	 */
	protected QuoteField.OnFieldCheckedChangedListener onFieldInDataContainerCheckedChanged = new QuoteField.OnFieldCheckedChangedListener() {
		@Override
		public void onFieldCheckedChanged(boolean status) {
			adapter.notifyDataSetChanged();
		}
	};

	protected QuoteField.OnFieldCheckedChangedListener onSectionInContainerCheckedChanged = new QuoteField.OnFieldCheckedChangedListener() {
		@Override
		public void onFieldCheckedChanged(boolean status) {
			adapter.notifyDataSetChanged();
		}
	};

	public interface OnRoomSelectedListener {
		public void onRoomSelected(String pos);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnRoomSelectedListener) activity;
		} catch (ClassCastException e) {
			RB.handledException(e);
			throw new ClassCastException(activity.toString() + " must implement OnRoomSelectedListener");
		}
	}

	public void addRoom() {
		Intent i = new Intent(getActivity(), ChooseRoomActivity.class);
		// Request code 1 is the one onActivityResult handles.
		startActivityForResult(i, 1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DataContainter = getTypedActivity().DataContainter;
		// Assigning these fields replaces any listeners the container already held; it keeps one
		// of each.
		DataContainter.onFiledInDataContainerCheckedChanged = this.onFieldInDataContainerCheckedChanged;
		DataContainter.onSectionCheckedChanged = this.onSectionInContainerCheckedChanged;
		// The adapter looks up android.R.id.list in the activity, so the list must already be in the
		// activity's view tree. It shares the activity's rooms list, so added rooms appear there
		// too.
		adapter = new RoomAdapter(getActivity(), android.R.id.list, R.layout.build_quote_rooms_list_item,
				R.id.build_quote_rooms_list_item_room_name, ((BuildQuoteActivity) getActivity()).rooms);
		this.setListAdapter(adapter);
		addNewRoom = (Button) getView().findViewById(R.id.build_quote_rooms_list_AddNewRoom);
		addNewRoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addRoom();
			}
		});

		saveQuote = (Button) getView().findViewById(R.id.build_quote_rooms_list_Save);
		saveQuote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving needs at least one checked field across the quote; otherwise a dialog
				// asks the user to select a task.
				if (DataContainter.getCheckedStateFieldsCount(true) > 0) {
					QuoteXMLHandler q = new QuoteXMLHandler(getActivity(), "");
					try {
						// A failure while building, saving or starting the next activity is logged
						// and reported in a dialog, and the user stays on this screen.
						String xml = q.getXml(DataContainter);
						q.saveQuote(DataContainter.quoteFileName, xml);
						Intent i = new Intent(getActivity(), SendQuoteActivity.class);
						i.putExtra(SendQuoteActivity.KEY_FILE_NAME, DataContainter.quoteFileName);
						startActivity(i);
					} catch (Exception e) {
						FsLogger.getInstance().LogHandledException(e);
						CommonDialogs.CommonDialogsFactory.displayInformationDialog(getActivity(),
								getResources().getString(R.string.quote_not_saved_error));
						return;
					}
				} else {
					CommonDialogs.CommonDialogsFactory.displayInformationDialog(getActivity(),
							getResources().getString(R.string.select_task));
				}
			}
		});
	}

	public void refreshView() {
		adapter.notifyDataSetChanged();
	}

	BuildQuoteActivity getTypedActivity() {
		return (BuildQuoteActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.build_quote_rooms_list_fragment, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1:
				// -1 is Activity.RESULT_OK, so a cancelled pick adds nothing. add() stores a
				// numbered name, so the host is told the stored name read back from the adapter
				// rather than the raw extra.
				if (resultCode == -1) {
					String newRoom = data.getStringExtra("selected_room");
					adapter.add(newRoom);
					int i = adapter.getCount() - 1;
					ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
					listView.setSelection(i);
					String resRoom = adapter.get(i);
					mListener.onRoomSelected(resRoom);
					adapter.notifyDataSetChanged();
				}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String e = this.adapter.get(position);
		// The index is stored before the host is told, so the next redraw highlights this row.
		adapter.selectedViewIndex = position;
		mListener.onRoomSelected(e);
	}

	/**
	 * Wraps the shared rooms list directly, so add() changes the host's list as well;
	 * selectedViewIndex of -1 means no row is highlighted.
	 */
	public class RoomAdapter extends BaseAdapter {
		final int listItemViewResourceId;
		final int roomNameResourceId;
		public int selectedViewIndex = -1;
		ArrayList<String> rooms;
		final ListView listView;
		Activity activity;

		public RoomAdapter(Activity activity, int listViewResourceId, int listItemViewResourceId,
				int roomNameResourceId, ArrayList<String> rooms) {
			this.activity = activity;
			this.listView = (ListView) activity.findViewById(listViewResourceId);
			this.listItemViewResourceId = listItemViewResourceId;
			this.roomNameResourceId = roomNameResourceId;
			this.rooms = rooms;
		}

		public void add(String roomname) {
			// Number the new room after the existing rooms sharing its name prefix
			int num = 1;
			for (String s : rooms) {
				if (s.startsWith(roomname)) {
					num++;
				}
			}

			// The count includes every name that begins with the new one: with "Kitchen1" and
			// "Kitchen2" present, "Kitchen" becomes "Kitchen3". Even the first room gets a number,
			// as "Kitchen1".
			roomname = roomname + num;
			rooms.add(roomname);
			// The new room becomes the selected row, and the list scrolls to it.
			selectedViewIndex = rooms.size() - 1;
			listView.setSelection(this.getCount() - 1);
		}

		public String get(int index) {
			return rooms.get(index);
		}

		@Override
		public int getCount() {
			if (rooms != null)
				return rooms.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int i) {
			return rooms.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Ids come from the room name's hash, so they follow the name rather than the
			// position.
			return rooms.get(i).hashCode();
		}

		/**
		 * Resets every visible row to the plain border and unselected state, then highlights only
		 * the given row and requests a redraw.
		 */
		private void refreshList(View currentView) {
			for (int i = 0; i < listView.getChildCount(); i++) {
				View v = listView.getChildAt(i);
				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.quote_rooms_list_border));
				v.setSelected(false);
			}

			currentView.setBackgroundColor(activity.getResources().getColor(R.color.quote_tasks_background));
			currentView.setSelected(true);
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			View v = view;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(listItemViewResourceId, parent, false);
			}

			String aFullName = (getItem(i)).toString();
			TextView aNameView = (TextView) v.findViewById(roomNameResourceId);
			aNameView.setText(aFullName);

			// No icon shows when nothing is checked. Otherwise the room counts as done when its
			// checked-section count equals getFieldsCount, so 3 of 3 gives the done icon and 1 of
			// 3 the in-progress icon.
			int totalSections = DataContainter.getRoom(aFullName).getFieldsCount();
			int checkedSections = DataContainter.getRoom(aFullName).getCheckStateSectionsCount(true);
			int totalFiles = DataContainter.getRoom(aFullName).getCheckStateFieldsCount();

			ImageView aProgressView = (ImageView) v
					.findViewById(R.id.build_quote_rooms_list_item_in_progress_icon);
			ImageView aDoneView = (ImageView) v.findViewById(R.id.build_quote_rooms_list_item_done_icon);
			ImageView aIconView = (ImageView) v.findViewById(R.id.build_quote_rooms_list_item_room_icon);

			aIconView.setVisibility(View.GONE);
			if (checkedSections == 0 && totalFiles == 0) {
				aProgressView.setVisibility(View.GONE);
				aDoneView.setVisibility(View.GONE);
			} else {
				if (checkedSections == totalSections) {
					aProgressView.setVisibility(View.GONE);
					aDoneView.setVisibility(View.VISIBLE);
				} else {
					aProgressView.setVisibility(View.VISIBLE);
					aDoneView.setVisibility(View.GONE);
				}
			}

			// Recycled rows can carry an old highlight, so each row that is not selected is reset
			// to the border.
			if (i == selectedViewIndex) {
				refreshList(v);
			} else {
				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.quote_rooms_list_border));
				v.setSelected(false);
			}

			return v;
		}
	}

}
