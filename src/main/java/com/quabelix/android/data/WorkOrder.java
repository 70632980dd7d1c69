/*
 * Turns one work order JSON object from the server into typed fields that are read through
 * getters. These fields cover location, a US-locale address, status, priority, link type, ids,
 * dates and hard-schedule flags. The nested enums turn the JSON's integer and string codes into
 * constants. Any bad required field makes the constructor fail as a whole rather than return a
 * half-filled object.
 */
package com.quabelix.android.data;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.helpers.FsDate;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrder {

	/**
	 * Vendor status codes, where the JSON integer is the constant's ordinal, so reordering the
	 * constants changes the mapping. Drawable holds the icon resource, and INVALID carries 0
	 * instead of a resource.
	 */
	public static enum Status {

		INVALID(0), // 0
		ISSUED(R.drawable.wo_status_issued), // 1
		CONFIRMED(R.drawable.wo_status_confirmed), // 2
		IN_PROGRESS(R.drawable.wo_status_in_progress), // 3
		IN_PROGRESS_AND_HOLD(R.drawable.wo_status_in_progress_and_hold), // 4
		STATUS_COMPLETED(R.drawable.wo_status_completed), // 5
		STATUS_CANCELED(R.drawable.wo_status_issued), // 6 - same as issued
		;

		public final int Drawable;

		private Status(int d) {
			Drawable = d;
		}

		/**
		 * Returns the constant whose ordinal matches, so 3 gives IN_PROGRESS. Any code outside 0
		 * to 6 throws IllegalArgumentException.
		 */
		public static Status fromInt(int i) {
			for (Status s : Status.values())
				if (s.ordinal() == i)
					return s;
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Priority codes are decoded by ordinal, so 0 is INVALID and 7 is PRIORITY_CRITICAL. fromInt
	 * rejects any other value with IllegalArgumentException.
	 */
	public static enum Priority {
		INVALID, PRIORITY_SCHEDULED, PRIORITY_LOW, PRIORITY_NORMAL, PRIORITY_MODERATE, PRIORITY_HIGH, PRIORITY_EMERGENCY, PRIORITY_CRITICAL
		;
		public static Priority fromInt(int i) {
			for (Priority p : Priority.values())
				if (p.ordinal() == i)
					return p;
			throw new IllegalArgumentException();
		}
	}

	public static enum PersonalLinkType {

		WORK("work"), RECALL("recall"), QUOTE("quote");

		private final String enumType;

		private PersonalLinkType(String s) {
			enumType = s;
		}

		/**
		 * Matches the JSON type string exactly and case-sensitively, so "work" gives WORK, but
		 * "Work" or null throws IllegalArgumentException.
		 */
		public static PersonalLinkType fromString(String s) {
			for (PersonalLinkType p : PersonalLinkType.values())
				if (p.enumType.equals(s))
					return p;
			throw new IllegalArgumentException();
		}
	}

	private Location mLocation;
	private Address mAddress;
	private String mClient;
	private Status mVendorStatus;
	private String mName;
	private PersonalLinkType mPersonalLinkType;
	private int mCompanyPersonID;
	private int mDaysToExpectedCompletionDate;
	private int mPersonIdToWorkOrderIdLinkId;
	private int mDataLockPersonId;
	private Priority mPriority;
	private FsDate mExpectedCompletionDate;
	private boolean mIsHidden;
	private int mID;
	private FsDate mConfirmedDate;
	private int mStoreNumber;
	private boolean isHardSchedule;
	private FsDate hardScheduleTime;

	public Status getStatus() {
		return mVendorStatus;
	}

	public Priority getPriority() {
		return mPriority;
	}

	public Location getLocation() {
		return mLocation;
	}

	public Address getAddress() {
		return mAddress;
	}
	
	public boolean isHardSchedule() {
		return isHardSchedule;
	}
	
	public FsDate getHardScheduleTime() {
		return hardScheduleTime;
	}

	/**
	 * Required keys are read with getX calls, which throw when a key is missing or has the wrong
	 * type. The outer catch turns any such Exception into a bare IllegalArgumentException, so the
	 * declared JSONException does not reach the caller.
	 */
	public WorkOrder(JSONObject o) throws JSONException {
		try {
			mLocation = new Location(LocationManager.GPS_PROVIDER);
			mLocation.setLatitude(o.getDouble("gps_latitude"));
			mLocation.setLongitude(o.getDouble("gps_longitude"));

			mAddress = new Address(Locale.US);
			mAddress.setPostalCode(o.getString("zip_code"));
			mAddress.setAdminArea(o.getString("state"));
			mAddress.setSubAdminArea(o.getString("city"));
			mAddress.setAddressLine(0, o.getString("address"));

			mClient = o.getString("client");
			mVendorStatus = Status.fromInt(o.getInt("vendor_status"));
			mName = o.getString("work_order_number");
			mPersonalLinkType = PersonalLinkType.fromString(o.getString("type"));
			mCompanyPersonID = o.getInt("company_person_id");
			try {
				mDaysToExpectedCompletionDate = o.getInt("days_to_ecd");
			} catch (Exception e) {
				// Reports the failure and throws an Error. Because Error is not an Exception, it
				// passes the outer catch and reaches the caller unchanged.
				RB.handledException(e);
				throw new Error("Error in days_to_ecd: " + e.getMessage());
			}
			mPersonIdToWorkOrderIdLinkId = o.getInt("link_person_wo_id");
			mDataLockPersonId = o.getInt("locked_id");
			mPriority = Priority.fromInt(o.getInt("priority"));
			mExpectedCompletionDate = new FsDate(o.getString("expected_completion_date"));
			// Any positive integer counts as hidden; 0 and negative values do not.
			mIsHidden = o.getInt("is_hidden") > 0;
			mID = o.getInt("work_order_id");
			mConfirmedDate = new FsDate(o.getString("confirmed_date"));
			mStoreNumber = o.getInt("store_number");
			// Both hard-schedule keys are optional. When they are absent, isHardSchedule stays
			// false and hardScheduleTime stays null.
			if(o.has("is_hard_schedule"))
				isHardSchedule = o.getBoolean("is_hard_schedule");
			
			if(o.has("hard_scheduled_date"))
				hardScheduleTime = new FsDate(o.getString("hard_scheduled_date"));

		} catch (Exception e) {
			throw new IllegalArgumentException();
		}

	}
}
