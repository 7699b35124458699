package net.draveza.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

	/**
	 * check if date has passed another date in a specific time range
	 * @param isoStartDate
	 * @param isoEndDate
	 * @param expireInMilliseconds
	 * @return true if past date end date is in this time range, false otherwise
	 */
	public static boolean isDateWithinRange(String isoStartDate, String isoEndDate, int expireInMilliseconds)
	{
		boolean isWithinRange = false;
		
		SimpleDateFormat sdfFromDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
		sdfFromDate.setTimeZone(TimeZone.getDefault());
		long diff = 0;
		
		try
		{
			// get diff
			diff = sdfFromDate.parse(isoEndDate).getTime() - sdfFromDate.parse(isoStartDate).getTime();
			if(Math.abs(diff) < expireInMilliseconds)
			{
				isWithinRange = true;
			}
		}
		catch (ParseException e) {}
		
		return isWithinRange;
	}	
}
