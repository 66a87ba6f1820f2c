package com.zalmerix.android.toolbox;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

public class DateHelper
{
	/**
	 * Today's times show as the clock time in the device's 12 or 24 hour format; older ones show
	 * the date in the device's short date format, followed by the clock time.
	 */
	public static String dateToString(Context context, long when)
	{
		Date date = new Date(when);
		String time = DateFormat.getTimeFormat(context).format(date);
		if (DateUtils.isToday(when))
			return time;
		return DateFormat.getDateFormat(context).format(date) + " " + time;
	}
}
