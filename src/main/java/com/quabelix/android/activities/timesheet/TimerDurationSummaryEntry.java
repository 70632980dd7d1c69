/*
 * Holds one timer type's duration summary: the constructor takes three strings from a JSON object
 * and pairs them with a timer type given by the caller, and the Parcelable methods carry the same
 * four strings between components.
 */
package com.quabelix.android.activities.timesheet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimerDurationSummaryEntry implements Parcelable
{
	public static final Parcelable.Creator<TimerDurationSummaryEntry> CREATOR = new Creator<TimerDurationSummaryEntry>()
	{
		public TimerDurationSummaryEntry createFromParcel( Parcel source )
		{
			return new TimerDurationSummaryEntry( source );
		}

		public TimerDurationSummaryEntry[] newArray( int size )
		{
			return new TimerDurationSummaryEntry[size];
		}
	};

	/**
	 * The timer type comes from the caller, not from the JSON; getString throws JSONException when
	 * any of the three keys is missing, so no partial entry is ever built.
	 */
	public TimerDurationSummaryEntry( final String timerType, final JSONObject js ) throws JSONException
	{
		this.timerType = timerType;
		{
			duration = js.getString( "duration" );
		}
		{
			durationRounded = js.getString( "duration_rounded" );
		}
		{
			durationDifference = js.getString( "duration_difference" );
		}
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering either side
	 * shifts every value into the wrong field.
	 */
	private TimerDurationSummaryEntry( final Parcel parcel )
	{
		timerType = parcel.readString();
		duration = parcel.readString();
		durationRounded = parcel.readString();
		durationDifference = parcel.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( final Parcel dest, final int flags )
	{
		dest.writeString( timerType );
		dest.writeString( duration );
		dest.writeString( durationRounded );
		dest.writeString( durationDifference );
	}

	public String getTimerType()
	{
		return timerType;
	}

	public String getDuration()
	{
		return duration;
	}

	public String getDurationRounded()
	{
		return durationRounded;
	}

	public String getDurationDifference()
	{
		return durationDifference;
	}

	private final String timerType;
	private final String duration;
	private final String durationRounded;
	private final String durationDifference;
}
