/*
 * Wraps a Date together with a flag that says whether the time of day is meaningful. It parses the
 * value from a fixed set of text patterns and formats it for display, for the API and for file
 * names. Parsing tries the date-time patterns before the date-only ones, and the matching pattern
 * sets the flag that later output uses. When the app preference asks for UTC, setUp moves the
 * parsing patterns to UTC, while display output always uses the default zone. Each instance builds
 * its own SimpleDateFormat objects.
 */
package com.quabelix.android.helpers;

import com.quabelix.android.MyApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FsDate {
	private Date date;
	private final SimpleDateFormat sourceFormat;
	private final SimpleDateFormat sourceFormatNoTime;
	private final SimpleDateFormat sourcrFormatUsa;
	private final SimpleDateFormat sourcrFormatUsa2;
	private final SimpleDateFormat sourcrFormatUsaNoTime;
	private final SimpleDateFormat destinationFileNameFormat;
	private final SimpleDateFormat[] withTime;
	private final SimpleDateFormat[] withoutTime;
	private boolean hasTime;
	
	public FsDate()
	{
		sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sourceFormatNoTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// These three patterns use the default locale, unlike the first two, so month and AM/PM
		// text follows the device locale.
		sourcrFormatUsa = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
		sourcrFormatUsa2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		sourcrFormatUsaNoTime = new SimpleDateFormat("MM/dd/yyyy");
		// Not in either array, so setUp never changes its zone. "SS" pads milliseconds to at least
		// two digits, so 5 ms becomes "05" and 123 ms stays "123".
		destinationFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
		withTime = new SimpleDateFormat[] {  sourceFormat, sourcrFormatUsa, sourcrFormatUsa2 };
		withoutTime = new SimpleDateFormat[] { sourceFormatNoTime, sourcrFormatUsaNoTime };
		hasTime = false;

		setUp();
	}

	/**
	 * On a failed parse, date stays null and hasTime stays false. The failure is logged unless the
	 * input is empty.
	 */
	public FsDate(String date) {
		sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sourceFormatNoTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		sourcrFormatUsa = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
		sourcrFormatUsa2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		sourcrFormatUsaNoTime = new SimpleDateFormat("MM/dd/yyyy");
		destinationFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
		withTime = new SimpleDateFormat[] {  sourceFormat, sourcrFormatUsa, sourcrFormatUsa2 };
		withoutTime = new SimpleDateFormat[] { sourceFormatNoTime, sourcrFormatUsaNoTime };
		hasTime = false;

		if(!initializeFromString(date))
			if(!"".equals(date))
				FsLogger.getInstance().LogHandledException(new Exception("Bad date format: '" + date + "'"), "Locales: " + Locale.getDefault());
	}

	/**
	 * Same as the single-argument constructor, except that logging a failed parse also needs
	 * logWriteException to be true.
	 */
	public FsDate(String date, boolean logWriteException) {
		sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sourceFormatNoTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		sourcrFormatUsa = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
		sourcrFormatUsa2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		sourcrFormatUsaNoTime = new SimpleDateFormat("MM/dd/yyyy");
		destinationFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
		withTime = new SimpleDateFormat[] {  sourceFormat, sourcrFormatUsa, sourcrFormatUsa2 };
		withoutTime = new SimpleDateFormat[] { sourceFormatNoTime, sourcrFormatUsaNoTime };
		hasTime = false;


		if(!initializeFromString(date))
			if(!"".equals(date) && logWriteException)
				FsLogger.getInstance().LogHandledException(new Exception("Bad date format: '" + date + "'"), "Locales: " + Locale.getDefault());
	}

	/**
	 * A null date is allowed, and hasDate then reports false.
	 */
	public FsDate(Date date, boolean hasTime) {
		this.date = date;
		this.hasTime = hasTime;
		sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sourceFormatNoTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		sourcrFormatUsa = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
		sourcrFormatUsa2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		sourcrFormatUsaNoTime = new SimpleDateFormat("MM/dd/yyyy");
		destinationFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
		withTime = new SimpleDateFormat[] {  sourceFormat, sourcrFormatUsa, sourcrFormatUsa2 };
		withoutTime = new SimpleDateFormat[] { sourceFormatNoTime, sourcrFormatUsaNoTime };

		setUp();
	}

	/**
	 * Reads the preference on each call and only ever switches zones to UTC. With the preference
	 * off, the formats keep the default zone they were built with.
	 */
	private void setUp() {
		if(MyApplication.appPreferences.getUseUtc()) {
			for(SimpleDateFormat sdf : withTime)
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			for(SimpleDateFormat sdf : withoutTime)
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	}

	/**
	 * Order matters because parse(String) accepts a matching prefix. "2020-01-02 10:00:00" would
	 * also parse as date-only with the time dropped, so the date-time patterns come first.
	 * "2020-01-02" fails them all and falls through to the date-only loop.
	 */
	private boolean initializeFromString(String date) {
		boolean formatFound = false;

		setUp();

		for(SimpleDateFormat sdf : withTime)
		{
			try {
				this.date = sdf.parse(date);
				this.hasTime = true;
				formatFound = true;
				break;
			} catch (ParseException e) {
				// Fine: format not applicible for string
			}
		}

		if(!formatFound){
			for(SimpleDateFormat sdf : withoutTime)
			{
				try {
					this.date = sdf.parse(date);
					this.hasTime = false;
					formatFound = true;
					break;
				} catch (ParseException e) {
					// Fine: format not applicible for string
				}
			}
		}

		return formatFound;
	}

	public Date getDate()
	{
		return date;
	}
	
	public boolean hasDate()
	{
		return (date != null ?  true: false);
	}
	
	public FsDate(Date date)
	{
		this(date, false);
	}
	
	@Override
	public String toString()
	{
		// Uses the device locale and default zone, so a value parsed in UTC mode shows shifted.
		// "2020-01-02 23:30:00" read as UTC displays as Jan 3 on a UTC+2 device. A null date gives
		// a placeholder.
		Locale mobileHubServerLocale = Locale.getDefault();
		DateFormat df = null;
		
		if(hasTime)
			df = DateFormat.getDateTimeInstance(DateFormat.SHORT,  DateFormat.SHORT, mobileHubServerLocale);
		else
			df = DateFormat.getDateInstance(DateFormat.SHORT, mobileHubServerLocale);
		
		df.setTimeZone(TimeZone.getDefault());

		if(date == null)
			return "[--------]";
		
		return df.format(date);
	}
	
	/**
	 * Same as toString but always in US short style, for example M/d/yy for a date-only value,
	 * still in the default zone.
	 */
	public String toUsString()
	{
		Locale mobileHubServerLocale = Locale.US;
		DateFormat df = null;
		
		if(hasTime)
			df = DateFormat.getDateTimeInstance(DateFormat.SHORT,  DateFormat.SHORT, mobileHubServerLocale);
		else
			df = DateFormat.getDateInstance(DateFormat.SHORT, mobileHubServerLocale);

		df.setTimeZone(TimeZone.getDefault());

		if(date == null)
			return "[--------]";
		
		return df.format(date);
	}
	
	/**
	 * Always writes the first ISO-style pattern, even if the value was parsed from a US pattern.
	 * In UTC mode this gives UTC text, because setUp changed these formatters. With no date it
	 * returns an empty string.
	 */
	public String toApiString()
	{
		if(date != null)
		{
			if(hasTime)
				return sourceFormat.format(date);
			return sourceFormatNoTime.format(date);
		}
		return "";
	}
	
	/**
	 * Uses the default zone regardless of the UTC preference, since this formatter is never
	 * adjusted.
	 */
	public String toFileNameString()
	{
		if(date != null)
			return destinationFileNameFormat.format(date);

		return "";
	}
}
