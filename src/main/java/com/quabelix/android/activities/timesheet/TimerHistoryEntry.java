/*
 * Holds one recorded timer run parsed from a JSON object: start and stop dates, durations,
 * compensation, action type, work order number and a rounded flag. Values stay as the server's
 * strings, the formatted date getters build display text on demand, and the Parcelable pair copies
 * all eight fields in one fixed order.
 */
package com.quabelix.android.activities.timesheet;

import android.os.Parcel;
import android.os.Parcelable;

import com.quabelix.android.helpers.FsDate;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimerHistoryEntry implements Parcelable
{
	public static Parcelable.Creator<TimerHistoryEntry> CREATOR = new Creator<TimerHistoryEntry>()
	{
		public TimerHistoryEntry createFromParcel( Parcel source )
		{
			return new TimerHistoryEntry( source );
		}

		public TimerHistoryEntry[] newArray( int size )
		{
			return new TimerHistoryEntry[size];
		}
	};

	public TimerHistoryEntry( final JSONObject js ) throws JSONException
	{
		startDate = js.getString( "start_date" );

		stopDate = js.getString( "stop_date" );

		duration = js.getString( "duration" );

		durationRounded = js.getString( "duration_rounded" );

		// Compensation is optional: when the key is absent the entry gets "00:00:00" instead of
		// failing like the other keys.
		compensation = js.optString( "compensation", "00:00:00" );

		actionType = js.getString( "action_type" );

		workOrderNumber = js.getString( "wo_number" );

		// Only the integer 1 counts as rounded, so 0, 2 or any other number gives false; a missing
		// or non-numeric value throws.
		final int iRounded = js.getInt( "rounded" );
		rounded = ( iRounded == 1 );
	}

	private TimerHistoryEntry( final Parcel parcel )
	{
		startDate = parcel.readString();
		stopDate = parcel.readString();
		duration = parcel.readString();
		durationRounded = parcel.readString();
		compensation = parcel.readString();
		actionType = parcel.readString();
		workOrderNumber = parcel.readString();
		// The flag travels as a single byte, 1 for true and 0 for false, matching writeToParcel.
		rounded = ( parcel.readByte() == 1 ? true : false );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( final Parcel dest, final int flags )
	{
		dest.writeString( startDate );
		dest.writeString( stopDate );
		dest.writeString( duration );
		dest.writeString( durationRounded );
		dest.writeString( compensation );
		dest.writeString( actionType );
		dest.writeString( workOrderNumber );
		dest.writeByte( ( byte ) ( rounded ? 1 : 0 ) );
	}

	public String getStartDate()
	{
		return startDate;
	}

	public String getStopDate()
	{
		return stopDate;
	}

	/**
	 * Builds a new FsDate from the raw string on each call and returns its toString, while
	 * getStartDate still returns the raw form.
	 */
	public String getFormattedStartDate()
	{
		return new FsDate( startDate ).toString();
	}

	public String getFormattedStopDate()
	{
		return new FsDate( stopDate ).toString();
	}

	public String getDuration()
	{
		return duration;
	}

	public String getDurationRounded()
	{
		return durationRounded;
	}

	public String getCompensation()
	{
		return compensation;
	}

	public String getActionType()
	{
		return actionType;
	}

	public String getWorkOrderNumber()
	{
		return workOrderNumber;
	}

	public boolean isRounded()
	{
		return rounded;
	}

	private final String startDate;
	private final String stopDate;
	private final String duration;
	private final String durationRounded;
	private final String compensation;
	private final String actionType;
	private final String workOrderNumber;
	private final boolean rounded;
}
