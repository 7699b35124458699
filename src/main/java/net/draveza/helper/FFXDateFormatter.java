package net.draveza.helper;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;

public class FFXDateFormatter 
{
	/**
	 * DATE_UNKNOWN is returned for empty or unparseable input. JUST_NOW is an input value that is
	 * mapped to the localised "now" string.
	 */
	public final static String DATE_UNKNOWN = "unknown";
	public final static String JUST_NOW = "now";
	
	/**
	 * return time since date in format 'x days' 'x day' 'x hours' etc
	 * @param FFX date
	 * @return formated date string
	 */
	public static String getFormattedElapsedTimeAsString(String fromDate)
	{
		// no date given
		if(StringHelper.isNullOrEmpty(fromDate))
		{
			return DATE_UNKNOWN;
		}
		else
		{
			// get resources
			Context context = FFXStreetStyleApp.getInstance().getApplicationContext();
			
			// just happened
			if(fromDate.equals(JUST_NOW))
			{
				return context.getResources().getString(R.string.now);
			}
			// get elapsed time in correct format
			else
			{
				// Parses the format written by getFormattedTimeAsString. The zone name depends on
				// the default locale, so a string written under another locale may fail to parse.
				SimpleDateFormat sdfFromDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
				sdfFromDate.setTimeZone(TimeZone.getDefault());
				long diff = 0;
				
				try
				{
					// get diff in seconds
					diff = (System.currentTimeMillis() - sdfFromDate.parse(fromDate).getTime()) / 1000;
					
					long[] diffValues = { 0,0,0,0 }; // days, hours, minutes, seconds
					// Splits the seconds into units. For diff below 60 the ternary equals diff %
					// 60 anyway. Example: 90061 s gives 1 s, 1 min, 1 h and 1 day.
					diffValues[3] = diff >= 60 ? diff % 60 : diff; // seconds
					diff = diff / 60;
					diffValues[2] = diff >= 60 ? diff % 60 : diff; // minutes
					diff = diff / 60;
					diffValues[1] = diff >= 24 ? diff % 24 : diff; // hours
					diff = diff / 24;
					diffValues[0] = diff; // days
			
					// format as string
					int counter = 0;
					// Only the largest non-zero unit is shown, so 90061 s becomes the "1 day"
					// string. If all units are zero or negative, counter stays 0 and the day
					// string is used with 0 or a negative value.
					if(diffValues[0] > 0) { counter = 0; }
					else if(diffValues[1] > 0) { counter = 1; }
					else if(diffValues[2] > 0) { counter = 2; }
					else if(diffValues[3] > 0) { counter = 3; }
					switch(counter)
					{
						// The singular form is used for any value up to 1, including 0 and
						// negative values.
						case 0: return diffValues[0] > 1 ? context.getString(R.string.ffx_date_format_days, diffValues[0]) : context.getString(R.string.ffx_date_format_day, diffValues[0]);
						case 1: return diffValues[1] > 1 ? context.getString(R.string.ffx_date_format_hours, diffValues[1]) : context.getString(R.string.ffx_date_format_hour, diffValues[1]);
						case 2: return diffValues[2] > 1 ? context.getString(R.string.ffx_date_format_minutes, diffValues[2]) : context.getString(R.string.ffx_date_format_minute, diffValues[2]);
						case 3: return diffValues[3] > 1 ? context.getString(R.string.ffx_date_format_seconds, diffValues[3]) : context.getString(R.string.ffx_date_format_second, diffValues[3]);
					}
				}
				catch (ParseException e) 
				{
				}
				
				// Reached only when parsing fails, since every switch case returns.
				return DATE_UNKNOWN;
			}
		}
	}

	/**
	 * return time since date in format 'x days' 'x day' 'x hours' etc
	 * @param FFX date
	 * @return formated date string
	 */
	public static String getFormattedElapsedTimeAsStringNew(String fromDate)
	{
		// no date given
		if(StringHelper.isNullOrEmpty(fromDate))
		{
			return DATE_UNKNOWN;
		}
		else
		{
			// get resources
			Context context = FFXStreetStyleApp.getInstance().getApplicationContext();
			
			// just happened
			if(fromDate.equals(JUST_NOW))
			{
				return context.getResources().getString(R.string.now);
			}
			// get elapsed time in correct format
			else
			{
				// Same logic as getFormattedElapsedTimeAsString, but for the 'T'-separated form
				// with a numeric offset written by getFormattedTimeAsStringNew.
				SimpleDateFormat sdfFromDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
				sdfFromDate.setTimeZone(TimeZone.getDefault());
				long diff = 0;
				
				try
				{
					// get diff in seconds
					diff = (System.currentTimeMillis() - sdfFromDate.parse(fromDate).getTime()) / 1000;
					
					long[] diffValues = { 0,0,0,0 }; // days, hours, minutes, seconds
					diffValues[3] = diff >= 60 ? diff % 60 : diff; // seconds
					diff = diff / 60;
					diffValues[2] = diff >= 60 ? diff % 60 : diff; // minutes
					diff = diff / 60;
					diffValues[1] = diff >= 24 ? diff % 24 : diff; // hours
					diff = diff / 24;
					diffValues[0] = diff; // days
			
					// format as string
					int counter = 0;
					if(diffValues[0] > 0) { counter = 0; }
					else if(diffValues[1] > 0) { counter = 1; }
					else if(diffValues[2] > 0) { counter = 2; }
					else if(diffValues[3] > 0) { counter = 3; }
					switch(counter)
					{
						case 0: return diffValues[0] > 1 ? context.getString(R.string.ffx_date_format_days, diffValues[0]) : context.getString(R.string.ffx_date_format_day, diffValues[0]);
						case 1: return diffValues[1] > 1 ? context.getString(R.string.ffx_date_format_hours, diffValues[1]) : context.getString(R.string.ffx_date_format_hour, diffValues[1]);
						case 2: return diffValues[2] > 1 ? context.getString(R.string.ffx_date_format_minutes, diffValues[2]) : context.getString(R.string.ffx_date_format_minute, diffValues[2]);
						case 3: return diffValues[3] > 1 ? context.getString(R.string.ffx_date_format_seconds, diffValues[3]) : context.getString(R.string.ffx_date_format_second, diffValues[3]);
					}
				}
				catch (ParseException e) 
				{
				}
				
				return DATE_UNKNOWN;
			}
		}
	}
	
	/**
	 * get date from milliseconds as string
	 * @param Milliseconds
	 * @return date
	 */
	public static String getFormattedTimeAsString(long time)
	{
		// Output is meant to be read back by getFormattedElapsedTimeAsString; the pattern must
		// stay identical to its pattern.
		SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
		sdfToDate.setTimeZone(TimeZone.getDefault());
		String dateString = sdfToDate.format(new Date(time));
		return dateString;
	}

	/**
	 * get date from milliseconds as string
	 * @param Milliseconds
	 * @return date
	 */
	public static String getFormattedTimeAsStringNew(long time)
	{
		// Counterpart of getFormattedElapsedTimeAsStringNew; the pattern must stay identical to
		// its pattern.
		SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
		sdfToDate.setTimeZone(TimeZone.getDefault());
		String dateString = sdfToDate.format(new Date(time));
		return dateString;
	}
}
