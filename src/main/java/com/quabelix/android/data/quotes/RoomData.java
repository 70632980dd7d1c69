/*
 * Holds one room's sections keyed by name, together with its comment and floor size, and relays
 * check-state events upward. Every section given to the room, through the constructor or through
 * put, gets the room's two inner listeners, which forward each event to the room-level listeners
 * passed to the constructor. The count methods add up over all sections on every call.
 */
package com.quabelix.android.data.quotes;

import com.quabelix.android.data.quotes.QuoteField.OnFieldCheckedChangedListener;

import java.util.HashMap;
import java.util.Set;

public class RoomData {

	/**
	 * The map is kept, not copied, so sections added to it later without put are not wired to the
	 * room's listeners.
	 */
	public RoomData(HashMap<String, SectionData> sectionsDataMotherMap,
			String roomName, OnFieldCheckedChangedListener onFieldInRoomCheckedChanged,
			OnFieldCheckedChangedListener onSectionInRoomCheckedChanged) {
		data = sectionsDataMotherMap;
		room = roomName;

		this.onFieldInRoomCheckedChanged = onFieldInRoomCheckedChanged;
		this.onSectionInRoomCheckedChanged = onSectionInRoomCheckedChanged;

		for (String sectionName : sectionsDataMotherMap.keySet()){
			SectionData sectionData = sectionsDataMotherMap.get(sectionName);
			sectionData.onFieldInSectionCheckedChanged = this.onFieldInSectionCheckedChanged;
			sectionData.onSectionCheckedChanged = this.onSectionCheckedChanged;
		}
	}

	public void put(String sectionName, SectionData sectionData) {
		sectionData.onFieldInSectionCheckedChanged = this.onFieldInSectionCheckedChanged;
		sectionData.onSectionCheckedChanged = this.onSectionCheckedChanged;

		data.put(sectionName, sectionData);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public SectionData get(String key) {
		return data.get(key);
	}

	public Set<String> keySet() {
		return data.keySet();
	}

	/**
	 * Returns the number of sections in the map.
	 */
	public int getFieldsCount() {
		return data.size();
	}

	/**
	 * For 10 by 12 this gives lf 44 (2·10 + 2·12) and sf 120 (10·12). If either side is zero, the
	 * caller chooses between an error text and an empty string.
	 */
	public String getRoomSizeString(boolean showError) {
		if (floorSpaceX != 0 && floorSpaceY != 0) {
			return String.format(
					"X: %d Y: %d lf: %d sf: %d",
					floorSpaceX,
					floorSpaceY,
					floorSpaceX * 2 + floorSpaceY * 2,
					floorSpaceX * floorSpaceY);
		} else {
			if(showError){
				return "Please correct the room size.";
			}
			else {
				return "";
			}
		}
	}


	public int getFloorSpaceX() {
		return floorSpaceX;
	}

	public int getFloorSpaceY() {
		return floorSpaceY;
	}

	public boolean isFloorSpaceSet() {
		return floorSpaceSet;
	}

	/**
	 * The set flag only ever turns on; a later zero size clears neither it nor the stored values.
	 */
	public void setFloorSpace(int x, int y) {
		floorSpaceX = x;
		floorSpaceY = y;
		if (x != 0 && y != 0)
			floorSpaceSet = true;
	}

	public int getCheckStateFieldsCount(){
		int fieldsCount = 0;

		for(String sectionName : this.keySet()){
			SectionData sectionData = this.get(sectionName);

			fieldsCount += sectionData.getCheckStateFieldsCount();
		}

		return fieldsCount;
	}

	/**
	 * With five sections of which two are done, true gives 2 and false gives 3.
	 */
	public int getCheckStateSectionsCount(boolean done){
		int sectionsCount = 0;

		for(String sectionName : this.keySet()){
			SectionData sectionData = this.get(sectionName);
			sectionsCount += (sectionData.isDone() ? 1 : 0);
		}

		return done ? sectionsCount : this.keySet().size() - sectionsCount;
	}

	String comment;
	HashMap<String, SectionData> data;
	String room;

	int floorSpaceX = 0;
	int floorSpaceY = 0;
	boolean floorSpaceSet = false;

	OnFieldCheckedChangedListener onFieldInRoomCheckedChanged = null;
	OnFieldCheckedChangedListener onSectionInRoomCheckedChanged = null;

	/**
	 * Forwards without a null check, so the room-level listeners must be non-null before any
	 * section fires an event.
	 */
	protected OnFieldCheckedChangedListener onFieldInSectionCheckedChanged = new OnFieldCheckedChangedListener() {
		@Override
		public void onFieldCheckedChanged(boolean isSetToTrue) {
			onFieldInRoomCheckedChanged.onFieldCheckedChanged(isSetToTrue);
		}
	};

	protected OnFieldCheckedChangedListener onSectionCheckedChanged = new OnFieldCheckedChangedListener() {
		@Override
		public void onFieldCheckedChanged(boolean isSetToTrue) {
			onSectionInRoomCheckedChanged.onFieldCheckedChanged(isSetToTrue);
		}
	};

}
