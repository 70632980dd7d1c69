/*
 * Keeps the quote data for a set of rooms. Each room's sections are loaded through
 * QuotesHelper.getSectionsFromAssets the first time the room is requested, then cached in QuoteMap
 * by room name. One list of section names, read once from quotes_fields.xml, is shared by all
 * rooms. The container tracks a selected room and section with wrap-around stepping, forwards
 * field and section checked events from loaded rooms to the public listeners, and sums checked
 * fields over the loaded rooms.
 */
package com.quabelix.android.data.quotes;

import android.app.Activity;

import com.quabelix.android.RB;
import com.quabelix.android.data.quotes.QuoteField.OnFieldCheckedChangedListener;

import java.util.HashMap;
import java.util.Set;

public class QuoteItemsContainer {
	protected HashMap<String, RoomData> QuoteMap = new HashMap<String, RoomData>();

	public long creationTimeMiliseconds;

	protected String selectedRoom;
	protected int selectedSectionIndex;
	protected String selectedSection;
	protected String sections[];
	public String quoteFileName;
	protected Activity activity;
	public boolean isNew;

	public OnFieldCheckedChangedListener onFiledInDataContainerCheckedChanged = null;
	public OnFieldCheckedChangedListener onSectionCheckedChanged = null;

	/**
	 * These fixed forwarding objects are handed to each RoomData, so changing the public listener
	 * fields later also affects rooms already loaded.
	 */
	protected OnFieldCheckedChangedListener onFieldInRoomCheckedChanged = new OnFieldCheckedChangedListener() {

		@Override
		public void onFieldCheckedChanged(boolean isChecked) {
			if (onFiledInDataContainerCheckedChanged != null)
				onFiledInDataContainerCheckedChanged.onFieldCheckedChanged(isChecked);

		}
	};

	protected OnFieldCheckedChangedListener onSectionInRoomCheckedChanged = new OnFieldCheckedChangedListener() {

		@Override
		public void onFieldCheckedChanged(boolean isChecked) {
			if (onSectionCheckedChanged != null)
				onSectionCheckedChanged.onFieldCheckedChanged(isChecked);
		}
	};

	public QuoteItemsContainer(Activity activity, String quoteFileName, boolean isNew,
			OnFieldCheckedChangedListener onFiledInDataContainerCheckedChanged) {
		super();
		this.activity = activity;
		this.isNew = isNew;
		this.quoteFileName = quoteFileName;
		this.onFiledInDataContainerCheckedChanged = onFiledInDataContainerCheckedChanged;

		// If reading the section names fails, the error is reported and sections stays null.
		try {
			sections = QuotesHelper.getSectionsNamesFromAssets(activity, "quotes_fields.xml");

		} catch (Exception e) {
			RB.handledException(e);
		}

	}

	public Set<String> getRoomsNames() {
		return QuoteMap.keySet();
	}

	public boolean isRoomLoaded(String roomName) {
		return QuoteMap.containsKey(roomName);
	}

	/**
	 * Wraps around: with 4 sections, index 3 steps to 4 and resets to 0. decreaseSelectedSection
	 * likewise takes 0 to -1 and then to 3.
	 */
	public void increaseSelectedSection() {
		selectedSectionIndex++;
		if (selectedSectionIndex >= sections.length)
			selectedSectionIndex = 0;
		selectSection(selectedSectionIndex);
	}

	public void decreaseSelectedSection() {
		selectedSectionIndex--;
		if (selectedSectionIndex < 0)
			selectedSectionIndex = sections.length - 1;
		selectSection(selectedSectionIndex);
	}

	public SectionData getCurrentSectionData() {
		return getSection(selectedRoom, selectedSection);
	}

	/**
	 * Loads the room on first use. If loading fails, nothing is stored, so the result is null and
	 * the load is tried again on the next call.
	 */
	public SectionData getSection(String roomName, String sectionName) {
		if (!isRoomLoaded(roomName))
			loadSections(roomName);

		RoomData room = QuoteMap.get(roomName);
		return room == null ? null : room.get(sectionName);
	}

	public RoomData getCurrentRoomData() {
		return getRoom(selectedRoom);
	}

	public SectionData getCurrentRoomSectionData(int i) {
		String sectionName = getSectionAt(i);
		return getSection(selectedRoom, sectionName);
	}

	/**
	 * Returns the parsed sections, or null when QuotesHelper throws; in that case the room is not
	 * added to QuoteMap.
	 */
	protected HashMap<String, SectionData> loadSections(String roomName) {

		HashMap<String, SectionData> roomSections = null;
		try {
			roomSections = QuotesHelper.getSectionsFromAssets(activity, this, roomName);
			RoomData d = new RoomData(roomSections, roomName, onFieldInRoomCheckedChanged, onSectionInRoomCheckedChanged);
			QuoteMap.put(roomName, d);
		} catch (Exception e) {
			RB.handledException(e);
		}
		return roomSections;

	}

	public void selectRoom(String selectedRoom) {
		this.selectedRoom = selectedRoom;
	}

	public String getSelectedRoom() {
		return selectedRoom;
	}

	public RoomData getRoom(String roomName) {
		if (!QuoteMap.containsKey(roomName))
			loadSections(roomName);

		return QuoteMap.get(roomName);
	}

	/**
	 * The index must lie in 0 to sections.length - 1, otherwise the array access throws.
	 */
	public void selectSection(int index) {
		selectedSection = sections[index];
		selectedSectionIndex = index;
	}

	/**
	 * Checks against the shared section list, the same for every room, and throws an Error for
	 * unknown names. So the index lookup that follows never returns -1 here.
	 */
	public void selectSection(String sectionName) {
		if (!arrayHasItem(sections, sectionName))
			throw new Error("Selected room doesn't contain this section.");
		selectedSection = sectionName;
		selectedSectionIndex = getItemIndexInArray(sections, sectionName);
	}

	public String getSectionAt(int index) {
		return sections[index];
	}

	public String getSelectedSection() {
		return selectedSection;
	}

	public String[] getSections() {
		return sections;
	}

	/**
	 * Counts only rooms already in QuoteMap, so rooms never requested add nothing. Each section
	 * reports its own count through getCheckStateFieldsCount.
	 */
	public int getCheckedStateFieldsCount(boolean checkedOnly) {
		int res = 0;

		Set<String> rooms = QuoteMap.keySet();

		for (String room : rooms) {
			RoomData r = QuoteMap.get(room);
			Set<String> sections = r.keySet();

			for (String section : sections) {
				SectionData s = r.get(section);
				res += s.getCheckStateFieldsCount();
			}
		}

		return res;
	}

	protected boolean arrayHasItem(String[] array, String item) {
		for (String s : array)
			if (s.equals(item))
				return true;
		return false;
	}

	/**
	 * Returns the first matching index, or -1 when there is none; like arrayHasItem, it compares
	 * each element with equals.
	 */
	protected int getItemIndexInArray(String[] array, String item) {
		for (int i = 0; i < array.length; i++)
			if (array[i].equals(item))
				return i;
		return -1;
	}

}
