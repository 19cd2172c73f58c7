/*
 * Turns a past Date into a short relative-age label by dividing the elapsed milliseconds by the
 * largest unit it exceeds; a null date gives null.
 */
package com.cyririo.fgo.fgowiki;

import java.util.Date;

public class TimeUtils {
    /**
     * Units are approximations: a month is 31 days and a year is 12 such months, or 372 days.
     */
    private static final long year = 12*31*24*60*60*1000L;
    private static final long month = 31*24*60*60*1000L;
    private static final long day = 24*60*60*1000L;
    private static final long hour = 60*60*1000L;
    private static final long minute = 60*1000L;

    public static String getTimeFormatText(Date date){
        if(date == null) {
            return null;
        }
        long diff = new Date().getTime() - date.getTime();
        long r = 0;
        // The comparisons are strict, so exactly one hour still reports as 60 minutes, and 90
        // minutes reports 1 hour. A future date gives a negative diff and falls through to the
        // final label.
        if (diff > year) {
            r = (diff / year);
            return r + "年前";
        }
        if (diff > month) {
            r = (diff / month);
            return r + "个月前";
        }
        if (diff > day) {
            r = (diff / day);
            return r + "天前";
        }
        if (diff > hour) {
            r = (diff / hour);
            return r + "个小时前";
        }
        if (diff > minute) {
            r = (diff / minute);
            return r + "分钟前";
        }
        return "刚刚";
    }
}
