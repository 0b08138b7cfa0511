/*
 * Formats and parses times as "yyyy-MM-dd HH:mm:ss" with one shared SimpleDateFormat, and formats
 * millisecond durations as hh:mm:ss.
 */
package com.teltetec.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    private static String TAG = "TimeUtil";

    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public TimeUtil() {

    }

    public static String formatTimestamp(long timestamp) {
        String timeStr = "";
        try {
    	    timeStr = formatter.format(new Date(timestamp));
        } catch (Exception e) {
        	LogUtil.error(TAG, "getFormatString " + e);
        	timeStr = String.valueOf(timestamp);
        }
        return timeStr;
    }

    public static String formatTimeOrDate(long timestamp){
        // The first 11 characters are the date plus the trailing space, so times on today's date
        // return only "HH:mm:ss" via substring(11).
        String today = formatter.format(new Date()).substring(0, 11);
        String s = formatter.format(new Date(timestamp));
        boolean isToday = today.equalsIgnoreCase(s.substring(0, 11));
        return isToday ? s.substring(11) : formatTimestamp(timestamp);
    }

    public static long parseTimestamp(String stringDate) {
        Date resultDate = null;
        try {
            resultDate = formatter.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparsable input returns the current time, so the caller cannot tell a failure from
            // a valid result.
            resultDate = new Date();
        }
        return resultDate.getTime();
    }

    public static String formatDuration(long d){
        // 360,000,000 ms is 100 hours, which would need three hour digits, so such values show
        // zeros.
        if(d>=360000000){//100h
            return "00:00:00";
        }
        // For example, 3,723,000 ms gives 1 h, then 123,000 ms left gives 2 min, then 3,000 ms
        // gives 3 s, so "01:02:03". The "0" prefix and last-two substring pad single digits.
        long hours = d/3600000;
        String h = "0"+hours;
        h = h.substring(h.length()-2,h.length());
        long minutes = (d-hours*3600000)/60000;
        String m = "0"+minutes;
        m = m.substring(m.length()-2,m.length());
        long seconds = (d-hours*3600000-minutes*60000)/1000;
        String s = "0"+seconds;
        s = s.substring(s.length()-2,s.length());
        return h+":"+m+":"+s;
    }

}
