/*
 * Parses timestamp strings of six fixed lengths into a Date by rewriting each one into a single
 * "yyyy-MM-dd HH:mm:ss" plus numeric offset form. It then measures elapsed time against the system
 * clock and renders it as a localized relative label. The label is chosen from string resources by
 * the largest unit that fits. The String overload of TimeBeforeNow relies on TimeFormat returning
 * null for unsupported lengths or parse failures.
 */
package common.util;

import android.content.Context;

import com.selvarix.meishitai.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFactory {

	public static Date TimeFormat (String INTIME, boolean DateFlag) {
		String INTIMEFORMAT = null;
		Date OUTTIME = null; 
		if (INTIME != null) {
			// Only the length is checked, not the content. 24 "2013-05-01T12:30:45+0800" swaps the
			// separator at index 10 for a space. 25 "...+08:00" drops the offset colon. 10 is a
			// bare date at midnight +0800. 19 appends +0800. 15 and 16 are a date with an offset
			// at midnight, and 16 also drops the colon.
			switch (INTIME.length()) {
			case 24:
				INTIMEFORMAT = INTIME.substring(0, 10) + " " + INTIME.substring(11, 24);
				break;
			case 25:
				INTIMEFORMAT = INTIME.substring(0, 10) + " " + INTIME.substring(11, 22) + INTIME.substring(23, 25);
				break;
			case 10:
				INTIMEFORMAT = INTIME + " 00:00:00+0800";
				break;
			case 19:
				INTIMEFORMAT = INTIME.substring(0, 10) + " " + INTIME.substring(11, 19) + "+0800";
				break;
			case 15:
				INTIMEFORMAT = INTIME.substring(0, 10) + " 00:00:00" + INTIME.substring(10, 15);
				break;
			case 16:
				INTIMEFORMAT = INTIME.substring(0, 10) + " 00:00:00" + INTIME.substring(10, 13) + INTIME.substring(14, 16);
				break;
			default:
				INTIMEFORMAT = null;
				break;
			}
			
			if (INTIMEFORMAT != null) {
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ");
	            try {   
	            	OUTTIME = sdf.parse(INTIMEFORMAT); 
	            	// The deprecated setters work in the device's default time zone, moving the
	            	// parsed instant to 23:59:59 local time on that local day.
	            	if(DateFlag) {
	            		OUTTIME.setHours(23);
	            		OUTTIME.setMinutes(59);
	            		OUTTIME.setSeconds(59);
	            	}
	            } catch (ParseException e) {   
	                // On a parse failure the stack trace is printed and OUTTIME stays null.
	                e.printStackTrace();
	            } 
			}
		}
		else {
			OUTTIME = null;
		}
        
		return OUTTIME;
	}
	
	public static long TimeBeforeNow(Date DATE) {
		Date CURRENTDATE = new Date();
		long CURRENTMILLIS = CURRENTDATE.getTime();
		// DATE must be non-null. A positive result means DATE lies in the past.
		long DATEMILLIS = DATE.getTime();
		
		return (CURRENTMILLIS - DATEMILLIS);
	}
	
	public static boolean TimePassed(Date DATE) {
		return (TimeBeforeNow(DATE) > 0);
	}
	
	public static String TimeBeforeNow(String INTIME, android.content.Context cnt) {
		String beforeTimeString = null;

		Date INTIMEDATE = TimeFactory.TimeFormat(INTIME, false);
		
		if(INTIMEDATE == null) {
			beforeTimeString = null;
		}
		else {
			// Each unit uses truncating division, with months as 30 days and years as 365. For
			// example, 90 minutes gives the hour label with 1. 40 days gives weeks 5 and months 1,
			// so it falls to the month label with 1. Future times give negative counts and land on
			// the first branch.
			long csecondsbefore = (TimeBeforeNow(INTIMEDATE)/1000);
			long cminutesbefore = csecondsbefore/60;
			long choursbefore = cminutesbefore/60;
			long cdaysbefore = choursbefore/24;
			long cweeksbefore = cdaysbefore/7;
			long cmonthsbefore = cdaysbefore/30;
			long cyearsbefore = cdaysbefore/365;

			if (cminutesbefore < 1) {
				beforeTimeString = cnt.getString(R.string.time_just);

			} else if (cminutesbefore < 60) {

				// The count is passed as a string into the resource's format pattern.
				beforeTimeString = String.format(cnt.getString(R.string.time_minute), String.valueOf(cminutesbefore));

			} else if (choursbefore < 24) {

	            beforeTimeString = String.format(cnt.getString(R.string.time_hour), String.valueOf(choursbefore));

			} else if (cdaysbefore < 7) {

	            beforeTimeString = String.format(cnt.getString(R.string.time_day), String.valueOf(cdaysbefore));

			} else if ((cweeksbefore < 5) && (cmonthsbefore < 1)) {

	            beforeTimeString = String.format(cnt.getString(R.string.time_week), String.valueOf(cweeksbefore));

			} else if ((cmonthsbefore < 13) && (cyearsbefore < 1)) {

		    	beforeTimeString = String.format(cnt.getString(R.string.time_month), String.valueOf(cmonthsbefore));

			} else {

			    beforeTimeString = String.format(cnt.getString(R.string.time_year), String.valueOf(cyearsbefore));
			}
		}
		
		return beforeTimeString;
	}
}
